/*
 * Tracks which of five buckets each card of one set sits in during cram study, along with the
 * current card order and round result, all loaded from and saved to StudyPrefs under the set ID. A
 * Maze holds one row per card, with a 1 in the column of the card's bucket. moveCardToBucket
 * changes that Maze only in memory, so persistMaze must follow for a move to be saved. sync lines
 * the rows and round result up with a new list of card key IDs and must run before the stored ID
 * list is replaced.
 */
package io.studymode.cram.studyprocess;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.studymode.cram.base.StudyMode;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.util.StrUtils;

import java.util.ArrayList;
import java.util.List;

public class CramTable {

    private Maze maze;
    private String setId;
    private List<Integer> currentCardOrder = new ArrayList<>();
    private List<Integer> currentRoundResult = new ArrayList<>();


    /**
     * When cardIdsLoaded is false, the set's key IDs are read from the database and stored as the
     * list that sync later matches against. A saved maze string is parsed; otherwise the maze
     * starts with no rows.
     */
    public CramTable(String setId, boolean cardIdsLoaded) {

        this.setId = setId;

        String serializedMaze = StudyPrefs.getInstance().getCramMaze(setId);
        if (StrUtils.isValid(serializedMaze))
            maze = new Maze(serializedMaze);
        else
            maze = new Maze();


        if (!cardIdsLoaded) {
            List<String> cardKeyIds = DatabaseHandler.getInstance().getAllCardKeyIdsBySetId(setId);
            StudyPrefs.getInstance().setMemCramCardIds(setId, cardKeyIds);
        }

        currentCardOrder = StudyPrefs.getInstance().getCramCardOrder(setId);

        currentRoundResult = StudyPrefs.getInstance().getCramCurrentRoundResult(setId);


    }

    public List<Integer> getBucketStatus(int index) {
        return maze.getColByIndex(index);
    }

    /**
     * Returns null for both a missing and an empty order, so callers need only one check.
     */
    public List<Integer> getCurrentCardOrder() {
        if (currentCardOrder == null)
            return null;
        if (currentCardOrder.size() == 0)
            return null;
        else
            return currentCardOrder;
    }

    public List<Integer> getCurrentRoundResult() {
        if (currentRoundResult == null)
            return null;
        if (currentRoundResult.size() == 0)
            return null;
        else
            return currentRoundResult;
    }

    public Maze getMaze() {
        return maze;
    }

    /**
     * A right answer moves the card up one bucket and a wrong one sends it back to bucket 0.
     * Example: card 2 in bucket 1, answered right, clears cell (2,1) and sets (2,2).
     * fromBucketIndex must be below the last column.
     */
    public void moveCardToBucket(int cardIndex, int fromBucketIndex, boolean right) {
        if (right) {
            maze.setCel(cardIndex, fromBucketIndex, 0);
            maze.setCel(cardIndex, fromBucketIndex + 1, 1);
        } else {
            maze.setCel(cardIndex, fromBucketIndex, 0);
            maze.setCel(cardIndex, 0, 1);
        }
    }

    public void persistMaze() {
        String data = maze.getSerialize();
        StudyPrefs.getInstance().setCramMaze(setId, data);
    }

    public void sync(List<String> currentKeyIdsOfEntireSet) {
        // oldMaze shares the old row list. Because maze is reassigned rather than cleared, the old
        // rows stay readable through oldMaze.
        Maze oldMaze = new Maze(maze);
        maze = new Maze();
        List<String> cramKeyIds = StudyPrefs.getInstance().getMemCramCardIds(setId);
        List<Integer> newResults = new ArrayList<>();
        int lowestBucketHasCards = StudyPrefs.getInstance().getCramCurrentBucketNum();

        try {
            if (cramKeyIds != null && currentRoundResult != null) {
                for (String keyId : currentKeyIdsOfEntireSet) {
                    int index = cramKeyIds.indexOf(keyId);
                    // A key missing from the stored list is a newly added card: it starts in
                    // bucket 0, with result 1 only when the current bucket number is 0.
                    if (index == -1) {
                        if (!oldMaze.isEmpty())
                            maze.addRow(ListUtil.getOneZerosList());
                        if (lowestBucketHasCards == 0)
                            newResults.add(1);
                        else
                            newResults.add(0);
                    } else {
                        // Known cards keep the row and result from their old position, so rows
                        // follow the new key order and deleted cards drop out.
                        if (!oldMaze.isEmpty())
                            maze.addRow(oldMaze.getRowByIndex(index));
                        newResults.add(currentRoundResult.get(index));
                    }
                }


                Gson gson = new GsonBuilder().create();
                StudyMode studyModeCurr = gson.fromJson(StudyPrefs.getInstance().getCramModeData(), StudyMode.class);

                // In UI modes 3 to 5, if the card at the progress point is gone, the mode falls
                // back to 1 or 2.
                if (studyModeCurr.getCurrentUImode() == 3 || studyModeCurr.getCurrentUImode() == 5
                        || studyModeCurr.getCurrentUImode() == 4) {
                    if (!currentKeyIdsOfEntireSet.contains(cramKeyIds.get(currentCardOrder.get(
                            studyModeCurr.getProgressViewCurrentPoint())))) {
                        if (studyModeCurr.isMarkRightWrong())
                            studyModeCurr.setCurrentUImode(1);
                        else
                            studyModeCurr.setCurrentUImode(2);

                        StudyPrefs.getInstance().setCramModeData(gson.toJson(studyModeCurr));

                    }

                }
            }

            // If the stored IDs or the round result are missing, the loop is skipped and an empty
            // maze and empty results are saved.
            persistMaze();

            StudyPrefs.getInstance().setCramCurrentRoundResult(setId, newResults);
            currentRoundResult = newResults;

            StudyPrefs.getInstance().clearCurrentCramCardOrder();
            currentCardOrder = new ArrayList<>();
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            // A bad old position or a null anywhere wipes all cram data instead of saving a
            // partial state.
            StudyPrefs.getInstance().clearAllCramDataForSafety();
        }
    }
}
