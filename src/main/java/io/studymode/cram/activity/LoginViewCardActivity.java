package io.studymode.cram.activity;

/**
 * View card activity variant used in the login (guest) flow. It adds nothing to
 * {@link ViewCardActivity}.
 */
public class LoginViewCardActivity extends ViewCardActivity {

}
