package io.studymode.cram.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * A progress dialog fragment
 *
 * Use the {@link ProgressDialogFragment#getInstance(String)} to get an instance of the fragment.
 */
public class ProgressDialogFragment extends AppCompatDialogFragment {

    public static final String PROGRESS_DIALOG_MSG = "progress.dialog.msg";


    /**
     * The message travels in the arguments, so a recreated fragment shows the same text.
     */
    public static ProgressDialogFragment getInstance(String msg) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PROGRESS_DIALOG_MSG, msg);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Creates an indeterminate, non-cancelable progress dialog.
     *
     * @param savedInstanceState - Bundle of saved states
     * @return progress dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getArguments().getString(PROGRESS_DIALOG_MSG));
        progressDialog.setIndeterminate(true);
        // Back and outside touch do not close it, so whoever shows this fragment has to dismiss it
        // when the work ends.
        progressDialog.setCancelable(false);
        setCancelable(false);
        return progressDialog;
    }
}
