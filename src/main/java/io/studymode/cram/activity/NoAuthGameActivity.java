/*
 * Subclass of GameActivity that adds no behaviour of its own.
 */
package io.studymode.cram.activity;

public class NoAuthGameActivity extends GameActivity {

}
