/*
 * Application subclass that stores itself in a static field in its constructor, so getInstance
 * works from any code that runs after the process has created it. onCreate builds the shared
 * JobManager. Activities report visibility through the static activityPaused and activityResumed
 * calls, which isActivityVisible reads. The class also provides the version label, an analytics
 * tracker, a device-maker check and a connectivity check.
 */
package io.studymode.cram.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;
import com.studymode.cram.R;

import java.util.Locale;

public class App extends Application {

    /**
     * False until some activity calls activityResumed; it is written only by the two static
     * setters.
     */
    private static boolean activityVisible;

    private static App instance;

    /**
     * Stays null until onCreate runs configureJobManager, so getJobManager returns null before
     * then.
     */
    private JobManager jobManager;

    public static void activityPaused() {
        activityVisible = false;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    /**
     * The custom logger sends job-queue output to logcat under the tag JOBS. Because
     * isDebugEnabled returns true, debug lines are always emitted. The text is passed through
     * String.format, so it must be a valid format string for its args.
     */
    private void configureJobManager() {
        Configuration configuration = new Configuration.Builder(this)
                .customLogger(new CustomLogger() {
                    private static final String TAG = "JOBS";

                    @Override
                    public boolean isDebugEnabled() {
                        return true;
                    }

                    @Override
                    public void d(String text, Object... args) {
                        Log.d(TAG, String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        Log.e(TAG, String.format(text, args), t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        Log.e(TAG, String.format(text, args));
                    }

                })
                .minConsumerCount(1)//always keep at least one consumer alive
                .maxConsumerCount(3)//up to 3 consumers at a time
                .loadFactor(3)//3 jobs per consumer
                .consumerKeepAlive(120)//wait 2 minute
                .build();
        jobManager = new JobManager(this, configuration);
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * The static instance is set at construction, which happens before onCreate is called.
     */
    public App() {
        super();
        instance = this;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * The label is a localized prefix from resources followed by the fixed text " 1.6.17".
     */
    public String getAppVersionName() {
        return getResources().getString(R.string.fragment_account_settings_version_str)
                + " 1.6.17";
    }

    public int getAppVersionCode() {
        return 126;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    /**
     * Gets the default {@link com.google.android.gms.analytics.Tracker} for this {@link android.app.Application}.
     *
     * @return tracker
     */
    synchronized public Tracker getTracker() {
        // Each call creates a new tracker from the GoogleAnalytics singleton; nothing is cached
        // here.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        return analytics.newTracker("UA-XXXXXXXX-X");
    }

    public boolean isKindleDevice() {
        // Lower-casing with Locale.ENGLISH avoids locale-specific rules such as the Turkish
        // dotless i, so "AMAZON" always matches "amazon".
        return Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("amazon");
    }

    /**
     * Returns true only when an active network exists and reports itself connected; no active
     * network gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The job manager is configured after super.onCreate, once the application context is
        // ready.
        configureJobManager();
    }
}
