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
 * Dialog fragment that prompts the user for their email address in an edit text.
 *
 * Use the {@link GetEmailDialogFragment#getInstance(String)} to get an instance of the fragment.
 *
 * Any parent activity should implement {@link GetEmailDialogFragment.OnListener} callback.
 *
 */
public class GetEmailDialogFragment extends AppCompatDialogFragment {

    /**
     * Bundle key for the description message, written in getInstance and read in onCreateDialog.
     */
    public static final String GET_EMAIL_DIALOG_FRAGMENT_MSG = "get.email.dialog.fragment.msg";


    /**
     * Interface definition for callbacks to particular events.
     */
    OnListener mListener;

    /**
     * Return an instance of this fragment.
     * @param msg - String to be used as description text
     */
    public static GetEmailDialogFragment getInstance(String msg) {
        GetEmailDialogFragment f = new GetEmailDialogFragment();
        Bundle args = new Bundle();
        args.putString(GET_EMAIL_DIALOG_FRAGMENT_MSG, msg);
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
        String msg = getArguments().getString(GET_EMAIL_DIALOG_FRAGMENT_MSG);
        // msg must be non-null, because the isEmpty check below throws on null. An empty string
        // keeps the description text from the layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null root because the dialog becomes the parent once setView attaches
        // the view.
        View dialogView = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_fragment_get_email, null);

        // get widgets
        final EditText emailEt = (EditText) dialogView.findViewById(
                R.id.dialog_fragment_email_et);
        TextView descriptionTv = (TextView) dialogView.findViewById(
                R.id.dialog_fragment_email_description_tv);

        // only replace the description when a message is given
        if (!msg.isEmpty()) {
            descriptionTv.setText(msg);
        }

        // get cancel str
        String cancelStr = getString(R.string.alert_dialog_cancel_str);

        // Chain together various setter methods to set the dialog characteristics
        builder.setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // The text is read and the keyboard hidden while the edit text is still
                    // attached, since its window token is needed. The dialog is dismissed next,
                    // and the host is called last.
                    public void onClick(DialogInterface dialog, int id) {
                        // cache input
                        String emailInput = emailEt.getText().toString();

                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(emailEt.getWindowToken(), 0);

                        // dismiss the dialog
                        dialog.dismiss();

                        // send callback
                        mListener.onGetEmailDialogPositiveClick(emailInput);
                    }
                })
                .setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                    // Cancel hides the keyboard as well, so it does not stay up once the dialog is
                    // gone.
                    public void onClick(DialogInterface dialog, int id) {
                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(emailEt.getWindowToken(), 0);

                       // Just hide the dialog
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Delegate interface allows attaching activity to respond to events.
     */
    public interface OnListener {
        /**
         * Called only on OK, with the text exactly as typed. It is untrimmed, unchecked and
         * possibly empty.
         */
        void onGetEmailDialogPositiveClick(String input);
    }
}
