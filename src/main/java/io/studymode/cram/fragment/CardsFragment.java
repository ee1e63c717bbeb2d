/*
 * Shows the cards of the currently studied set in a list, with a bar of share, favorite, add and
 * edit buttons that slides off screen when the finger moves up the list and back when it moves
 * down. onCreateView wires the bar buttons and builds two translationY animators. onResume reloads
 * the cards from the database into a fresh adapter, prefetches their images, restores the scroll
 * position saved in onPause and attaches the scroll listener. A touch listener records the drag
 * direction, and onScroll combines it with the animator-driven QuickReturnState to pick which
 * animator to start or cancel. User actions go to the host activity through OnListener, while set
 * id, edit permission and positions are read from SharedPrefs.
 */
package io.studymode.cram.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.studymode.cram.R;

import io.studymode.cram.adapter.CardUiAdapter;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.data.SetData;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.view.OpenSansTextView;

import java.util.List;

public class CardsFragment extends Fragment implements AbsListView.OnScrollListener {

    /**
     * Assigned in onAttach only when the context is an Activity; every button and item click
     * dereferences it.
     */
    private OnListener mListener;

    private ImageView favBtn;

    private ListView listView;
    private CardUiAdapter cardUiAdapter;

    private OpenSansTextView setNoCardWarningTv;

    private ObjectAnimator quickReturnBarReturnAnimator;
    private ObjectAnimator quickReturnBarHideAnimator;

    /**
     * Changed only by the two animators' listener callbacks, so it reflects animation progress
     * rather than touch input.
     */
    private enum QuickReturnState {ON_SCREEN, OFF_SCREEN, RETURNING, HIDING}

    ;
    private QuickReturnState state = QuickReturnState.ON_SCREEN;

    /**
     * Set by the touch listener: true when the last move had a positive Y delta (finger moving
     * down), false for a negative one. Starting true keeps the bar shown on the first scroll.
     */
    private boolean isScrollDown = true;
    /**
     * The direction seen at the previous onScroll, so RETURNING and HIDING reverse only when the
     * direction actually flips, not on every scroll callback.
     */
    private boolean isLastScrollDown;

    private float oldY;

    public CardsFragment() {
    }

