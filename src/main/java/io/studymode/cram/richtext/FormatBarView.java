/*
 * Implements a rich-text formatting toolbar as a LinearLayout that inflates its own layout. The
 * layout has one main row of buttons and four sub-menu rows for color, font size, alignment and
 * list. Tapping a main-row button cross-fades it into a sub-menu. Picking an option there stores a
 * code, repaints the icon highlights, fades back to the main row and reports the change through
 * OnEventListener; bold, italic and underline toggle in place instead. The host reads formatting
 * back through getters and pushes it in through setCurrent* methods, which repaint icons without
 * firing events. A stored user-type preference read at init decides which main-row buttons are
 * shown.
 */
package io.studymode.cram.richtext;

import android.animation.Animator;
import android.content.Context;
import android.text.Layout.Alignment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.studymode.cram.R;

import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.AppLog;

public class FormatBarView extends LinearLayout {
	/**
	 * Length in milliseconds of each fade in animateToggleLayout; both rows use it, so the
	 * outgoing and incoming fades finish together.
	 */
	public static final int ANIMATE_DURATION = 300;

	// Color
	public static final int COLOR_RED = 0;
	public static final int COLOR_BROWN = 1;
	public static final int COLOR_YELLOW = 2;
	public static final int COLOR_GREEN = 3;
	public static final int COLOR_BLUE = 4;
	public static final int COLOR_NAVY_BLUE = 5;
	public static final int COLOR_PURPLE = 6;
	public static final int COLOR_GRAY = 7;
	public static final int COLOR_BLACK = 8;

	// Font size
	public static final int FONT_XS = 0;
	public static final int FONT_S = 1;
	public static final int FONT_M = 2;
	public static final int FONT_L = 3;

	// Align
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	// List
	public static final int LIST_NULL = 0, LIST_BULLET = 1, LIST_NUMBER = 2;

	/**
	 * Context kept from init for resolving color resources in the invalidate and getter methods.
	 */
	private Context context;

	/**
	 * The five rows: animateToggleLayout switches between mainMenuLayout and one sub-menu row, and
	 * resetLayout shows only the main row.
	 */
	private LinearLayout mainMenuLayout;
	private LinearLayout colorMenuLayout;
	private LinearLayout fontSizeMenuLayout;
	private LinearLayout alignmentMenuLayout;
	private LinearLayout listMenuLayout;

	// Basic styles
	private ImageView boldBtn, italicBtn, underlineBtn;
	/**
	 * Style flags: each toggle flips one and repaints its button, and setBasicStates sets all
	 * three at once.
	 */
	private boolean isBoldOn, isItalicOn, isUnderlineOn;

	// Color
	private RelativeLayout fontColorBtn;
	private ImageView redIv, brownIv, yellowIv, greenIv, blueIv, navyBlueIv, purpleIv, grayIv, blackIv;
	/**
	 * Small indicator on the font color button, tinted to the chosen color, with its tint cleared
	 * when black is chosen.
	 */
	private ImageView fontColorIndicatorIv;
	/**
	 * One of the COLOR_ codes; it starts as COLOR_BLACK through initColorViews and is written only
	 * by invalidateColorViews.
	 */
	private int currentColorCode;

	// Font size
	private LinearLayout fontSizeBtn;
	private ImageView xsFontIv, sFontIv, mFontIv, lFontIv;
	/**
	 * One of the FONT_ codes; it starts as FONT_S and is written only by invalidateFontSizeViews.
	 */
	private int currentFontSizeCode;

	// Align
	private LinearLayout alignmentBtn;
	private ImageView leftAlignIv, centerAlignIv, rightAlignIv;
	/**
	 * One of the ALIGN_ codes; it starts as ALIGN_LEFT and is written only by
	 * invalidateAlignmentViews.
	 */
	private int currentAlignCode;

	// Bullet list
	private LinearLayout listBtn;
	private ImageView bulletListIv, numberListIv;
	/**
	 * One of the LIST_ codes, with LIST_NULL meaning no list; written only by invalidateListViews.
	 */
	private int currentListCode;

	/**
	 * Receives every user-driven change; the click handlers call it without a null check, so it
	 * must be set before the bar is tapped.
	 */
	private OnEventListener onEventListener;

	public FormatBarView(Context context) {
		super(context);

		// All three constructors end in init, which inflates the layout, wires the buttons and
		// sets the initial highlights.
		init(context);
	}

