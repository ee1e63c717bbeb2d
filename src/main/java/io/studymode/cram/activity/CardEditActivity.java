/*
 * Edits or adds a single flashcard with rich-text front, back and hint fields, each of which may
 * also carry an image. onCreate reads the card id, set id and requested side from shared
 * preferences. The card id "offline.add.card." puts the screen in add mode; any other id loads
 * that card's text and images into the views. Done validates the sides, writes the card to the
 * local database and queues a background AddEditJob. A confirmed delete either removes the card
 * locally or marks it and queues a DeleteJob. Image picking runs a chooser over camera apps and
 * the gallery, and currentImageViewChosen routes the result to the right side.
 */
package io.studymode.cram.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;

import com.studymode.cram.R;

import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.fragment.dialog.AlertDialogFragment;
import io.studymode.cram.fragment.dialog.SimpleDialogFragment;
import io.studymode.cram.job.AddEditJob;
import io.studymode.cram.job.DeleteJob;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.richtext.FormatBarView;
import io.studymode.cram.richtext.RichEditText;
import io.studymode.cram.studyprocess.StudyHelper;
import io.studymode.cram.util.ActivityUtils;
import io.studymode.cram.util.App;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.PicUtils;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.TimeUtils;
import io.studymode.cram.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements AlertDialogFragment.OnListener so the delete confirmation dialog opened from
 * deleteBtn calls back into onDialogPositiveClick.
 */
