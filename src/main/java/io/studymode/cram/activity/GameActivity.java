/*
 * Hosts one of two web games in a WebView. The intent's choice picks the title, and the URL is
 * built from the intent's end point. The page loads with a bearer Authorization header when a
 * valid access token is stored. The action bar is hidden in landscape. The lifecycle methods pause
 * the game script and WebView timers when the screen leaves the foreground and tear the WebView
 * down on destroy.
 */
package io.studymode.cram.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.studymode.cram.R;

import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.UrlBuilder;

import java.util.HashMap;
import java.util.Map;

public class GameActivity extends RootActivity{
    public static final String GAME_CHOICE = "game.choice.activity";
    public static final String GAME_END_POINT = "game.end.point";

    private WebView webView;
    private String url;
    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        actionBar = getSupportActionBar();
        invalidateActionBar(getResources().getConfiguration());

        final int choice = getIntent().getIntExtra(GAME_CHOICE, 0);
        String endPoint = getIntent().getStringExtra(GAME_END_POINT);

        // A missing extra defaults to 0 and so to the jewel game; every other value selects the
        // speller game.
        if (choice == 0) {
            if (actionBar != null) {
                getSupportActionBar().setTitle("Jewels of Wisdom");
            }
            url = UrlBuilder.getJewelGameUrl(endPoint);
        } else {
            if (actionBar != null) {
                getSupportActionBar().setTitle("Stellar Speller");
            }
            url = UrlBuilder.getStellarGameUrl(endPoint);
        }

        webView = (WebView) findViewById(R.id.web_view_layout);
        // JavaScript must be on for the game page to run and for pauseGame's javascript: URL to
        // call gamePause.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String accessToken = SharedPrefs.getInstance().getString("cram.access.token", "");
        if (StrUtils.isValid(accessToken)) {
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Authorization", "Bearer " + accessToken);
            webView.loadUrl(url, extraHeaders);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        invalidateActionBar(newConfig);
    }

    private void invalidateActionBar(final Configuration configuration) {
        if (actionBar != null) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        killWebView();
    }

    /**
     * Clears and blanks the page before destroying the WebView, then nulls the field so a second
     * call does nothing.
     */
    public void killWebView() {
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.pauseTimers();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseGame();
    }

    private void pauseGame() {
        webView.loadUrl("javascript:gamePause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pauseTimers affects every WebView in the process, so the pause from onStop has to be
        // undone here when the screen returns.
        webView.resumeTimers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.pauseTimers();
    }
}
