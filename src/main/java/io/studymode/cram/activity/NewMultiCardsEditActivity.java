/*
 * Reuses MultiCardsEditActivity unchanged under its own activity class.
 */
package io.studymode.cram.activity;

public class NewMultiCardsEditActivity extends MultiCardsEditActivity {
}
