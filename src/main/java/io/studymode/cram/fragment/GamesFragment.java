/*
 * Lets the user launch one of two games for the set currently being studied. onResume checks the
 * network, loads that set from DatabaseHandler, takes endPoint from the last segment of the set's
 * URL and shows or hides two notice views. The click listeners set up in onCreateView pass a game
 * choice and endPoint to startGameActivity, which checks network and set availability again. It
 * then opens GameActivity, or NoAuthGameActivity when no access token is stored.
 */
package io.studymode.cram.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.studymode.cram.R;

import io.studymode.cram.activity.GameActivity;
import io.studymode.cram.activity.NoAuthGameActivity;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.SetData;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.App;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.view.OpenSansTextView;

public class GamesFragment extends Fragment {

    /**
     * Last path segment of the current set's URL, updated on each onResume.
     */
    private String endPoint;

    private OpenSansTextView stellarBlockLayout;
    private OpenSansTextView gamesBlockLayout;

    /**
     * All three flags are recomputed in onResume and checked at click time.
     */
    private boolean isStellarAvailable = false;
    private boolean isNetworkAvailable = false;
    private boolean isGameAvailable = false;

    private void startGameActivity(int gameChoice, String endPoint) {
        if(!StrUtils.isValid(endPoint)) {
            return;
        }

        // These checks repeat here, so a click still does nothing when a notice is showing.
        if(!isNetworkAvailable || !isGameAvailable) {
            return;
        }

        Intent intent = new Intent(getActivity(), GameActivity.class);
        final String token = SharedPrefs.getInstance().getString("cram.access.token", "");
        // An empty stored token means no signed-in user, so the no-auth game activity is used.
        if(token.isEmpty()){
            intent = new Intent(getActivity(), NoAuthGameActivity.class);
        }

        intent.putExtra("game.choice.activity", gameChoice);
        intent.putExtra("game.end.point", endPoint);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_games, container, false);

        RelativeLayout jewelPlayNowLayout = (RelativeLayout) view.findViewById(R.id.jewel_play_now_layout);
        // Both jewel views launch choice 0.
        jewelPlayNowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGameActivity(0, endPoint);
            }
        });

        OpenSansTextView jewelPlyNowBtn = (OpenSansTextView) view.findViewById(R.id.jewel_play_now_btn);
        jewelPlyNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGameActivity(0, endPoint);
            }
        });

        RelativeLayout blastPlayNowLayout = (RelativeLayout) view.findViewById(R.id.stellar_play_now_layout);
        blastPlayNowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both stellar views launch choice 1 only when isStellarAvailable is set. That
                // flag keeps its old value while a notice is shown, but startGameActivity then
                // refuses anyway.
                if(isStellarAvailable) {
                    startGameActivity(1, endPoint);
                }
            }
        });

        OpenSansTextView blastPlayNowBtn = (OpenSansTextView) view.findViewById(R.id.stellar_play_now_btn);
        blastPlayNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isStellarAvailable) {
                    startGameActivity(1, endPoint);
                }
            }
        });

        stellarBlockLayout = (OpenSansTextView) view.findViewById(R.id.stellar_block_layout);
        gamesBlockLayout = (OpenSansTextView) view.findViewById(R.id.games_block_layout);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        isNetworkAvailable = App.getInstance().isNetworkAvailable();
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        SetData setData = DatabaseHandler.getInstance().getSetData(setId);

        if(StrUtils.isValid(setData.getUrl())){
            isGameAvailable = true;
            // String.split drops trailing empty strings, so "a/b/c/" yields "c"; a URL made only
            // of slashes yields no segments and leaves endPoint unchanged.
            String[] segments = setData.getUrl().split("/");
            if (segments.length > 0) {
                endPoint = segments[segments.length - 1];
            }
        } else {
            isGameAvailable = false;
        }

        String netWorkMsg = null;
        if(!isNetworkAvailable){
            netWorkMsg = getString(R.string.game_error_network_not_available);
        }else if(!isGameAvailable){
            netWorkMsg = getString(R.string.game_error_set_not_available);
        }

        // A network or set message hides the stellar notice and shows the message, with the
        // network message taking priority.
        if(netWorkMsg != null) {
            gamesBlockLayout.setVisibility(View.VISIBLE);
            gamesBlockLayout.setText(netWorkMsg);
            stellarBlockLayout.setVisibility(View.GONE);
        }else {
            gamesBlockLayout.setVisibility(View.GONE);
            // The stellar notice is visible exactly when stellar is unavailable for this set.
            isStellarAvailable = DatabaseHandler.getInstance().isStellarAvailable(setId);
            if(isStellarAvailable) {
                stellarBlockLayout.setVisibility(View.GONE);
            }else {
                stellarBlockLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
