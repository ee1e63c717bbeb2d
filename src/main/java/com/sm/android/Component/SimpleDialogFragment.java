/*
 * Shows a message dialog whose buttons depend on a request type passed in the fragment arguments,
 * together with an optional title and the message text. onCreateDialog reads the three arguments,
 * builds the matching buttons, then adds the title only when one is given. Proceed dialogs offer
 * continue or cancel, and cancel finishes the host activity. Other types show a single OK button
 * that dismisses and, for the finish type, also finishes the activity.
 */
package com.sm.android.Component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.studymode.cram.R;

public class SimpleDialogFragment extends DialogFragment {
    /**
     * Values for the dialog-type argument; any value other than FINISH_REQUEST or PROCEED_REQUEST,
     * including DEFAULT_REQUEST, gets the plain OK dialog that only dismisses.
     */
    public static final int DEFAULT_REQUEST = 0;
    public static final int FINISH_REQUEST = 1;
    public static final int PROCEED_REQUEST = 2;


    /**
     * Set from the arguments in onCreateDialog; dialogType must stay a field because the OK
     * listener reads it later, when the button is clicked.
     */
    private int dialogType;
    private String header;
    private String msg;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogType = getArguments().getInt("cram.simple.dialog.fragment.dialog.type");
        header = getArguments().getString("cram.simple.dialog.fragment.header");
        msg = getArguments().getString("cram.simple.dialog.fragment.msg");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);

        // Continue only dismisses and leaves the activity running, while cancel ends the host
        // activity without dismissing first.
        if(dialogType == PROCEED_REQUEST) {
            String proceed = getString(R.string.alert_dialog_continue_str);
            String cancel = getString(R.string.alert_dialog_cancel_str);
            builder.setMessage(msg)
                .setPositiveButton(proceed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                });
        } else {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Finish type closes the dialog and then the host activity; e.g. type
                            // 1 ends the screen, type 0 or 3 only closes the dialog.
                            if(dialogType == FINISH_REQUEST) {
                                dialog.dismiss();
                                getActivity().finish();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    }
            );
        }

        // The header argument must be present and non-null; callers pass an empty string to get a
        // dialog without a title.
        if(!header.isEmpty()) {
            builder.setTitle(header);
        }

        return builder.create();
    }


}
