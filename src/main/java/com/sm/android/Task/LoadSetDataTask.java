/*
 * Loads one set's cards into the local database on a background thread while a non-cancelable
 * progress dialog is shown. If no temporary data is stored for the local set id, the set is
 * fetched from the server by its online id; otherwise the stored temporary data is parsed into the
 * database. After a load succeeds, the studying process for the set is synced. When the context is
 * an Activity, application lifecycle callbacks watch for its destruction, so the dialog is
 * dismissed and the listener is not called for a destroyed screen.
 */
package com.sm.android.Task;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sm.android.Prefs.SetPrefs;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.StudyProcess.StudyHelper;
import com.sm.android.Utils.Parser;
import com.sm.android.Utils.StrUtils;
import com.sm.android.Utils.UrlBuilder;
import com.studymode.cram.R;

import java.io.IOException;

public class LoadSetDataTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private OnListener onListener;

    private String setLocalId;
    /**
     * Set only on the server path; the temporary-data path leaves it false, but that path reports
     * through onFinishPopulateDb, which takes no flag.
     */
    private boolean isSuccess = false;
    private ProgressDialog progressDialog;
    /**
     * Selects the listener method onPostExecute calls: true after a server fetch, false after
     * loading stored temporary data.
     */
    private boolean isGetSet = true;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Set by the destroy callback and read in onPostExecute, both of which run on the main thread.
     */
    private boolean isActivityDestroyed = false;

    public LoadSetDataTask(Context context, OnListener listener, String setLocalId) {
        this.context = context;
        this.onListener = listener;
        this.setLocalId = setLocalId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.progress_view_loading_str));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Only an Activity can be watched; with any other context, lifecycleCallbacks stays null
        // and onPostExecute always reports to the listener.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityResumed(Activity a) {}
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                @Override
                public void onActivityDestroyed(Activity a) {
                    // The callbacks are registered on the Application, so every activity's
                    // destruction arrives here; only the activity that started the task counts.
                    if (a == activity) {
                        isActivityDestroyed = true;
                        progressDialog.dismiss();
                        releaseLifecycleCallbacks();
                    }
                }
            };
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * The null check and reset turn a second call into a no-op, since both onActivityDestroyed and
     * onPostExecute call this. The cast holds because lifecycleCallbacks is only set when context
     * is an Activity.
     */
    private void releaseLifecycleCallbacks() {
        if (lifecycleCallbacks != null) {
            ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String setTempData = SetPrefs.getInstance().getSetTempData(setLocalId);
        String errorStr = null;

        // An empty string means nothing is stored for this set, so the set is downloaded instead.
        if (setTempData.isEmpty()) {
            isGetSet = true;

            //GET SET
            String setId = SharedPrefs.getInstance().getSetOnlineId(setLocalId);
            String setContentUrl = UrlBuilder.getViewSetByIdUrl(setId);
            String jsonStr = getHttpSetDataResponse(setContentUrl);
            if (jsonStr == null) {
                isSuccess = false;
            }
            else {
                // A JSON array is card data; getHttpSetDataResponse otherwise returns an error
                // description or the raw body, which is passed on as the error text.
                if (jsonStr.charAt(0) == '[') {
                    //RESPONSE: STRING LIST CARD
                    Parser.getInstance().loadSetResponseToDb(jsonStr);
                    StudyHelper.syncStudyingProcess(setLocalId);
                    isSuccess = true;
                }
                else {//RESPONSE: ERROR DESCRIPTION
                    errorStr = jsonStr;
                    isSuccess = false;
                }
            }
        }
        else {
            isGetSet = false;
            Parser.getInstance().loadSetStrToDb(setTempData);
            StudyHelper.syncStudyingProcess(setLocalId);
        }

        // Null on success, on the temporary-data path and on a network failure; non-null only when
        // the server answered with something other than a card list.
        return errorStr;
    }

    private String getHttpSetDataResponse(String urlString) {
        // The access token is refreshed first, so the GET below carries valid credentials.
        HttpTask.getNewAccessTokenIfNeeded();
        String result = null;

        try {
            result = HttpTask.handleGetRequest(urlString);

            if (result == null) {
                result = null;
            }
            else {//ERROR
                // If the body carries an error description, that text replaces the body; otherwise
                // the body is returned unchanged.
                String errorStr = StrUtils.getResultErrorDescription(result);
                if (errorStr != null) {
                    result = errorStr;
                }
            }
        } catch (IOException e) {
            // An I/O failure is reported like a missing response: doInBackground then fails with
            // no error text.
            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Unregistering first means the Application stops holding this task whether or not the
        // activity survived. If it was destroyed, the dialog was already dismissed, so nothing
        // more is done.
        releaseLifecycleCallbacks();
        if (isActivityDestroyed) {
            return;
        }
        progressDialog.dismiss();
        if (isGetSet) {
            onListener.onFinishGetSetTask(isSuccess, result);
        }
        else {
            onListener.onFinishPopulateDb();
        }
    }

    public interface OnListener {
        void onFinishGetSetTask(boolean isSuccess, String errorStr);
        void onFinishPopulateDb();
    }
}
