/*
 * A four-tab bar whose buttons are labelled from a string array resource and coloured so that one
 * tab shows as selected. init wires each button to repaint through invalidate(int) and then report
 * its tab constant to onTabsListener. setView sets the starting tab and the listener. Clicks call
 * onTabsListener directly, so setView has to be called before the user taps a tab.
 */
package com.sm.android.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.studymode.cram.R;

public class TabsView extends LinearLayout {
	
	/**
	 * Tab ids; each is the index into menu_tabs_array and the value passed to invalidate and
	 * OnTabsListener.
	 */
	public static final int CARDS=0;
	public static final int MEMORIZE=1;
	public static final int CRAM=2;
	public static final int GAMES=3;
	
	private OnTabsListener onTabsListener;
	
    private OpenSansTextView cardsBtn;
    private OpenSansTextView cramBtn;
    private OpenSansTextView memorizeBtn;
    private OpenSansTextView gamesBtn;
    private ImageView arrowIv;
		
	public TabsView(Context context) {
		super(context);
		init(context);
	}
	
	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TabsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}	

	
	
	private void init(Context context) {
		final View rootView = LayoutInflater.from(context).inflate(R.layout.view_tabs, this);
		cardsBtn = (OpenSansTextView) rootView.findViewById(R.id.menu_tabs_cards_btn);
		memorizeBtn = (OpenSansTextView) rootView.findViewById(R.id.menu_tabs_memorize_btn);
		cramBtn = (OpenSansTextView) rootView.findViewById(R.id.menu_tabs_cram_btn);
		gamesBtn = (OpenSansTextView) rootView.findViewById(R.id.menu_tabs_games_btn);
		arrowIv = (ImageView) rootView.findViewById(R.id.menu_tabs_arrow_iv);
		// Makes the games tab visible whatever the layout declares for it.
		gamesBtn.setVisibility(VISIBLE);
		
		// The array needs at least four entries, indexed by the tab constants; fewer would throw
		// ArrayIndexOutOfBoundsException.
		String[] menuTabsStr = context.getResources().getStringArray(R.array.menu_tabs_array);
		cardsBtn.setText(menuTabsStr[CARDS]);
		memorizeBtn.setText(menuTabsStr[MEMORIZE]);
		cramBtn.setText(menuTabsStr[CRAM]);
		gamesBtn.setText(menuTabsStr[GAMES]);
		
		
		
		cardsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each handler repaints before it notifies, so the new selection is already drawn
				// when the listener runs. Tapping the current tab repaints and notifies again.
				invalidate(CARDS);
				onTabsListener.onClick(CARDS);
			}
		});
		
		memorizeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				invalidate(MEMORIZE);
				onTabsListener.onClick(MEMORIZE);
			}
		});
		
		cramBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				invalidate(CRAM);
				onTabsListener.onClick(CRAM);
			}
		});
		
		gamesBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				invalidate(GAMES);
				onTabsListener.onClick(GAMES);
			}
		});		
		// The cards tab shows as selected until setView picks another.
		invalidate(CARDS);
	}
	
	/**
	 * The tab is repainted before the listener is stored; an id outside 0..3 leaves the current
	 * look unchanged.
	 */
	public  void setView(int curTab, OnTabsListener onTabsListener) {
		invalidate(curTab);
		this.onTabsListener = onTabsListener;
	}
	
	/**
	 * Overloads View.invalidate() rather than overriding it: it recolours the four buttons so only
	 * curTab uses tab_selected, and swaps the arrow image. Example: invalidate(CRAM) gives cramBtn
	 * tab_selected, the other three tab_unselected, and the plain arrow.
	 */
	public void invalidate(int curTab) {
		switch (curTab) {
		case CARDS:
			// Only the cards tab uses the selected arrow drawable; the other three tabs all show
			// the plain one.
			arrowIv.setImageResource(R.drawable.mzr_flashcard_drop_menuarrow_2x_v01_selected);
			cardsBtn.setBackgroundColor(getResources().getColor(R.color.tab_selected));
			memorizeBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			cramBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			gamesBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			break;
		case MEMORIZE:
			arrowIv.setImageResource(R.drawable.mzr_flashcard_drop_menuarrow_2x_v01);
			cardsBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			memorizeBtn.setBackgroundColor(getResources().getColor(R.color.tab_selected));
			cramBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			gamesBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			break;
			
		case CRAM:
			arrowIv.setImageResource(R.drawable.mzr_flashcard_drop_menuarrow_2x_v01);
			cardsBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			memorizeBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			cramBtn.setBackgroundColor(getResources().getColor(R.color.tab_selected));
			gamesBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			break;
			
		case GAMES:
			arrowIv.setImageResource(R.drawable.mzr_flashcard_drop_menuarrow_2x_v01);
			cardsBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			memorizeBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			cramBtn.setBackgroundColor(getResources().getColor(R.color.tab_unselected));
			gamesBtn.setBackgroundColor(getResources().getColor(R.color.tab_selected));
			break;
			
		// Unknown ids are ignored, so the colours and the arrow stay as they were.
		default:
			break;
		}		
	}
	
	/**
	 * Receives one of CARDS, MEMORIZE, CRAM or GAMES on every tab tap.
	 */
	public interface OnTabsListener {
		public void onClick(int choice);
	}

}