public class CardEditActivity extends AppCompatActivity implements
        AlertDialogFragment.OnListener {

    /* Keys for bundles. */
    public static final String SET_ID = "set.id";
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState to carry the chosen side
     * and the three image URIs across recreation.
     */
    public static final String CURRENT_IV_CHOSEN = "current.iv.chosen";
    public static final String FRONT_IMG_URI = "front.img.uri";
    public static final String BACK_IMG_URI = "back.img.uri";
    public static final String HINT_IMG_URI = "hint.img.uri";

    /* View references. */
    private RichEditText frontEt;
    private RichEditText backEt;
    private RichEditText hintEt;
    private FormatBarView formatBarView;
    private InputMethodManager imm;
    private LinearLayout linearLayout;
    /**
     * Each side's image button toggles: it picks an image when none is shown and removes it when
     * one is, and its icon is swapped to match.
     */
    private ImageView frontImageBtn;
    private ImageView backImageBtn;
    private ImageView hintImageBtn;
    /**
     * The visibility of these views doubles as the "side has an image" flag that the image button
     * handlers test.
     */
    private ImageView frontIv;
    private ImageView backIv;
    private ImageView hintIv;
    private ImageView deleteBtn;

    /* Other variables. */
    private String setId;
    /**
     * Null means the side has no image; a non-null value is saved with the card on Done. These
     * become "" in the saved bundle and map back to null on restore.
     */
    private String frontImageUri;
    private String backImageUri;
    private String hintImageUri;
    /**
     * Side that receives the next picked image: 0 front, 1 back, 2 hint. It is set before the
     * chooser opens and read when the result arrives, so it is saved in the bundle in case the
     * activity is recreated while the picker runs.
     */
    private int currentImageViewChosen = 0;

    /* Intent request codes. */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Leaves without writing anything; edits and image choices held in fields are discarded.
     */
    private void handleCancelRequest(){
        imm.hideSoftInputFromWindow(frontEt.getWindowToken(), 0);
        finish();
    }
    
    /**
     * The delete button is hidden when the set has 3 or fewer cards not marked deleted, e.g. 3
     * cards hides it and 4 shows it. The count includes the card being edited.
     */
    private void handleDisplayDeleteButton(long numOfCards){
        if(numOfCards<=3){
            deleteBtn.setVisibility(View.GONE);
        } else {
            deleteBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the form: a missing card id record or the add-mode id inserts a new card, any other id
     * updates the existing one, then navigates up. Validation failure shows a dialog and keeps the
     * user on this screen.
     */
    private void handleDoneAction() {
        imm.hideSoftInputFromWindow(frontEt.getWindowToken(), 0);
        /* Retrieve the card_id. */
        String cardId = SharedPrefs.getInstance().getString(
                "cram.current.set.state.edit.card.id", "");

        // A side counts as empty only when its HTML text is empty and it has no image, so an
        // image-only side passes.
        boolean emptyFront = false;
        boolean emptyBack = false;
        if(frontEt.getTextHTML().isEmpty() && frontImageUri == null) emptyFront = true;
        if(backEt.getTextHTML().isEmpty() && backImageUri == null) emptyBack = true;

        if(emptyFront || emptyBack){
            /* Error, both front and back side should have an entry. */
            SimpleDialogFragment.getInstance(0, "",
                    getString(R.string.simple_alert_fill_front_back_str)).show(
                    getSupportFragmentManager(), "SimpleDialogFragment");
        } else {
            /* Save data. */
            // A card no longer in the database is added as a new card, as onCreate shows it.
            if(cardId.equals("offline.add.card.")
                    || DatabaseHandler.getInstance(this).getCardData(cardId) == null) {
                // Add path. This path is also taken when an edited card has vanished from the
                // database since the screen opened.
                DatabaseHandler db = DatabaseHandler.getInstance(this);
                // Card count taken before the insert, e.g. 5 existing cards gives 5; it is stored
                // below as the list position to show.
                int pos = (int) db.getNumOfCardsBySetIdWithNoDeleteStatus(setId);
                // One past the highest existing order, so the new card sorts after every other
                // card, e.g. max 7 gives 8.
                int order = db.getMaxCardOrder(setId)+1;
                // One timestamp serves both as the card's time field and as input to its key, so
                // the id is derived from the set id and this time.
                String systemTime = TimeUtils.getSystemTimeInString();
                String newCardId = DbHelper.getCardKeyId(setId, systemTime);
                db.addCardData(new CardData(newCardId, systemTime,
                        frontEt.getTextHTML(), backEt.getTextHTML(),
                        hintEt.getTextHTML(), frontImageUri, backImageUri, hintImageUri,
                        TimeUtils.getDeviceTimeStampAsStringInPST(), 3,
                        setId, null, order, null, null, null, null, null, null, null, 0, 0,
                        0));

                /* Toast no internet connection message if needed. */
                ToastUtils.toastUnSyncedMsgIfNeeded();

                /* Start JobManager service. */
                AddEditJob job = new AddEditJob(newCardId, setId);
                // The row is written before the job is queued, so the job can find the card by
                // newCardId.
                App.getInstance().getJobManager().addJobInBackground(job);

                /* Mark current card state as pos. */
                SharedPrefs.getInstance().putInt("cram.current.set.state.list.card.pos", pos);

                // Updates the study state so it accounts for the card just added.
                StudyHelper.syncStudyingProcess();
            } else {
                /* Retrieve current card data. */
                DatabaseHandler db = DatabaseHandler.getInstance();
                CardData cardData = db.getCardData(cardId);
                // The status is read before setCardStatus(3) below overwrites it; the check
                // further down needs the old value.
                int cardStatus = cardData.getCardStatus();

                String frontStr = frontEt.getTextHTML();
                String backStr = backEt.getTextHTML();
                String hintStr = hintEt.getTextHTML();
                cardData.setFrontStr(frontStr);
                cardData.setBackStr(backStr);
                cardData.setHintStr(hintStr);
                // Null URIs here clear any image the card had, which is how an image removed in
                // the UI is dropped from the card.
                cardData.setImageFrontUrl(frontImageUri);
                cardData.setImageBackUrl(backImageUri);
                cardData.setImageHintUrl(hintImageUri);
                cardData.setCardStatus(3);
                cardData.setLastModified(TimeUtils.getDeviceTimeStampAsStringInPST());
                db.updateCardData(cardData);

                /* Start JobManager service. */
                if(cardStatus!=3) {
                    /* Toast no internet connection message if needed. */
                    ToastUtils.toastUnSyncedMsgIfNeeded();

                    AddEditJob job = new AddEditJob(cardId, setId);
                    App.getInstance().getJobManager().addJobInBackground(job);
                }
            }
            /* Return to last activity. */
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    /**
     * Delete confirmed; the dialog id is not checked. The card id comes from the same preference
     * that onCreate read.
     */
    @Override
    public void onDialogPositiveClick(int id) {
        /* Retrieve card id. */
        String cardId = SharedPrefs.getInstance().getString(
                "cram.current.set.state.edit.card.id", "");
        /* Retrieve card's status. */
        int cardStatus = DatabaseHandler.getInstance().getCardStatus(cardId);

        CardData cardData = DatabaseHandler.getInstance().getCardData(cardId);

        // A card with no valid online id and status 3 is removed from the device at once. Every
        // other card is set to status 6 and a DeleteJob is queued.
        if (!StrUtils.isValid(cardData.getCardOnlineId()) && cardStatus==3) {
            /* Not an online element, delete from device right away. */
            DatabaseHandler.getInstance().deleteCardData(
                    cardId);
        } else {
            /* Mark card as deleted. */
            DatabaseHandler.getInstance(this).setCardStatus(cardId,
                    6);
            /* Start JobManager service. */
            DeleteJob job = new DeleteJob(cardId, setId);
            App.getInstance().getJobManager().addJobInBackground(job);
        }
        /* Sync studying process. */
        StudyHelper.syncStudyingProcess();
        /* Return to last activity. */
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Builds a chooser whose main option is a gallery GET_CONTENT intent, with one explicit
     * capture intent per installed camera activity added as extra initial options. If the image
     * file cannot be created, the error is logged and only the gallery is offered.
     */
    private void openImageIntent() {
        GaTracker.sendEvent(R.string.cat_features, R.string.action_add_image, 1);
        // Determine Uri of camera image to  save.
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        File imageFile = null;
        try{
            imageFile = PicUtils.createImageFile();
        } catch (IOException e){
            AppLog.d(e.toString());
        }
        if(imageFile!=null){
            Uri outputFileUri = Uri.fromFile(imageFile);
            // Camera apps may return no result data, so the file URI is kept in preferences for
            // onActivityResult to read back. The stored form is the file URI, while the camera
            // receives a content URI for the same file.
            SharedPrefs.getInstance().putString("cram.output.file.uri", outputFileUri.toString());
            for(ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                // An explicit component makes each camera activity appear as its own entry in the
                // chooser.
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                // Camera apps are handed the file as a content URI: a file URI may not leave the app.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile));
                cameraIntents.add(intent);
            }
        }
        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        // Both camera and gallery results return under this one request code, and onActivityResult
        // tells them apart.
        startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Shows the image view and switches the side's button to the remove icon. It stores the
     * resized URI returned by PicUtils, not the picked one, in the field selected by
     * currentImageViewChosen. Callers pass views that match that same index.
     */
    private void setPic(Uri imgUri, ImageView imv, ImageView delbtn, boolean isFromCamera) {
        imv.setVisibility(View.VISIBLE);
        delbtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
        String resizedUri = PicUtils.getImageUriForImageView(this, imgUri, isFromCamera);
        PicUtils.loadImageView(this, resizedUri, imv);

        switch(currentImageViewChosen){
            case 0: frontImageUri = resizedUri;
                break;
            case 1: backImageUri = resizedUri;
                break;
            case 2: hintImageUri = resizedUri;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, so any earlier image on that side stays.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                Uri selectedImageUri;
                /* Flag for if image captured by camera. */
                boolean isFromCamera;
                /* Check if picture is taken by the camera. */
                if(data==null){
                    isFromCamera = true;
                } else {
                    String action = data.getAction();
                    // A returned intent counts as a camera result only when its action is
                    // ACTION_IMAGE_CAPTURE; anything else is handled as a gallery pick.
                    isFromCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
                if(isFromCamera){
                    /* Retrieve the Uri of camera image from local storage. */
                    selectedImageUri = Uri.parse(SharedPrefs.getInstance().getString("cram.output.file.uri",""));
                } else {
                    /* Check if Uri file is self retrieved from file system. */
                    selectedImageUri = data.getData();
                    // A returned intent without a data URI also falls back to the camera file
                    // saved in preferences.
                    if(selectedImageUri==null){
                        isFromCamera = true;
                        /* Retrieve the Uri of camera image from local storage. */
                        selectedImageUri = Uri.parse(SharedPrefs.getInstance().getString("cram.output.file.uri",""));
                    }
                }
                /* Show the image on the chosen card side. */
                switch(currentImageViewChosen){
                    case 0: setPic(selectedImageUri, frontIv, frontImageBtn, isFromCamera);
                        break;
                    case 1: setPic(selectedImageUri, backIv, backImageBtn, isFromCamera);
                        break;
                    case 2: setPic(selectedImageUri, hintIv, hintImageBtn, isFromCamera);
                        break;
                }
            }
        }
    }

    /**
     * Sets up the toolbar and keyboard detection, reads the card, set and side from preferences,
     * and wires the delete and image buttons. In edit mode it then fills the fields from the
     * stored card and focuses the requested side.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_edit);

        /* Toolbar and action bar initialisation. */
        ActivityUtils.initEditCardToolbar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_cancel, 1);
                handleCancelRequest();
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_done, 1);
                handleDoneAction();
            }
        });

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        formatBarView = findViewById(R.id.format_bar_view);

        linearLayout = findViewById(R.id.content);
        // Treats the keyboard as open when the root view is more than a third taller than the
        // content. For example, a root of 1800 and content of 1000 give a difference of 800, which
        // is above 600, so the format bar shows. Content of 1700 gives 100, so the bar hides and
        // its layout resets.
        final ViewTreeObserver viewTreeObserver = linearLayout.getViewTreeObserver();
        if(viewTreeObserver!=null){
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int heightDiff = linearLayout.getRootView().getHeight()
                            - linearLayout.getHeight();
                    if (heightDiff > linearLayout.getRootView().getHeight() / 3) {
                        // Keyboard is open.
                        formatBarView.setVisibility(View.VISIBLE);
                    } else {
                        // Keyboard is closed.
                        formatBarView.setVisibility(View.GONE);
                        formatBarView.resetLayout();
                    }
                }
            });
        }


        frontIv = (ImageView) findViewById(R.id.front_iv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        hintIv = (ImageView) findViewById(R.id.hint_iv);

        // Image views start hidden and are shown only once a URI is loaded for that side.
        frontIv.setVisibility(View.GONE);
        backIv.setVisibility(View.GONE);
        hintIv.setVisibility(View.GONE);

        /* Retrieve the card side that dictates where request is from. */
        int chosenSide = SharedPrefs.getInstance().getInt(
                "cram.current.card.side.request.edit", 0);
        /* Retrieve the card_id. */
        String cardId = SharedPrefs.getInstance().getString(
                "cram.current.set.state.edit.card.id", "");
        /* Retrieve the set_id. */
        setId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        deleteBtn = (ImageView) findViewById(R.id.action_bar_card_edit_delete_btn);
        // Opens the confirmation dialog; a positive answer arrives in onDialogPositiveClick.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogFragment.getInstance(1, "",
                        getResources().getString(R.string.alert_dialog_delete_card_str))
                        .show(getSupportFragmentManager(), "SimpleDialogFragment");
            }
        });

        /* Retrieve views from layout. */
        frontImageBtn = findViewById(R.id.front_image_btn);
        // Removing an image only clears the view and the field; the card in the database changes
        // only when Done saves it.
        frontImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (frontIv.getVisibility() == View.VISIBLE) {
                    frontIv.setVisibility(View.GONE);
                    frontImageBtn.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
                    // Reset front image URI.
                    frontImageUri = null;
                } else {
                    // The keyboard is hidden using frontEt's window token for all three sides,
                    // since they share one window.
                    imm.hideSoftInputFromWindow(
                            frontEt.getWindowToken(), 0);
                    currentImageViewChosen = 0;
                    openImageIntent();
                }
                // Focus moves to this side's text field whether the image was removed or a pick
                // was started.
                frontEt.requestFocus();
            }
        });
        backImageBtn = (ImageView) findViewById(R.id.back_image_btn);
        backImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backIv.getVisibility() == View.VISIBLE) {
                    backIv.setVisibility(View.GONE);
                    backImageBtn.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
                    // Reset back image URI.
                    backImageUri = null;
                } else {
                    imm.hideSoftInputFromWindow(
                            frontEt.getWindowToken(), 0);
                    currentImageViewChosen = 1;
                    openImageIntent();
                }
                backEt.requestFocus();
            }
        });
        hintImageBtn = (ImageView) findViewById(R.id.hint_image_btn);
        hintImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hintIv.getVisibility() == View.VISIBLE) {
                    hintIv.setVisibility(View.GONE);
                    hintImageBtn.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
                    // Reset hint image URI.
                    hintImageUri = null;
                } else {
                    imm.hideSoftInputFromWindow(
                            frontEt.getWindowToken(), 0);
                    currentImageViewChosen = 2;
                    openImageIntent();
                }
                hintEt.requestFocus();
            }
        });

        frontEt = (RichEditText) findViewById(R.id.front_et);
        backEt = (RichEditText) findViewById(R.id.back_et);
        hintEt = (RichEditText) findViewById(R.id.hint_et);

        /* Using formatBarView to allow for floating format bar. */
        frontEt.setFormatBarView(formatBarView);
        backEt.setFormatBarView(formatBarView);
        hintEt.setFormatBarView(formatBarView);
        // Logs an analytics event each time the hint field gains focus, not just the first time.
        hintEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    GaTracker.sendEvent(R.string.cat_features, R.string.action_add_hint, 1);
                }
            }
        });

        // Add mode shows no delete button, as there is no stored card to delete.
        if (cardId.equals("offline.add.card.")) {
            /* Add card state. */
            deleteBtn.setVisibility(View.GONE);
        } else {
            /* Edit card state. */
            DatabaseHandler db = DatabaseHandler.getInstance(this);
            CardData cardData = db.getCardData(cardId);
            // A missing card leaves every field empty and hides delete; Done then inserts it as a
            // new card.
            if(cardData!=null) {
                handleDisplayDeleteButton(db.getNumOfCardsBySetIdWithNoDeleteStatus(setId));
                // Null or empty stored strings are skipped, leaving the field blank.
                if (cardData.getFrontStr() != null && !cardData.getFrontStr().isEmpty()) {
                    frontEt.setTextHTML(cardData.getFrontStr());
                }
                if (cardData.getBackStr() != null && !cardData.getBackStr().isEmpty()) {
                    backEt.setTextHTML(cardData.getBackStr());
                }
                if (cardData.getHintStr() != null && !cardData.getHintStr().isEmpty()) {
                    hintEt.setTextHTML(cardData.getHintStr());
                }
                // A stored image URL restores the visible image, the remove icon and the URI field
                // together, keeping the three in step as the buttons expect.
                if (cardData.getImageFrontUrl() != null && !cardData.getImageFrontUrl().isEmpty()) {
                    frontIv.setVisibility(View.VISIBLE);
                    frontImageBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
                    // Add picture to front URI.
                    frontImageUri = cardData.getImageFrontUrl();
                    PicUtils.loadImageView(this, cardData.getImageFrontUrl(), frontIv);
                }
                if (cardData.getImageBackUrl() != null && !cardData.getImageBackUrl().isEmpty()) {
                    backIv.setVisibility(View.VISIBLE);
                    backImageBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
                    //Add picture to back URI.
                    backImageUri = cardData.getImageBackUrl();
                    PicUtils.loadImageView(this, cardData.getImageBackUrl(), backIv);
                }
                if (cardData.getImageHintUrl() != null && !cardData.getImageHintUrl().isEmpty()) {
                    hintIv.setVisibility(View.VISIBLE);
                    hintImageBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
                    //Add picture to hint URI.
                    hintImageUri = cardData.getImageHintUrl();
                    PicUtils.loadImageView(this, cardData.getImageHintUrl(), hintIv);
                }
            } else {
                deleteBtn.setVisibility(View.GONE);
            }
        }

        // Any side value other than 0, 1 or 2 leaves focus where the layout put it.
        switch (chosenSide) {
            case 0:
                frontEt.requestFocus();
                break;
            case 1:
                backEt.requestFocus();
                break;
            case 2:
                hintEt.requestFocus();
                break;
        }

        GaTracker.sendScreenView(R.string.screen_edit_single_card);
    }


    /**
     * Runs after onCreate, so the restored set id and image URIs replace those just loaded from
     * the database. The views are then redrawn to match. Stored empty strings become null again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setId = savedInstanceState.getString(SET_ID, "");
        currentImageViewChosen = savedInstanceState.getInt(CURRENT_IV_CHOSEN, 0);
        String frontImgStr = savedInstanceState.getString(FRONT_IMG_URI, "");
        if(frontImgStr.isEmpty()){
            frontImageUri = null;
        } else {
            frontImageUri = frontImgStr;
        }
        String backImgStr = savedInstanceState.getString(BACK_IMG_URI, "");
        if(backImgStr.isEmpty()){
            backImageUri = null;
        } else {
            backImageUri = backImgStr;
        }
        String hintImgStr = savedInstanceState.getString(HINT_IMG_URI, "");
        if(hintImgStr.isEmpty()){
            hintImageUri = null;
        } else {
            hintImageUri = hintImgStr;
        }
        showRestoredImage(frontImageUri, frontIv, frontImageBtn);
        showRestoredImage(backImageUri, backIv, backImageBtn);
        showRestoredImage(hintImageUri, hintIv, hintImageBtn);
    }

    /**
     * Puts one side's image view and button into the state that matches its URI: hidden with the
     * camera icon for null, or shown with the remove icon and the image loaded.
     */
    private void showRestoredImage(String uri, ImageView iv, ImageView btn) {
        if (uri == null) {
            iv.setVisibility(View.GONE);
            btn.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
        } else {
            iv.setVisibility(View.VISIBLE);
            btn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
            PicUtils.loadImageView(this, uri, iv);
        }
    }


    /**
     * A null URI is saved as "" and onRestoreInstanceState maps "" back to null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(SET_ID, setId);
        outState.putInt(CURRENT_IV_CHOSEN, currentImageViewChosen);
        if(frontImageUri!=null){
            outState.putString(FRONT_IMG_URI, frontImageUri);
        } else {
            outState.putString(FRONT_IMG_URI, "");
        }
        if(backImageUri!=null){
            outState.putString(BACK_IMG_URI, backImageUri);
        } else {
            outState.putString(BACK_IMG_URI, "");
        }
        if(hintImageUri!=null){
            outState.putString(HINT_IMG_URI, hintImageUri);
        } else {
            outState.putString(HINT_IMG_URI, "");
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears the requested side so a later open that does not set it focuses the front.
     */
    @Override
    protected void onStop() {
        super.onStop();
        /* Reset the card side. */
        SharedPrefs.getInstance().putInt("cram.current.card.side.request.edit", 0);
    }
}
