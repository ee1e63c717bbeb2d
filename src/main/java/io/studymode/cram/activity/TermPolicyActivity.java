/*
 * Shows either the terms page or the privacy page in a JavaScript-enabled WebView, chosen by the
 * IS_TERM_SHOWN boolean extra on the starting intent.
 */
package io.studymode.cram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.studymode.cram.R;

import io.studymode.cram.util.AppWindow;

public class TermPolicyActivity extends AppCompatActivity {

	/**
	 * This is the intent extra key. When the extra is absent, the terms page loads.
	 */
	public static final String IS_TERM_SHOWN = "cram.is.term.shown";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppWindow.setActionBarTitleFont(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_term_policy);
		
		Intent intent = getIntent();
		boolean isTermShown = intent.getBooleanExtra(IS_TERM_SHOWN, true);
		
		WebView webView = (WebView) this.findViewById(R.id.web_view_layout);
		webView.getSettings().setJavaScriptEnabled(true);
		if (isTermShown) {
			webView.loadUrl("http://www.flashcards.example/terms?mobile=1");
		} else {
			webView.loadUrl("http://www.flashcards.example/privacy?mobile=1");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            		// The action bar home button uses up navigation to the parent activity rather
            		// than just finishing this one.
            		NavUtils.navigateUpFromSameTask(this);
            		return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
