/*
 * Shows one study card in a dialog: an optional image, optional HTML card text, and optionally the
 * user's typed answer under a divider. The two factories pack the image URI, card text and answer
 * into the fragment arguments under the shared keys. onCreateDialog reads them back, shows or
 * hides each section depending on whether StrUtils.isValid accepts its value, and adds an OK
 * button that only dismisses. onStart then resizes the window so it spans its parent's width and
 * wraps its height.
 */
package io.studymode.cram.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.studymode.cram.R;

import io.studymode.cram.richtext.RichTextView;
import io.studymode.cram.util.PicUtils;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.view.OpenSansTextView;

/**
 * Dialog fragment to display a study card
 */

public class CardViewDialogFragment extends AppCompatDialogFragment {

    /**
     * Argument keys written by both factories and read back in onCreateDialog; a key changed in
     * only one place would leave its value unread.
     */
    public static final String
            CARD_VIEW_DIALOG_FRAGMENT_IMAGE = "card.view.dialog.fragment.image",
            CARD_VIEW_DIALOG_FRAGMENT_TEXT = "card.view.dialog.fragment.text",
            CARD_VIEW_DIALOG_FRAGMENT_INPUT_TEXT = "card.view.dialog.fragment.input.text";

    /**
     * Stores an empty answer so the input-text key is always present when onCreateDialog reads it.
     */
    public static CardViewDialogFragment getInstance(String imageUri, String text) {
        CardViewDialogFragment f = new CardViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(CARD_VIEW_DIALOG_FRAGMENT_IMAGE, imageUri);
        args.putString(CARD_VIEW_DIALOG_FRAGMENT_TEXT, text);
        args.putString(CARD_VIEW_DIALOG_FRAGMENT_INPUT_TEXT, "");
        f.setArguments(args);
        return f;
    }

    public static CardViewDialogFragment getInstance(
            String imageUri, String text, String inputText) {
        CardViewDialogFragment f = new CardViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(CARD_VIEW_DIALOG_FRAGMENT_IMAGE, imageUri);
        args.putString(CARD_VIEW_DIALOG_FRAGMENT_TEXT, text);
        args.putString(CARD_VIEW_DIALOG_FRAGMENT_INPUT_TEXT, inputText);
        f.setArguments(args);
        return f;
    }

    /**
     * Do initial creation of fragment
     * @param savedInstanceState - Bundle of saved states
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String imageUri = getArguments().getString(CARD_VIEW_DIALOG_FRAGMENT_IMAGE);
        String cardText = getArguments().getString(CARD_VIEW_DIALOG_FRAGMENT_TEXT);
        String inputText = getArguments().getString(CARD_VIEW_DIALOG_FRAGMENT_INPUT_TEXT);
        // Wrapping the activity in a ContextThemeWrapper makes the builder use the light AppCompat
        // theme instead of the activity's own theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.AppCompatTheme_Light));
        // Inflated with a null root because setView attaches the view to the dialog later, so the
        // layout's root params are not applied here.
        View dialogView = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_fragment_card_view, null);

        // get views
        RichTextView cardTextView = (RichTextView) dialogView.findViewById(
                R.id.dialog_fragment_card_view_text);
        ImageView imageView = (ImageView) dialogView.findViewById(
                R.id.dialog_fragment_card_view_image);

        // divider
        View view = dialogView.findViewById(R.id.dialog_fragment_card_view_divider);

        // input text related views
        OpenSansTextView yourAnswerTv = (OpenSansTextView) dialogView.findViewById(
                R.id.dialog_fragment_card_view_your_answer);
        OpenSansTextView inputTextView = (OpenSansTextView) dialogView.findViewById(
                R.id.dialog_fragment_card_view_input_text);

        // Every section sets its visibility in both branches, so what shows depends only on the
        // arguments and not on defaults in the layout.
        if (StrUtils.isValid(imageUri)) {
            imageView.setVisibility(View.VISIBLE);
            PicUtils.loadImageView(getActivity().getApplicationContext(), imageUri, imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (StrUtils.isValid(cardText)) {
            cardTextView.setVisibility(View.VISIBLE);
            cardTextView.setTextFromHtml(cardText);
        } else {
            cardTextView.setVisibility(View.GONE);
        }

        // The divider and the answer label share the answer's visibility, so both disappear
        // together when no valid answer was passed.
        if (StrUtils.isValid(inputText)) {
            view.setVisibility(View.VISIBLE);
            yourAnswerTv.setVisibility(View.VISIBLE);
            inputTextView.setVisibility(View.VISIBLE);
            inputTextView.setText(inputText);
        } else {
            view.setVisibility(View.GONE);
            yourAnswerTv.setVisibility(View.GONE);
            inputTextView.setVisibility(View.GONE);
        }

        // Chain together various setter methods to set the dialog characteristics
        builder.setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Only dismisses; unlike the other dialogs, nothing is reported back to the
                    // host.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The window size is set here, after the dialog has been created, since the window comes from
     * the dialog built in onCreateDialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not acting as a dialog, so the resize is
        // skipped in that case.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // MATCH_PARENT width lets long card text use the full width, and WRAP_CONTENT height
            // keeps short cards compact.
            dialog.getWindow().setLayout(width, height);
        }
    }
}
