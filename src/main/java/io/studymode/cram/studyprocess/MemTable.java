/*
 * Holds per-level memorize results for one set, plus the current card order and round result,
 * loaded from and saved to StudyPrefs under the set ID. A Maze stores one row per card. addLevel
 * appends one column per level, getLastLevel reads the newest column, and
 * removeAllResultsFromIndex cuts levels off. sync lines rows and results up with a new list of
 * card key IDs, and it reads the stored ID list that is also used by the cram table.
 */
package io.studymode.cram.studyprocess;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.studymode.cram.base.StudyMode;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.util.StrUtils;

import java.util.ArrayList;
import java.util.List;

public class MemTable {

    private Maze maze;
    private String setId;
    private List<Integer> currentCardOrder = new ArrayList<>();
    private List<Integer> currentRoundResult = new ArrayList<>();


    /**
     * When cardIdsLoaded is false, the key IDs are fetched from the database and overwrite the
     * shared memorize/cram ID list.
     */
    public MemTable(String setId, boolean cardIdsLoaded) {

        this.setId = setId;

        String serializedMaze = StudyPrefs.getInstance().getMemMaze(setId);
        if (StrUtils.isValid(serializedMaze))
            maze = new Maze(serializedMaze);
        else
            maze = new Maze();

        if (!cardIdsLoaded) {
            List<String> cardKeyIds = DatabaseHandler.getInstance().getAllCardKeyIdsBySetId(setId);
            StudyPrefs.getInstance().setMemCramCardIds(setId, cardKeyIds);
        }

        currentCardOrder = StudyPrefs.getInstance().getMemCardOrder(setId);

        currentRoundResult = StudyPrefs.getInstance().getMemCurrentRoundResult(setId);
    }

    /**
     * level needs one entry per card already in the maze; on an empty maze, it creates the rows.
     */
    public void addLevel(List<Integer> level) {
        maze.addCol(level);
    }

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

    /**
     * The column count comes from the first row. With no rows this returns null.
     */
    public List<Integer> getLastLevel() {

        int lastIndex = maze.getNumOfCols() - 1;
        if (lastIndex < 0)
            return null;
        else
            return maze.getColByIndex(lastIndex);

    }

    public void persistMaze() {
        String data = maze.getSerialize();
        StudyPrefs.getInstance().setMemMaze(setId, data);
    }

    /**
     * Keeps levels 0 through startIndex-1 and saves the shortened maze at once. Unlike moves, this
     * change needs no separate persistMaze call.
     */
    public void removeAllResultsFromIndex(int startIndex) {
        maze.removeMulColsFromIndex(startIndex);
        StudyPrefs.getInstance().setMemMaze(setId, maze.getSerialize());
    }

    public void sync(List<String> currentKeyIdsOfEntireSet) {
        // oldMaze shares the old rows; maze is reassigned, not cleared, so the old rows stay
        // readable.
        Maze oldMaze = new Maze(maze);
        maze = new Maze();
        List<String> cramKeyIds = StudyPrefs.getInstance().getMemCramCardIds(setId);
        List<Integer> newResults = new ArrayList<>();

        try {
            if (cramKeyIds != null && currentRoundResult != null) {
                for (String keyId : currentKeyIdsOfEntireSet) {
                    int index = cramKeyIds.indexOf(keyId);
                    // A new card gets a row of zeros as wide as the old maze and result 2.
                    // Example: with 3 levels recorded, it gets [0,0,0].
                    if (index == -1) {
                        if (!oldMaze.isEmpty())
                            maze.addRow(ListUtil.getZeroList(oldMaze.getNumOfCols()));
                        newResults.add(2);
                    } else {
                        // Known cards keep the row and result from their old position, so deleted
                        // cards drop out and order follows the new key list.
                        if (!oldMaze.isEmpty())
                            maze.addRow(oldMaze.getRowByIndex(index));
                        newResults.add(currentRoundResult.get(index));
                    }
                }

                Gson gson = new GsonBuilder().create();
                StudyMode studyModeCurr = gson.fromJson(StudyPrefs.getInstance().getMemModeData(), StudyMode.class);

                // In UI modes 3 to 5, if the card at the progress point was deleted, the mode
                // resets to 1 or 2 depending on isMarkRightWrong.
                if (studyModeCurr.getCurrentUImode() == 3 || studyModeCurr.getCurrentUImode() == 5
                        || studyModeCurr.getCurrentUImode() == 4) {
                    if (!currentKeyIdsOfEntireSet.contains(cramKeyIds.get(currentCardOrder.get(
                            studyModeCurr.getProgressViewCurrentPoint())))) {
                        if (studyModeCurr.isMarkRightWrong())
                            studyModeCurr.setCurrentUImode(1);
                        else
                            studyModeCurr.setCurrentUImode(2);

                        StudyPrefs.getInstance().setMemModeData(gson.toJson(studyModeCurr));
                    }

                }
            }

            // If the stored IDs or round result are missing, the loop is skipped and an empty maze
            // and empty results are saved.
            persistMaze();

            StudyPrefs.getInstance().setMemCurrentRoundResult(setId, newResults);
            // Unlike the cram table, only the stored order is cleared; the currentCardOrder field
            // keeps its old value.
            StudyPrefs.getInstance().setMemCardOrder(setId, "");
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            // Any index or null failure wipes all memorize data instead of saving a partial state.
            StudyPrefs.getInstance().clearAllMemDataForSafety();
        }
    }
}
