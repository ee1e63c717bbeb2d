/*
 * Builds the account settings screen. Three rows each send a GaTracker event and then open their
 * own activity. Two labels are filled from stored values: the app version comes from App, and the
 * display name and membership type come from SharedPrefs. The stored membership number decides
 * whether the type label is hidden and which text it shows. A screen view is reported every time
 * the view is created.
 */
package io.studymode.cram.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.studymode.cram.R;

import io.studymode.cram.activity.ChangePasswordActivity;
import io.studymode.cram.activity.FlashcardOptionsActivity;
import io.studymode.cram.activity.UpdateEmailActivity;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.App;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.view.OpenSansTextView;

public class AccountSettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_account_settings, container, false);

        // Update Email row.
        OpenSansTextView updateEmail = (OpenSansTextView) rootView.findViewById(R.id.account_settings_update_email_rl);
        updateEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_update_email, 0);

                // getActivity() supplies the context for the intent, so this relies on the
                // fragment still being attached when the row is tapped.
                Intent intent = new Intent(getActivity(), UpdateEmailActivity.class);
                startActivity(intent);
            }
        });

        // Change Password row.
        OpenSansTextView changePassword = (OpenSansTextView) rootView.findViewById(R.id.account_settings_change_password_rl);
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_change_password, 0);

                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        // Flashcard Options row.
        OpenSansTextView flashcardOptions = (OpenSansTextView) rootView.findViewById(R.id.account_settings_flashcard_options);
        flashcardOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Unlike the other two rows, which pass 0, this one passes
               // R.string.label_account_settings as the third argument.
               GaTracker.sendEvent(R.string.cat_features, R.string.action_flashcard_options, R.string.label_account_settings);

                Intent intent = new Intent(getActivity(), FlashcardOptionsActivity.class);
                startActivity(intent);
            }
        });

        // App version.
        OpenSansTextView appVersion = (OpenSansTextView) rootView.findViewById(R.id.app_version_tv);
        appVersion.setText(App.getInstance().getAppVersionName());

        // Update user id view.
        OpenSansTextView userId = (OpenSansTextView) rootView.findViewById(R.id.account_settings_user_id_tv);
        userId.setText(SharedPrefs.getInstance().getUserDisplayName());

        // Update member type view: 0 hides it, 1 and 2 are free, 3 is premium.
        OpenSansTextView memberType = (OpenSansTextView) rootView.findViewById(R.id.account_settings_member_type_tv);
        // The key "cram.user.type" defaults to 0 when nothing is stored, so a user with no saved
        // type has the label hidden.
        int memberNum = SharedPrefs.getInstance().getInt("cram.user.type", 0);
        // Values outside 0 to 3 match no case, which leaves the label visible with whatever text
        // the layout gave it.
        switch (memberNum) {
            case 0:
                memberType.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
                memberType.setText(R.string.common_free_member);
                break;
            case 3:
                memberType.setText(R.string.common_premium_member);
                break;
        }

        // This is sent from onCreateView, so it fires again whenever the view is re-created, not
        // only on the first visit.
        GaTracker.sendScreenView(R.string.screen_account_settings);

        return rootView;
    }
}
