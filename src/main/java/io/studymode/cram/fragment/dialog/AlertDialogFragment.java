package io.studymode.cram.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.studymode.cram.R;

/**
 * An alert dialog style fragment. Used to prompt user for an action.
 *
 * Use the {@link AlertDialogFragment#getInstance(int, String, String)} to get an instance of the fragment.
 *
 * Any parent activity should implement {@link AlertDialogFragment.OnListener} callback.
 */
public class AlertDialogFragment extends AppCompatDialogFragment {

    /**
     * Bundle keys for the arguments. getInstance writes them and onCreateDialog reads them back,
     * so both sides must use these same constants.
     */
    public static final String
            ALERT_DIALOG_FRAGMENT_DIALOG_TYPE = "alert.dialog.fragment.dialog.type",
            ALERT_DIALOG_FRAGMENT_HEADER = "alert.dialog.fragment.header",
            ALERT_DIALOG_FRAGMENT_MSG = "alert.dialog.fragment.msg";

    /**
     * Pass this dialog type code to {@link #getInstance(int, String, String)} to tell host
     * that user wants to log out.
     */
    public static final int LOG_OUT = 0;

    /**
     * Pass this dialog type code to {@link #getInstance(int, String, String)} to tell
     * the host user wants to start over.
     */
    public static final int START_OVER = 1;

    /**
     * Pass this dialog type code to {@link #getInstance(int, String, String)} to tell
     * the host user wants to delete a card.
     */
    public static final int DELETE_CARD = 2;

    /**
     * Pass this dialog type code to {@link #getInstance(int, String, String)} to tell
     * that user wants to cancel the action.
     */
    public static final int CANCEL = 3;

    /**
     * Read from the arguments in onCreateDialog and handed back unchanged to the host on OK. What
     * each type code means is decided by the host, not by this class.
     */
    private int dialogType;

    /**
     * Interface definition for callbacks to particular events.
     */
    OnListener mListener;

    /**
     * Return a new instance of this fragment
     * @param dialogType - type code of dialog
     * @param header - header text; pass empty string to remove header
     * @param msg - message text
     * @return new instance of AlertDialogFragment
     */
    public static AlertDialogFragment getInstance(int dialogType, String header, String msg) {
        // Values travel in the arguments Bundle rather than in fields, so a fragment the system
        // recreates with the no-argument constructor still has them.
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ALERT_DIALOG_FRAGMENT_DIALOG_TYPE, dialogType);
        args.putString(ALERT_DIALOG_FRAGMENT_HEADER, header);
        args.putString(ALERT_DIALOG_FRAGMENT_MSG, msg);
        f.setArguments(args);
        return f;
    }

    /**
     * Delegate interface allows attaching activity to respond events.
     */
    public interface OnListener {
        /**
         * Receives the type code the fragment was created with, so one host can tell several kinds
         * of prompt apart.
         */
        void onDialogPositiveClick(int dialogType);
    }

    /**
     * Called when fragment is first attached to its context;
     * it is called before onCreate method.
     * @param activity - activity attached to this fragment
     */
    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement OnListener fails here, at attach time, instead of on the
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
        // Use the Builder class for convenient dialog construction
        dialogType = getArguments().getInt(ALERT_DIALOG_FRAGMENT_DIALOG_TYPE);
        String header = getArguments().getString(ALERT_DIALOG_FRAGMENT_HEADER);
        String msg = getArguments().getString(ALERT_DIALOG_FRAGMENT_MSG);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String cancelStr = getString(R.string.alert_dialog_cancel_str);
        builder.setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Only OK notifies the host. Cancel, back and outside touch just close the
                    // dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        // hide the dialog immediately
                        dialog.dismiss();
                        // Send the positive button event back to the host activity
                        mListener.onDialogPositiveClick(dialogType);
                    }
                })
                .setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                    // just hide the dialog immediately
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // header must be non-null, because isEmpty throws on null. An empty string leaves the
        // dialog without a title.
        if (!header.isEmpty()) {
            builder.setTitle(header);
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
