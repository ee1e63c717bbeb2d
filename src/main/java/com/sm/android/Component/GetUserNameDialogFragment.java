package com.sm.android.Component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.studymode.cram.R;

/**
 * Asks for a user name and returns it to the host activity through OnListener. The host must
 * implement OnListener or onAttach throws.
 */
public class GetUserNameDialogFragment extends DialogFragment {
    OnListener mListener;
    private String msg ;


    /* The activity that creates an instance of this dialog fragment must
       implement this interface in order to receive event callbacks.
       Each method passes the DialogFragment in case the host needs to query it. */
    public interface OnListener {
        public void onGetUserNameDialogPositiveClick(DialogFragment dialog, String userName);
        public void onGetUserNameDialogNegativeClick(DialogFragment dialog);
    }

    // Override the Fragment.onAttach() method to instantiate the OnListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnListener so we can send events to the host
            mListener = (GetUserNameDialogFragment.OnListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expects the arguments set by FragmentHandler.getGetUserNameDialogFragmentInstance.
        // Without them getArguments() has nothing to read.
        msg = getArguments().getString(FragmentHandler.GET_USERNAME_DIALOG_FRAGMENT_MSG) ;
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_fragment_get_username, null);
        final EditText userNameEt = (EditText) view.findViewById(R.id.dialog_fragment_username_et) ;
        final TextView userNameDescTv = (TextView) view.findViewById(R.id.dialog_fragment_username_description_tv) ;
        // An empty msg leaves the layout's default description in place.
        if (!msg.isEmpty()) {
            userNameDescTv.setText(msg) ;
        }

        String cancelStr = getString(R.string.alert_dialog_cancel_str) ;

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The name is passed on exactly as typed, including spaces and empty
                        // input. Any checking is up to the host.
                        String userName = userNameEt.getText().toString() ;
                        // Hides the soft keyboard tied to the field's window before notifying the
                        // host, so it does not linger once the dialog closes.
                        InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(userNameEt.getWindowToken(), 0);
                        mListener.onGetUserNameDialogPositiveClick(GetUserNameDialogFragment.this, userName);
                    }
                })
                .setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel also hides the keyboard and still reports back, so the host hears
                        // about both outcomes.
                        InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(userNameEt.getWindowToken(), 0);
                        // Send the negative button event back to the host activity
                        mListener.onGetUserNameDialogNegativeClick(GetUserNameDialogFragment.this);
                    }
                });
        return builder.create();
    }
}
