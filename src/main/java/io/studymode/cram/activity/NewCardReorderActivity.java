/*
 * Reuses CardReorderActivity unchanged under its own activity class.
 */
package io.studymode.cram.activity;

public class NewCardReorderActivity extends CardReorderActivity {
}
