/*
 * Defines card-order and UI-state codes, shuffling and alphabetical-ordering helpers for int
 * arrays, and the entry point that fits saved study progress to a set's current cards. A sync
 * builds both tables without refreshing the stored id list. Each table then remaps its state, and
 * only after that are the new ids stored.
 */
package com.sm.android.StudyProcess;

import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Prefs.SharedPrefs;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class StudyHelper {
    //card order
    public static final int CARD_ORDER_NORMAL = 0;
    public static final int CARD_ORDER_SHUFFLE = 1;
    public static final int CARD_ORDER_A_TO_Z = 2;

    //UI modes(if there is mark w/r mode)
    public static final int UI_STANDARD_MARK_RIGHT_WRONG = 1;
    
    //UI standard states
    public static final int UI_STANDARD_TEXT_INPUT_INIT = 2;//no Flip and next card status
    /**
     * sync in both tables treats states 3, 4 and 5 as text-input states tied to the card on
     * screen, and falls back to 1 or 2 when that card is removed.
     */
    public static final int UI_STANDARD_TEXT_INPUT_FLIP = 3;
    public static final int UI_STANDARD_TEXT_INPUT_RIGHT_NEXT = 4;
    public static final int UI_STANDARD_TEXT_INPUT_NEXT_CARD = 5;
    public static final int UI_STANDARD_TEXT_INPUT_KEYBOARD = 6;
    
    /**
     * Fisher–Yates shuffle in place, with a new Random on each call; arrays of length 0 or 1 are
     * left unchanged.
     */
    public static void shuffleArray(int[] ar) {
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
          // Simple swap
            int a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }
    
    /**
     * Both bounds are inclusive: left 1 and right 3 shuffle a[1..3] and leave the rest. right must
     * be at least left - 1, or the temp array size is negative and allocation throws.
     */
    public static void shuffleArray(int[] a, int mLeftIndex, int mRightIndex) {
        int[] temp = new int[mRightIndex - mLeftIndex + 1];
        int j = 0;
        for (int i = mLeftIndex; i <= mRightIndex; i++) {
            temp[j] = a[i];
            j++; 
        }
        shuffleArray(temp);
        j = 0;
        for (int i = mLeftIndex; i <= mRightIndex; i++) {
            a[i] = temp[j];
            j++;
        }
    }
    
    /**
     * Get a to z card order for the current card order between leftIndex and rightIndex
     */
    public static void getAtoZCardOrder(int[] currentCardOrder, List<CardData> setCardDatas, boolean isFrontFirst, int leftIndex, int rightIndex) {
        Map<String, Integer> map = new TreeMap<String, Integer>();
        for (int i = leftIndex; i <= rightIndex; i++) {
            //handle duplicates
            if (isFrontFirst) {
                String frontStr = setCardDatas.get(currentCardOrder[i]).getFrontStr().toLowerCase();
                if (map.containsKey(frontStr)) {
                    map.put(frontStr + " " + i, currentCardOrder[i]);
                } else {
                    map.put(frontStr, currentCardOrder[i]);
                }
            } else {
                String backStr = setCardDatas.get(currentCardOrder[i]).getBackStr().toLowerCase();
                if (map.containsKey(backStr)) {
                    map.put(backStr + " " + i, currentCardOrder[i]);
                } else {
                    map.put(backStr, currentCardOrder[i]);
                }
            }
        }
        int k = leftIndex;
        Set<Map.Entry<String, Integer>> set = map.entrySet();
        for (Map.Entry<String, Integer> entry : set) {
            currentCardOrder[k] = entry.getValue();
            k++;
        }
    }
    
    /**
     * Call this to sync the StudyingProcess from db key ids 
     */
    public static void syncStudyingProcess(){
        // Uses the set id saved for cram studying and syncs that set.
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        syncStudyingProcess(setId);
    }
    
    public static void syncStudyingProcess(String setId) {
        List<String> newIds = DatabaseHandler.getInstance().getAllCardKeyIdsBySetId(setId);
        // isSync true keeps the stored old id list intact for both tables to read.
        MemTable memTable = new MemTable(setId, true);
        memTable.sync(newIds);
        
        CramTable cramTable = new CramTable(setId, true);
        cramTable.sync(newIds);
        
        // This must run after both syncs, since each reads the stored list as its old ids. Written
        // earlier, every id would match its own new position and rows would be paired with the
        // wrong cards.
        StudyPrefs.getInstance().setMemCramCardIds(setId, newIds);
    }
}
