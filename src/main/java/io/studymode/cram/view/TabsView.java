/*
 * Four-tab bar (cards, memorize, cram, games) with an arrow image beneath it. init inflates the
 * layout, labels the tabs from the first four entries of a string-array resource, makes each tab
 * highlight itself and then notify the listener, and starts with CARDS selected. invalidate(type)
 * gives the chosen tab the selected color and the other three the unselected color, and swaps the
 * arrow drawable. setView picks the highlighted tab and stores the listener. It must be called
 * before any tab is tapped, because the click handlers call onTabsListener directly.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.studymode.cram.R;

public class TabsView extends LinearLayout {

    /**
     * These values serve as the switch cases in invalidate and as the argument passed to
     * OnTabsListener.onClick. They also equal the indices of the tab labels in menu_tabs_array.
     */
    public static final int CARDS = 0;
    public static final int MEMORIZE = 1;
    public static final int CRAM = 2;
    public static final int GAMES = 3;

    private OpenSansTextView cardsBtn;
    private OpenSansTextView memorizeBtn;
    private OpenSansTextView cramBtn;
    private OpenSansTextView gamesBtn;
    private OnTabsListener onTabsListener;

    /**
     * The only image on the bar; its drawable depends on which tab is selected.
     */
    private ImageView arrowIv ;

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_tabs, this);

        cardsBtn = (OpenSansTextView) view.findViewById(R.id.menu_tabs_cards_btn);
        memorizeBtn = (OpenSansTextView) view.findViewById(R.id.menu_tabs_memorize_btn);
        cramBtn = (OpenSansTextView) view.findViewById(R.id.menu_tabs_cram_btn);
        gamesBtn = (OpenSansTextView) view.findViewById(R.id.menu_tabs_games_btn);
        arrowIv = (ImageView) view.findViewById(R.id.menu_tabs_arrow_iv);

        // Makes the games tab visible whatever visibility the layout file declares.
        gamesBtn.setVisibility(VISIBLE);

        // The array must have at least four entries; a shorter one throws
        // ArrayIndexOutOfBoundsException here during construction.
        String[] menuTabs = context.getResources().getStringArray(R.array.menu_tabs_array);
        cardsBtn.setText(menuTabs[0]);
        memorizeBtn.setText(menuTabs[1]);
        cramBtn.setText(menuTabs[2]);
        gamesBtn.setText(menuTabs[3]);

        cardsBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repaints before notifying, so the highlight has already moved when the listener
                // runs.
                invalidate(CARDS);
                onTabsListener.onClick(CARDS);
            }
        });

        memorizeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                invalidate(MEMORIZE);
                onTabsListener.onClick(MEMORIZE);
            }
        });

        cramBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                invalidate(CRAM);
                onTabsListener.onClick(CRAM);
            }
        });

        gamesBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                invalidate(GAMES);
                onTabsListener.onClick(GAMES);
            }
        });

        // Gives the bar a visible selection straight after construction, even before setView is
        // called.
        invalidate(CARDS);
    }

    /**
     * A new int overload beside View's own invalidate methods; the background and image setters
     * request the redraw. A type outside 0 to 3 matches no case and leaves every tab and the arrow
     * unchanged. For example, invalidate(MEMORIZE) colors the memorize tab tab_selected, the other
     * three tab_unselected, and shows the plain arrow.
     */
    public void invalidate(int type) {
        switch (type) {
            case CARDS:
                // CARDS is the only case that uses the selected arrow drawable; the other three
                // cases share the plain one.
                arrowIv.setImageResource(R.drawable.mzr_flashcard_drop_menuarrow_2x_v01_selected);
                cardsBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_selected));
                memorizeBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                cramBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                gamesBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                break;

            case MEMORIZE:
                arrowIv.setImageResource(R.drawable.mzr_flashcard_drop_menuarrow_2x_v01);
                cardsBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                memorizeBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_selected));
                cramBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                gamesBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                break;

            case CRAM:
                arrowIv.setImageResource(R.drawable.mzr_flashcard_drop_menuarrow_2x_v01);
                cardsBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                memorizeBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                cramBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_selected));
                gamesBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                break;

            case GAMES:
                arrowIv.setImageResource(R.drawable.mzr_flashcard_drop_menuarrow_2x_v01);
                cardsBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                memorizeBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                cramBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_unselected));
                gamesBtn.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.tab_selected));
                break;
        }
    }

    /**
     * Only repaints and stores the listener. invalidate never calls the listener, so choosing the
     * initial tab this way fires no callback.
     */
    public void setView(int type, OnTabsListener onTabsListener) {
        invalidate(type);
        this.onTabsListener = onTabsListener;
    }

    public TabsView(Context context) {
        super(context);
        init(context);
    }

    public TabsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public TabsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

    }


    /**
     * Receives one of the four tab constants after the tapped tab has been highlighted.
     */
    public interface OnTabsListener {
        void onClick(int type);
    }
}
