package io.studymode.cram.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.studymode.cram.R;

/**
 * An alert style dialog fragment, asking the user to confirm deletion of card set.
 * Use the {@link DeleteSetDialogFragment#getInstance(int)} to get an instance of the fragment.
 * Any parent activity should implement {@link DeleteSetDialogFragment.OnListener} callback.
 */
public class DeleteSetDialogFragment extends AppCompatDialogFragment {

    /** current child position, corresponding to card set position to be deleted */
    private int childPosition;

    /**
     * Bundle key for the position, written in getInstance and read in onCreateDialog.
     */
    public static final String DELETE_SET_CHILD_POSITION = "delete.set.child.position";

    /**
     * Interface definition for callbacks to particular events.
     */
    OnListener mListener;

    /**
     * Return an instance of this fragment
     * @param childPosition - current child position
     */
    public static DeleteSetDialogFragment getInstance(int childPosition) {
        DeleteSetDialogFragment f = new DeleteSetDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DELETE_SET_CHILD_POSITION, childPosition);
        f.setArguments(args);
        return f;
    }

    /**
     * Delegate interface allows attaching activity to respond to events.
     */
    public interface OnListener {
        /**
         * onCancelDeleteSetRequest comes only from the cancel button. Closing by back or outside
         * touch calls neither method.
         */
        void onCancelDeleteSetRequest();
        void onDeleteSetRequest(int childPosition);
    }

    /**
     * Called when fragment is attached to its context
     * It is called before onCreate method.
     * @param activity - activity attached to this fragment
     */
    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement OnListener fails here, at attach time, rather than on a
        // later button click.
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
        childPosition = getArguments().getInt(DELETE_SET_CHILD_POSITION);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive slot carries the cancel text and reports a cancel. The negative slot
        // carries "OK" and requests the delete. When editing, keep each callback tied to its
        // label, not its slot.
        builder.setMessage(getString(R.string.confirm_delete_set_msg))
                .setPositiveButton(getString(R.string.alert_dialog_cancel_str), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // hide the dialog immediately
                        dialog.dismiss();

                        // send the cancel event back to the host activity
                        mListener.onCancelDeleteSetRequest();
                    }
                })
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // hide the dialog immediately
                        dialog.dismiss();

                        // Send the delete request back to the host activity
                        mListener.onDeleteSetRequest(childPosition);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
