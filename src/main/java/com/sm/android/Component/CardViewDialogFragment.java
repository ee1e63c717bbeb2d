/*
 * Shows a card's image and text in an alert dialog, with an optional answer section; all three
 * come from the arguments. Each part is shown only when its argument passes StrUtils.isValid and
 * is hidden otherwise. The single OK button only dismisses the dialog.
 */
package com.sm.android.Component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sm.android.Utils.PicUtils;
import com.sm.android.Utils.StrUtils;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

public class CardViewDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // Runs once the dialog exists and widens its window to full width; the height still
            // follows the content.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any of the three arguments may be missing; the isValid checks below then hide the
        // matching views.
        String imageUrl = getArguments().getString("cram.card.view.dialog.fragment.image");
        String text = getArguments().getString("cram.card.view.dialog.fragment.text");
        String inputText = getArguments().getString("cram.card.view.dialog.fragment.input.text");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_card_view, null);
        OpenSansTextView textView = (OpenSansTextView) view.findViewById(R.id.dialog_fragment_card_view_text);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_fragment_card_view_image);

        View divider = view.findViewById(R.id.dialog_fragment_card_view_divider);
        OpenSansTextView yourAnswerTv = (OpenSansTextView) view.findViewById(R.id.dialog_fragment_card_view_your_answer);
        OpenSansTextView inputTextTv = (OpenSansTextView) view.findViewById(R.id.dialog_fragment_card_view_input_text);

        if (StrUtils.isValid(imageUrl)) {
            imageView.setVisibility(View.VISIBLE);
            // The image is loaded with the application context rather than the activity.
            PicUtils.loadImageView(getActivity().getApplicationContext(), imageUrl, imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (StrUtils.isValid(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }

        // The divider, the "your answer" label and the answer text are shown or hidden together.
        if (StrUtils.isValid(inputText)) {
            divider.setVisibility(View.VISIBLE);
            yourAnswerTv.setVisibility(View.VISIBLE);
            inputTextTv.setVisibility(View.VISIBLE);
            inputTextTv.setText(inputText);
        } else {
            divider.setVisibility(View.GONE);
            yourAnswerTv.setVisibility(View.GONE);
            inputTextTv.setVisibility(View.GONE);
        }

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        Dialog dialog = builder.create();

        return dialog;
    }
}
