package io.studymode.cram.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that take the app's action bar theme.
 */
public class RootActivity extends AppCompatActivity {
}
