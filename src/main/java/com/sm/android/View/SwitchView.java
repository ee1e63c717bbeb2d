/*
 * A two-part toggle that inflates a layout with a left and a right text button and keeps exactly
 * one side marked as chosen. setView sets the labels, the starting side, a callback and an integer
 * tag. The click handlers flip isLeftChosen, repaint through invalidateView, then report the new
 * side and the tag to the callback. setCurrentStatus changes the side from code without telling
 * the callback.
 */
package com.sm.android.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.studymode.cram.R;

public class SwitchView extends LinearLayout {
	
	private Context context;
	private OpenSansTextView leftBtn;
	private OpenSansTextView rightBtn;
	/**
	 * Which side is highlighted; read by invalidateView and by both click handlers.
	 */
	private boolean isLeftChosen = true;
	/**
	 * Stored by setView and passed back unchanged in every callback.
	 */
	private int typeToggle = 0;
	private final static String TEXT_COLOR_ON = "#ffffff";
	private final static String TEXT_COLOR_OFF = "#7a7f83";
	
	public SwitchView(Context context) {
		super(context);
		// Assigned before init because init inflates the layout with this context.
		this.context = context;
		init();
	}
	
	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public SwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private void init() {
		// Passing this as the parent attaches the inflated children directly to this LinearLayout.
		final View rootView = LayoutInflater.from(context).inflate(R.layout.view_switch, this);
		leftBtn = (OpenSansTextView) rootView.findViewById(R.id.left_btn);
		rightBtn = (OpenSansTextView) rootView.findViewById(R.id.right_btn);
	}
	
	/**
	 * Until this runs the buttons have no click handlers, so taps do nothing.
	 */
	public void setView(String leftLabel, String rightLabel,
			final OnClickListener onClickListener, boolean isLeftChosen, int typeToggle) {
		this.isLeftChosen = isLeftChosen;
		this.typeToggle = typeToggle;

		leftBtn.setText(leftLabel);
		rightBtn.setText(rightLabel);
		
		invalidateView();
		
		leftBtn.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				// A tap on the side that is already chosen is ignored, so the callback fires only
				// when the choice changes.
				if (!SwitchView.this.isLeftChosen) {
					SwitchView.this.isLeftChosen = true;
					invalidateView();
					onClickListener.onClick(SwitchView.this.isLeftChosen, SwitchView.this.typeToggle);
				}
			}
		});
		
		rightBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (SwitchView.this.isLeftChosen) {
					SwitchView.this.isLeftChosen = false;
					invalidateView();
					onClickListener.onClick(SwitchView.this.isLeftChosen, SwitchView.this.typeToggle);
				}
			}
		});
	}
	
	

	/**
	 * Repaints both buttons from isLeftChosen: the chosen side gets its on drawable and
	 * TEXT_COLOR_ON, the other its off drawable and TEXT_COLOR_OFF.
	 */
	private void invalidateView() {
		if (isLeftChosen) {
			leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_on_btn));
			leftBtn.setTextColor(Color.parseColor(TEXT_COLOR_ON));
			rightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.right_off_btn));
			rightBtn.setTextColor(Color.parseColor(TEXT_COLOR_OFF));
		} else {
			leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_off_btn));
			leftBtn.setTextColor(Color.parseColor(TEXT_COLOR_OFF));
			rightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.right_on_btn));
			rightBtn.setTextColor(Color.parseColor(TEXT_COLOR_ON));	
		}
	}
	
	/**
	 * Updates only the highlight; the callback is not called.
	 */
	public void setCurrentStatus(boolean isLeftChosen) {
		this.isLeftChosen = isLeftChosen;
		invalidateView();
	}
	
	public interface OnClickListener {
		public void onClick(boolean isLeftChosen, int typeToggle);
	}
}
