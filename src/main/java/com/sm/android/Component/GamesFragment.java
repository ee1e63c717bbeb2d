/*
 * Shows the games screen with two entries, game choice 0 for jewel and 1 for stellar; each entry
 * can be clicked through its layout or its button. onResume recomputes three things: network
 * availability, whether the current study set has a URL, and the endpoint taken from that URL's
 * last path segment. It then shows either an error overlay or the stellar overlay. The click
 * handlers read those fields later, so a launch reflects the state from the most recent onResume.
 * startGameActivity opens the game, or the login-for-game activity when no access token is saved,
 * and passes the choice and endpoint as extras.
 */
package com.sm.android.Component;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sm.android.Activity.GameActivity;
import com.sm.android.Activity.LoginGameActivity;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.SetData;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.App;
import com.sm.android.Utils.StrUtils;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

public class GamesFragment extends Fragment {
    private String endPoint;
    private OpenSansTextView gamesBlockLayout ;
    private OpenSansTextView stellarBlockLayout ;
    private boolean isStellarAvailable = false ;
    private boolean isNetworkAvailable = false ;
    private boolean isGameAvailable = false ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_games, container, false);
        RelativeLayout jewelLayout = (RelativeLayout) rootView.findViewById(R.id.jewel_play_now_layout) ;
        jewelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The jewel entry has no per-game flag, so only the checks inside
                // startGameActivity gate it.
                startGameActivity(0, endPoint) ;
            }
        });
        OpenSansTextView jewelBtn = (OpenSansTextView) rootView.findViewById(R.id.jewel_play_now_btn) ;
        jewelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGameActivity(0, endPoint) ;
            }
        });
        RelativeLayout stellarLayout  = (RelativeLayout)  rootView.findViewById(R.id.stellar_play_now_layout) ;
        stellarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stellar clicks do nothing until onResume has found stellar available for the
                // current set.
                if (isStellarAvailable) {
                    startGameActivity(1, endPoint);
                }
            }
        });
        OpenSansTextView stellarBtn = (OpenSansTextView) rootView.findViewById(R.id.stellar_play_now_btn) ;
        stellarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStellarAvailable) {
                    startGameActivity(1, endPoint);
                }
            }
        });
        stellarBlockLayout = (OpenSansTextView) rootView.findViewById(R.id.stellar_block_layout) ;
        gamesBlockLayout = (OpenSansTextView) rootView.findViewById(R.id.games_block_layout) ;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        String errorMsg = null ;
        isNetworkAvailable = App.getInstance().isNetworkAvailable()  ;
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "") ;
        SetData setData = DatabaseHandler.getInstance().getSetData(setId) ;
        if (StrUtils.isValid(setData.getUrl())) {
            isGameAvailable = true ;
            // The endpoint is the last '/'-separated piece. For example, 'a/b/123' splits into
            // three pieces and endPoint becomes '123'.
            String[] s = setData.getUrl().split("/") ;
            if (s.length > 0) {
                endPoint = s[s.length-1] ;
            }
        }
        else {
            isGameAvailable = false ;
        }
        // A network failure takes precedence: with no network, the set error is not shown even
        // when the set also lacks a URL.
        if (!isNetworkAvailable) {
            errorMsg = getString(R.string.game_error_network_not_available) ;
        }
        else if(!isGameAvailable) {
            errorMsg = getString(R.string.game_error_set_not_available) ;
        }

        if (errorMsg != null) {
            gamesBlockLayout.setVisibility(View.VISIBLE); ;
            gamesBlockLayout.setText(errorMsg) ;
            stellarBlockLayout.setVisibility(View.GONE);

        }
        else {
            gamesBlockLayout.setVisibility(View.GONE); ;
            // Stellar availability is queried only when there is no error. The stellar overlay is
            // hidden when stellar is available and covers the entry otherwise.
            isStellarAvailable = DatabaseHandler.getInstance().isStellarAvailable(setId) ;
            if(isStellarAvailable) {
                stellarBlockLayout.setVisibility(View.GONE);
            }
            else {
                stellarBlockLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startGameActivity(int gameChoice, String endPoint) {
        // All three conditions come from the latest onResume. If any one fails, the click is
        // ignored without feedback.
        if (StrUtils.isValid(endPoint) && isNetworkAvailable && isGameAvailable) {
            Intent intent = new Intent(getActivity(), GameActivity.class);
            // Without a saved access token, the same two extras go to LoginGameActivity instead of
            // GameActivity.
            if (SharedPrefs.getInstance().getString("cram.access.token", "").isEmpty()) {
                intent = new Intent(getActivity(), LoginGameActivity.class);
            }
            intent.putExtra("game.choice.activity", gameChoice);
            intent.putExtra("game.end.point", endPoint);
            startActivity(intent);
        }
    }
}
