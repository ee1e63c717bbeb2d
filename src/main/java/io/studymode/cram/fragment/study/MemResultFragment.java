/*
 * Shows the overall memorize results as a list, one row per round, built from the right and wrong
 * pairs StudyPrefs returns from getMemLevelResults. Tapping a row rewinds to that round. Row 0
 * clears the maze and all level results. A later row trims the stored results, both in StudyPrefs
 * and in the set's MemTable, to the rounds before it. Either way the host then shows that round.
 * The fragment records itself as memorize screen 2 for restoring, and malformed stored results
 * send the host to onStartOverMemorizeForSafety.
 */
package io.studymode.cram.fragment.study;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.studymode.cram.R;

import io.studymode.cram.adapter.RoundResultsListAdapter;
import io.studymode.cram.base.RoundResultsData;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.studyprocess.ListUtil;
import io.studymode.cram.studyprocess.MemTable;
import io.studymode.cram.studyprocess.StudyPrefs;
import io.studymode.cram.util.GaTracker;

import java.util.List;

public class MemResultFragment extends Fragment {
    private OnListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (OnListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_overall_results, 1);
        View rootView = inflater.inflate(R.layout.fragment_mem_result, container, false);
        // 2 equals MemWrapperFragment.FRAGMENT_MEM_RESULT.
        ModePrefs.getInstance().putCurrentFragOfMem(2);
        RelativeLayout restartBtn = (RelativeLayout) rootView.findViewById(R.id.button_start_over);
        restartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start over clears the same data as tapping the first row, then asks for round 0.
                StudyPrefs.getInstance().clearCurrentMemMaze();
                StudyPrefs.getInstance().clearCurrentMemLevelResults();
                mListener.onShowMemorizeRoundWithIndex(0);
            }
        });
        // Get the ListView
        ListView listview_results = (ListView) rootView.findViewById(R.id.listview_studymode_results);
        RoundResultsListAdapter roundResultsListAdapter = new RoundResultsListAdapter(getActivity().getApplicationContext());
        // Read the right and wrong result of each round
        final List<String[]> levelResultList = StudyPrefs.getInstance().getMemLevelResults();
        try {
            for (int i = 0; i < levelResultList.size(); i++) {
                int right = Integer.parseInt(levelResultList.get(i)[0]);
                int wrong = Integer.parseInt(levelResultList.get(i)[1]);
                // Add a row to the ListView to show the result per round
                roundResultsListAdapter.addItem(new RoundResultsData(i + 1, right, wrong));
            }
            listview_results.setAdapter(roundResultsListAdapter);
            listview_results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // position is zero-based and is passed unchanged as the round index, so the
                    // first row replays round index 0.
                    if (position == 0) {
                        // Reset
                        StudyPrefs.getInstance().clearCurrentMemMaze();
                        StudyPrefs.getInstance().clearCurrentMemLevelResults();
                    } else {
                        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
                        MemTable memTable = new MemTable(setId, false);
                        // Removes the stored results from the tapped round onward for the current
                        // set.
                        memTable.removeAllResultsFromIndex(position);
                        // subList(0, position) keeps only earlier rounds: tapping position 2 keeps
                        // entries 0 and 1, so the third round is replayed with the first two kept.
                        String newMemLevelResults = ListUtil.getStringFromStrArrayList(levelResultList.subList(0, position));
                        StudyPrefs.getInstance().setMemLevelResults(newMemLevelResults);
                    }
                    mListener.onShowMemorizeRoundWithIndex(position);
                }
            });
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            mListener.onStartOverMemorizeForSafety();
        } catch (IndexOutOfBoundsException e) {
            mListener.onStartOverMemorizeForSafety();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.onLightOnRequest();
    }

    public interface OnListener {
        void onLightOnRequest();

        void onStartOverMemorizeForSafety();

        void onShowMemorizeRoundWithIndex(int memModeRoundNum);
    }
}
