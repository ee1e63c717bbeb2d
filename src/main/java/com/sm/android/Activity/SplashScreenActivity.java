/*
 * Plays an animated logo drawable and closes the screen once every frame has played. onCreate
 * loads the animation into the logo view's background, and onWindowFocusChanged starts it and
 * posts a delayed finish through the shared handler.
 */
package com.sm.android.Activity;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.studymode.cram.R;

/**
 * Description: SplashScreenActivity plays the animated splash logo
 * and finishes once the animation is over
 */
public class SplashScreenActivity extends Activity {
	AnimationDrawable logoAnimation; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		ImageView logoImage = (ImageView) 
				findViewById(R.id.splash_screen_logo_iv);
		logoImage.setBackgroundResource(R.drawable.splash_screen_animation);
		logoAnimation = (AnimationDrawable) 
				logoImage.getBackground();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Starting here rather than in onCreate runs the drawable only once the window has focus.
		logoAnimation.start();
		long timeDelay = 0L;
		// The delay is the sum of all frame durations. For example, three frames of 100 ms give a
		// 300 ms wait before finish.
		for (int i = 0; i < logoAnimation.getNumberOfFrames(); i++) {
			timeDelay += (long) logoAnimation.getDuration(i);
		}
		handler.postDelayed(runnable, timeDelay);
	}
	
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// Drops any still-pending posts of this runnable before closing the activity.
			handler.removeCallbacks(runnable);
			
			finish();
		}
	};
}
