/*
 * Shows the cards of the set whose id is stored in shared preferences as a list, with a bottom bar
 * of share, favourite, add and edit buttons. The bar slides away while the user drags content up
 * and slides back when they drag down. onCreateView wires the buttons and builds the two bar
 * animators. onResume loads the cards from the database into a fresh adapter and restores the list
 * position that onPause saved. A touch listener records the drag direction, onScroll feeds it into
 * a four-state machine whose state the animator listeners update, and user requests go to the host
 * activity through OnListener.
 */
package com.sm.android.Component;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sm.android.Adapter.CardUiAdapter;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.DbHelper;
import com.sm.android.Data.SetData;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.StrUtils;
import com.sm.android.View.OpenSansTextView;
import com.squareup.picasso.Picasso;
import com.studymode.cram.R;

import java.util.List;

@SuppressWarnings("deprecation")
public class CardsFragment extends Fragment implements AbsListView.OnScrollListener{
	private CardUiAdapter cardUiAdapter;
	private ListView listView;
	private OpenSansTextView setNoCardWarningTv;
	//list view for quick return bar
	private float oldY;
	/**
	 * isScrollDown is true while the finger moves down the screen and starts true, so the bar is
	 * not hidden before any drag; isLastScrollDown holds the value from the previous onScroll call
	 * so the RETURNING and HIDING cases react only to a change of direction.
	 */
	private boolean isScrollDown = true, isLastScrollDown;
	private ObjectAnimator quickReturnBarHideAnimator, quickReturnBarReturnAnimator;
	//set btn
	private ImageView favBtn;
	//Listener
    private OnListener mListener;
    /**
     * ON_SCREEN and OFF_SCREEN are resting positions, and RETURNING and HIDING are set by the
     * animator start listeners; the field starts ON_SCREEN because the bar begins untranslated.
     */
    private enum QuickReturnState {ON_SCREEN, OFF_SCREEN, RETURNING, HIDING}
    private QuickReturnState state = QuickReturnState.ON_SCREEN;
    
    /**
     * Callbacks the host activity must provide; onAttach casts the activity to this type, and the
     * buttons and list items hand their requests here instead of acting themselves.
     */
    public interface OnListener {
		void onAddOrEditCardRequest(String cardKeyId);
		void onEditSetRequest();
		void onHandleFavRequest();
		void onStartViewCardActivity(int position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.fragment_cards, container, false);
	    
	    listView = (ListView) rootView.findViewById(R.id.fragment_cards_list);
	    setNoCardWarningTv = (OpenSansTextView) rootView.findViewById(R.id.set_no_card_warning_tv);
	    
