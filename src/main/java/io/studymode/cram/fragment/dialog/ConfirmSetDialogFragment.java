package io.studymode.cram.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.studymode.cram.R;

/**
 * An alert style dialog fragment, asking the user to confirm saving the card set, and content.
 * Use the {@link ConfirmSetDialogFragment#getInstance(String)} to get an instance of the fragment.
 * Any parent activity should implement {@link ConfirmSetDialogFragment.OnListener} callback.
 */
public class ConfirmSetDialogFragment extends AppCompatDialogFragment {

    /**
     * Bundle key for the message, written in getInstance and read in onCreateDialog.
     */
    public static final String CONFIRM_SET_DIALOG_MSG = "confirm.set.dialog.msg";
    /**
     * Kept from onAttach and used for the three button labels.
     */
    private Activity activity;
    private OnListener mListener;

    /**
     * Return an instance of this fragment.
     * @param msg - String to be used as fragment message
     * @return - an instance of this fragment
     */
    public static ConfirmSetDialogFragment getInstance(String msg) {
        ConfirmSetDialogFragment f = new ConfirmSetDialogFragment();
        Bundle args = new Bundle();
        args.putString(CONFIRM_SET_DIALOG_MSG, msg);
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
        // Stores the host and casts it to OnListener. A host lacking the interface fails here with
        // a ClassCastException naming it.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // instantiate the field variable
            this.activity = activity;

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
        String msg = getArguments().getString(CONFIRM_SET_DIALOG_MSG);

        // get strings
        String saveStr = activity.getString(R.string.confirm_set_save_str);
        String cancelStr = activity.getString(R.string.common_cancel_str);
        String noSaveStr = activity.getString(R.string.confirm_set_no_save_str);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Save calls onSave and "no save" calls onNotSave. The neutral cancel only dismisses, so
        // the host hears nothing.
        builder.setMessage(msg)
                .setPositiveButton(saveStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // dismiss the dialog
                        dialog.dismiss();

                        // send the positive event back to the host activity
                        mListener.onSave();
                    }
                })
                .setNeutralButton(cancelStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // just hide the dialog
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(noSaveStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // dismiss the dialog
                        dialog.dismiss();

                        // send the negative button event back to host activity
                        mListener.onNotSave();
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
         * At most one of these is called per dialog. Neither is called on cancel, back or outside
         * touch.
         */
        void onSave();
        void onNotSave();
    }
}
