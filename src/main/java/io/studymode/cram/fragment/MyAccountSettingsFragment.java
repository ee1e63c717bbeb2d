/*
 * Builds the account settings screen from the settings layout. Three rows send a GaTracker event
 * and then open the e-mail, password and default card mode screens. Three text views show the app
 * version, the user's display name from SharedPrefs and a label for the account type read from the
 * "cram.user.type" int. A screen view is reported to GaTracker each time the view is created, just
 * before it is returned.
 */
package io.studymode.cram.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.studymode.cram.R;
import io.studymode.cram.activity.ChangePasswordActivity;
import io.studymode.cram.activity.FlashcardOptionsActivity;
import io.studymode.cram.activity.UpdateEmailActivity;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.App;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.view.OpenSansTextView;

/**
 * Account settings: change e-mail, change password, default card mode, app version and
 * account type.
 */
public class MyAccountSettingsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings_account, container, false);
        OpenSansTextView tv = (OpenSansTextView) rootView.findViewById(R.id.change_email);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row reports an event first and then opens its screen with an explicit
                // intent built from the hosting activity.
                GaTracker.sendEvent(2131558546, 2131558477, 0);
                Intent intent = new Intent(getActivity(), UpdateEmailActivity.class);
                startActivity(intent);
            }
        });
        tv = (OpenSansTextView) rootView.findViewById(R.id.change_password);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(2131558546, 2131558429, 0);
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });
        tv = (OpenSansTextView) rootView.findViewById(R.id.default_card_mode);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two rows, this event passes a non-zero third argument.
                GaTracker.sendEvent(2131558546, 2131558439,
                        2131558672);
                Intent intent = new Intent(getActivity(), FlashcardOptionsActivity.class);
                startActivity(intent);
            }
        });
        tv = (OpenSansTextView) rootView.findViewById(R.id.app_version);
        // The version name comes from the App singleton and replaces whatever text the layout
        // holds.
        tv.setText(App.getInstance().getAppVersionName());
        tv = (OpenSansTextView) rootView.findViewById(R.id.account);
        tv.setText(SharedPrefs.getInstance().getUserDisplayName());
        tv = (OpenSansTextView) rootView.findViewById(R.id.account_type_tv);
        // Type 0, which is also the default when the key is absent, hides the label. Types 1 and 2
        // both show the admin text and 3 shows the gold text, while any other value leaves the
        // layout's own text in place.
        int accountType = SharedPrefs.getInstance().getInt("cram.user.type", 0);
        switch (accountType) {
            case 0:
                tv.setVisibility(View.GONE);
                break;

            case 1:
            case 2:
                tv.setText(R.string.account_status_admin_text);
                break;

            case 3:
                tv.setText(R.string.account_status_gold_text);
                break;
        }
        // Sent on every onCreateView, so recreating the fragment's view reports the screen again.
        GaTracker.sendScreenView(2131558708);
        return rootView;

    }
}
