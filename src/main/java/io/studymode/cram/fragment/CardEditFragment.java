/*
 * Edits one flashcard's front, back and hint as rich text, with one optional image per side.
 * onCreateView loads the card from DatabaseHandler by the key id argument and fills the editors
 * and images. A camera button opens a chooser and records the side in currentImageViewChosen, and
 * onActivityResult uses that value to pass the picked image to setPic, which stores its URI in one
 * of three fields. Those fields and the chosen side survive recreation through onSaveInstanceState
 * and onActivityCreated. saveCardData writes the editors' HTML and the three URIs back when they
 * differ from the stored card.
 */
package io.studymode.cram.fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.studymode.cram.R;

import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.model.Card;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.richtext.FormatBarView;
import io.studymode.cram.richtext.RichEditText;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.PicUtils;
import io.studymode.cram.view.OpenSansTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosted per card; the host calls getCard, saveCardData and updateCardText from outside.
 */
public class CardEditFragment extends Fragment {
	
	/**
	 * Argument keys. EDIT_CARD_SIDE values 0 to 2 only choose which editor gets focus; 3 to 5 also
	 * open the image picker for front, back or hint.
	 */
	public static final String EDIT_CARD_KEY_ID = "edit.card.key.id";
	public static final String EDIT_CARD_SIDE = "edit.card.side";
	public static final String EDIT_CARD_TOTAL_SIZE = "edit.card.total.size";
	public static final String EDIT_CARD_POS = "edit.card.pos";
	
	/**
	 * Saved-state keys; a missing image is saved as an empty string and read back as null.
	 */
	public static final String CURRENT_IV_CHOSEN = "current.iv.chosen";
	public static final String FRONT_IMG_URI = "front.img.uri";
	public static final String BACK_IMG_URI = "back.img.uri";
	public static final String HINT_IMG_URI = "hint.img.uri";
	
	private OpenSansTextView cardNumDisplayTv;
	private LinearLayout linearLayout;
	
	private ImageView frontIv;
	private ImageView backIv;
	private ImageView hintIv;
	private ImageView frontImageBtn;
	private ImageView backImageBtn;
	private ImageView hintImageBtn;
	
	private RichEditText frontEt;
	private RichEditText backEt;
	private RichEditText hintEt;
	private FormatBarView formatBarView;
	
	/**
	 * Image slot the pending picker result belongs to: 0 front, 1 back, 2 hint. It is set before
	 * openImageIntent and read when the result arrives, so it is saved with the instance state in
	 * case the fragment is recreated while the picker is open.
	 */
	private int currentImageViewChosen = 0;
	/**
	 * A null URI means that side has no image; getCard and saveCardData read these fields as they
	 * are.
	 */
	private String hintImageUri;
	private String backImageUri;
	private String frontImageUri;
	
	private InputMethodManager imm;
	
	
	/**
	 * Factory that puts everything onCreateView reads into the arguments bundle.
	 */
	public static CardEditFragment getInstance(String cardKeyId
			, int side
			, int pos
			, int totalSize) {
		CardEditFragment f = new CardEditFragment();
		
        Bundle args = new Bundle();
        args.putString(EDIT_CARD_KEY_ID, cardKeyId);
        args.putInt(EDIT_CARD_SIDE, side);
        args.putInt(EDIT_CARD_POS, pos);
        args.putInt(EDIT_CARD_TOTAL_SIZE, totalSize);
        f.setArguments(args);
		
		return f;
	}
	
	
	
