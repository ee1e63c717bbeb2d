/*
 * Builds a spinner-style progress dialog whose message comes from the fragment arguments, so
 * callers must put that string key in the arguments before the fragment is shown.
 */
package com.sm.android.Component;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());

        String dialog_msg = getArguments().getString("cram.progress.dialog.msg");

        dialog.setMessage(dialog_msg);
        // No progress value is ever set, so the dialog shows an indeterminate spinner, and because
        // it is not cancelable it stays until code dismisses the fragment.
        dialog.setIndeterminate(true);

        // disable back button
        dialog.setCancelable(false);

        return dialog;
    }
}
