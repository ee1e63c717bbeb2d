/*
 * Shows an animated logo and closes itself once the animation has run through, with the delay
 * computed by summing the duration of every frame.
 */
package io.studymode.cram.activity;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.studymode.cram.R;

public class SplashScreenActivity extends Activity {

    /**
     * Taken from the image background in onCreate, but only started when the window focus changes.
     */
    AnimationDrawable logoAnimation;

    private Handler handler = new Handler();

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Removes any other pending posts of this runnable before finishing.
            handler.removeCallbacks(runnable);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        ImageView logoImg = (ImageView) findViewById(R.id.splash_screen_logo_iv);
        logoImg.setBackgroundResource(R.drawable.splash_screen_animation);
        logoAnimation = (AnimationDrawable) logoImg.getBackground();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on both focus gain and focus loss, and each call posts a delayed finish. For
        // example, frames of 100, 100 and 200 ms give a delay of 400 ms.
        super.onWindowFocusChanged(hasFocus);

        logoAnimation.start();

        long totalDuration = 0;

        for (int i = 0; i < logoAnimation.getNumberOfFrames(); i++) {
            totalDuration += logoAnimation.getDuration(i);
        }

        handler.postDelayed(runnable, totalDuration);
    }


}
