package io.studymode.cram.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.studymode.cram.R;

/**
 * Dialog fragment asking the user for their nickname, in an editable text.
 * Use the {@link GetUserNameDialogFragment#getInstance(String)} to get an instance of the fragment.
 * Any host activity should implement {@link GetUserNameDialogFragment.OnListener} callback.
 */
public class GetUserNameDialogFragment extends AppCompatDialogFragment {

    /**
     * Bundle key for the description message, written in getInstance and read in onCreateDialog.
     */
    public static final String GET_USERNAME_DIALOG_FRAGMENT_MSG = "get.username.dialog.fragment.msg";

    /**
     * Interface definition for callbacks to particular events.
     */
    OnListener mListener;

    /**
     * Return an instance of this fragment.
     * @param msg - message to be displayed
     * @return new instance of this fragment
     */
    public static GetUserNameDialogFragment getInstance(String msg) {
        GetUserNameDialogFragment f = new GetUserNameDialogFragment();
        Bundle args = new Bundle();
        args.putString(GET_USERNAME_DIALOG_FRAGMENT_MSG, msg);
        f.setArguments(args);
        return f;
    }

    /**
     * Called when fragment is first attached to its context;
     * it is called before onCreate method.
     * @param activity - activity attached to this fragment
     */
    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement OnListener fails here, at attach time, rather than on the
        // first OK click.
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

    /**
     * Do initial creation of fragment.
     * This is called after onAttach and before onCreateView.
     * @param savedInstanceState - Bundle of saved states
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get message
        String msg = getArguments().getString(GET_USERNAME_DIALOG_FRAGMENT_MSG);
        // msg must be non-null, because isEmpty below throws on null. An empty string keeps the
        // layout's own description.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null root; the dialog becomes the parent once setView attaches the view.
        View dialogView = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_fragment_get_username, null);

        // get widgets
        final EditText userNameEt = (EditText) dialogView.findViewById(
                R.id.dialog_fragment_username_et);
        TextView descriptionTv = (TextView) dialogView.findViewById(
                R.id.dialog_fragment_username_description_tv);

        // only replace the description when a message is given
        if (!msg.isEmpty()) {
            descriptionTv.setText(msg);
        }

        // get strings
        String cancelStr = getString(R.string.alert_dialog_cancel_str);

        // Chain together various setter methods to set the dialog characteristics
        builder.setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Order matters. The name is read and the keyboard hidden using the edit
                    // text's window token before dismiss, and the host is called last.
                    public void onClick(DialogInterface dialog, int id) {
                        String nameInput = userNameEt.getText().toString();
                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(userNameEt.getWindowToken(), 0);
                        // dismiss the dialog
                        dialog.dismiss();

                        // send callback
                        mListener.onGetUserNameDialogPositiveClick(nameInput);
                    }
                })
                .setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                    // Cancel also hides the keyboard, then dismisses without calling the host.
                    public void onClick(DialogInterface dialog, int id) {

                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(userNameEt.getWindowToken(), 0);
                        // just hide the dialog
                        dialog.dismiss();
                    }
                });
        // create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Delegate interface allows attaching activity to respond to events.
     */
    public interface OnListener {
        /**
         * Called only on OK, with the raw text: not trimmed, not validated, possibly empty.
         */
        void onGetUserNameDialogPositiveClick(String input);
    }
}
