/*
 * Edits one flashcard: its front, back and hint text, plus an optional image for each side. The
 * card is loaded from the local database using the key passed in the fragment arguments. Tapping a
 * side's image button either clears that side's image or opens a chooser that offers gallery and
 * camera apps. Before the chooser opens, the chosen side, the camera output file and the image
 * URIs are written to shared preferences, so onActivityResult can restore them even if the
 * fragment was recreated. The host reads the edits with getCard or stores them with saveCardData,
 * which first keeps an original copy of the card if none exists yet.
 */
package com.sm.android.Component;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.DbHelper;
import com.sm.android.GsonWrapper.Card;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.PicUtils;
import com.sm.android.View.OpenSansEditText;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CardEditFragment extends Fragment {
    /**
     * Database key of the card being edited. It is read from the arguments in onCreateView and
     * read again in restoreState.
     */
    private String cardKeyId;

    private OpenSansEditText frontEt, backEt, hintEt;
    private InputMethodManager imm;

    private OpenSansTextView cardNumDisplayTv;

    // For image stuff
    private ImageView frontIv, backIv, hintIv, frontImageBtn, backImageBtn, hintImageBtn;
    /**
     * File URI the camera apps are told to write to. It is only set when a temp image file was
     * created, and it is saved through preferences while the chooser is open.
     */
    private Uri outputFileUri;
    /**
     * Tells setPic which side to fill once the chooser returns. Any value other than 0, 1 or 2
     * makes the result ignored.
     */
    private int currentImageViewChosen = 0; // 0 is front, 1 is back, 2 is hint.

    /**
     * Image location for each side, where null means no image. getCard and saveCardData use these
     * fields, not the preview visibility.
     */
    private String frontImageUri;
    private String backImageUri;
    private String hintImageUri;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.activity_card_edit, container, false);

        imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE); // for hiding keyboard when camera selected.

        cardNumDisplayTv = (OpenSansTextView) rootView.findViewById(R.id.card_num_display_tv);

        frontIv = (ImageView) rootView.findViewById(R.id.front_iv);
        backIv = (ImageView) rootView.findViewById(R.id.back_iv);
        hintIv = (ImageView) rootView.findViewById(R.id.hint_iv);

        frontImageBtn = (ImageView) rootView.findViewById(R.id.front_image_btn);
        backImageBtn = (ImageView) rootView.findViewById(R.id.back_image_btn);
        hintImageBtn = (ImageView) rootView.findViewById(R.id.hint_image_btn);

        // Will not display the images first
        frontIv.setVisibility(View.GONE);
        backIv.setVisibility(View.GONE);
        hintIv.setVisibility(View.GONE);

        // ImageView click listeners
        frontImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible preview marks that the side has an image. In that case the button
                // deletes the image; otherwise it adds one.
                if (frontIv.getVisibility() == View.VISIBLE) { // Delete image.
                    frontIv.setVisibility(View.GONE);
                    frontImageBtn.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
                    // Clearing the URI is what removes the image from the card on the next getCard
                    // or saveCardData.
                    frontImageUri = null;
                } else {
                    // The keyboard is hidden before the chooser appears. The side index must be
                    // set before openImageIntent, because openImageIntent saves it to preferences.
                    imm.hideSoftInputFromWindow(frontEt.getWindowToken(), 0);
                    currentImageViewChosen = 0;
                    openImageIntent();
                }
                // Focus goes back to this side's text field in both branches.
                frontEt.requestFocus();
            }
        });

        // Same add-or-delete toggle as the front button, for the back side (index 1).
        backImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backIv.getVisibility() == View.VISIBLE) { // Delete image.
                    backIv.setVisibility(View.GONE);
                    backImageBtn.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
                    backImageUri = null;
                } else {
                    imm.hideSoftInputFromWindow(frontEt.getWindowToken(), 0);
                    currentImageViewChosen = 1;
                    openImageIntent();
                }
                backEt.requestFocus();
            }
        });

        // Same add-or-delete toggle as the front button, for the hint side (index 2).
        hintImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hintIv.getVisibility() == View.VISIBLE) { // Delete image.
                    hintIv.setVisibility(View.GONE);
                    hintImageBtn.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
                    hintImageUri = null;
                } else {
                    imm.hideSoftInputFromWindow(frontEt.getWindowToken(), 0);
                    currentImageViewChosen = 2;
                    openImageIntent();
                }
                hintEt.requestFocus();
            }
        });

        // The edit texts are looked up after the click listeners are registered. The listeners
        // only use them when clicked, and by then this method has already assigned them.
        frontEt = (OpenSansEditText) rootView.findViewById(R.id.front_et);
        backEt = (OpenSansEditText) rootView.findViewById(R.id.back_et);
        hintEt = (OpenSansEditText) rootView.findViewById(R.id.hint_et);

        hintEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // An analytics event is sent every time the hint field gains focus, not only the
                // first time.
                if (hasFocus) {
                    // GA Tracking.
                    GaTracker.sendEvent(R.string.cat_features, R.string.action_add_hint, 1);
                }
            }
        });

        cardKeyId = getArguments().getString("cram.edit.card.key.id");
        CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);

        // With no stored card, all fields stay empty and all previews stay hidden.
        if (cardData != null) {
            // Null or empty text is skipped, so the field keeps its layout default.
            if (cardData.getFrontStr() != null && !cardData.getFrontStr().isEmpty()) {
                frontEt.setText(cardData.getFrontStr());
            }

            if (cardData.getBackStr() != null && !cardData.getBackStr().isEmpty()) {
                backEt.setText(cardData.getBackStr());
            }

            if (cardData.getHintStr() != null && !cardData.getHintStr().isEmpty()) {
                hintEt.setText(cardData.getHintStr());
            }

            // A stored image URL shows the preview and switches the button to its delete icon. It
            // also seeds frontImageUri, so a card saved without touching the image keeps its
            // existing one.
            if (cardData.getImageFrontUrl() != null && !cardData.getImageFrontUrl().isEmpty()) {
                frontIv.setVisibility(View.VISIBLE);
                frontImageBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
                frontImageUri = cardData.getImageFrontUrl();
                PicUtils.loadImageView(getActivity(), cardData.getImageFrontUrl(), frontIv);
            }

            if (cardData.getImageBackUrl() != null && !cardData.getImageBackUrl().isEmpty()) {
                backIv.setVisibility(View.VISIBLE);
                backImageBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
                backImageUri = cardData.getImageBackUrl();
                PicUtils.loadImageView(getActivity(), cardData.getImageBackUrl(), backIv);
            }

            if (cardData.getImageHintUrl() != null && !cardData.getImageHintUrl().isEmpty()) {
                hintIv.setVisibility(View.VISIBLE);
                hintImageBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
                hintImageUri = cardData.getImageHintUrl();
                PicUtils.loadImageView(getActivity(), cardData.getImageHintUrl(), hintIv);
            }
        }

        cardNumDisplayTv.setVisibility(View.VISIBLE);
        // Position and total default to -1 when missing. The counter is set only when both are
        // present; for example, pos 3 and size 20 show "3 of 20".
        int cardPos = getArguments().getInt("cram.edit.card.pos", -1);
        int totalSize = getArguments().getInt("cram.edit.card.total.size", -1);
        int cardSide = getArguments().getInt("cram.edit.card.side", -1);
        if (cardPos != -1 && totalSize != -1) {
            updateCardText(cardPos, totalSize, false);
        }

        // Values 0 to 2 focus that side's field. Values 3 to 5 focus side cardSide minus 3 and
        // open the image chooser for it at once. Any other value, including the default -1, does
        // nothing here.
        switch (cardSide) {
            case 0:
                frontEt.requestFocus();
                break;

            case 1:
                backEt.requestFocus();
                break;

            case 2:
                hintEt.requestFocus();
                break;

            case 3: // Add image separately
                frontEt.requestFocus();
                currentImageViewChosen = 0;
                openImageIntent();
                break;

            case 4: // Add image separately
                backEt.requestFocus();
                currentImageViewChosen = 1;
                openImageIntent();
                break;

            case 5: // Add image separately
                hintEt.requestFocus();
                currentImageViewChosen = 2;
                openImageIntent();
                break;

            default:
                break;
        }

        // The side is reset in the arguments, so a later onCreateView with the same arguments
        // neither refocuses the side nor reopens the chooser.
        getArguments().putInt("cram.edit.card.side", -1);

        return rootView;
    }

    /**
     * Builds a chooser whose main target is a gallery GET_CONTENT intent. Each installed capture
     * app is added as its own explicit camera entry.
     */
    private void openImageIntent() {
        // GA Tracking.
        GaTracker.sendEvent(R.string.cat_features, R.string.action_add_image, 1);

        // Determine Uri of camera image to  save.
        File photoFile = null;
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        // All activities that handle image capture are listed first; each becomes an explicit
        // intent below.
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);



        // Create the File where the photo should go
        try {
            // If the temp file cannot be created, the error is only logged and no camera entries
            // are added, so the chooser offers only the gallery sources.
            photoFile = PicUtils.createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            AppLog.d(ex.toString());
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            // The URI is kept in a field because camera apps write to EXTRA_OUTPUT, and
            // onActivityResult takes a camera result's location from here rather than from the
            // returned intent.
            outputFileUri = Uri.fromFile(photoFile);

            if(listCam.size() > 0)
            {
                for(final ResolveInfo res : listCam) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    cameraIntents.add(intent);
                }
            }
        }
        // State is saved after outputFileUri is set and before the chooser starts, so restoreState
        // sees the file the camera will write to.
        saveState();

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        // Request code 1 is the only one onActivityResult acts on.
        startActivityForResult(chooserIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave the card unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri;
            boolean isCamera = false;
            if (requestCode == 1) {
                // A null intent, or one whose action is ACTION_IMAGE_CAPTURE, counts as a camera
                // result. Anything else is a gallery pick, and its URI comes from getData.
                isCamera = (data == null) || (data.getAction() !=  null && data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE));
            } else {
                return;
            }

            // State must be restored before outputFileUri and currentImageViewChosen are read,
            // because the fragment may have been rebuilt while the chooser was open.
            restoreState();

            if (isCamera) {
                selectedImageUri = outputFileUri;
            } else {
                selectedImageUri = data.getData();
            }

            // The restored index decides which side receives the image.
            switch (currentImageViewChosen) {
                case 0:
                    setPic(selectedImageUri, frontIv, frontImageBtn, isCamera);
                    break;

                case 1:
                    setPic(selectedImageUri, backIv, backImageBtn, isCamera);
                    break;

                case 2:
                    setPic(selectedImageUri, hintIv, hintImageBtn, isCamera);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows the preview and switches the button to delete. PicUtils turns the picked URI into the
     * string stored for the side, and it treats camera and gallery results differently.
     */
    private void setPic(Uri uri, ImageView imageView, ImageView imageBtn, boolean isCamera) {
        imageView.setVisibility(View.VISIBLE);
        imageBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);

        // Now determine the image path.
        String imageUri = PicUtils.getImageUriForImageView(getActivity(), uri, isCamera);

        PicUtils.loadImageView(getActivity(), imageUri, imageView);

        // Save the uri.
        switch (currentImageViewChosen) {
            case 0:
                frontImageUri = imageUri;
                break;

            case 1:
                backImageUri = imageUri;
                break;

            case 2:
                hintImageUri = imageUri;
                break;

            default:
                break;
        }
    }

    /**
     * Takes a snapshot of the current edits as a new Card. Text comes straight from the fields, so
     * empty fields give empty strings, while a side without an image gives null.
     */
    public Card getCard() {
        AppLog.dJob("cardKeyId " + cardKeyId);
        Card card = new Card();
        card.card_id = cardKeyId;
        card.front = frontEt.getText().toString();
        card.back = backEt.getText().toString();
        card.hint = hintEt.getText().toString();

        // Set images and image hints here.
        card.image_front = frontImageUri;
        card.image_url = backImageUri;
        card.image_hint = hintImageUri;

        return card;
    }

    /**
     * Save card data if user changes the cards
     *
     * @return true if the card was changed and saved
     */
    public boolean saveCardData() {
        // The card is written only when its text or image URIs differ from the stored version.
        // Returns false when nothing changed, there is no card key or there is no stored card.
        if (cardKeyId != null) {
            // The card is read again so the comparison is against the database, not against what
            // onCreateView loaded.
            CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);

            String frontStr = frontEt.getText().toString();
            String backStr = backEt.getText().toString();
            String hintStr = hintEt.getText().toString();

            if (cardData != null && !cardData.isEqual(frontStr, backStr, hintStr, frontImageUri, backImageUri, hintImageUri)) {
                // The set id comes from shared preferences and is the empty string when none is
                // stored.
                String setId = SharedPrefs.getInstance().getString("cram.reorder.set.id", "");
                // To save original version of card
                String orgCardKeyId = DbHelper.getOrgCardKeyId(cardKeyId);
                CardData orgCardData = DatabaseHandler.getInstance().getCardData(orgCardKeyId);


                // On the first change, a copy of the unchanged card is saved under the original
                // set id. An existing original copy is never overwritten, so later edits don't
                // affect it.
                if (orgCardData == null) {
                    AppLog.d("Save org version for " + cardKeyId);
                    cardData.setSetId(DbHelper.getOrgSetId(setId));
                    DatabaseHandler.getInstance().addCardData(cardData);
                }

                // The same object is switched back to the working set id before the edits are
                // applied to it.
                cardData.setSetId(setId);
                cardData.setFrontStr(frontStr);
                cardData.setBackStr(backStr);
                cardData.setHintStr(hintStr);
                cardData.setImageFrontUrl(frontImageUri);
                cardData.setImageBackUrl(backImageUri);
                cardData.setImageHintUrl(hintImageUri);

                // When the edit-mode preference is 1 (the default if unset), status 10 is kept and
                // any other status becomes 11. Otherwise the status is set to 10.
                if (SharedPrefs.getInstance().getInt("cram.current.set.state.is.in.set.edit.mode", 1) == 1) {
                    if (cardData.getCardStatus() != 10) {
                        cardData.setCardStatus(11);
                    }
                } else {
                    cardData.setCardStatus(10);
                }
                // This update is the only path that returns true.
                DatabaseHandler.getInstance().updateCardData(cardData);
                return true;
            }
        }

        return false;
    }

    /**
     * Can be called before onCreateView: the null checks skip the label and focus steps until the
     * views exist.
     */
    public void updateCardText(int num, int size, boolean requestFocus) {
        if (cardNumDisplayTv != null) {
            cardNumDisplayTv.setText(num + " of " + size);
        }

        if (requestFocus && frontEt != null) {
            frontEt.requestFocus();
            // The cursor goes after the last character; for example, the text "cell" puts it at
            // index 4.
            frontEt.setSelection(frontEt.getText().toString().length());
            AppLog.dJob("Call request focus");
        }
    }

    /**
     * Save states needed after returning from the image chooser.
     */
    private void saveState() {

        // Null values are written as empty strings, and restoreState turns empty strings back into
        // null.
        SharedPrefs.getInstance().putString("cram.output.file.uri", outputFileUri != null ? outputFileUri.toString() : "");
        SharedPrefs.getInstance().putInt("cram.current.iv.chosen", currentImageViewChosen);

        if (frontImageUri != null) {
            SharedPrefs.getInstance().putString("cram.front.img.uri", frontImageUri);
        } else {
            SharedPrefs.getInstance().putString("cram.front.img.uri", "");
        }

        if (backImageUri != null) {
            SharedPrefs.getInstance().putString("cram.back.img.uri", backImageUri);
        } else {
            SharedPrefs.getInstance().putString("cram.back.img.uri", "");
        }

        if (hintImageUri != null) {
            SharedPrefs.getInstance().putString("cram.hint.img.uri", hintImageUri);
        } else {
            SharedPrefs.getInstance().putString("cram.hint.img.uri", "");
        }
    }

    /**
     * Restore states saved before opening the image chooser.
     */
    private void restoreState() {
        // The card key is read again from the arguments, since field values may not survive
        // recreation.
        cardKeyId = getArguments().getString("cram.edit.card.key.id");

        // When no camera file was saved, this gives a URI parsed from the empty string, not null.
        outputFileUri = Uri.parse(SharedPrefs.getInstance().getString("cram.output.file.uri", ""));
        // Defaults to the front side when nothing was saved.
        currentImageViewChosen = SharedPrefs.getInstance().getInt("cram.current.iv.chosen", 0);

        String tempFront = SharedPrefs.getInstance().getString("cram.front.img.uri", "");
        if (tempFront.isEmpty()) {
            frontImageUri = null;
        } else {
            frontImageUri = tempFront;
        }

        String tempBack = SharedPrefs.getInstance().getString("cram.back.img.uri", "");
        if (tempBack.isEmpty()) {
            backImageUri = null;
        } else {
            backImageUri = tempBack;
        }

        String tempHint = SharedPrefs.getInstance().getString("cram.hint.img.uri", "");
        if (tempHint.isEmpty()) {
            hintImageUri = null;
        } else {
            hintImageUri = tempHint;
        }
    }
}
