package io.studymode.cram.activity;

/**
 * Game activity variant used in the login (guest) flow. It adds nothing to {@link GameActivity}.
 */
public class LoginGameActivity extends GameActivity {

}
