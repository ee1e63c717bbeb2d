/*
 * Keeps the memorize study state for one card set: a Maze with one row per card and one column per
 * level result, plus the saved card order and round result, loaded from and saved to StudyPrefs by
 * set id. The constructor works like CramTable's and writes the same stored card id list, which
 * sync reads as its old ids. addLevel changes only the in-memory maze until persistMaze runs,
 * while removeAllResultsFromIndex trims and saves at once. sync remaps rows and round results onto
 * the new id order.
 */
package com.sm.android.StudyProcess;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sm.android.Base.StudyMode;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Utils.StrUtils;

import java.util.ArrayList;
import java.util.List;

public class MemTable {
    private List<Integer> currentCardOrder = new ArrayList<Integer>();
    private List<Integer> currentRoundResult = new ArrayList<Integer>();
    private String setId;
    private Maze maze;
    
    /**
     * setMemCramCardIds is shared with CramTable, so building either table with isSync false
     * replaces the reference ids for both. Pass true before sync so the old ids survive.
     */
    public MemTable(String setId, boolean isSync) {
        this.setId = setId;
        String mazeData = StudyPrefs.getInstance().getMemMaze(setId);
        if(StrUtils.isValid(mazeData)){
            maze = new Maze(mazeData);
        } else {
            maze = new Maze();
        }
        if(!isSync) {
            List<String> ids = DatabaseHandler.getInstance().getAllCardKeyIdsBySetId(setId);
            StudyPrefs.getInstance().setMemCramCardIds(setId, ids);
        }
        currentCardOrder = StudyPrefs.getInstance().getMemCardOrder(setId);
        currentRoundResult = StudyPrefs.getInstance().getMemCurrentRoundResult(setId);
    }
    
    public void persistMaze(){
        String mazeData = maze.getSerialize();
        StudyPrefs.getInstance().setMemMaze(setId, mazeData);
    }
    
    public List<Integer> getCurrentCardOrder(){
        // An empty saved order comes back as null; a null one stays null.
        return currentCardOrder != null && currentCardOrder.size() == 0 ? null : currentCardOrder;
    }
    
    public List<Integer> getCurrentRoundResult(){
        return currentRoundResult != null && currentRoundResult.size() == 0 ? null : currentRoundResult;
    }
    
    /**
     * Returns the newest level as one entry per card; with no columns lastLevel is -1 and null is
     * returned.
     */
    public List<Integer> getLastLevel(){
        int lastLevel = maze.getNumOfCols() - 1;
        return lastLevel < 0 ? null : maze.getColByIndex(lastLevel);
    }
    
    /**
     * levelResult needs one entry per card in row order; the new column stays in memory until
     * persistMaze runs.
     */
    public void addLevel(List<Integer> levelResult){
        maze.addCol(levelResult);
    }
    
    /**
     * Keeps the first index levels of each row, so index 2 drops every level from the third on,
     * and the trimmed grid is saved at once.
     */
    public void removeAllResultsFromIndex(int index){
        maze.removeMulColsFromIndex(index);
        StudyPrefs.getInstance().setMemMaze(setId, maze.getSerialize());
    }
    
    /**
     * Sync the MemTable when the db updated
     * @param newIds - current card ids from db
     */
    public void sync(List<String> newIds) {
        // oldMaze keeps the shared rows while the field is replaced with an empty grid to rebuild.
        Maze oldMaze = new Maze(maze);
        maze = new Maze();
        
        List<String> oldIds = StudyPrefs.getInstance().getMemCramCardIds(setId);
        List<Integer> newCurrentRoundResult = new ArrayList<Integer>();
        
        try {
            if (oldIds != null && currentRoundResult != null) {
                for (String id : newIds) {
                    // A kept id brings its old row and round result. A new id gets result 2 and a
                    // zero row as wide as the old grid, e.g. [0,0,0] after three levels.
                    int index = oldIds.indexOf(id);
                    //not exists -> add it is wrong
                    if(index != -1) {
                        // Rows are added only when the old grid had rows, so an empty grid stays
                        // empty.
                        if(!oldMaze.isEmpty()){
                            maze.addRow(oldMaze.getRowByIndex(index));
                        }
                        newCurrentRoundResult.add(currentRoundResult.get(index));
                    }else {
                        if(!oldMaze.isEmpty()) {
                            maze.addRow(ListUtil.getZeroList(oldMaze.getNumOfCols()));
                        }
                        newCurrentRoundResult.add(2);
                    }
                }
                
                // If a text-input state was showing a card that is now removed, the saved mode
                // falls back to the mark-right-wrong or text-input start state.
                Gson gson = new GsonBuilder().create();
                StudyMode memMode = gson.fromJson(StudyPrefs.getInstance().getMemModeData(), StudyMode.class);
                if(memMode.getCurrentUImode() == StudyHelper.UI_STANDARD_TEXT_INPUT_FLIP
                        || memMode.getCurrentUImode() == StudyHelper.UI_STANDARD_TEXT_INPUT_NEXT_CARD
                        || memMode.getCurrentUImode() == StudyHelper.UI_STANDARD_TEXT_INPUT_RIGHT_NEXT) {
                    int indexOfCurrentCard = currentCardOrder.get(memMode.getProgressViewCurrentPoint());
                    String idOfCurrentCard = oldIds.get(indexOfCurrentCard);
                    if(!newIds.contains(idOfCurrentCard)) {
                        //change UI
                        if(memMode.isMarkRightWrong()){
                            memMode.setCurrentUImode(StudyHelper.UI_STANDARD_MARK_RIGHT_WRONG);
                        } else {
                            memMode.setCurrentUImode(StudyHelper.UI_STANDARD_TEXT_INPUT_INIT);
                        }
                        StudyPrefs.getInstance().setMemModeData(gson.toJson(memMode));
                    }
                }
            }
            persistMaze();
            StudyPrefs.getInstance().setMemCurrentRoundResult(setId, newCurrentRoundResult);
            // The card order is saved as an empty string because its positions refer to the old id
            // list.
            StudyPrefs.getInstance().setMemCardOrder(setId, "");
        }catch(IndexOutOfBoundsException | NullPointerException e) {
            //just set it empty
            StudyPrefs.getInstance().clearAllMemDataForSafety();
        }
    }
}
