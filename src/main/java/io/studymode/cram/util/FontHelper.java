/*
 * Loads Open Sans typefaces from the app's assets and applies them to TextViews. The TF_ style
 * codes map to font files in getOpenSansFont, and any unrecognized code falls back to Regular.
 * initTypeFace reads a style code from a view's XML attributes, defaulting to Regular, and passes
 * the font to setTypeface. setTypeface also turns on anti-aliasing and subpixel text rendering.
 */
package io.studymode.cram.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontHelper {

    /**
     * Style codes 0 to 9 accepted by getOpenSansFont. Any other value is treated as TF_REGULAR.
     */
    public static final int TF_BOLD = 0;
    public static final int TF_BOLD_ITALIC = 1;
    public static final int TF_EXTRA_BOLD = 2;
    public static final int TF_EXTRA_BOLD_ITALIC = 3;
    public static final int TF_ITALIC = 4;
    public static final int TF_LIGHT = 5;
    public static final int TF_LIGHT_ITALIC = 6;
    public static final int TF_REGULAR = 7;
    public static final int TF_SEMIBOLD = 8;
    public static final int TF_SEMIBOLD_ITALIC = 9;


    /**
     * Each call creates a new Typeface from its asset file; nothing is cached. For example, 8
     * loads OpenSans-Semibold.ttf, and 42 reaches the default branch and loads Regular.
     */
    public static Typeface getOpenSansFont(final Context context, int typeFace) {
        switch (typeFace) {
            case TF_BOLD:
                return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
            case TF_BOLD_ITALIC:
                return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-BoldItalic.ttf");
            case TF_EXTRA_BOLD:
                return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-ExtraBold.ttf");
            case TF_EXTRA_BOLD_ITALIC:
                return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-ExtraBoldItalic.ttf");
            case TF_ITALIC:
                return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Italic.ttf");
            case TF_LIGHT:
                return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf");
            case TF_LIGHT_ITALIC:
                return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-LightItalic.ttf");
            case TF_REGULAR:
                return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            case TF_SEMIBOLD:
                return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf");
            case TF_SEMIBOLD_ITALIC:
                return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiboldItalic.ttf");
            default:
                return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
        }
    }

    /**
     * Styleable and styleableId must be the styleable array and the index of the font attribute
     * within it. Null attrs or a missing attribute both give Regular.
     */
    public static void initTypeFace(TextView textView, Context context,
                                    AttributeSet attrs, int[] Styleable, int styleableId) {
        Typeface typeFace = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleable);
            if (a.hasValue(styleableId)) {
                int typeFaceId = a.getInt(styleableId, TF_REGULAR);
                typeFace = FontHelper.getOpenSansFont(context, typeFaceId);
            } else {
                typeFace = FontHelper.getOpenSansFont(context, TF_REGULAR);
            }
            // The TypedArray is recycled once the value is read, returning it to the system for
            // reuse.
            a.recycle();
        } else {
            typeFace = FontHelper.getOpenSansFont(context, TF_REGULAR);
        }
        setTypeface(textView, typeFace);
    }

    public static void setTypeface(final TextView textView, final Typeface typeface) {
        int paintFlags = textView.getPaintFlags();
        // The flags are OR-ed onto the existing ones, so flags already set on the view are kept.
        paintFlags |= Paint.SUBPIXEL_TEXT_FLAG;
        paintFlags |= Paint.ANTI_ALIAS_FLAG;
        textView.setPaintFlags(paintFlags);
        textView.setTypeface(typeface);
    }
}