	    // Returning false leaves every event to the list, so scrolling still works and this
	    // listener only samples direction. Example: a press at y=300 then a move to y=280 gives
	    // yDiff=-20, so isScrollDown becomes false and the next onScroll hides the bar; a yDiff of
	    // exactly 0 keeps the previous direction.
	    listView.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent motionEvent) {
	        	switch(motionEvent.getAction()) {
		            case MotionEvent.ACTION_DOWN: {
		                 oldY = motionEvent.getY();
		                 break;
		            }
		            case MotionEvent.ACTION_MOVE: {
		                 final float curY = motionEvent.getY();
		                 final float yDiff = curY - oldY;
		                 oldY = curY;
		                 if(yDiff > 0.0) {
		                     isScrollDown = true;
		                 } else if(yDiff < 0.0) {
		                     isScrollDown = false;
		                 }
		            }
	        	}
	            return false;
	        }
	    });
	    
		//dealing with the Quick Return Bar
		View quickReturnBar = rootView.findViewById(R.id.quick_return_bar);
		SharedPrefs pref = SharedPrefs.getInstance();
		// The bar is shown when this preference was never written; when it is GONE the animators
		// below are still built and just move a hidden view.
		boolean isQuickReturnBarVisible = pref.getBoolean("cram.quick.return.bar.is.visible", true);
		if (isQuickReturnBarVisible) {
			quickReturnBar.setVisibility(View.VISIBLE);
		} else {
			quickReturnBar.setVisibility(View.GONE);
		}
		
		//share btn
		ImageView shareBtn = (ImageView) rootView.findViewById(R.id.fragment_card_share_btn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GaTracker.sendEvent(R.string.cat_features, R.string.action_share, 1);
				SharedPrefs pref = SharedPrefs.getInstance();
				String setId = pref.getString("cram.current.studying.set.id", "");
				SetData setData = DatabaseHandler.getInstance().getSetData(setId);
				// Sharing needs a valid url on the current set; otherwise a long toast, with the
				// app name inserted into its message, tells the user the set can't be shared.
				if (StrUtils.isValid(setData.getUrl())) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, setData.getUrl());
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_set_to_str)));
				} else {
					String appNameStr = getString(R.string.app_name);
					String msg = getString(R.string.common_un_share_str, appNameStr);
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		//fav btn
		favBtn = (ImageView) rootView.findViewById(R.id.fragment_card_fav_btn);
		// The icon starts from the stored favourite flag; a click only forwards to the host, and
		// setFavImage is public so the icon can be switched from outside.
		setFavImage(SharedPrefs.getInstance().isCurrentSetFav());
		favBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onHandleFavRequest();
			}
		});
		
		//add btn
		ImageView addBtn = (ImageView) rootView.findViewById(R.id.fragment_card_add_btn);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fixed key is passed for adding, while a long press on a card passes a key
				// built by DbHelper.getCardKeyId, so one callback serves both add and edit.
				String cardKeyId = "offline.add.card.";
				mListener.onAddOrEditCardRequest(cardKeyId);
			}
		});
		
		ImageView editBtn = (ImageView) rootView.findViewById(R.id.fragment_card_edit_btn);
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the saved position in the edit list to the first card before the host is
				// asked to open the set editor.
				SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", 0);
				mListener.onEditSetRequest();
			}
		});
		
		// When the set can't be edited, add and edit are removed, and share and favourite get zero
		// width with equal weight 2, so the two split the bar between them.
		if (!SharedPrefs.getInstance().getBoolean("cram.set.is.able.edit", false)) {
			addBtn.setVisibility(View.GONE);
			editBtn.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
			favBtn.setLayoutParams(param);
			shareBtn.setLayoutParams(param);
		}
		
		//setting up the Quick Return Bar animation
		quickReturnBarReturnAnimator = ObjectAnimator.ofFloat(quickReturnBar, "translationY", new float[] {0});
		quickReturnBarReturnAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				state = QuickReturnState.RETURNING;
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {	}
			@Override
			public void onAnimationEnd(Animator arg0) {
				state = QuickReturnState.ON_SCREEN;
			}
			@Override
			public void onAnimationCancel(Animator arg0) {
				// A cancelled return leaves the bar short of its place, so it counts as off
				// screen; onScroll cancels only to start the hide animator at once, whose start
				// listener then sets HIDING.
				state = QuickReturnState.OFF_SCREEN; 
			}
		});
		quickReturnBarHideAnimator = ObjectAnimator.ofFloat(quickReturnBar, "translationY", new float[] {getResources().getDimension(R.dimen.quick_return_bar_height)});
		quickReturnBarHideAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				state = QuickReturnState.HIDING;
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {}
			@Override
			public void onAnimationEnd(Animator arg0) {
				state = QuickReturnState.OFF_SCREEN;
			}
			@Override
			public void onAnimationCancel(Animator arg0) {
				// Mirror of the return case: a cancelled hide counts as still on screen, and the
				// return animator started right after it sets RETURNING.
				state = QuickReturnState.ON_SCREEN;
			}
		});

		//track
		GaTracker.sendScreenView(R.string.screen_card_set_view);
		
		//return
		return rootView;
	}

	/**
	 * Only swaps the drawable; favBtn is assigned in onCreateView, so this needs the view to exist
	 * first.
	 */
	public void setFavImage(boolean isSetFav) {
		if (isSetFav) {
			favBtn.setImageResource(R.drawable.mzr_flashcardset_icon_favor_on_2x_v01);
		} else {
			favBtn.setImageResource(R.drawable.mzr_flashcardset_icon_favor_off_2x_v01);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Resting states start the opposite animator when the drag direction disagrees with the
		// bar's position and that animator isn't already started. Moving states reverse only when
		// the direction changed since the last call, cancelling the running animator and starting
		// the other from the bar's current translation.
		switch (state) {
			case OFF_SCREEN:
				if (!quickReturnBarIsReturning() && isScrollDown) {
					quickReturnBarReturnAnimator.start();
				}
				break;
			case ON_SCREEN:
				if (!quickReturnBarIsGoingAway() && !isScrollDown) {
					quickReturnBarHideAnimator.start();
				}
				break;
			case RETURNING:
				if (isLastScrollDown && !isScrollDown) {
					quickReturnBarReturnAnimator.cancel();
					quickReturnBarHideAnimator.start();
				}
				break;
			case HIDING:
				if (!isLastScrollDown && isScrollDown) {
					quickReturnBarHideAnimator.cancel();
					quickReturnBarReturnAnimator.start();
				}
				break;
		}
		// Stored after the switch so the next call can tell whether the direction flipped in
		// between.
		isLastScrollDown = isScrollDown;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) { }
	
	/**
	 * isStarted also covers an animator that was started but is still in its start delay, so
	 * together the two checks catch any started run.
	 */
	private boolean quickReturnBarIsReturning() {
		return quickReturnBarReturnAnimator.isRunning() || quickReturnBarReturnAnimator.isStarted();
	}
	
	private boolean quickReturnBarIsGoingAway() {
		return quickReturnBarHideAnimator.isRunning() || quickReturnBarHideAnimator.isStarted();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The adapter is rebuilt from the database on every resume, so changes saved while the
		// fragment was paused appear; the list then jumps to the position saved by onPause, or to
		// 0 the first time.
		setUpData();
		displaySetUiListView();
		
		int currentPosition = SharedPrefs.getInstance().getInt("cram.current.set.state.list.card.pos", 0);
		listView.setSelection(currentPosition);
		
		listView.setOnScrollListener(this);
	}
	
	@Override
	public void onPause() {
		// Stores the first visible row under the same key onResume reads, so coming back to this
		// screen restores the scroll position.
		super.onPause();
		//save current listview position
		SharedPrefs.getInstance().putInt("cram.current.set.state.list.card.pos", listView.getFirstVisiblePosition());
	}
	
	private void setUpData() {
		cardUiAdapter = new CardUiAdapter(getActivity().getApplicationContext());
		SharedPrefs pref = SharedPrefs.getInstance();
		String setId = pref.getString("cram.current.studying.set.id", "");
		// Cards are looked up by the stored set id, which is an empty string when none was stored.
		// Each card's front, back and hint image URLs are fetched into Picasso's cache without
		// being shown, and the no-card warning is visible only when the lookup returns no cards.
		List<CardData> cardDatas = DatabaseHandler.getInstance(getActivity()).getAllCardDataBySetId(setId);
		if (cardDatas.size() > 0) {
			for (CardData card : cardDatas) {
				cardUiAdapter.addItem(card);
				Picasso.with(getActivity()).load(card.getImageFrontUrl()).fetch();
				Picasso.with(getActivity()).load(card.getImageBackUrl()).fetch();
				Picasso.with(getActivity()).load(card.getImageHintUrl()).fetch();
			}
			setNoCardWarningTv.setVisibility(View.GONE);
		} else {
			setNoCardWarningTv.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Attaches the freshly built adapter, removes row dividers and registers the item listeners
	 * again each time onResume runs.
	 */
	private void displaySetUiListView() {
		listView.setAdapter(cardUiAdapter);
		listView.setDivider(null);
		
		//Set up listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The tapped position is both saved under the view-card key and passed to
			// onStartViewCardActivity.
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long arg3) {
				//reset card position
				SharedPrefs.getInstance().putInt("cram.current.set.state.view.card.pos", position);
				
				//update view
				mListener.onStartViewCardActivity(position);
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// A long press edits a card only when the set is editable; returning true then
				// consumes the press, while false leaves it unhandled.
				boolean isAbleEdit = SharedPrefs.getInstance().getBoolean("cram.set.is.able.edit", false);
				boolean isHandled = false;
				if (isAbleEdit) {
					//get setId
					SharedPrefs pref = SharedPrefs.getInstance();
					String setId = pref.getString("cram.current.studying.set.id", "");
					// The card id comes from the adapter row at the pressed position and is
					// combined with the set id into the key given to onAddOrEditCardRequest.
					String cardId = cardUiAdapter.getItem(position).getCardId();
					String editCardId = DbHelper.getCardKeyId(setId, cardId);
					
					//update view
					mListener.onAddOrEditCardRequest(editCardId);
					
					isHandled = true;
				}
				return isHandled;
			}
		});
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The scroll listener is also attached in onResume; setting it again replaces the same
		// listener, so onScroll still runs once per scroll callback.
		listView.setOnScrollListener(this);
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, with a message naming the activity, when the host doesn't
        // implement OnListener, since the button handlers call mListener.
        try {
        	mListener = (OnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnListener");
        }
    }
}
