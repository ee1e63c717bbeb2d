package io.studymode.cram.activity;

/**
 * Card editor opened by a long-press in ViewCardActivity. The card comes from SharedPrefs as in
 * CardEditActivity; done, delete and cancel go Up to ViewCardActivity, which reloads the cards.
 */
public class ViewCardEditActivity extends CardEditActivity {
}
