/*
 * Keeps the cram study state for one card set: a Maze with one row per card and five bucket
 * columns, plus the saved card order and round result, all loaded from and saved to StudyPrefs by
 * set id. The constructor loads the saved maze or starts with an empty one. Outside a sync, it
 * also records the set's current database key ids as the reference list that sync later matches
 * against. moveCardToBucket only edits the maze in memory, so persistMaze must run afterwards to
 * keep the change.
 */
package com.sm.android.StudyProcess;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sm.android.Base.StudyMode;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Utils.StrUtils;

import java.util.ArrayList;
import java.util.List;

public class CramTable {
    /**
     * Entries are card positions in the stored id list, in play order; sync reads the entry at
     * progressViewCurrentPoint to find the card on screen.
     */
    private List<Integer> currentCardOrder = new ArrayList<Integer>();//This is used for traversing the cards
    private List<Integer> currentRoundResult = new ArrayList<Integer>();//1 = right, 2 = wrong
    private String setId;
    private Maze maze;
    
    /**
     * Pass isSync true before calling sync: it skips overwriting the stored id list with the
     * database ids, and sync needs that list unchanged as its old ids.
     */
    public CramTable(String setId, boolean isSync){
        this.setId = setId;
        String mazeData = StudyPrefs.getInstance().getCramMaze(setId);
        if(StrUtils.isValid(mazeData)){
            maze = new Maze(mazeData);
        } else {
            maze = new Maze();
        }
        if(!isSync) {
            List<String> ids = DatabaseHandler.getInstance().getAllCardKeyIdsBySetId(setId);
            StudyPrefs.getInstance().setMemCramCardIds(setId, ids);
        }
        
        currentCardOrder = StudyPrefs.getInstance().getCramCardOrder(setId);
        currentRoundResult = StudyPrefs.getInstance().getCramCurrentRoundResult(setId);
    }
    
    public void persistMaze(){
        String mazeData = maze.getSerialize();
        StudyPrefs.getInstance().setCramMaze(setId, mazeData);
    }
    
    public Maze getMaze(){
        return maze;
    }
    
    public List<Integer> getCurrentCardOrder(){
        // An empty saved order comes back as null, so callers test one case for missing and empty;
        // a null list also stays null.
        return currentCardOrder != null && currentCardOrder.size() == 0 ? null : currentCardOrder;
    }
    
    public List<Integer> getCurrentRoundResult(){
        return currentRoundResult != null && currentRoundResult.size() == 0 ? null : currentRoundResult;
    }
    
    /**
     * One entry per card in row order, 1 when that card sits in the given bucket; null when the
     * maze has no rows.
     */
    public List<Integer> getBucketStatus(int currentBucketNum){
        return maze.getColByIndex(currentBucketNum);
    }
    
    /**
     * Each row keeps a single 1 that marks the card's bucket. A right answer moves it up one
     * bucket, e.g. card 3 in bucket 2 goes from 00100 to 00010, and a wrong answer sends it back
     * to 10000. Rows have five entries, so on a right answer currentBucketNum + 1 must be at most
     * 4.
     */
    public void moveCardToBucket(int cardIndex, int currentBucketNum, boolean isAnswerRight){
        if(isAnswerRight){
            maze.setCel(cardIndex, currentBucketNum, 0);
            maze.setCel(cardIndex, currentBucketNum + 1, 1);
        } else {
            // The clear comes before the set, so for a card already in bucket 0 the row still ends
            // with its 1 in bucket 0.
            maze.setCel(cardIndex, currentBucketNum, 0);
            maze.setCel(cardIndex, 0, 1);
        }
    }
    
    /**
     * Sync the CramTable when the db updated
     * @param newIds - current card ids from db
     */
    public void sync(List<String> newIds) {
        // oldMaze shares the current row list, and the field then gets a fresh empty Maze, so the
        // old rows stay readable while new ones are built.
        Maze oldMaze = new Maze(maze);
        maze = new Maze();
        
        List<String> oldIds = StudyPrefs.getInstance().getMemCramCardIds(setId);
        List<Integer> newCurrentRoundResult = new ArrayList<Integer>();
        int currentCramBucket = StudyPrefs.getInstance().getCramCurrentBucketNum();
        try {
            // If either list is null, no rows or results are added, and the steps below save an
            // empty maze and an empty round result.
            if (oldIds != null && currentRoundResult != null) {
                // Rows are rebuilt in newIds order: old ids [a,b,c] and new ids [c,d] give rows
                // [old row of c, 10000], and c keeps its old round-result entry.
                for (String id : newIds) {
                    int index = oldIds.indexOf(id);
                    if(index != -1) {
                        // Rows are added only when the old maze had rows, so a set that was never
                        // crammed keeps an empty maze, while the round result still gets one entry
                        // per new id.
                        if(!oldMaze.isEmpty()){
                            maze.addRow(oldMaze.getRowByIndex(index));
                        }
                        newCurrentRoundResult.add(currentRoundResult.get(index));
                    }else {
                        if(!oldMaze.isEmpty()) {
                            maze.addRow(ListUtil.getOneZerosList());
                        }
                        // A card new to the set gets round result 1 when the saved cram bucket is
                        // 0, and 0 otherwise.
                        if(currentCramBucket == 0){
                            newCurrentRoundResult.add(1);
                        } else {
                            newCurrentRoundResult.add(0);
                        }
                    }
                }
                //change the UI mode if the current card is not in the new db anymore
                Gson gson = new GsonBuilder().create();
                StudyMode cramMode = gson.fromJson(StudyPrefs.getInstance().getCramModeData(), StudyMode.class);
                if(cramMode.getCurrentUImode() == StudyHelper.UI_STANDARD_TEXT_INPUT_FLIP
                        || cramMode.getCurrentUImode() == StudyHelper.UI_STANDARD_TEXT_INPUT_NEXT_CARD
                        || cramMode.getCurrentUImode() == StudyHelper.UI_STANDARD_TEXT_INPUT_RIGHT_NEXT) {
                    // The card on screen is found through the old order and the old ids; if it is
                    // gone from newIds, the saved mode drops back to the mark-right-wrong or
                    // text-input start state.
                    int indexOfCurrentCard = currentCardOrder.get(cramMode.getProgressViewCurrentPoint());
                    String idOfCurrentCard = oldIds.get(indexOfCurrentCard);
                    if(!newIds.contains(idOfCurrentCard)) {
                        //change UI
                        if(cramMode.isMarkRightWrong()){
                            cramMode.setCurrentUImode(StudyHelper.UI_STANDARD_MARK_RIGHT_WRONG);
                        } else {
                            cramMode.setCurrentUImode(StudyHelper.UI_STANDARD_TEXT_INPUT_INIT);
                        }
                        StudyPrefs.getInstance().setCramModeData(gson.toJson(cramMode));
                    }
                }
            }
            // The card order is cleared after the save because its positions refer to the old id
            // list.
            persistMaze();
            StudyPrefs.getInstance().setCramCurrentRoundResult(setId, newCurrentRoundResult);
            //clear cramCardOrder
            StudyPrefs.getInstance().clearCurrentCramCardOrder();
        }catch(IndexOutOfBoundsException | NullPointerException e) {
            //just set it empty
            StudyPrefs.getInstance().clearAllCramDataForSafety();
        }
    }
}