	public FormatBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public FormatBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context);
	}

	/**
	 * Cross-fades one menu row out and another in over ANIMATE_DURATION ms. The incoming row is
	 * made VISIBLE at alpha 0 before its fade starts, and the outgoing row becomes GONE after it
	 * reaches alpha 0.
	 */
	private void animateToggleLayout(final LinearLayout goneLayout, final LinearLayout visibleLayout) {
		// Resetting to alpha 1 first makes the fade-out start from full opacity even if an earlier
		// fade left the row partly transparent.
		goneLayout.setAlpha(1.0f);
		goneLayout.animate()
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Hiding the row only once it is fully transparent keeps it on screen
						// during the fade; GONE then removes it from layout so the incoming row
						// takes its place.
						goneLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				})
				.alpha(0.0f)
				.setDuration(ANIMATE_DURATION)
				.start();
		// The incoming row must be VISIBLE to be drawn while it fades in, and starting it at alpha
		// 0 avoids a flash at full opacity.
		visibleLayout.setAlpha(0.0f);
		visibleLayout.setVisibility(View.VISIBLE);
		visibleLayout.animate()
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// A view's animator keeps one listener across animations, so this listener
						// replaces the GONE listener left from when this row last faded out;
						// without it that old listener would hide the row just as it finishes
						// fading in.
						visibleLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				})
				.alpha(1.0f)
				.setDuration(ANIMATE_DURATION)
				.start();
	}

	/**
	 * Maps a Layout.Alignment to an ALIGN_ code; null or any other value falls back to ALIGN_LEFT,
	 * matching the default branch of getCurrentAlignInt.
	 */
	private int getAlignCode(Alignment alignment) {
		if (alignment == Alignment.ALIGN_NORMAL) {
			return ALIGN_LEFT;
		} else if (alignment == Alignment.ALIGN_CENTER) {
			return ALIGN_CENTER;
		} else if (alignment == Alignment.ALIGN_OPPOSITE) {
			return ALIGN_RIGHT;
		} else {
			return ALIGN_LEFT;
		}
	}

	private void init(final Context context) {
		this.context = context;

		// Inflating with this as root attaches the layout's views to this LinearLayout, so
		// findViewById on rootView finds them.
		View rootView = LayoutInflater.from(context).inflate(R.layout.view_format_bar, this);

		// Main menu
		mainMenuLayout = rootView.findViewById(R.id.main_menu_layout);
		// Sub menu
		colorMenuLayout = rootView.findViewById(R.id.sub_menu_color_layout);
		fontSizeMenuLayout = rootView.findViewById(R.id.sub_menu_font_size_layout);
		alignmentMenuLayout = rootView.findViewById(R.id.sub_menu_alignment_layout);
		listMenuLayout = rootView.findViewById(R.id.sub_menu_list_layout);

		// Bold button
		boldBtn = rootView.findViewById(R.id.bold_btn);
		boldBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleBoldState();
			}
		});
		// italic button
		italicBtn = rootView.findViewById(R.id.italic_btn);
		italicBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleItalicState();
			}
		});
		// Underline button
		underlineBtn = rootView.findViewById(R.id.underline_btn);
		underlineBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleUnderlineState();
			}
		});

		// Color button
		fontColorBtn = rootView.findViewById(R.id.font_color_btn);
		fontColorBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the color row in place of the main row; setColorStyleLayout closes it
				// again when a swatch is picked.
				animateToggleLayout(mainMenuLayout, colorMenuLayout);
			}
		});
		fontColorIndicatorIv = rootView.findViewById(R.id.font_color_indicator_iv);
		redIv = rootView.findViewById(R.id.red_color_iv);
		redIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setColorStyleLayout(COLOR_RED);
			}
		});
		brownIv = rootView.findViewById(R.id.brown_color_iv);
		brownIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setColorStyleLayout(COLOR_BROWN);
			}
		});
		yellowIv = rootView.findViewById(R.id.yellow_color_iv);
		yellowIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setColorStyleLayout(COLOR_YELLOW);
			}
		});
		greenIv = rootView.findViewById(R.id.green_color_iv);
		greenIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setColorStyleLayout(COLOR_GREEN);
			}
		});
		blueIv = rootView.findViewById(R.id.blue_color_iv);
		blueIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setColorStyleLayout(COLOR_BLUE);
			}
		});
		navyBlueIv = rootView.findViewById(R.id.navy_blue_color_iv);
		navyBlueIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setColorStyleLayout(COLOR_NAVY_BLUE);
			}
		});
		purpleIv = rootView.findViewById(R.id.purple_color_iv);
		purpleIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setColorStyleLayout(COLOR_PURPLE);
			}
		});
		grayIv = rootView.findViewById(R.id.gray_color_iv);
		grayIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setColorStyleLayout(COLOR_GRAY);
			}
		});
		blackIv = rootView.findViewById(R.id.black_color_iv);
		blackIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setColorStyleLayout(COLOR_BLACK);
			}
		});
		// Must follow the swatch lookups above, since initColorViews tints those views and marks
		// black as chosen.
		initColorViews();

		// Font size
		fontSizeBtn = rootView.findViewById(R.id.font_size_btn);
		fontSizeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				animateToggleLayout(mainMenuLayout, fontSizeMenuLayout);
			}
		});
		xsFontIv = rootView.findViewById(R.id.font_xs_iv);
		xsFontIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontSizeLayout(FONT_XS);
			}
		});
		sFontIv = rootView.findViewById(R.id.font_s_iv);
		sFontIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontSizeLayout(FONT_S);
			}
		});
		mFontIv = rootView.findViewById(R.id.font_m_iv);
		mFontIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontSizeLayout(FONT_M);
			}
		});
		lFontIv = rootView.findViewById(R.id.font_l_iv);
		lFontIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontSizeLayout(FONT_L);
			}
		});
		// A previous code of -1 matches no case, so nothing is un-highlighted and only FONT_S is
		// marked as chosen.
		invalidateFontSizeViews(-1, FONT_S);

		// Align
		alignmentBtn = rootView.findViewById(R.id.alignment_btn);
		alignmentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				animateToggleLayout(mainMenuLayout, alignmentMenuLayout);
			}
		});
		leftAlignIv = rootView.findViewById(R.id.align_left_iv);
		leftAlignIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setAlignLayout(ALIGN_LEFT);
			}
		});
		centerAlignIv = rootView.findViewById(R.id.align_center_iv);
		centerAlignIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setAlignLayout(ALIGN_CENTER);
			}
		});
		rightAlignIv = rootView.findViewById(R.id.align_right_iv);
		rightAlignIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setAlignLayout(ALIGN_RIGHT);
			}
		});
		// Same -1 start as for font size: only the left icon is marked as chosen.
		invalidateAlignmentViews(-1, ALIGN_LEFT);

		// Bullet list
		listBtn = rootView.findViewById(R.id.list_btn);
		listBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				animateToggleLayout(mainMenuLayout, listMenuLayout);
			}
		});
		bulletListIv = rootView.findViewById(R.id.list_bullet_iv);
		bulletListIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the list type that is already active turns lists off: bullet then a tap
				// on bullet gives LIST_NULL, while bullet then a tap on number switches straight
				// to LIST_NUMBER.
				if (currentListCode != LIST_BULLET) {
					setListLayout(LIST_BULLET);
				} else {
					setListLayout(LIST_NULL);
				}
			}
		});
		numberListIv = rootView.findViewById(R.id.list_number_iv);
		numberListIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentListCode != LIST_NUMBER) {
					setListLayout(LIST_NUMBER);
				} else {
					setListLayout(LIST_NULL);
				}
			}
		});
		// With LIST_NULL on both sides neither switch matches, so both list icons keep their
		// inflated images and only currentListCode is set.
		invalidateListViews(LIST_NULL, LIST_NULL);

		// The stored user type, 0 when absent, decides which main-row buttons are shown.
		int memberType = SharedPrefs.getInstance().getInt("cram.user.type", 0);
		setFormatViewBarWithMemberType(memberType);
	}

	/**
	 * Tints eight swatches with their font colors; the black swatch gets no tint here, just as
	 * invalidateColorViews never tints it.
	 */
	private void initColorViews() {
		redIv.setColorFilter(ContextCompat.getColor(context, R.color.font_red));
		brownIv.setColorFilter(ContextCompat.getColor(context, R.color.font_brown));
		yellowIv.setColorFilter(ContextCompat.getColor(context, R.color.font_yellow));
		greenIv.setColorFilter(ContextCompat.getColor(context, R.color.font_green));
		blueIv.setColorFilter(ContextCompat.getColor(context, R.color.font_blue));
		navyBlueIv.setColorFilter(ContextCompat.getColor(context, R.color.font_navy_blue));
		purpleIv.setColorFilter(ContextCompat.getColor(context, R.color.font_purple));
		grayIv.setColorFilter(ContextCompat.getColor(context, R.color.font_gray));

		// A previous code of -1 resets no swatch, so only black is marked chosen and the
		// indicator's tint is cleared.
		invalidateColorViews(-1, COLOR_BLACK);
	}

	/**
	 * Un-highlights the previous code first and highlights the new one second, so when both are
	 * equal the icon ends up chosen. Codes outside 0 to 2 match no case but are still stored.
	 */
	private void invalidateAlignmentViews(int previousAlignCode, int currentAlignCode) {
		switch (previousAlignCode) {
			case ALIGN_LEFT:
				leftAlignIv.setImageResource(R.drawable.align_left_not_chosen);
				break;
			case ALIGN_CENTER:
				centerAlignIv.setImageResource(R.drawable.align_center_not_chosen);
				break;
			case ALIGN_RIGHT:
				rightAlignIv.setImageResource(R.drawable.align_right_not_chosen);
				break;
		}

		switch (currentAlignCode) {
			case ALIGN_LEFT:
				leftAlignIv.setImageResource(R.drawable.align_left_chosen);
				break;
			case ALIGN_CENTER:
				centerAlignIv.setImageResource(R.drawable.align_center_chosen);
				break;
			case ALIGN_RIGHT:
				rightAlignIv.setImageResource(R.drawable.align_right_chosen);
				break;
		}

		this.currentAlignCode = currentAlignCode;
	}

	/**
	 * Repaints all three style buttons from their flags after setBasicStates changes them
	 * together.
	 */
	private void invalidateBasicStyleViews() {
		invalidateBoldBtnView();
		invalidateItalicBtnView();
		invalidateUnderlineBtnView();
	}

	/**
	 * Tints the bold button with the on or off color according to isBoldOn.
	 */
	private void invalidateBoldBtnView() {
		if (isBoldOn) {
			boldBtn.setColorFilter(ContextCompat.getColor(context, R.color.btn_state_on));
		} else {
			boldBtn.setColorFilter(ContextCompat.getColor(context, R.color.btn_state_off));
		}
	}

	/**
	 * Swaps the previous swatch back to the plain circle and gives the new one the selected
	 * circle, tinting it and the font color indicator with the same color. The
	 * previous-then-current order means that re-selecting the same code leaves it selected.
	 */
	private void invalidateColorViews(int previousColorCode, int currentColorCode) {
		switch (previousColorCode) {
			case COLOR_RED:
				redIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_2x_v01);
				redIv.setColorFilter(ContextCompat.getColor(context, R.color.font_red));
				break;
			case COLOR_BROWN:
				brownIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_2x_v01);
				brownIv.setColorFilter(ContextCompat.getColor(context, R.color.font_brown));
				break;
			case COLOR_YELLOW:
				yellowIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_2x_v01);
				yellowIv.setColorFilter(ContextCompat.getColor(context, R.color.font_yellow));
				break;
			case COLOR_GREEN:
				greenIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_2x_v01);
				greenIv.setColorFilter(ContextCompat.getColor(context, R.color.font_green));
				break;
			case COLOR_BLUE:
				blueIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_2x_v01);
				blueIv.setColorFilter(ContextCompat.getColor(context, R.color.font_blue));
				break;
			case COLOR_NAVY_BLUE:
				navyBlueIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_2x_v01);
				navyBlueIv.setColorFilter(ContextCompat.getColor(context, R.color.font_navy_blue));
				break;
			case COLOR_PURPLE:
				purpleIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_2x_v01);
				purpleIv.setColorFilter(ContextCompat.getColor(context, R.color.font_purple));
				break;
			case COLOR_GRAY:
				grayIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_2x_v01);
				grayIv.setColorFilter(ContextCompat.getColor(context, R.color.font_gray));
				break;
			// The black swatch carries no tint, so only its image is swapped.
			case COLOR_BLACK:
				blackIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_2x_v01);
				break;
		}

		switch (currentColorCode) {
			case COLOR_RED:
				redIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_selected_2x_v02);
				redIv.setColorFilter(ContextCompat.getColor(context, R.color.font_red));
				fontColorIndicatorIv.setColorFilter(ContextCompat.getColor(context, R.color.font_red));
				break;
			case COLOR_BROWN:
				brownIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_selected_2x_v02);
				brownIv.setColorFilter(ContextCompat.getColor(context, R.color.font_brown));
				fontColorIndicatorIv.setColorFilter(ContextCompat.getColor(context, R.color.font_brown));
				break;
			case COLOR_YELLOW:
				yellowIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_selected_2x_v02);
				yellowIv.setColorFilter(ContextCompat.getColor(context, R.color.font_yellow));
				fontColorIndicatorIv.setColorFilter(ContextCompat.getColor(context, R.color.font_yellow));
				break;
			case COLOR_GREEN:
				greenIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_selected_2x_v02);
				greenIv.setColorFilter(ContextCompat.getColor(context, R.color.font_green));
				fontColorIndicatorIv.setColorFilter(ContextCompat.getColor(context, R.color.font_green));
				break;
			case COLOR_BLUE:
				blueIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_selected_2x_v02);
				blueIv.setColorFilter(ContextCompat.getColor(context, R.color.font_blue));
				fontColorIndicatorIv.setColorFilter(ContextCompat.getColor(context, R.color.font_blue));
				break;
			case COLOR_NAVY_BLUE:
				navyBlueIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_selected_2x_v02);
				navyBlueIv.setColorFilter(ContextCompat.getColor(context, R.color.font_navy_blue));
				fontColorIndicatorIv.setColorFilter(ContextCompat.getColor(context, R.color.font_navy_blue));
				break;
			case COLOR_PURPLE:
				purpleIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_selected_2x_v02);
				purpleIv.setColorFilter(ContextCompat.getColor(context, R.color.font_purple));
				fontColorIndicatorIv.setColorFilter(ContextCompat.getColor(context, R.color.font_purple));
				break;
			case COLOR_GRAY:
				grayIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_selected_2x_v02);
				grayIv.setColorFilter(ContextCompat.getColor(context, R.color.font_gray));
				fontColorIndicatorIv.setColorFilter(ContextCompat.getColor(context, R.color.font_gray));
				break;
			case COLOR_BLACK:
				blackIv.setImageResource(R.drawable.flashcard_wysi_icon_colorcircle_selected_2x_v02);
				// Choosing black removes the indicator's tint instead of tinting it.
				fontColorIndicatorIv.clearColorFilter();
				break;
		}

		this.currentColorCode = currentColorCode;
	}

	/**
	 * Follows the same previous-then-current pattern as invalidateAlignmentViews, switching each
	 * size icon between its plain and menuselect drawable.
	 */
	private void invalidateFontSizeViews(int previousFontSizeCode, int currentFontSizeCode) {
		switch (previousFontSizeCode) {
			case FONT_XS:
				xsFontIv.setImageResource(R.drawable.flashcard_wysi_icon_menu_2x_font_xs_v01);
				break;
			case FONT_S:
				sFontIv.setImageResource(R.drawable.flashcard_wysi_icon_menu_2x_font_s_v01);
				break;
			case FONT_M:
				mFontIv.setImageResource(R.drawable.flashcard_wysi_icon_menu_2x_font_m_v01);
				break;
			case FONT_L:
				lFontIv.setImageResource(R.drawable.flashcard_wysi_icon_menu_2x_font_l_v01);
				break;
		}

		switch (currentFontSizeCode) {
			case FONT_XS:
				xsFontIv.setImageResource(R.drawable.flashcard_wysi_icon_menuselect_2x_font_xs_v01);
				break;
			case FONT_S:
				sFontIv.setImageResource(R.drawable.flashcard_wysi_icon_menuselect_2x_font_s_v01);
				break;
			case FONT_M:
				mFontIv.setImageResource(R.drawable.flashcard_wysi_icon_menuselect_2x_font_m_v01);
				break;
			case FONT_L:
				lFontIv.setImageResource(R.drawable.flashcard_wysi_icon_menuselect_2x_font_l_v01);
				break;
		}

		this.currentFontSizeCode = currentFontSizeCode;
	}

	/**
	 * Same on/off tinting as invalidateBoldBtnView, for the italic button.
	 */
	private void invalidateItalicBtnView() {
		if (isItalicOn) {
			italicBtn.setColorFilter(ContextCompat.getColor(context, R.color.btn_state_on));
		} else {
			italicBtn.setColorFilter(ContextCompat.getColor(context, R.color.btn_state_off));
		}
	}

	/**
	 * LIST_NULL has no icon, so moving to or from it only repaints the list type on the other
	 * side; for example, going from BULLET to NULL un-highlights the bullet icon and highlights
	 * nothing.
	 */
	private void invalidateListViews(int previousListCode, int currentListCode) {
		switch (previousListCode) {
			case LIST_BULLET:
				bulletListIv.setImageResource(R.drawable.bullets_dots_not_chosen);
				break;
			case LIST_NUMBER:
				numberListIv.setImageResource(R.drawable.bullets_numbers_not_chosen);
				break;
		}
		switch (currentListCode) {
			case LIST_BULLET:
				bulletListIv.setImageResource(R.drawable.bullets_dots_chosen);
				break;
			case LIST_NUMBER:
				numberListIv.setImageResource(R.drawable.bullets_numbers_chosen);
				break;
		}

		this.currentListCode = currentListCode;
	}

	/**
	 * Same on/off tinting as invalidateBoldBtnView, for the underline button.
	 */
	private void invalidateUnderlineBtnView() {
		if (isUnderlineOn) {
			underlineBtn.setColorFilter(ContextCompat.getColor(context, R.color.btn_state_on));
		} else {
			underlineBtn.setColorFilter(ContextCompat.getColor(context, R.color.btn_state_off));
		}
	}

	/**
	 * Icons and the stored code are updated before the listener runs, so the listener reads the
	 * new alignment through the getters. The main row then fades back in. Re-picking the current
	 * alignment still notifies the listener.
	 */
	private void setAlignLayout(int alignCode) {
		invalidateAlignmentViews(currentAlignCode, alignCode);
		onEventListener.onAlignmentChanged();

		animateToggleLayout(alignmentMenuLayout, mainMenuLayout);
	}

	/**
	 * Only a different color repaints the swatches, but both branches close the color row, and the
	 * listener is notified either way, so re-picking the current color still raises
	 * onColorChanged.
	 */
	private void setColorStyleLayout(int colorCode) {
		if (colorCode == currentColorCode) {
			animateToggleLayout(colorMenuLayout, mainMenuLayout);
		} else {
			invalidateColorViews(currentColorCode, colorCode);
			animateToggleLayout(colorMenuLayout, mainMenuLayout);
		}

		// Runs after invalidateColorViews has stored the new code, so getCurrentColorInt inside
		// the callback returns the picked color.
		onEventListener.onColorChanged();
	}

	/**
	 * Mirrors setColorStyleLayout for font size; the listener fires after currentFontSizeCode is
	 * stored, so getCurrentFontSizeRelative reports the new size.
	 */
	private void setFontSizeLayout(int fontSizeCode) {
		if (currentFontSizeCode == fontSizeCode) {
			animateToggleLayout(fontSizeMenuLayout, mainMenuLayout);
		} else {
			invalidateFontSizeViews(currentFontSizeCode, fontSizeCode);
			animateToggleLayout(fontSizeMenuLayout, mainMenuLayout);
		}

		onEventListener.onSizeChanged();
	}

	/**
	 * Applies a choice from the bullet or number icon, which is LIST_NULL when the active type is
	 * tapped again; the listener runs after the code is stored.
	 */
	private void setListLayout(int listCode) {
		invalidateListViews(currentListCode, listCode);
		onEventListener.onListChanged();

		animateToggleLayout(listMenuLayout, mainMenuLayout);
	}

	/**
	 * Flips the flag, repaints the button, then passes the new state to the listener.
	 */
	private void toggleUnderlineState() {
		isUnderlineOn = !isUnderlineOn;
		invalidateUnderlineBtnView();

		onEventListener.onToggleUnderline(isUnderlineOn);
	}

	/**
	 * Converts the stored ALIGN_ code back to Layout.Alignment, with left as ALIGN_NORMAL and
	 * right as ALIGN_OPPOSITE, the inverse of getAlignCode.
	 */
	public Alignment getCurrentAlignInt() {
		switch(currentAlignCode) {
			case ALIGN_LEFT:
				return Alignment.ALIGN_NORMAL;
			case ALIGN_CENTER:
				return Alignment.ALIGN_CENTER;
			case ALIGN_RIGHT:
				return Alignment.ALIGN_OPPOSITE;
			default:
				return Alignment.ALIGN_NORMAL;
		}
	}

	/**
	 * Resolves the stored COLOR_ code to a color int from resources; an unknown code falls back to
	 * the black font color, just as COLOR_BLACK does.
	 */
	public int getCurrentColorInt() {
		switch(currentColorCode) {
			case COLOR_RED:
				return ContextCompat.getColor(context, R.color.font_red);
			case COLOR_BROWN:
				return ContextCompat.getColor(context, R.color.font_brown);
			case COLOR_YELLOW:
				return ContextCompat.getColor(context, R.color.font_yellow);
			case COLOR_GREEN:
				return ContextCompat.getColor(context, R.color.font_green);
			case COLOR_BLUE:
				return ContextCompat.getColor(context, R.color.font_blue);
			case COLOR_NAVY_BLUE:
				return ContextCompat.getColor(context, R.color.font_navy_blue);
			case COLOR_PURPLE:
				return ContextCompat.getColor(context, R.color.font_purple);
			case COLOR_GRAY:
				return ContextCompat.getColor(context, R.color.font_gray);
			case COLOR_BLACK:
				return ContextCompat.getColor(context, R.color.font_black);
			default:
				return ContextCompat.getColor(context, R.color.font_black);
		}
	}

	/**
	 * Returns a size multiplier with FONT_S as 1; for example, FONT_L gives 1.8, so a base size of
	 * 20 becomes 36. Unknown codes return 1.
	 */
	public float getCurrentFontSizeRelative() {
		switch(currentFontSizeCode) {
			case FONT_XS:
				return 0.8f;
			case FONT_S:
				return 1f;
			case FONT_M:
				return 1.4f;
			case FONT_L:
				return 1.8f;
			default:
				return 1f;
		}
	}

	/**
	 * Raw LIST_ code; the isList getters below compare against the same field.
	 */
	public int getCurrentListCode() {
		return currentListCode;
	}

	public boolean isBoldOn() {
		return isBoldOn;
	}

	public boolean isCurrentAlignCenter() {
		return currentAlignCode == ALIGN_CENTER;
	}

	public boolean isCurrentAlignLeft() {
		return currentAlignCode == ALIGN_LEFT;
	}

	public boolean isCurrentAlignRight() {
		return currentAlignCode == ALIGN_RIGHT;
	}

	public boolean isItalicOn() {
		return isItalicOn;
	}

	public boolean isListBullet() {
		return currentListCode == LIST_BULLET;
	}

	public boolean isListNull() {
		return currentListCode == LIST_NULL;
	}

	public boolean isListNumber() {
		return currentListCode == LIST_NUMBER;
	}

	public boolean isUnderlineOn() {
		return isUnderlineOn;
	}

	/**
	 * Returns every control to its start state of no styles, black, small, left and no list by
	 * repainting from the current codes. It notifies no listener and does not change which row is
	 * shown.
	 */
	public void resetFormatBar() {
		setBasicStates(false, false, false);
		invalidateColorViews(currentColorCode, COLOR_BLACK);
		invalidateFontSizeViews(currentFontSizeCode, FONT_S);
		invalidateAlignmentViews(currentAlignCode, ALIGN_LEFT);
		invalidateListViews(currentListCode, LIST_NULL);
	}

	/**
	 * Snaps back to the main row without animation, hiding every sub-menu; alpha is restored
	 * because a fade-out may have left the main row at 0.
	 */
	public void resetLayout() {
		AppLog.d("Close keyboard");
		mainMenuLayout.setVisibility(View.VISIBLE);
		mainMenuLayout.setAlpha(1.0f);
		colorMenuLayout.setVisibility(View.GONE);
		fontSizeMenuLayout.setVisibility(View.GONE);
		alignmentMenuLayout.setVisibility(View.GONE);
		listMenuLayout.setVisibility(View.GONE);
	}

	/**
	 * Sets all three style flags and repaints their buttons without notifying the listener, unlike
	 * the toggle methods.
	 */
	public void setBasicStates(boolean isBoldOn, boolean isItalicOn, boolean isUnderlineOn) {
		this.isBoldOn = isBoldOn;
		this.isItalicOn = isItalicOn;
		this.isUnderlineOn = isUnderlineOn;

		invalidateBasicStyleViews();
	}

	/**
	 * Syncs the alignment icons to an Alignment passed in from outside without notifying the
	 * listener; an unchanged code repaints nothing.
	 */
	public void setCurrentAlignCode(Alignment alignment) {
		int alignCode = getAlignCode(alignment);

		if (currentAlignCode != alignCode) {
			invalidateAlignmentViews(currentAlignCode, alignCode);
		}
	}

	/**
	 * Finds the palette color equal to the given color int by comparing it against each resource
	 * in turn, then repaints the swatches and indicator without notifying the listener.
	 */
	public void setCurrentColorCode(int styleColor) {
		int colorCode = COLOR_RED;
		if (styleColor == ContextCompat.getColor(context, R.color.font_red)) {
			colorCode = COLOR_RED;
		} else if (styleColor == ContextCompat.getColor(context, R.color.font_brown)) {
			colorCode = COLOR_BROWN;
		} else if (styleColor == ContextCompat.getColor(context, R.color.font_yellow)) {
			colorCode = COLOR_YELLOW;
		} else if (styleColor == ContextCompat.getColor(context, R.color.font_green)) {
			colorCode = COLOR_GREEN;
		} else if (styleColor == ContextCompat.getColor(context, R.color.font_blue)) {
			colorCode = COLOR_BLUE;
		} else if (styleColor == ContextCompat.getColor(context, R.color.font_navy_blue)) {
			colorCode = COLOR_NAVY_BLUE;
		} else if (styleColor == ContextCompat.getColor(context, R.color.font_purple)) {
			colorCode = COLOR_PURPLE;
		} else if (styleColor == ContextCompat.getColor(context, R.color.font_gray)) {
			colorCode = COLOR_GRAY;
		} else if (styleColor == ContextCompat.getColor(context, R.color.font_black)) {
			colorCode = COLOR_BLACK;
		}

		invalidateColorViews(currentColorCode, colorCode);
	}

	/**
	 * Repaints only when the code differs and notifies no listener. No range check is made: an
	 * out-of-range code highlights nothing, and getCurrentFontSizeRelative treats it as 1.
	 */
	public void setCurrentFontSizeCode(int fontSizeCode) {
		if (currentFontSizeCode != fontSizeCode) {
			invalidateFontSizeViews(currentFontSizeCode, fontSizeCode);
		}
	}

	/**
	 * Same as setCurrentFontSizeCode, but for the list code.
	 */
	public void setCurrentListCode(int listCode) {
		if (currentListCode != listCode) {
			invalidateListViews(currentListCode, listCode);
		}
	}

	/**
	 * Selects black without notifying the listener, as resetFormatBar does.
	 */
	public void setDefaultColorCode() {
		invalidateColorViews(currentColorCode, COLOR_BLACK);
	}

	/**
	 * Selects FONT_S without notifying the listener.
	 */
	public void setDefaultFontSizeCode() {
		invalidateFontSizeViews(currentFontSizeCode, FONT_S);
	}

	/**
	 * When memberType is 3, all seven main-row buttons are shown. Otherwise italic, underline,
	 * color, list and alignment are hidden, leaving bold and font size. The weight sum follows the
	 * visible count, 7 or 2.
	 */
	public void setFormatViewBarWithMemberType(int memberType) {
		if (memberType == 3) {
			italicBtn.setVisibility(View.VISIBLE);
			underlineBtn.setVisibility(View.VISIBLE);
			fontColorBtn.setVisibility(View.VISIBLE);
			listBtn.setVisibility(View.VISIBLE);
			alignmentBtn.setVisibility(View.VISIBLE);
			mainMenuLayout.setWeightSum(7);

		} else {
			italicBtn.setVisibility(View.GONE);
			underlineBtn.setVisibility(View.GONE);
			fontColorBtn.setVisibility(View.GONE);
			listBtn.setVisibility(View.GONE);
			alignmentBtn.setVisibility(View.GONE);
			mainMenuLayout.setWeightSum(2);
		}
	}

	/**
	 * Must be called before the bar is used, since every click handler and toggle calls the
	 * listener directly.
	 */
	public void setOnEventListener(OnEventListener onEventListener) {
		this.onEventListener = onEventListener;
	}

	/**
	 * Flips bold, repaints its button and notifies the listener with the new state; this is
	 * public, whereas toggleUnderlineState is private.
	 */
	public void toggleBoldState() {
		isBoldOn = !isBoldOn;
		invalidateBoldBtnView();

		onEventListener.onToggleBold(isBoldOn);
	}

	/**
	 * Same flow as toggleBoldState, for italic.
	 */
	public void toggleItalicState() {
		isItalicOn = !isItalicOn;
		invalidateItalicBtnView();

		onEventListener.onToggleItalic(isItalicOn);
	}

	/**
	 * The change callbacks carry no value, so the receiver reads the new state through the bar's
	 * getters; the three toggles pass their new flag instead.
	 */
	public interface OnEventListener {
		void onAlignmentChanged();

		void onColorChanged();

		void onListChanged();

		void onSizeChanged();

		void onToggleBold(boolean isOn);

		void onToggleItalic(boolean isOn);

		void onToggleUnderline(boolean isOn);
	}
}
