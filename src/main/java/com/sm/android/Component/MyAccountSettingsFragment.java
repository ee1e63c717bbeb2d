/*
 * Builds the account settings screen. Three rows start the update-email or change-password
 * activities, or sign out through the host MainActivity, and each row logs an analytics event
 * first. A text view shows the app version name, and a screen view is sent each time the view is
 * created.
 */
package com.sm.android.Component;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sm.android.Activity.ChangePasswordActivity;
import com.sm.android.Activity.MainActivity;
import com.sm.android.Activity.UpdateEmailActivity;
import com.sm.android.Utils.App;
import com.sm.android.Utils.GaTracker;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

public class MyAccountSettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_settings, container, false);

        getActivity().getApplicationContext();
        OpenSansTextView updateEmailRl = (OpenSansTextView) rootView.findViewById(R.id.account_settings_update_email_rl) ;
        updateEmailRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes 0 in the label position, as the change-password row does. The sign-out
                // row passes a label resource instead.
                GaTracker.sendEvent(R.string.cat_features, R.string.action_update_email, 0);
                Intent intent = new Intent(getActivity(), UpdateEmailActivity.class);
                startActivity(intent);
            }
        });

        OpenSansTextView changePasswordRl = (OpenSansTextView) rootView.findViewById(R.id.account_settings_change_password_rl) ;
        changePasswordRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_change_password, 0);
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        OpenSansTextView signOutRl = (OpenSansTextView) rootView.findViewById(R.id.account_settings_sign_out_rl) ;
        signOutRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GaTracker.sendEvent(R.string.cat_sign_out, R.string.action_sign_out, R.string.label_account_settings);
                // The cast requires the host to be MainActivity; any other host throws
                // ClassCastException on click. The actual sign-out work is left to
                // handleSignOutRequest.
                MainActivity mainActivity = (MainActivity) getActivity() ;
                mainActivity.handleSignOutRequest();
            }
        });

        OpenSansTextView appVersionTv = (OpenSansTextView) rootView.findViewById(R.id.app_version_tv) ;
        // The version name comes from the App singleton.
        appVersionTv.setText(App.getInstance().getAppVersionName());

        // Sent from onCreateView, so it fires each time the view is rebuilt, not on every resume.
        GaTracker.sendScreenView(R.string.screen_account_settings);
        return rootView;
    }
}