	/**
	 * Builds a chooser whose main entry is a gallery ACTION_GET_CONTENT intent, with one explicit
	 * camera intent added for each activity that resolves ACTION_IMAGE_CAPTURE. The result returns
	 * to onActivityResult with request code 1.
	 */
	private void openImageIntent() {

		GaTracker.sendEvent(R.string.cat_features, R.string.action_add_image, 1);

	    // Determine Uri of camera image to save.
	    final List<Intent> cameraIntents = new ArrayList<Intent>();
	    final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    final PackageManager packageManager = getActivity().getPackageManager();
	    final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
	    Uri outputFileUri = null;
	    
	    try {
			// The camera target file is made before any camera intent. Its file URI is kept in
			// SharedPrefs because a camera may return no data, and onActivityResult then reads
			// this stored URI. If no file is made, cameraIntents stays empty and only the gallery
			// is offered.
			File outP = PicUtils.createImageFile();
			  if (outP != null) {
				outputFileUri = Uri.fromFile(outP);
				
				SharedPrefs.getInstance().putString("cram.output.file.uri", outputFileUri.toString());
				
			    for (final ResolveInfo res : listCam) {
			        final String packageName = res.activityInfo.packageName;
			        // Each camera activity gets its own copy of the capture intent with an
			        // explicit component, so each appears as a separate chooser entry.
			        final Intent intent = new Intent(captureIntent);
			        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			        intent.setPackage(packageName);
			        // Camera apps are handed the file as a content URI: a file URI may not leave the app.
			        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
			                getActivity().getPackageName() + ".fileprovider", outP));
			        cameraIntents.add(intent);
			    }
			  }	    	
	    } catch (IOException e) {
			// The failure is only logged; the chooser still opens with whatever camera intents
			// were collected.
			AppLog.d(e.toString());
        }
	    

	    // Filesystem.
	    final Intent galleryIntent = new Intent();
	    galleryIntent.setType("image/*");
	    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);


	    // Chooser of filesystem options.
	    final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

	    // Add the camera options.
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
	    		

	    // Request code 1 is the only code onActivityResult handles.
	    startActivityForResult(chooserIntent, 1);
	}

	
	/**
	 * Shows the image and switches its button to the delete icon. The stored URI comes from
	 * PicUtils, not the raw result, and the field it goes into is picked by
	 * currentImageViewChosen, not by iv, so callers must pass the views for that same slot.
	 */
	private void setPic(Uri data, ImageView iv, ImageView ivBtn, boolean fromCamera) {
		
		iv.setVisibility(View.VISIBLE);
		ivBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
		
		String uri = PicUtils.getImageUriForImageView(this.getActivity(), data, fromCamera);
		PicUtils.loadImageView(getActivity(), uri, iv);
		
		// Any value other than 0 to 2 displays the image but records no URI.
		switch (currentImageViewChosen) {
		case 0:
			frontImageUri = uri;
			break;
		case 1:
			backImageUri = uri;
			break;
		case 2:
			hintImageUri = uri;
			break;
		}
	}
	
	
	
	/**
	 * Texts are taken as plain strings, not HTML as saveCardData uses, and the back image goes
	 * into image_url. The editors exist only after onCreateView.
	 */
	public Card getCard() {
		Card card = new Card();
		card.card_id = getArguments().getString(CardEditFragment.EDIT_CARD_KEY_ID);
		card.front = frontEt.getText().toString();
		card.back = backEt.getText().toString();
		card.hint = hintEt.getText().toString();
		card.image_front = frontImageUri;
		card.image_url = backImageUri;
		card.image_hint = hintImageUri;
		return card;
	}
	
	
	  @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		  // onActivityCreated runs after onCreateView, so restored URIs replace the ones loaded
		  // from the database there.
		  AppLog.d("Restore Instance State");
		super.onActivityCreated(savedInstanceState);
		
		if (null != savedInstanceState) {
			currentImageViewChosen = savedInstanceState.getInt(CURRENT_IV_CHOSEN, 0); 
		
			String furi = savedInstanceState.getString(FRONT_IMG_URI, "");
			
			if (furi.isEmpty())
				frontImageUri = null;
			else
			 	frontImageUri = furi;
			
			String buri = savedInstanceState.getString(BACK_IMG_URI, "");
			
			if (buri.isEmpty())
				backImageUri = null;
			else
				backImageUri = buri;
			
			String huri = savedInstanceState.getString(HINT_IMG_URI, "");
			
			if (huri.isEmpty())
				hintImageUri = null;
			else
				hintImageUri = huri;
			
			// The image views must be redrawn here, because onCreateView showed only what the
			// database held.
			showRestoredImage(frontImageUri, frontIv, frontImageBtn);
			showRestoredImage(backImageUri, backIv, backImageBtn);
			showRestoredImage(hintImageUri, hintIv, hintImageBtn);
		}
		
		
	}
	

	
	/**
	 * Null hides the image and shows the camera icon; otherwise the image is shown, loaded, and
	 * paired with the delete icon.
	 */
	private void showRestoredImage(String uri, ImageView iv, ImageView ivBtn) {
		if (uri == null) {
			iv.setVisibility(View.GONE);
			ivBtn.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
		} else {
			iv.setVisibility(View.VISIBLE);
			ivBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
			PicUtils.loadImageView(getActivity(), uri, iv);
		}
	}
	
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled picker leaves every image field as it was.
	    if (resultCode == Activity.RESULT_OK) {
	        // Check which request we're responding to
	        if (requestCode == 1) {
				boolean fromCamera;
				Uri selectedImage;
		        // The source is decided like this: a gallery result carries a data URI, so
		        // fromCamera is false and that URI is used. A null intent, an IMAGE_CAPTURE
		        // action, or an intent with no data falls back to the URI stored in
		        // openImageIntent, with fromCamera true.
		        if (data != null)
		        {
                    String action = data.getAction();
		        	if (action != null)
		        	 if (action.equals("android.media.action.IMAGE_CAPTURE")) {
		        		 //user is returning from capturing an image using the camera
		        		 fromCamera = true;
		        		 // If nothing was stored, the default empty string parses to an empty Uri.
		        		 selectedImage = Uri.parse(SharedPrefs.getInstance().getString("cram.output.file.uri", ""));
		        	 } else 
		        	 {         
		        		 //user is returning from a picker with an action set
			             fromCamera = false;
			             selectedImage = data.getData();
			             
			             if (selectedImage == null){
			            	 fromCamera = true;
			            	 selectedImage = Uri.parse(SharedPrefs.getInstance().getString("cram.output.file.uri", ""));
			             }
		        	 }
		        	else
	        		{
		        		 //user is returning from a picker
			             fromCamera = false;
			             selectedImage = data.getData();
			             
			             if (selectedImage == null){
			            	 fromCamera = true;
			            	 selectedImage = Uri.parse(SharedPrefs.getInstance().getString("cram.output.file.uri", ""));
			             }
	        		}
		        } else
		        {
		        	 //user is returning from capturing an image using the camera
		        	 fromCamera = true;
		        	 selectedImage = Uri.parse(SharedPrefs.getInstance().getString("cram.output.file.uri", ""));
		        }
		        
		        
		        

		        
	        	// The result goes to the slot recorded when the picker opened; other values drop
	        	// it.
	        	switch (currentImageViewChosen) {
				case 0:
					setPic(selectedImage, frontIv, frontImageBtn, fromCamera);
					break;
				
				case 1:
					setPic(selectedImage, backIv, backImageBtn, fromCamera);
					break;
				
				case 2:
					setPic(selectedImage, hintIv, hintImageBtn, fromCamera);
					break;
				}
	        }
	    }
	}
	
	
	
	
	  @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		 
		View view = inflater.inflate(R.layout.layout_card_edit, container, false);
		
		// Kept so the image buttons can hide the keyboard before the picker opens.
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		cardNumDisplayTv = (OpenSansTextView) view.findViewById(R.id.card_num_display_tv);
		
		frontIv = (ImageView) view.findViewById(R.id.front_iv);
		backIv =  (ImageView)  view.findViewById(R.id.back_iv);
		hintIv =  (ImageView)  view.findViewById(R.id.hint_iv);
		frontImageBtn =  (ImageView)  view.findViewById(R.id.front_image_btn);
		backImageBtn =  (ImageView)  view.findViewById(R.id.back_image_btn);
		hintImageBtn =  (ImageView)  view.findViewById(R.id.hint_image_btn);
		
		
		
		// Images stay hidden until a URI is known for that side.
		frontIv.setVisibility(View.GONE);
		backIv.setVisibility(View.GONE);
		hintIv.setVisibility(View.GONE);
		
		// Each image button toggles. If its image is showing, the tap removes it: the view is
		// hidden, the camera icon comes back and the URI is cleared, with no picker. Otherwise the
		// tap records the slot and opens the picker. Either way the matching editor then gets
		// focus.
		frontImageBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (frontIv.getVisibility() == View.VISIBLE) {
					frontIv.setVisibility(View.GONE);
					frontImageBtn.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
					frontImageUri = null;
				}				
				else {
					imm.hideSoftInputFromWindow(frontEt.getWindowToken(), 0);
					currentImageViewChosen = 0;
					openImageIntent();	
				}
				frontEt.requestFocus();
			}
		});
		
		backImageBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (backIv.getVisibility() == View.VISIBLE) {
					backIv.setVisibility(View.GONE);
					backImageBtn.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
					backImageUri = null;
				}
				else {
					imm.hideSoftInputFromWindow(frontEt.getWindowToken(), 0);
					currentImageViewChosen = 1;
					openImageIntent();
				}				
				backEt.requestFocus();
			}
		});
		
		hintImageBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (hintIv.getVisibility() == View.VISIBLE) {
					hintIv.setVisibility(View.GONE);
					hintImageBtn.setImageResource(R.drawable.flashcard_edit_icon_camera_2x_v01);
					hintImageUri = null;
				}
				else {
					imm.hideSoftInputFromWindow(frontEt.getWindowToken(), 0);
					currentImageViewChosen = 2;
					openImageIntent();
				}				
				hintEt.requestFocus();
			}
		});
		
		formatBarView = (FormatBarView) view.findViewById(R.id.format_bar_view);
		linearLayout = (LinearLayout) view.findViewById(R.id.content);
		 	
		// Keyboard detection runs on every layout pass: heightDiff is root height minus content
		// height. With a root of 1800, content of 1000 gives 800, which is more than 600, so the
		// format bar shows; content of 1500 gives 300, so the bar hides and is reset.
		ViewTreeObserver vto = linearLayout.getViewTreeObserver();
		
		 if (vto != null) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				
				public void onGlobalLayout() {
					int heightDiff = linearLayout.getRootView().getHeight() - linearLayout.getHeight();
					if (heightDiff > linearLayout.getRootView().getHeight() / 3) { 
						//this is a keyboard
						formatBarView.setVisibility(View.VISIBLE);
					} else {
						formatBarView.setVisibility(View.GONE);
						formatBarView.resetLayout();
						//this is not a keyboard: it could be the uncovering of all the hidden views or some other state
					}
				}
	        });
		 }
		 
		frontEt = (RichEditText) view.findViewById(R.id.front_et);
		backEt = (RichEditText) view.findViewById(R.id.back_et);
		hintEt = (RichEditText) view.findViewById(R.id.hint_et);
		
		// All three editors share one format bar.
		frontEt.setFormatBarView(formatBarView);
		backEt.setFormatBarView(formatBarView);
		hintEt.setFormatBarView(formatBarView);
		
		// Sends an analytics event each time the hint editor gains focus.
		hintEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					GaTracker.sendEvent(R.string.cat_features, R.string.action_add_hint, 1);
				}
			}
		});
		
		
		
		//load data
		String cardKeyId = getArguments().getString(EDIT_CARD_KEY_ID);
		CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);
		if (cardData != null) {
			if (cardData.getFrontStr() != null && !cardData.getFrontStr().isEmpty())
				frontEt.setTextHTML(cardData.getFrontStr());
			if (cardData.getBackStr() != null && !cardData.getBackStr().isEmpty())
				backEt.setTextHTML(cardData.getBackStr());
			if ( cardData.getHintStr() != null && !cardData.getHintStr().isEmpty())
				hintEt.setTextHTML(cardData.getHintStr());
			if ( cardData.getImageFrontUrl() != null && !cardData.getImageFrontUrl().isEmpty()) {
				frontIv.setVisibility(View.VISIBLE);
				frontImageBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
				frontImageUri = cardData.getImageFrontUrl();
				PicUtils.loadImageView(getActivity(), cardData.getImageFrontUrl(), frontIv);
			}
			if ( cardData.getImageBackUrl() != null && !cardData.getImageBackUrl().isEmpty()) {
				backIv.setVisibility(View.VISIBLE);
				backImageBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
				backImageUri = cardData.getImageBackUrl();
				PicUtils.loadImageView(getActivity(), cardData.getImageBackUrl(), backIv);
			}
			if ( cardData.getImageHintUrl() != null && !cardData.getImageHintUrl().isEmpty()) {
				hintIv.setVisibility(View.VISIBLE);
				hintImageBtn.setImageResource(R.drawable.flashcard_edit_icon_cameradelete_2x_v01);
				hintImageUri = cardData.getImageHintUrl();
				PicUtils.loadImageView(getActivity(), cardData.getImageHintUrl(), hintIv);
			}
		}
		
		
		cardNumDisplayTv.setVisibility(View.VISIBLE);
		// The -1 defaults mark missing arguments; the counter text is set only when both position
		// and total exist.
		int num = getArguments().getInt(EDIT_CARD_POS, -1);
		int total = getArguments().getInt(EDIT_CARD_TOTAL_SIZE, -1);
		int side = getArguments().getInt(EDIT_CARD_SIDE, -1);
		
		if (num != -1 && total != -1) {
			updateCardText(num, total, false);
		}
		
		// Values 3 to 5 open the picker right away for front, back or hint; -1 or any other value
		// leaves focus untouched.
		switch (side) {
		case 0:
			frontEt.requestFocus();
			break;
		case 1:
			backEt.requestFocus();
			break;
		case 2:
			hintEt.requestFocus();
			break;
		case 3:
			frontEt.requestFocus();
			currentImageViewChosen = 0;
			openImageIntent();
			break;
		case 4:
			backEt.requestFocus();
			currentImageViewChosen = 1;
			openImageIntent();
			break;
		case 5:
			hintEt.requestFocus();
			currentImageViewChosen = 2;
			openImageIntent();
			break;
		}
		
		// The side is cleared in the arguments, which stay with the fragment, so a later
		// onCreateView does not focus again or reopen the picker.
		getArguments().putInt(EDIT_CARD_SIDE, -1);
		
		return view;
	}

	 @Override
	public void onSaveInstanceState(Bundle outState) {
		    AppLog.d("Save Instance State");
		    outState.putInt(CURRENT_IV_CHOSEN, currentImageViewChosen);
		    if (null != frontImageUri) 	outState.putString(FRONT_IMG_URI, frontImageUri);
			else outState.putString(FRONT_IMG_URI, "");
		    if (null != backImageUri) 	outState.putString(BACK_IMG_URI, backImageUri);
			else outState.putString(BACK_IMG_URI, "");
		    if (null != hintImageUri) 	outState.putString(HINT_IMG_URI, hintImageUri);
			else outState.putString(HINT_IMG_URI, "");
		    
		    super.onSaveInstanceState(outState);
	}
	
	 
	
	/**
	 * Returns true only when the card exists and differs from the editors' HTML or the image URIs;
	 * then the change is written. If the card is missing or unchanged, nothing is written and
	 * false comes back.
	 */
	public boolean saveCardData() {
		boolean isDirty = false;

		String cardKeyId = getArguments().getString(EDIT_CARD_KEY_ID);
		CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);

		String frontStr = frontEt.getTextHTML();
        String backStr = backEt.getTextHTML();
		String hintStr = hintEt.getTextHTML();

		if (cardData != null && !cardData.isEqual(frontStr
                , backStr
                , hintStr
                , frontImageUri
                , backImageUri
                , hintImageUri)) {
			isDirty = true;	
			
			// The set id comes from preferences and defaults to an empty string.
			String setId = SharedPrefs.getInstance().getString("cram.reorder.set.id", "");
			
			String orgCardKeyId = DbHelper.getOrgCardKeyId(cardKeyId);
			
		    //check if set is already edited
			//if not create an org version
			CardData orgCardData = DatabaseHandler.getInstance().getCardData(orgCardKeyId);
			// When no card data exists under the org key, the card is added once with its unedited
			// content under the org set id. This has to happen before the setters below change
			// cardData.
			if (null == orgCardData) {
				AppLog.d("Save org version for " + cardKeyId);
				cardData.setSetId(DbHelper.getOrgSetId(setId));
		    	DatabaseHandler.getInstance().addCardData(cardData);
			}
	    
			// The same object is then moved back to the current set and given the new content.
			cardData.setSetId(setId);
			
			cardData.setFrontStr(frontStr);
			cardData.setBackStr(backStr);
			cardData.setHintStr(hintStr);
			cardData.setImageFrontUrl(frontImageUri);
			cardData.setImageBackUrl(backImageUri);
			cardData.setImageHintUrl(hintImageUri);
			
			// The status rule, with the pref defaulting to 1: in mode 1 the status becomes 11
			// unless it is already 10; in any other mode it becomes 10.
			int editMode = SharedPrefs.getInstance().getInt("cram.current.set.state.is.in.set.edit.mode", 1);
			
			if (editMode == 1) {
				if (cardData.getCardStatus() != 10)
					cardData.setCardStatus(11);
			} else
				cardData.setCardStatus(10);
			
			
			DatabaseHandler.getInstance().updateCardData(cardData);
			
		}
		
		
		return isDirty;
	}
	
	/**
	 * Shows a counter such as "3 of 10". The null checks let the host call this before the view
	 * exists. With focusFrontEt, the cursor moves to the end of the front text's plain length.
	 */
	public void updateCardText(int cardNum, int totalCardSize, boolean focusFrontEt) {
		if (cardNumDisplayTv != null)
			cardNumDisplayTv.setText(cardNum + " of " + totalCardSize);
		
		if (focusFrontEt && frontEt != null) {
			frontEt.requestFocus();
			frontEt.setSelection(frontEt.getText().toString().length()); //move cursor to the end
		
			AppLog.dJob("Call request focus " + frontEt.getText());
	        
     	}
	}
}
