/*
 * Builds a confirmation dialog whose type, title and message come from the fragment's arguments,
 * and reports which button was pressed to the host activity. onAttach binds the activity as
 * OnListener, and onCreateDialog then reads the arguments. The OK button passes the stored dialog
 * type back, so one host can tell several kinds of confirmation apart.
 */
package com.sm.android.Component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.studymode.cram.R;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Dialog type codes that the caller puts in the arguments bundle and receives back in
     * onDialogPositiveClick.
     */
    public static final int LOG_OUT = 0;
    public static final int START_OVER = 1;
    public static final int DELETE_CARD = 2;
    public static final int CANCEL = 3;

    private int dialogType;
    private String header;
    private String msg;

    OnListener mListener;

    public interface OnListener {
        void onDialogPositiveClick(DialogFragment dialog, int dialogType);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the arguments string in the fragment

        dialogType = getArguments().getInt("cram.alert.dialog.fragment.dialog.type");
        // The header argument must be present, because it is dereferenced below; pass an empty
        // string to get no title.
        header = getArguments().getString("cram.alert.dialog.fragment.header");
        msg = getArguments().getString("cram.alert.dialog.fragment.msg");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String cancelStr = getString(R.string.alert_dialog_cancel_str);
        builder.setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the positive button reports the dialog type; the negative callback
                        // receives just the fragment.
                        mListener.onDialogPositiveClick(AlertDialogFragment.this, dialogType);
                    }
                })
                .setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(AlertDialogFragment.this);
                    }
                });
        // An empty header leaves the dialog without a title.
        if (!header.isEmpty()) {
            builder.setTitle(header);
        }

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListener");
        }
    }
}