    /**
     * Must run after setUpData, because setUpData replaces cardUiAdapter on each resume and this
     * attaches that new instance.
     */
    private void displaySetUiListView() {
        listView.setAdapter(cardUiAdapter);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is saved before the host is told, so whatever the host opens
                // can read it back from preferences.
                SharedPrefs.getInstance().putInt("cram.current.set.state.view.card.pos", position);
                mListener.onStartViewCardActivity(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long press edits only when the set is editable; returning false leaves the event
                // unconsumed.
                boolean setIsAbleToEdit = SharedPrefs.getInstance().getBoolean("cram.set.is.able.edit", false);
                if (setIsAbleToEdit) {
                    String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
                    String cardId = cardUiAdapter.getItem(position).getCardId();
                    // The database key is built from the current set id together with the card's
                    // own id.
                    String cardKey = DbHelper.getCardKeyId(setId, cardId);
                    mListener.onAddOrEditCardRequest(cardKey);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * isStarted also covers a start delay, when isRunning is still false, so a pending hide counts
     * as going away.
     */
    private boolean quickReturnBarIsGoingAway() {
        return quickReturnBarHideAnimator.isRunning() || quickReturnBarHideAnimator.isStarted();
    }

    private boolean quickReturnBarIsReturning() {
        return quickReturnBarReturnAnimator.isRunning() || quickReturnBarReturnAnimator.isStarted();
    }

    /**
     * A new adapter is created on every call, so repeated resumes do not stack duplicate rows.
     * Picasso fetch() has no target; it only loads each card's front, back and hint images into
     * its cache ahead of display.
     */
    private void setUpData() {
        cardUiAdapter = new CardUiAdapter(getActivity().getApplicationContext());
        String currentSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        DatabaseHandler databaseHandler = DatabaseHandler.getInstance(getActivity());
        List<CardData> cardDatas = databaseHandler.getAllCardDataBySetId(currentSetId);
        // For example, a set with 3 cards adds 3 rows, queues 9 image fetches and hides the
        // empty-set warning; a set with 0 cards shows the warning instead.
        if (cardDatas.size() > 0) {
            for (CardData data : cardDatas) {
                cardUiAdapter.addItem(data);

                Picasso.with(getActivity())
                        .load(data.getImageFrontUrl())
                        .fetch();

                // Preload back and hint images
                Picasso.with(getActivity())
                        .load(data.getImageBackUrl())
                        .fetch();
                Picasso.with(getActivity())
                        .load(data.getImageHintUrl())
                        .fetch();
            }
            setNoCardWarningTv.setVisibility(View.GONE);
        } else {
            setNoCardWarningTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement OnListener fails here with a message naming it,
        // rather than later at the first click.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (CardsFragment.OnListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnListener");
            }
        }
    }

    //Fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cards, container, false);

        listView = (ListView) view.findViewById(R.id.fragment_cards_list);

        setNoCardWarningTv = (OpenSansTextView) view.findViewById(R.id.set_no_card_warning_tv);

        // Init list view touch listener
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Only observes the gesture: returning false lets the ListView handle the touch
                // and scroll normally.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Save Y position
                        oldY = ev.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float newY = ev.getY();
                        // Example: a press at y=300 followed by a move to y=280 gives dY=-20, so
                        // isScrollDown becomes false and the next onScroll hides the bar; dY of 0
                        // leaves the direction unchanged.
                        float dY = newY - oldY;
                        oldY = newY;

                        // Update scrolling state
                        if (dY > 0) {
                            isScrollDown = true;
                        } else if (dY < 0) {
                            isScrollDown = false;
                        }
                        break;
                }
                return false;
            }
        });

        View quickReturnBar = view.findViewById(R.id.quick_return_bar);

        // The bar's visibility comes from a preference, but the animators below are built either
        // way.
        boolean isVisible = SharedPrefs.getInstance().getBoolean("cram.quick.return.bar.is.visible", true);
        if (isVisible) {
            quickReturnBar.setVisibility(View.VISIBLE);
        } else {
            quickReturnBar.setVisibility(View.GONE);
        }

        // Share button
        ImageView shareBtn = (ImageView) view.findViewById(R.id.fragment_card_share_btn);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_share, 1);

                String currentStudyingSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
                // A set with a valid URL is shared as plain text through a chooser; otherwise a
                // toast that names the app is shown.
                SetData setData = DatabaseHandler.getInstance().getSetData(currentStudyingSetId);

                if (StrUtils.isValid(setData.getUrl())) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, setData.getUrl());
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_set_to_str)));

                } else {
                    String appName = getString(R.string.app_name);
                    String sharingWarningTxt = getString(R.string.common_un_share_str, appName);
                    Toast.makeText(getActivity(), sharingWarningTxt, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Favorite button
        favBtn = (ImageView) view.findViewById(R.id.fragment_card_fav_btn);
        // Initial icon comes from the preference; setFavImage is public so the icon can be updated
        // from outside after this.
        boolean isFav = SharedPrefs.getInstance().isCurrentSetFav();
        setFavImage(isFav);
        favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onHandleFavRequest();
            }
        });

        // Add button
        ImageView addBtn = (ImageView) view.findViewById(R.id.fragment_card_add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new card is requested with the card key id "offline.add.card."
                mListener.onAddOrEditCardRequest("offline.add.card.");
            }
        });

        // Edit button
        ImageView editBtn = (ImageView) view.findViewById(R.id.fragment_card_edit_btn);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set card pos to 0 as the starting position
                SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", 0);
                mListener.onEditSetRequest();
            }
        });

        // For a non-editable set, add and edit are hidden, and fav and share get weight 2 with
        // zero width so the two remaining buttons split the bar evenly.
        boolean setIsAbleEdit = SharedPrefs.getInstance().getBoolean("cram.set.is.able.edit", false);
        if (!setIsAbleEdit) {
            addBtn.setVisibility(View.GONE);
            editBtn.setVisibility(View.GONE);

            // Update layout params for equal space sharing
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
            favBtn.setLayoutParams(params);
            shareBtn.setLayoutParams(params);
        }

        // Only an end value (0) is given, so the animation runs from the bar's current
        // translation; a return started halfway through a hide continues from that point.
        quickReturnBarReturnAnimator = ObjectAnimator.ofFloat(quickReturnBar, "translationY", 0);
        quickReturnBarReturnAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                state = QuickReturnState.RETURNING;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                state = QuickReturnState.ON_SCREEN;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled return leaves the bar partly hidden, so it is marked OFF_SCREEN and
                // the next downward drag can start the return again.
                state = QuickReturnState.OFF_SCREEN;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Moving the bar down by its own height places it just out of view.
        quickReturnBarHideAnimator = ObjectAnimator.ofFloat(quickReturnBar, "translationY",
                getResources().getDimension(R.dimen.quick_return_bar_height));
        quickReturnBarHideAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                state = QuickReturnState.HIDING;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                state = QuickReturnState.OFF_SCREEN;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled hide leaves the bar partly visible, so it is marked ON_SCREEN and
                // the next upward drag can start the hide again.
                state = QuickReturnState.ON_SCREEN;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        GaTracker.sendScreenView(R.string.screen_card_set_view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Write the current top visible item to the preference.
        // This info is used to restore the card set's scroll position when we return from viewing the single card set
        SharedPrefs.getInstance().putInt("cram.current.set.state.list.card.pos", listView.getFirstVisiblePosition());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is loaded before the list is displayed, and the saved first-visible position is
        // applied only after the new adapter is in place.
        setUpData();
        // Display card set
        displaySetUiListView();

        // Restore card sets scroll position.
        // This position was saved in onPause
        int seletcedCardPos = SharedPrefs.getInstance().getInt("cram.current.set.state.list.card.pos", 0);
        listView.setSelection(seletcedCardPos);

        // Attaching the listener again replaces the one set in onViewCreated with this same
        // fragment.
        listView.setOnScrollListener(this);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnScrollListener(this);
    }

    /**
     * Uses favBtn, so it may only be called after onCreateView has run.
     */
    public void setFavImage(boolean isFav) {
        if (isFav) {
            favBtn.setImageResource(R.drawable.mzr_flashcardset_icon_favor_on_2x_v01);
        } else {
            favBtn.setImageResource(R.drawable.mzr_flashcardset_icon_favor_off_2x_v01);
        }
    }

    // Scroll event
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: the bar is ON_SCREEN and the finger moves up, so the hide animator starts and
        // its callback sets HIDING. If the finger then moves down while hiding, isLastScrollDown
        // is false and isScrollDown is true, so the hide is cancelled and the return is started.
        // Cancel comes before start so the started animator's callbacks set the final state.
        switch (state) {
            case OFF_SCREEN:
                if (!quickReturnBarIsReturning()) {
                    if (isScrollDown) {
                        quickReturnBarReturnAnimator.start();
                    }
                }
                break;
            case ON_SCREEN:
                if (!quickReturnBarIsGoingAway()) {
                    if (!isScrollDown) {
                        quickReturnBarHideAnimator.start();
                    }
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

        // Recorded after the switch so the next callback can detect a change of direction.
        isLastScrollDown = isScrollDown;
    }

    /**
     * No-op; onScroll alone drives the bar.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    //Actions requested by this fragment
    public interface OnListener {

        /**
         * Receives either a key built by DbHelper for an existing card or the fixed add-card key
         * for a new card.
         */
        public void onAddOrEditCardRequest(String cardKeyId);

        public void onEditSetRequest();

        public void onHandleFavRequest();

        /**
         * startPosition is the adapter position of the tapped row, which is also stored in
         * preferences just before this call.
         */
        public void onStartViewCardActivity(int startPosition);
    }
}
