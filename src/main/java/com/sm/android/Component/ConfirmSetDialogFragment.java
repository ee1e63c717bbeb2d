/*
 * Builds a three-button confirmation dialog whose message comes from the fragment arguments. The
 * positive button calls onSave, the negative button calls onNotSave, and the neutral cancel button
 * only dismisses. Button labels are read through the activity stored in onAttach, which runs
 * before onCreateDialog, and results go to that activity through OnListener.
 */
package com.sm.android.Component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.studymode.cram.R;

public class ConfirmSetDialogFragment extends DialogFragment {
	
	private OnListener mListener;
	private Activity activity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fragment must have been given arguments that include this message key before the
		// dialog is shown.
		String msg = getArguments().getString("cram.confirm.set.dialog.msg");
		
		String posStr = activity.getString(R.string.confirm_set_save_str);
		String neuStr = activity.getString(R.string.common_cancel_str);
		String negStr = activity.getString(R.string.confirm_set_no_save_str);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg).setPositiveButton(posStr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						mListener.onSave();
					}
				}).setNeutralButton(neuStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(negStr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						mListener.onNotSave();
					}
				});
		return builder.create();
	}

	public interface OnListener {
		void onSave();
		void onNotSave();
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps both the activity reference and the cast listener; a host that doesn't implement
        // OnListener fails here instead of on the first button press.
        try {
        	this.activity = activity;
        	mListener = (OnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnListener");
        }
    }
}
