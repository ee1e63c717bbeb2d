package com.sm.android.Component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.studymode.cram.R;

/**
 * Continue/cancel confirmation. Only Continue reaches the host, through onProceedRequest. Cancel
 * just dismisses, and the host is not told.
 */
public class ProceedDialogFragment extends DialogFragment {

    private String header ;
    private String msg ;
    OnListener mListener ;

    /* The activity that creates an instance of this dialog fragment must
       implement this interface in order to receive event callbacks. */
    public interface OnListener {
        public void onProceedRequest();
    }
    // Override the Fragment.onAttach() method to instantiate the OnListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnListener so we can send events to the host
            mListener = (OnListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The header must be a non-null string, because it is checked with isEmpty() below. msg
        // may be empty.
        header = getArguments().getString(FragmentHandler.PROCEED_DIALOG_FRAGMENT_HEADER) ;
        msg = getArguments().getString(FragmentHandler.PROCEED_DIALOG_FRAGMENT_MSG) ;

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String continueStr = getString(R.string.alert_dialog_continue_str) ;
        String cancelStr = getString(R.string.alert_dialog_cancel_str) ;
        builder.setMessage(msg)
               .setPositiveButton(continueStr, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // No argument is passed back, so the host must already know what is being
                       // confirmed.
                       mListener.onProceedRequest() ;
                   }
               })
               .setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // User cancelled the dialog
                       dialog.dismiss();
                   }
               });

        // Set the title only when a header was given
        if(!header.isEmpty()) {
            builder.setTitle(header);
        }
        return builder.create();

    }

}
