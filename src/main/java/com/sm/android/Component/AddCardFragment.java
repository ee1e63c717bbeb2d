/*
 * Shows an empty card-entry screen whose tappable areas all report to the host activity through
 * OnListener.onAddCard with a side code. onAttach stores the activity as the listener before
 * onCreateView wires the click handlers. Each tap forwards a fixed code: the text fields give 0 to
 * 2, the image buttons 3 to 5, and the add button 0. The fragment keeps no card data itself; the
 * host decides what to do for each code.
 */
package com.sm.android.Component;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

public class AddCardFragment extends Fragment {
    /**
     * Set in onAttach from the host activity and read by every click handler below.
     */
    private OnListener mListener;

    public interface OnListener {
        void onAddCard(int cardSide); // cardSide: 0..2 - front/back/hint text, 3..5 - front/back/hint image
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public AddCardFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_card, container, false);
        // The general add button sends the same code as tapping the front text, 0, so the host
        // cannot tell the two taps apart.
        final LinearLayout addCardBtn = (LinearLayout) rootView.findViewById(R.id.add_card_btn);
        addCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddCard(0);
            }
        });

        ImageView frontIv = (ImageView) rootView.findViewById(R.id.front_iv);
        ImageView backIv = (ImageView) rootView.findViewById(R.id.back_iv);
        ImageView hintIv = (ImageView) rootView.findViewById(R.id.hint_iv);

        // All three image previews are hidden on creation, and nothing in this class shows them
        // again.
        frontIv.setVisibility(View.GONE);
        backIv.setVisibility(View.GONE);
        hintIv.setVisibility(View.GONE);

        OpenSansTextView frontEt = (OpenSansTextView) rootView.findViewById(R.id.front_et);
        OpenSansTextView backEt = (OpenSansTextView) rootView.findViewById(R.id.back_et);
        OpenSansTextView hintEt = (OpenSansTextView) rootView.findViewById(R.id.hint_et);

        // Each text field sends its own side code: front 0, back 1, hint 2.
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

        ImageView frontImageBtn = (ImageView) rootView.findViewById(R.id.front_image_btn);
        ImageView backImageBtn = (ImageView) rootView.findViewById(R.id.back_image_btn);
        ImageView hintImageBtn = (ImageView) rootView.findViewById(R.id.hint_image_btn);

        // The image buttons keep the same side order offset by 3: front 3, back 4, hint 5.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host does not implement OnListener, this fails at attach time with a message
            // naming the activity, rather than on the first tap.
            mListener = (OnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListener");
        }
    }
}
