/*
 * Shows an empty card form whose fields only report taps. Every tappable view calls the hosting
 * activity's onAddCard with a code for its field, and the handling is left to the activity. The
 * host is captured as the listener in onAttach, which runs before onCreateView, so the click
 * handlers can use it. The fragment itself keeps no card data.
 */
package io.studymode.cram.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.studymode.cram.R;

import io.studymode.cram.view.OpenSansTextView;

/**
 * The fragment that is used for adding cards.
 */
public class AddCardFragment extends Fragment {

    /**
     * The hosting activity implements this callback; fieldType is the code of the tapped field,
     * using the codes listed below.
     */
    public interface OnListener {
        void onAddCard(int fieldType);
    }

    /**
     * Set only in onAttach, and only when the context is an Activity; otherwise it stays null, and
     * the click handlers depend on it being set.
     */
    private OnListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // During startup, check if parent or context implements callback interface.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // The cast throws for a host that does not implement OnListener; it is rethrown
                // with the host's name so the failure points at that activity.
                mListener = (OnListener) activity;
            } catch (ClassCastException e) {
                // The hosting parent must implement this. If not, then throw an error.
                throw new ClassCastException(activity.toString() + " must implement OnListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_card, container, false);

        /**
         * Add card button.
         */
        LinearLayout addCard = (LinearLayout) rootView.findViewById(R.id.add_card_btn);
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The general add button reports 0, the same code as tapping the front field, so
                // the host cannot tell these two taps apart.
                mListener.onAddCard(0);
            }
        });

        /**
         * Field indicator icons, hidden at start.
         */
        ImageView frontIv = (ImageView) rootView.findViewById(R.id.front_iv);
        ImageView backIv = (ImageView) rootView.findViewById(R.id.back_iv);
        ImageView hintIv = (ImageView) rootView.findViewById(R.id.hint_iv);
        // Hidden here without any condition, and nothing in this fragment shows them again.
        frontIv.setVisibility(View.GONE);
        backIv.setVisibility(View.GONE);
        hintIv.setVisibility(View.GONE);

        /**
         * Each field tells the listener which field was tapped:
         * 0 front, 1 back, 2 hint, 3 front image, 4 back image, 5 hint image.
         */
        // Text Input Fields.
        OpenSansTextView frontEt = (OpenSansTextView) rootView.findViewById(R.id.front_et);
        OpenSansTextView backEt = (OpenSansTextView) rootView.findViewById(R.id.back_et);
        OpenSansTextView hintEt = (OpenSansTextView) rootView.findViewById(R.id.hint_et);

        // These fields have only click listeners attached, so a tap is reported to the host and
        // the fragment takes no typed input itself.
        frontEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddCard(0);
            }
        });

        backEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddCard(1);
            }
        });

        hintEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddCard(2);
            }
        });

        // Image Capture Fields.
        ImageView frontImageBtn = (ImageView) rootView.findViewById(R.id.front_image_btn);
        ImageView backImageBtn = (ImageView) rootView.findViewById(R.id.back_image_btn);
        ImageView hintImageBtn = (ImageView) rootView.findViewById(R.id.hint_image_btn);

        // The image buttons use codes 3 to 5, each offset by 3 from its text field; for example,
        // the back image sends 4, and 4 minus 3 gives 1, the back field.
        frontImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddCard(3);
            }
        });

        backImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddCard(4);
            }
        });

        hintImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddCard(5);
            }
        });

        return rootView;
    }
}
