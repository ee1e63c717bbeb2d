package io.studymode.cram.activity;

import android.content.Intent;

import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SharedPrefs;

/**
 * House of cards activity variant used in the login (guest) flow.
 */
public class LoginHouseOfCardsActivity extends HouseOfCardsActivity {
    @Override
    protected void prepOnCreate() {
        // Hide the quick return bar
        SharedPrefs.getInstance().putBoolean("cram.quick.return.bar.is.visible", false);
        // The set cannot be edited here
        SharedPrefs.getInstance().putBoolean("cram.set.is.able.edit", false);
    }

    @Override
    public void onStartViewCardActivity(int position) {
        // The clicked position is not used; the view card screen always opens with the audio mode
        // pref set to 0.
        ModePrefs.getInstance().putInt("cramaudio.mode", 0);
        Intent intent = new Intent(this, LoginViewCardActivity.class);
        startActivity(intent);
        // Don't invoke default impl
    }

    /**
     * Sets opened from the guest search are never added to the recently studied list.
     */
    @Override
    protected void addSetToRecentlyStudied() {
        // Intentionally a no-op
    }
}
