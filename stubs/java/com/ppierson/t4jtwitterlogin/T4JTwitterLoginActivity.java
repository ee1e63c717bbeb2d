package com.ppierson.t4jtwitterlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Stand-in for the T4J Twitter login activity (sign-in is not rebuilt). Started for result, it
 * signs in at once, with no Twitter page, as the user kept in the SharedPreferences file
 * "twitter_standin" (keys user_id, screen_name; unset keys give a plain default user), and
 * finishes with result code 1 and the user's id and screen name as extras. The sign-in is
 * remembered until logOutOfTwitter.
 */
public class T4JTwitterLoginActivity extends Activity {
    private static final String SETTINGS = "twitter_standin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        settings.edit().putBoolean("connected", true).apply();
        Intent data = new Intent();
        data.putExtra("com.studymode.memorizar.uri.twitter.userid", settings.getString("user_id", "300001"));
        data.putExtra("com.studymode.memorizar.uri.twitter.screenname", settings.getString("screen_name", "tess_bird"));
        setResult(1, data);
        finish();
    }

    public static boolean isConnected(Context context) {
        return context.getSharedPreferences(SETTINGS, MODE_PRIVATE).getBoolean("connected", false);
    }

    public static void logOutOfTwitter(Context context) {
        context.getSharedPreferences(SETTINGS, MODE_PRIVATE).edit().putBoolean("connected", false).apply();
    }
}
