/*
 * Builds a one-message alert dialog from arguments that the static factory packs into a Bundle and
 * onCreateDialog reads back. The dialog type picks the buttons. PROCEED_REQUEST gives continue and
 * cancel, and cancel finishes the host activity. Any other type gets a single OK button, which
 * also finishes the activity only for FINISH_REQUEST.
 */
package io.studymode.cram.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.studymode.cram.R;

public class SimpleDialogFragment extends AppCompatDialogFragment {

    /**
     * Bundle keys shared by getInstance, which writes them, and onCreateDialog, which reads them;
     * renaming one side loses the value.
     */
    public static final String SIMPLE_DIALOG_FRAGMENT_HEADER = "simple.dialog.fragment.header";
    public static final String SIMPLE_DIALOG_FRAGMENT_DIALOG_TYPE = "simple.dialog.fragment.dialog.type";
    public static final String SIMPLE_DIALOG_FRAGMENT_MSG = "simple.dialog.fragment.msg";

    /**
     * Type codes stored under SIMPLE_DIALOG_FRAGMENT_DIALOG_TYPE; onCreateDialog branches only on
     * FINISH_REQUEST and PROCEED_REQUEST, so any other value yields a plain OK dialog.
     */
    public static final int FINISH_REQUEST = 1;
    public static final int PROCEED_REQUEST = 2;
    public static final int AUTO_SIZE = 3;
    public static final int DEFAULT_REQUEST = 0;

    /**
     * Kept as a field because the OK listener runs after onCreateDialog returns and must still
     * test the type.
     */
    private int dialogType;

    /**
     * Values travel in the arguments Bundle so they are still there when the framework recreates
     * the fragment.
     */
    public static SimpleDialogFragment getInstance(int dialogType, String header, String msg) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putInt(SIMPLE_DIALOG_FRAGMENT_DIALOG_TYPE, dialogType);
        args.putString(SIMPLE_DIALOG_FRAGMENT_HEADER, header);
        args.putString(SIMPLE_DIALOG_FRAGMENT_MSG, msg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Bundle.getInt returns 0, equal to DEFAULT_REQUEST, when the key is absent.
        dialogType = getArguments().getInt(SIMPLE_DIALOG_FRAGMENT_DIALOG_TYPE);
        String header = getArguments().getString(SIMPLE_DIALOG_FRAGMENT_HEADER);
        String msg = getArguments().getString(SIMPLE_DIALOG_FRAGMENT_MSG);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        if (dialogType == PROCEED_REQUEST) {
            String continueBtnText = getString(R.string.alert_dialog_continue_str);
            String cancelBtnText = getString(R.string.alert_dialog_cancel_str);
            builder.setMessage(msg).setPositiveButton(continueBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).setNegativeButton(cancelBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel finishes the whole host activity, not just the dialog, so declining
                    // leaves the screen.
                    getActivity().finish();
                }
            });
        } else {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (dialogType == FINISH_REQUEST) {
                        dialog.dismiss();
                        getActivity().finish();
                    } else dialog.dismiss();
                }
            });
        }
        // The title is set only for a non-empty header, so an empty string gives a message-only
        // dialog.
        if (!header.isEmpty()) builder.setTitle(header);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
