/*
 * Image helpers. getImageUriForImageView shrinks an image from a Uri to roughly screen width,
 * capped at 600 pixels, undoes EXIF rotation, saves it as a JPEG at quality 50 and returns the
 * saved file path. The source stream is reopened before every decode because each decode reads it.
 * New files come from createImageFile in the app's external Pictures directory, which
 * clearImageCache deletes recursively through deleteDir. loadImageView loads local paths or URLs
 * into a view with Picasso, getRotateBitmap rotates a bitmap, and getStartBounds computes a
 * centred rectangle from container and thumbnail sizes.
 */
package io.studymode.cram.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.studymode.cram.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PicUtils {

    public static final int REQUEST_IMAGE_CAPTURE = 1;

    public static String getImageUriForImageView(Activity activity,
                                                 Uri imageUri,
                                                 boolean overwriteExistingImageFile) {
        // Target width is the screen width, capped at 600
        final int MAX_WIDTH_FOR_SCREEN = 600;
        // imageWidth is the divisor for the sample size, so capping it at 600 limits the size of
        // saved images on wide screens.
        int imageWidth = AppWindow.getScreenWidth(activity);
        if (imageWidth > MAX_WIDTH_FOR_SCREEN) {
            // reduce the screen size image width to be 600 width.
            imageWidth = MAX_WIDTH_FOR_SCREEN;
        }

        ContentResolver resolver = activity.getApplicationContext().getContentResolver();
        InputStream inputStream = null;
        try {
            inputStream = resolver.openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // calculate the scaling factor from the size of the image
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int scalingFactor = 0;
        // The first pass reads only the dimensions into options and allocates no pixel memory.
        // outWidth and outHeight are -1 when the decoder cannot read the header.
        options.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);

        int oWidth = options.outWidth;
        int oHeight = options.outHeight;
        // Fallback when the bounds pass fails. The full image is decoded once just to measure it,
        // and a scale is set only if it is wider than 600. Otherwise scalingFactor stays 0, which
        // the decoder treats as no subsampling.
        if ((oWidth == -1) || (oHeight == -1)) {
            AppLog.d("Failed to decode");
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                inputStream = resolver.openInputStream(imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap != null && bitmap.getWidth() > MAX_WIDTH_FOR_SCREEN) {
                // Uses the same formula as the normal path, applied to the measured bitmap, which
                // is recycled right after because only its size is needed.
                scalingFactor = Math.max(bitmap.getWidth() / imageWidth,
                        bitmap.getHeight() / imageWidth);
            }

            // to save memory, do recycle!
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
        } else {
            AppLog.d("Success to decode");
            // Integer division against the target width, taking the larger ratio so both sides
            // fit. Example: a 4000 x 3000 photo with imageWidth 600 gives max(6, 5) = 6. The
            // decoder rounds inSampleSize down to a power of two, so 4 is used and the result is
            // 1000 x 750.
            scalingFactor = Math.max(oWidth / imageWidth, oHeight / imageWidth);
        }

        AppLog.d("Scale Factor Images: " + scalingFactor);
        options.inJustDecodeBounds = false;
        options.inSampleSize = scalingFactor;
        options.inPurgeable = true;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            // Reopened because the previous decode has read the stream, and the final decode needs
            // it from the start.
            inputStream = resolver.openInputStream(imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);

        // close the input stream.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // check for the image orientation
         ExifInterface exif = null;
        try {
            // EXIF is read from the Uri's path, so rotation is corrected only when that path names
            // a readable file. On IOException the bitmap is kept as decoded.
            exif = new ExifInterface(imageUri.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            exif = null;
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are handled; mirrored and normal orientations leave
            // the bitmap unchanged.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = getRotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = getRotateBitmap(bitmap, 270);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = getRotateBitmap(bitmap, 90);
                    break;
            }
        }

        // save the bitmap as JPEG
        String destPath = "";
        // False writes to a new, uniquely named file. True writes back over the file at imageUri's
        // path, which assumes that path is a writable file.
        if (!overwriteExistingImageFile) {
            // Write to a new image file
            try {
                File newImage = createImageFile();
                destPath = newImage.getPath();
                FileOutputStream fos = new FileOutputStream(newImage);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // If the image is supposed to overwrite existing image on the device
            destPath = imageUri.getPath();
            try {
                FileOutputStream fos = new FileOutputStream(destPath, false);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // recycle, remove it out from the memories
        if (bitmap != null) {
            // Recycled after compressing, because the pixels are already written and only the path
            // is returned.
            bitmap.recycle();
            bitmap = null;
        }

        // destPath: absolute file path
        return destPath;
    }

    public static Bitmap getRotateBitmap(Bitmap bm, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // filter true smooths the resampled pixels. The result may be a new bitmap, and bm is not
        // recycled here.
        Bitmap newBitmap = Bitmap.createBitmap(bm,
                0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        return newBitmap;
    }

    public static Rect getStartBounds(ImageView thumbView, ImageView container) {
        int thumbViewWidth;
        int thumbViewHeight;
        Rect startBounds;
        Rect finalBounds = new Rect();

        // thumbView must already hold a drawable with an intrinsic size.
        thumbViewWidth = thumbView.getDrawable().getIntrinsicWidth();
        thumbViewHeight = thumbView.getDrawable().getIntrinsicHeight();

        // The bounds are the visible part of the container, in screen coordinates.
        container.getGlobalVisibleRect(finalBounds);

        int finalViewHeight;
        finalViewHeight = finalBounds.bottom - finalBounds.top;

        int padHf;
        // Half the width the thumbnail would have if it were scaled to the container's height at
        // its own aspect ratio. Example: a container from top 100 to bottom 900 and left 0 to
        // right 1000, with a 200 x 400 thumbnail, gives padHf = round(800 / 400 * 200 / 2) = 200,
        // so the bounds are left 300, right 700, top 100, bottom 900.
        padHf = Math.round((float) finalViewHeight / thumbViewHeight * thumbViewWidth / 2.0F);
        startBounds = new Rect();
        startBounds.bottom = finalBounds.bottom;
        startBounds.top = finalBounds.top;
        startBounds.left = finalBounds.left + (finalBounds.right - finalBounds.left) / 2 - padHf;
        startBounds.right = finalBounds.right - (finalBounds.right - finalBounds.left) / 2 + padHf;

        return startBounds;
    }

    public static void  clearImageCache() {
        // Clear the picture cache. Note: this not a complete cleanup of all the information.
        // It just clears the picture information.
        Context appContext = App.getInstance().getApplicationContext();

        try {
            // All images are saved from Cram app in ExternalFilesDir
            File dir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Deletes the Pictures directory itself along with its contents, not just the files
            // inside. Any exception is swallowed, so clearing never fails the caller.
            if (dir != null  && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) { }
    }

    public static boolean deleteDir(File dir) {
        if (dir!= null && dir.isDirectory()) {
            // Depth-first: children are deleted before their directory. The first child that
            // cannot be deleted stops the walk and returns false, leaving the rest in place. For a
            // plain file only delete() runs.
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static void loadImageView(Context context, String imgUrl, ImageView imageView) {
        if (StrUtils.isValid(imgUrl)) {
            // A leading file separator marks a local absolute path, which is loaded as a File;
            // anything else goes to Picasso as a URL string. The same missing-image drawable
            // serves as placeholder and error image.
            if (imgUrl.charAt(0) == File.separatorChar) {
                Picasso.with(context)
                       .load(new File(imgUrl))
                       .placeholder(R.drawable.mzr_imgmissing_v01)
                       .error(R.drawable.mzr_imgmissing_v01)
                       .into(imageView);
            } else {
                Picasso.with(context)
                        .load(imgUrl)
                        .placeholder(R.drawable.mzr_imgmissing_v01)
                        .error(R.drawable.mzr_imgmissing_v01)
                        .into(imageView);
            }
        } else {
            // When imgUrl fails StrUtils.isValid, the missing-image drawable is shown without a
            // Picasso request.
            imageView.setImageResource(R.drawable.mzr_imgmissing_v01);
        }
    }

    public static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        Context appContext = App.getInstance().getApplicationContext();
        File storageDir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts a random number between prefix and suffix, so two files made in the
        // same second still get different names. If getExternalFilesDir returns null, the system
        // temp directory is used.
        File image = File.createTempFile(
                imageFileName,              /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }


}
