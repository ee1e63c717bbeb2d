/*
 * Shows one flashcard page. The factory stores the three texts, three image strings and a
 * front-first flag in the arguments. onCreateView hands them to CardPageLayout and relays the
 * layout's callbacks to the host activity through OnListener. The public methods forward host
 * commands such as play, hint and flip back into the layout.
 */
package io.studymode.cram.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.studymode.cram.R;

import io.studymode.cram.view.CardPageLayout;

public class CardPageFragment extends Fragment {
	
	public static final String CARD_PAGE_FRONT_TEXT = "card.page.front.text";
	public static final String CARD_PAGE_FRONT_IMAGE = "card.page.front.image";
	public static final String CARD_PAGE_BACK_TEXT = "card.page.back.text";
	public static final String CARD_PAGE_BACK_IMAGE = "card.page.back.image";
	public static final String CARD_PAGE_HINT_TEXT = "card.page.hint.text";
	public static final String CARD_PAGE_HINT_IMAGE = "card.page.hint.image";
	public static final String CARD_PAGE_IS_FRONT_FIRST = "card.page.is.front.first";
		

	/**
	 * Set only in onAttach, and only when the context is an Activity.
	 */
	private OnListener mListener;
	
	private CardPageLayout cardPageLayout;
	
	/**
	 * The host activity must implement this; each method receives an event relayed from
	 * CardPageLayout.
	 */
	public interface OnListener {
        void onEditCardRequest();
        
        void onTtsReplayRequest(boolean isHint);
        
        void onFlipCard();
        
        void onCardHintShown(boolean isHintVisible);
        
        void onShowCardViewDialog(String imageUrl, String text);
    }
	
	/**
	 * Every value lands in the arguments bundle, which onCreateView reads.
	 */
	public static CardPageFragment getInstance(String frontText
			, String frontImage
			, String backText
			, String backImage
			, String hintText
			, String hintImage
			, boolean isFrontFirst) {
		CardPageFragment vpf = new CardPageFragment();
		
        Bundle args = new Bundle();
        args.putString(CARD_PAGE_FRONT_TEXT, frontText);
        args.putString(CARD_PAGE_FRONT_IMAGE, frontImage);
        args.putString(CARD_PAGE_BACK_TEXT, backText);
        args.putString(CARD_PAGE_BACK_IMAGE, backImage);
        args.putString(CARD_PAGE_HINT_TEXT, hintText);
        args.putString(CARD_PAGE_HINT_IMAGE, hintImage);
        args.putBoolean(CARD_PAGE_IS_FRONT_FIRST, isFrontFirst);
        
        vpf.setArguments(args);

        return vpf;
	}

	  @Override
	public void onAttach(Context context) {
	    super.onAttach(context);
	    // A host Activity that does not implement OnListener fails here with a ClassCastException
	    // naming it.
	    if (context instanceof Activity) {
		    Activity activity = (Activity) context;
		    try {
		      mListener = (OnListener) activity;
		    } catch (ClassCastException e) {
		      throw new ClassCastException(activity.toString()
		          + " must implement OnListener"); 
		    }
	    }
	  }
	
	  @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_card_page, container, false);
		
		// Missing arguments default to empty strings, and the front is shown first by default.
		String frontStr = getArguments().getString(CARD_PAGE_FRONT_TEXT, "");
		String frontImg = getArguments().getString(CARD_PAGE_FRONT_IMAGE, "");
		String backStr = getArguments().getString(CARD_PAGE_BACK_TEXT, "");
		String backImg = getArguments().getString(CARD_PAGE_BACK_IMAGE, "");
		String hintStr = getArguments().getString(CARD_PAGE_HINT_TEXT, "");
		String hintImg = getArguments().getString(CARD_PAGE_HINT_IMAGE, "");
		boolean isFrontFirst = getArguments().getBoolean(CARD_PAGE_IS_FRONT_FIRST, true);
		

		cardPageLayout = (CardPageLayout) rootView.findViewById(R.id.fragment_card_page_layout);
		cardPageLayout.setView(frontStr, frontImg, backStr, backImg, hintStr, hintImg, isFrontFirst);
		// Each layout callback goes straight to the host; onExpandCarViewClick is passed on as
		// onShowCardViewDialog.
		cardPageLayout.setOnListener(new CardPageLayout.OnListener() {
			
			
			public void onEditCardRequest() {
				mListener.onEditCardRequest();
			}
			
			
			public void onCardHintShown(boolean isHintVisible) {
				mListener.onCardHintShown(isHintVisible);
			}
			
			public void onTtsReplayRequest(boolean isHint) {
				mListener.onTtsReplayRequest(isHint);
			}
			
			public void onExpandCarViewClick(String imageUrl, String text) {
				mListener.onShowCardViewDialog(imageUrl, text);
			}
			
			// The TTS button is hidden before the host hears about the flip.
			public void onFlipCard() {
				//hide tts icon when the card is flipped
				CardPageFragment.this.setTtsBtnVisibility(false);
				mListener.onFlipCard();
			}
		});
		
		return rootView;
		
	}

	/**
	 * Does nothing before onCreateView has created the layout.
	 */
	public void setTtsBtnVisibility(boolean visible) {
		if (cardPageLayout != null) {
			cardPageLayout.setTtsBtnVisibility(visible);
		}
	}
	
	/**
	 * Unlike setTtsBtnVisibility, these forwarders do not check for null, so the view must already
	 * exist.
	 */
	public void handlePlayRequest() {
		cardPageLayout.handlePlayRequest();
	}
	
	public void handleInstantShowHint() {
		cardPageLayout.handleInstantShowHint();
	}
	
	public void handleInstantCloseHint() {
		cardPageLayout.handleInstantCloseHint();
	}
	
	public void handleInstantFlip() {
		cardPageLayout.handleInstantFlip();
	}
	
	/**
	 * Reports false until the layout exists.
	 */
	public boolean isCardFlipped() {
		if (cardPageLayout != null)
			return cardPageLayout.isCardFlipped();
		
		return false;
	}
	
	public void resetState() {
		if (cardPageLayout != null)
			cardPageLayout.resetState();
	}
}
