/*
 * Lets the user add a new flashcard or edit an existing one: front, back and hint text, each with
 * an optional image. onCreate reads the card key id, set id and edit mode from SharedPrefs and
 * fills the fields from DatabaseHandler. Done writes the card to the database and, outside set
 * edit mode, queues an AddEditJob; the delete button confirms through a dialog handled by
 * onDialogPositiveClick. Image buttons record the chosen side in currentImageViewChosen and call
 * openImageIntent, which saves state to SharedPrefs before launching a picker. onActivityResult
 * then restores that state and hands the picked image to setPic.
 */
package com.sm.android.Activity;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.sm.android.Component.AlertDialogFragment;
import com.sm.android.Component.FragmentHandler;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.DbHelper;
import com.sm.android.JobQueue.AddEditJob;
import com.sm.android.JobQueue.DeleteJob;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.StudyProcess.StudyHelper;
import com.sm.android.Utils.App;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.PicUtils;
import com.sm.android.Utils.StrUtils;
import com.sm.android.Utils.TimeUtils;
import com.sm.android.Utils.ToastUtils;
import com.sm.android.View.OpenSansEditText;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CardEditActivity extends FragmentActivity implements
		AlertDialogFragment.OnListener {

	/**
	 * Text fields for the three card sides; their contents are read only when Done is pressed.
	 */
	private OpenSansEditText frontEt, backEt, hintEt;
	private ImageView frontIv, backIv, hintIv, deleteBtn;
	private ImageView frontImageBtn, backImageBtn, hintImageBtn;
	/**
	 * Both are loaded from SharedPrefs in onCreate and again in restoreState. The card key id
	 * "offline.add.card." marks a new card rather than an existing one.
	 */
	private String cardKeyId, setId;
	/**
	 * The three image URI fields hold what will be saved for each side. A null value means that
	 * side has no image, and Done writes the null into the card.
	 */
	private String frontImageUri;
	private String backImageUri;
	private String hintImageUri;
	private Uri outputFileUri;
	/**
	 * Which side an image request belongs to: 0 is front, 1 is back and 2 is hint. It must be set
	 * before openImageIntent so that saveState persists it.
	 */
	private int currentImageViewChosen = 0;
	/**
	 * Zero means normal editing. Any non-zero value switches to the set-edit statuses (10, 11, 12)
	 * and skips job queueing; only the value 1 also swaps setId for the temp set id.
	 */
	private int editMode = 0;
	private InputMethodManager imm;

	/**
	 * onActivityResult acts only on results carrying this request code.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_edit);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		LayoutInflater inflator = (LayoutInflater) this
				.getLayoutInflater();
		View v = inflator.inflate(R.layout.action_bar_card_edit, null);
		actionBar.setCustomView(v);

		frontIv = (ImageView) findViewById(R.id.front_iv);
		backIv = (ImageView) findViewById(R.id.back_iv);
		hintIv = (ImageView) findViewById(R.id.hint_iv);

		frontIv.setVisibility(View.GONE);
		backIv.setVisibility(View.GONE);
		hintIv.setVisibility(View.GONE);

		// Chooses which field gets focus at the end of onCreate. onStop resets it to 0, so an
		// unset request focuses the front.
		int requestCardSide = SharedPrefs.getInstance().getInt(
				"cram.current.card.side.request.edit", 0);
		cardKeyId = SharedPrefs.getInstance().getString(
				"cram.current.set.state.edit.card.id", "");
		setId = SharedPrefs.getInstance().getString(
				"cram.current.studying.set.id", "");
		editMode = SharedPrefs.getInstance().getInt("cram.current.set.state.is.in.set.edit.mode", 0);
		// In set edit mode, every database and job call below uses the temporary set id from
		// DbHelper instead of the studying set id.
		if(editMode == 1)
			setId = DbHelper.getTempSetId(setId);

		deleteBtn = (ImageView) v
				.findViewById(R.id.action_bar_card_edit_delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a confirmation dialog whose positive button calls onDialogPositiveClick on
				// this activity. That handler ignores the dialog type passed here.
				FragmentHandler.getAlertDialogFragmentInstance(1, "",
						CardEditActivity.this.getResources().getString(R.string.alert_dialog_delete_card_str))
						.show(getSupportFragmentManager(), "SimpleDialogFragment");
			}
		});

		OpenSansTextView cancelBtn = (OpenSansTextView) v
				.findViewById(R.id.action_bar_card_edit_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				GaTracker.sendEvent(R.string.cat_navigation,R.string.action_cancel, 1);
				imm.hideSoftInputFromWindow(
						frontEt.getWindowToken(), 0);
				CardEditActivity.this.finish();
			}
		});

		OpenSansTextView doneBtn = (OpenSansTextView) v
				.findViewById(R.id.action_bar_card_edit_done_btn);
		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GaTracker.sendEvent(R.string.cat_navigation,R.string.action_done, 1);
				imm.hideSoftInputFromWindow(
						frontEt.getWindowToken(), 0);

				// A side counts as filled when it has text or an image. For example, empty front
				// text with a front image still passes. The hint is optional.
				boolean frontCardNotFilled = (frontEt
						.getText().toString().isEmpty() && frontImageUri == null);
				boolean backCardNotFilled = (backEt
						.getText().toString().isEmpty() && backImageUri == null);

				if (frontCardNotFilled || backCardNotFilled) {
					String msg = getString(R.string.simple_alert_fill_front_back_str);
					FragmentHandler
							.getSimpleDialogFragmentInstance(0, "", msg)
							.show(getSupportFragmentManager(),
									"SimpleDialogFragment");
				} else {
					// This card id, or an id with no stored card, means a new card is being added
					// rather than an existing one edited.
					if (cardKeyId.equals("offline.add.card.")
							|| DatabaseHandler.getInstance(CardEditActivity.this).getCardData(cardKeyId) == null) {
						DatabaseHandler db = DatabaseHandler
								.getInstance(CardEditActivity.this);
						// The count is taken before the new card is inserted, so a set with 5
						// non-deleted cards stores position 5.
						int cardPos = (int) db.getNumOfCardsBySetIdWithNoDeleteStatus(setId);
						// Places the new card after the highest existing order; for example, a
						// maximum of 7 gives 8.
						int maxCardOrder = db.getMaxCardOrder(setId) + 1;

						// Create a new card with the add status (3), or 10 in set edit mode
						String addEditCardOnlineId = TimeUtils
								.getSystemTimeInString();
						String keyId = DbHelper.getCardKeyId(setId, addEditCardOnlineId);
						int tempCardStatus = 3;
						if(editMode != 0)
							tempCardStatus = 10;
						String frontCardStr = frontEt
								.getText().toString();
						String backCardStr = backEt
								.getText().toString();
						String hintStr = hintEt
								.getText().toString();

						CardData newCard = new CardData(keyId,
								addEditCardOnlineId, frontCardStr, backCardStr,
								hintStr, frontImageUri, backImageUri, hintImageUri,
								TimeUtils.getDeviceTimeStampAsStringInPST(),
								tempCardStatus, setId, null, maxCardOrder, null,
								null, null, null, null, null, null, 0, 0, 0);
						// The card is written locally first, so the AddEditJob below can find it
						// by keyId.
						db.addCardData(newCard);

						// Add this new card as a job to the queue
						if(editMode == 0) {
							ToastUtils.toastUnSyncedMsgIfNeeded();
							AddEditJob addEditJob = new AddEditJob(keyId, setId);
							App.getInstance().getJobManager().addJobInBackground(addEditJob);
							SharedPrefs.getInstance().putInt("cram.current.set.state.list.card.pos", cardPos);
							StudyHelper.syncStudyingProcess();
						}
						else {
							// In set edit mode only remember the card position
							SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", cardPos);
						}
							
					} else {
						// Existing-card path. The previous status is captured before it is
						// overwritten, because the job decision below depends on it.
						DatabaseHandler db = DatabaseHandler.getInstance();
						CardData currentCard = db
								.getCardData(cardKeyId);
						int cardStatusPre = currentCard.getCardStatus();
						int cardStatus = 3;
						if(editMode != 0)
						{
							// In set edit mode a card keeps status 10 if it was added in this
							// session; otherwise it becomes 11. Outside edit mode the status is
							// always 3.
							if(currentCard.getCardStatus() == 10) //added during this edit session
								cardStatus = 10;
							else
								cardStatus = 11;
						}

						String frontCardStr = frontEt
								.getText().toString();
						String backCardStr = backEt
								.getText().toString();
						String hintStr = hintEt
								.getText().toString();
						currentCard.setFrontStr(frontCardStr);
						currentCard.setBackStr(backCardStr);
						currentCard.setHintStr(hintStr);
						currentCard.setImageFrontUrl(frontImageUri);
						currentCard.setImageBackUrl(backImageUri);
						currentCard.setImageHintUrl(hintImageUri);
						currentCard.setCardStatus(cardStatus);
						currentCard.setLastModified(TimeUtils.getDeviceTimeStampAsStringInPST());

						db.updateCardData(currentCard);

						if(editMode == 0) {
							// A card whose previous status was already 3 gets no new job here;
							// only other previous statuses queue an AddEditJob.
							if (cardStatusPre != 3) {
								// Card did not have the add status, queue it for update
								ToastUtils.toastUnSyncedMsgIfNeeded();
								AddEditJob addEditJob = new AddEditJob(cardKeyId, setId);
								App.getInstance().getJobManager().addJobInBackground(addEditJob);
							}
						}
					}

					// Navigate to the parent
					NavUtils.navigateUpFromSameTask(CardEditActivity.this);
				}
			}
		});

		frontImageBtn = (ImageView) findViewById(R.id.front_image_btn);
		frontImageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Each image button toggles. If an image is shown, it removes the image and clears
				// the URI; otherwise it records the side and opens the picker. The back and hint
				// buttons below follow the same pattern with indices 1 and 2.
				if (frontIv.getVisibility() == View.VISIBLE) {
					frontIv.setVisibility(View.GONE);
					frontImageBtn
							.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
					frontImageUri = null;
				} else {
					imm.hideSoftInputFromWindow(
							frontEt.getWindowToken(), 0);
					// Set before openImageIntent, because saveState stores this value and
					// onActivityResult routes the result by it after restoreState.
					currentImageViewChosen = 0;
					openImageIntent();
				}
				frontEt.requestFocus();
			}
		});

		backImageBtn = (ImageView) findViewById(R.id.back_image_btn);
		backImageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (backIv.getVisibility() == View.VISIBLE) {
					backIv.setVisibility(View.GONE);
					backImageBtn
							.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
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
					hintImageBtn
							.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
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

		frontEt = (OpenSansEditText) findViewById(R.id.front_et);
		backEt = (OpenSansEditText) findViewById(R.id.back_et);
		hintEt = (OpenSansEditText) findViewById(R.id.hint_et);
		// Only sends an analytics event when the hint field gains focus.
		hintEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    GaTracker.sendEvent(R.string.cat_features, R.string.action_add_hint, 1);
            }
        });

		// A new card has nothing to delete or preload. An existing card has its text and images
		// loaded into the fields.
		if (cardKeyId.equals("offline.add.card."))
			deleteBtn.setVisibility(View.GONE);
		else {
			DatabaseHandler db = DatabaseHandler.getInstance(this);
			CardData currentCard = db.getCardData(cardKeyId);
			if (currentCard != null) {
				long numOfCardsAvail = db.getNumOfCardsBySetIdWithNoDeleteStatus(setId);
				// Shows the delete button only when the set has more than three non-deleted cards.
				handleDisplayDeleteButton(numOfCardsAvail);
				if (currentCard.getFrontStr() != null
						&& !currentCard.getFrontStr().isEmpty()) {
					frontEt.setText(currentCard.getFrontStr());
				}
				if (currentCard.getBackStr() != null
						&& !currentCard.getBackStr().isEmpty()) {
					backEt.setText(currentCard.getBackStr());
				}
				if (currentCard.getHintStr() != null
						&& !currentCard.getHintStr().isEmpty()) {
					hintEt.setText(currentCard.getHintStr());
				}
				// Preloading the URI field keeps an unchanged image when Done rewrites the card.
				// Empty strings are treated as no image.
				if (currentCard.getImageFrontUrl() != null
						&& !currentCard.getImageFrontUrl().isEmpty()) {
					frontIv.setVisibility(View.VISIBLE);
					frontImageBtn
							.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
					frontImageUri = currentCard.getImageFrontUrl();
					PicUtils.loadImageView(this,
							currentCard.getImageFrontUrl(), frontIv);
				}
				if (currentCard.getImageBackUrl() != null
						&& !currentCard.getImageBackUrl().isEmpty()) {
					backIv.setVisibility(View.VISIBLE);
					backImageBtn
							.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
					backImageUri = currentCard.getImageBackUrl();
					PicUtils.loadImageView(this,
							currentCard.getImageBackUrl(), backIv);
				}
				if (currentCard.getImageHintUrl() != null
						&& !currentCard.getImageHintUrl().isEmpty()) {
					hintIv.setVisibility(View.VISIBLE);
					hintImageBtn
							.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
					hintImageUri = currentCard.getImageHintUrl();
					PicUtils.loadImageView(this,
							currentCard.getImageHintUrl(), hintIv);
				}
			} else {
				// No stored card for this id: delete is hidden, and Done will take the new-card
				// path.
				deleteBtn.setVisibility(View.GONE);
			}
		}

		switch (requestCardSide) {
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

	@Override
	protected void onResume() {
		super.onResume();

		// The format warning appears at most once, and only when an existing card is being edited.
		// The flag is cleared before the dialog is shown.
		if (SharedPrefs.getInstance().getBoolean("cramsingle.format.warning",true) &&
            !cardKeyId.equals("offline.add.card.")) {
			//only warn if you're editing a card
			SharedPrefs.getInstance().putBoolean("cramsingle.format.warning",false);
			FragmentHandler
					.getSimpleDialogFragmentInstance(2, "",
							getResources().getString(R.string.format_warning_str))
					.show(getSupportFragmentManager(), "SimpleDialogFragment");
		}
	}

    @Override
    protected void onStop() {
        super.onStop();
        // Resets the requested side, so the next launch focuses the front unless a caller sets it
        // again.
        SharedPrefs.getInstance().putInt("cram.current.card.side.request.edit", 0);
    }

	private void handleDisplayDeleteButton(long numOfCards) {
		// For example, 3 remaining cards hide the button and 4 show it.
		if (numOfCards <= 3)
			deleteBtn.setVisibility(View.GONE);
		else
			deleteBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns a new empty file in the app's external pictures directory. createTempFile inserts
	 * generated characters between the timestamp prefix and ".jpg", which keeps the name unique
	 * even within the same second.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);

		return image;
	}

	/**
	 * Builds a chooser with a gallery picker as the main intent and one explicit camera intent for
	 * each installed camera app. Every camera intent is told to write into the same new temp file.
	 */
	private void openImageIntent() {
		GaTracker.sendEvent(R.string.cat_features, R.string.action_add_image, 1);

		File photoFile = null;
		List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getPackageManager();
		// Lists the activities that can handle image capture; each one becomes a separate chooser
		// entry.
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(
				captureIntent, 0);

		// If the file cannot be created, the error is only logged and no camera entries are added,
		// so only the gallery option remains.
		try {
			photoFile = createImageFile();
		} catch (IOException ex) {
			// Error occurred while creating the File
			AppLog.d(ex.toString());
		}

		// If the File was successfully created
		if (photoFile != null) {
			// Kept in a field, and persisted by saveState, because a camera result may return
			// without data and this URI is then the only way to find the photo.
			outputFileUri = Uri.fromFile(photoFile);

			for (ResolveInfo res : listCam) {
		        final String packageName = res.activityInfo.packageName;
		        final Intent intent = new Intent(captureIntent);
		        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
		        intent.setPackage(packageName);
		        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			    cameraIntents.add(intent);
			}
		}
		// Persists the fields before the picker starts, so onActivityResult can restore them with
		// restoreState.
		saveState();

		// Filesystem.
		final Intent galleryIntent = new Intent();
		// A content request for any image type; Intent.EXTRA_INITIAL_INTENTS below adds the camera
		// entries beside it in the chooser.
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents
                .size()]));

		startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks change nothing, so any earlier image stays.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_IMAGE_CAPTURE) {
				final boolean isCamera;
				// Null data is treated as a camera result. Data with no action is treated as a
				// gallery pick. Otherwise the result is a camera result only if its action is
				// ACTION_IMAGE_CAPTURE.
				if (data == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action
								.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}
                // Must run before outputFileUri and currentImageViewChosen are read below, since
                // it reloads both from SharedPrefs.
                restoreState();
				Uri selectedImageUri;
				if (isCamera) {
					selectedImageUri = outputFileUri;
				} else {
					// Gallery results carry the picked image in the data URI.
					selectedImageUri = data == null ? null : data.getData();
				}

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
				}
			}
		}
	}

	/**
	 * Shows the image view and switches the button to its delete icon. It converts the picked URI
	 * through PicUtils and stores the result in the field named by currentImageViewChosen. The
	 * caller must pass the views matching that same index.
	 */
	private void setPic(Uri uri, ImageView imageView, ImageView imageBtn,
			boolean isCamera) {

		imageView.setVisibility(View.VISIBLE);
		imageBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
        String imageUri;
        imageUri = PicUtils.getImageUriForImageView(this,uri,isCamera);
        PicUtils.loadImageView(this,imageUri, imageView);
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
		}
	}

	/**
	 * Confirms deletion; dialogType is not consulted.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, int dialogType) {
		dialog.dismiss();

		if(editMode == 0) { //not in set edit mode
			int cardStatus = DatabaseHandler.getInstance().getCardStatus(cardKeyId);
			String onlineId = DatabaseHandler.getInstance().getCardData(cardKeyId).getCardOnlineId();
			// A card with no valid online id and status 3 is removed from the database outright.
			// Any other card is marked status 6 and queued for a DeleteJob.
			if (!StrUtils.isValid(onlineId) && cardStatus == 3) {
				// not a synced card
				DatabaseHandler.getInstance().deleteCardData(cardKeyId);
			} else {
				DatabaseHandler.getInstance(this).setCardStatus(cardKeyId,
						6);
				DeleteJob deleteJob = new DeleteJob(cardKeyId, setId);
				App.getInstance().getJobManager().addJobInBackground(deleteJob);
			}
			StudyHelper.syncStudyingProcess();
		}
		else { //in edit mode, just update the card status locally
			 // In set edit mode the card is only marked with status 12; no job is queued and the
			 // studying process is not synced.
			 DatabaseHandler.getInstance(this).setCardStatus(cardKeyId,
					12);
		}
		NavUtils.navigateUpFromSameTask(this);
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		dialog.dismiss();
	}

    /**
     * Null image URIs are stored as empty strings, and restoreState maps empty strings back to
     * null. A null outputFileUri is likewise stored as an empty string.
     */
    public void saveState()
    {
        // After a round trip through restoreState, a null outputFileUri comes back as an empty
        // Uri, because Uri.parse returns a non-null Uri even for an empty string.
        SharedPrefs.getInstance().putString("cram.output.file.uri", outputFileUri != null ? outputFileUri.toString() : "");
        // Saving the chosen side lets onActivityResult route the picked image to the right side.
        SharedPrefs.getInstance().putInt("cram.current.iv.chosen", currentImageViewChosen);
        if(frontImageUri != null)
            SharedPrefs.getInstance().putString("cram.front.img.uri", frontImageUri);
        else
            SharedPrefs.getInstance().putString("cram.front.img.uri", "");
        if(backImageUri != null)
            SharedPrefs.getInstance().putString("cram.back.img.uri", backImageUri);
        else
            SharedPrefs.getInstance().putString("cram.back.img.uri", "");
        if(hintImageUri != null)
            SharedPrefs.getInstance().putString("cram.hint.img.uri", hintImageUri);
        else
            SharedPrefs.getInstance().putString("cram.hint.img.uri", "");
    }

    /**
     * Re-reads the same keys as onCreate, including the temp set id swap, then reloads the values
     * written by saveState.
     */
    public void restoreState()
    {
        cardKeyId = SharedPrefs.getInstance().getString("cram.current.set.state.edit.card.id", "");
        setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        editMode = SharedPrefs.getInstance().getInt("cram.current.set.state.is.in.set.edit.mode", 0);
        if(editMode == 1)
            setId = DbHelper.getTempSetId(setId);

        // Never null after this line; an empty stored string gives an empty Uri.
        outputFileUri = Uri.parse(SharedPrefs.getInstance().getString("cram.output.file.uri", ""));
        currentImageViewChosen = SharedPrefs.getInstance().getInt("cram.current.iv.chosen", 0);

        // Empty strings map back to null, so a side without an image stays null rather than "".
        String tempFront = SharedPrefs.getInstance().getString("cram.front.img.uri", "");
        if(tempFront.isEmpty())
            frontImageUri = null;
        else
            frontImageUri = tempFront;

        String tempBack = SharedPrefs.getInstance().getString("cram.back.img.uri", "");
        if(tempBack.isEmpty())
            backImageUri = null;
        else
            backImageUri = tempBack;

        String tempHint = SharedPrefs.getInstance().getString("cram.hint.img.uri", "");
        if(tempHint.isEmpty())
            hintImageUri = null;
        else
            hintImageUri = tempHint;
    }
}
