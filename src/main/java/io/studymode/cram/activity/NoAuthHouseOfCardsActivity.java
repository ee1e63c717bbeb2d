/*
 * Variant of HouseOfCardsActivity that skips adding the set to recently studied and opens
 * NoAuthViewCardActivity with the cramaudio.mode pref set to 0. Its prepOnCreate hook turns off
 * the quick return bar and editing flags in SharedPrefs.
 */
package io.studymode.cram.activity;

import android.content.Intent;

import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SharedPrefs;

public class NoAuthHouseOfCardsActivity extends HouseOfCardsActivity {
  @Override
  protected void addSetToRecentlyStudied() {}

  @Override
  public void onStartViewCardActivity(int position) {
    ModePrefs.getInstance().putInt("cramaudio.mode", 0);
    Intent intent = new Intent(this, NoAuthViewCardActivity.class);
    startActivity(intent);
  }

  @Override
  protected void prepOnCreate() {
    SharedPrefs.getInstance().putBoolean(
        "cram.quick.return.bar.is.visible", false);
    SharedPrefs.getInstance().putBoolean(
        "cram.set.is.able.edit", false);
  }
}
