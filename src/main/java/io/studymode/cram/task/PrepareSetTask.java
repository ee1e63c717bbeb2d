package io.studymode.cram.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.SetData;
import io.studymode.cram.model.Set;
import io.studymode.cram.prefs.SetPrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.studyprocess.StudyHelper;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.util.UrlBuilder;

/**
 * Task class to handle async work in preparing data for study mode.
 * It retrieves the set from the server or from locally stored temp data
 * and saves it into the database.
 */

public class PrepareSetTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ProgressDialog progressDialog;
    private OnListener onListener;
    private String setId;
    private String setLocalId;
    private String setOnlineId;
    private String setTempData;
    /**
     * Handled states: 1 downloads the set, 2 loads stored temp data, 3 uses the set already in the
     * database, 4 reports no network, 5 opens the set as a draft.
     */
    private int taskState; //state deciding how the set is prepared
    /**
     * taskType 1 or 2 selects the quiz branch of getTaskState. Any other value selects the flash
     * card branch.
     */
    private int taskType; // flag to indicate invoker class type.

    /**
     * Constructor for task class.
     *
     * @param context      context of activity / fragment that start this task
     * @param setId        set id to be processed in task
     * @param taskType     integer flag to indicate invoker class type.
     * @param onListener   listener to task.
     */
    public PrepareSetTask(Context context,
                          String setId, int taskType, OnListener onListener) {
        this.context = context;
        this.onListener = onListener;
        this.setId = setId;
        this.taskType = taskType;
    }

    /**
     * Helper method for dismissing progress dialog.
     */
    private void dismissProgressDialog() {
        // dismiss() can throw IllegalArgumentException when the dialog's window is no longer
        // attached. The field is cleared in every case, so repeat calls do nothing.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException ex) {
            AppLog.d("Error in dismissing dialog");
        } finally {
            progressDialog = null;
        }

    }

    /**
     * Helper method for checking task state.
     *
     * @param setLocalId id of set
     * @return task state int
     */
    private int getTaskState(String setLocalId) {

        //case coming from quiz mode
        if (taskType == 1 || taskType == 2) {

            //check set status and network connection
            SetData setData = DatabaseHandler.getInstance().getSetData(setLocalId);
            // Quiz branch: status 0 uses the database copy unless the set is synced and the
            // network is up. Other statuses download when online and fall back to temp data
            // offline. A missing set needs the network.
            if (setData != null) {
                if (setData.getSetStatus() == 0) {
                    if (DatabaseHandler.getInstance().isSetSynced(setLocalId)) {
                        if (!NetworkManager.isNetworkAvailable(context)) {
                            return 3;
                        } else {
                            return 1;
                        }
                    } else {
                        return 3;
                    }
                } else {
                    if (!NetworkManager.isNetworkAvailable(context)) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            } else {
                //case set might not exist in local database, download from internet
                if (!NetworkManager.isNetworkAvailable(context)) {
                    return 4;
                } else {
                    return 1;
                }
            }
        } else {
            //case coming from flash card study mode.

            //check all-sets-html flag
            boolean allSetsHtml = SharedPrefs.getInstance().
                    getBoolean("cramall.sets.html", false);

            //check set data
            SetData setData = DatabaseHandler.getInstance().getSetData(setLocalId);
            if (setData != null) {

                //check set status
                if (setData.getSetStatus() == 7 || setData.getSetStatus() == 6) {
                    // Statuses 7 and 6 always use the database copy, whatever the network state.
                    // Status 5 is handed over as a draft.
                    return 3;
                } else {
                    if (setData.getSetStatus() == 5) {
                        return 5;
                    } else if (setData.getSetStatus() == 0) {

                        //check network and html yet
                        if (DatabaseHandler.getInstance().isSetSynced(setLocalId)) {
                            // A synced set with status 0 is downloaded only when all three hold:
                            // the all-sets flag is off, this set is not yet marked, and the
                            // network is up. Otherwise the database copy is used.
                            if (allSetsHtml) {
                                return 3;
                            } else {
                                // setOnlineId has to be filled before this call. onPreExecute
                                // assigns it before calling getTaskState.
                                if (SharedPrefs.getInstance().isSetHtmlYet(setOnlineId)) {
                                    return 3;
                                } else {
                                    if (!NetworkManager.isNetworkAvailable(context)) {
                                        return 3;
                                    } else {
                                        return 1;
                                    }
                                }
                            }
                        } else {
                            return 3;
                        }
                    } else {
                        // Same checks as for status 0, except the fallback is state 2 (temp data)
                        // rather than the database copy.
                        if (allSetsHtml) {
                            return 2;
                        } else {
                            if (SharedPrefs.getInstance().isSetHtmlYet(setOnlineId)) {
                                return 2;
                            } else {
                                if (!NetworkManager.isNetworkAvailable(context)) {
                                    return 2;
                                } else {
                                    return 1;
                                }
                            }
                        }
                    }
                }
            } else {
                //case set might not exist in local database, download from internet
                if (!NetworkManager.isNetworkAvailable(context)) {
                    return 4;
                } else {
                    return 1;
                }
            }
        }
    }

    /**
     * Helper method to download set from server.
     *
     * @return result message
     */
    private String retrieveSetFromServer() {

        String result;

        //make request to server
        String response = HttpConnection.handleHttpRequest(
                HttpConnection.HTTP_GET,
                UrlBuilder.getViewSetByIdUrl(
                        SharedPrefs.getInstance().getSetOnlineId(setId)));

        //process result
        if (response == null) {

            //check set status
            SetData setData = DatabaseHandler.getInstance().getSetData(setLocalId);
            // A null response with no local set gives a null result, which onPostExecute reports
            // as the default error toast.
            if (setData == null) {
                result = null;
            } else {

                if (setData.getSetStatus() == 0) {
                    // Switching to state 3 makes onPostExecute take the plain callback path, so
                    // the set is not marked through setSetHtmlYet.
                    taskState = 3;
                    result = "cram.prepare.set.success";
                } else {

                    //check set temp data
                    if (setTempData == null || setTempData.isEmpty()) {
                        // doInBackground may already have read the temp data. It is only read
                        // again here when missing or empty.
                        setTempData = SetPrefs.getInstance().getSetTempData(setLocalId);
                    }

                    if (Parser.getInstance().loadSetStrToDb(setTempData)) {
                        // Switching to state 2 keeps onPostExecute from marking the set through
                        // setSetHtmlYet, since the data came from temp storage.
                        taskState = 2;
                        StudyHelper.syncStudyingProcess(setLocalId);
                        result = "cram.prepare.set.success";
                    } else {
                        result = null; //case something goes wrong in saving data into database
                    }
                }
            }
        } else {

            //load set to database
            if (response.charAt(0) == '[') {
                // Only a response starting with '[' is parsed as a set. Any other text goes to
                // getErrorMsg.
                Set set = Parser.getInstance().getSet(response);
                if (set == null) {
                    result = null;
                } else {

                    DatabaseHandler.getInstance().loadSetToDb(set);
                    StudyHelper.syncStudyingProcess(
                            SharedPrefs.getInstance().getSetLocalId(setId));
                    result = "cram.prepare.set.success";
                }
            } else {
                // Any non-null result other than the success token is later shown to the user as a
                // toast.
                result = Parser.getInstance().getErrorMsg(response);
            }
        }

        return result;
    }

    /**
     * Helper method to show progress dialog.
     */
    private void showProgressDialog() {

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.progress_view_loading_str));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        //get local id and online id
        setLocalId = SharedPrefs.getInstance().getSetLocalId(setId);
        // This must be assigned before getTaskState, which passes it to isSetHtmlYet.
        setOnlineId = SharedPrefs.getInstance().getSetOnlineId(setId);

        //check task state and network connection
        taskState = getTaskState(setLocalId);

        // Only states 1 and 2 do background work. States 3, 4 and 5 finish without showing a
        // dialog.
        if (taskState == 1 || taskState == 2) {
            showProgressDialog();
        }
    }

    @Override
    protected String doInBackground(String... args) {

        //fall back to downloading when no temp data is stored locally
        if (taskState == 2) {

            //check set temp data
            setTempData = SetPrefs.getInstance().getSetTempData(setLocalId);
            // Empty temp data turns state 2 into a download when online, or into state 4
            // otherwise. This must happen before the dispatch below reads taskState.
            if (setTempData.isEmpty()) {
                if (NetworkManager.isNetworkAvailable(context)) {
                    taskState = 1;
                } else {
                    taskState = 4;
                }
            }
        }

        // This default stands for states 2 to 5. onPostExecute inspects result in states 1 to 3.
        String result = "cram.prepare.set.success";

        //check task state
        if (taskState == 1) {
            result = retrieveSetFromServer();
        } else if (taskState == 2) {

            if (Parser.getInstance().loadSetStrToDb(setTempData)) {
                StudyHelper.syncStudyingProcess(setLocalId);
            } else {
                result = null;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // The dialog is dismissed for every state. The helper tolerates a dialog that was never
        // shown.
        dismissProgressDialog();

        if (taskState == 1) {

            if (result == null) {
                ToastUtils.toastDefaultErrorMsg();
            } else {

                if (result.equalsIgnoreCase("cram.prepare.set.success")) {
                    // Once marked, the flash card branch of getTaskState no longer picks state 1
                    // for this set.
                    SharedPrefs.getInstance().setSetHtmlYet(setOnlineId, true);
                    onListener.onFinishPrepareSet(setLocalId);

                } else {
                    ToastUtils.toastMsg(result);
                }
            }
        } else if (taskState == 2
                || taskState == 3) {

            if (result == null) {
                ToastUtils.toastDefaultErrorMsg();
            } else {
                onListener.onFinishPrepareSet(setLocalId);
            }
        } else if (taskState == 4) {

            ToastUtils.toastMsg(context.getString(R.string.no_network_str));
        } else if (taskState == 5) {
            onListener.onFinishPrepareSetDraft(setLocalId);
        }
    }

    public interface OnListener {
        void onFinishPrepareSet(String setId);

        void onFinishPrepareSetDraft(String setLocalId);
    }
}
