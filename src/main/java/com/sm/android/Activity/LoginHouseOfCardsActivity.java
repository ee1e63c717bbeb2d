/*
 * A card-deck screen variant that clears the quick-return bar and editing flags before creation
 * and does not record the set as recently studied; tapping a card sets audio mode 0 and opens the
 * login card viewer for any position.
 */
package com.sm.android.Activity;

import android.content.Intent;

import com.sm.android.Prefs.ModePrefs;
import com.sm.android.Prefs.SharedPrefs;

public class LoginHouseOfCardsActivity extends HouseOfCardsActivity {
	
	@Override
	protected void prepOnCreate()
	{
		SharedPrefs.getInstance().putBoolean("cram.quick.return.bar.is.visible", false);
		SharedPrefs.getInstance().putBoolean("cram.set.is.able.edit", false);
	}
	
	@Override
	protected void addSetToRecentlyStudied()
	{
		// intentionally does nothing here
	}
	
	
	@Override
	public void onStartViewCardActivity(int position) {
		ModePrefs.getInstance().putInt("cramaudio.mode", 0);

		Intent intent = new Intent(this, LoginViewCardActivity.class);
		startActivity(intent);
	}
	
}
