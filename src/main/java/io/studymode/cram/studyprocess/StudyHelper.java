/*
 * Orders card index arrays and keeps saved study progress matched to a set's current cards. The
 * ordering helpers rearrange a slice of an int array in place, either at random or alphabetically
 * by card text. syncStudyingProcess loads the set's current key IDs from the database and syncs
 * the memorize table and then the cram table against them. Both tables still compare against the
 * previously stored ID list, which is replaced only at the end. The UI constants give the mode
 * numbers that the tables' sync methods check.
 */
package io.studymode.cram.studyprocess;

import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.richtext.HtmlFormatHandler;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class StudyHelper {

    // Constant values
    public static final int CARD_ORDER_NORMAL = 0;
    public static final int CARD_ORDER_SHUFFLE = 1;
    public static final int CARD_ORDER_A_TO_Z = 2;
    public static final int UI_STANDARD_TEXT_INPUT_INIT = 2;
    public static final int UI_STANDARD_MARK_RIGHT_WRONG = 1;
    public static final int UI_STANDARD_TEXT_INPUT_FLIP = 3;
    public static final int UI_STANDARD_TEXT_INPUT_RIGHT_NEXT = 4;
    public static final int UI_STANDARD_TEXT_INPUT_NEXT_CARD = 5;
    public static final int UI_STANDARD_TEXT_INPUT_KEYBOARD = 6;


    /**
     * Sorts currentCardOrder from start through end inclusive, by the HTML-stripped, lowercased
     * front or back text. Repeated texts get their position appended so they are not lost. Entries
     * outside the range keep their place.
     */
    public static void getAtoZCardOrder(int[] currentCardOrder, List<CardData> currentCardDataSet, boolean isFront, int start, int end) {
        TreeMap<String, Integer> treeMap = new TreeMap<>();
        for (int a = start; a <= end; a++) {
            if (isFront) {
                String alphabeticString = HtmlFormatHandler.fromHtml(currentCardDataSet.get(currentCardOrder[a]).getFrontStr(),
                        false).toString().toLowerCase();
                if (treeMap.containsKey(alphabeticString))
                    treeMap.put(alphabeticString + " " + a, currentCardOrder[a]);
                else
                    treeMap.put(alphabeticString, currentCardOrder[a]);
            } else {
                String alphabeticString = HtmlFormatHandler.fromHtml(currentCardDataSet.get(currentCardOrder[a]).getBackStr(),
                        false).toString().toLowerCase();
                if (treeMap.containsKey(alphabeticString))
                    treeMap.put(alphabeticString + " " + a, currentCardOrder[a]);
                else
                    treeMap.put(alphabeticString, currentCardOrder[a]);
            }
        }

        Set set = treeMap.entrySet();
        for (Object aSet : set) {
            Map.Entry me = (Map.Entry) aSet;
            currentCardOrder[start] = (Integer) me.getValue();
            start++;
        }
    }

    /**
     * Fisher-Yates shuffle: from the last slot down, each slot swaps with a random slot at or
     * before it. An array of length 0 or 1 is left unchanged.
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
     * start and end are both inclusive. Example: start 2 and end 4 shuffle three values, and
     * everything outside that range stays put.
     */
    public static void shuffleArray(int[] ar, int start, int end) {
        // Copy ar[start..end] into cpIndex
        int[] cpIndex = new int[end - start + 1];
        int cpCounter = 0;
        for (int a = start; a <= end; a++) {
            cpIndex[cpCounter] = ar[a];
            cpCounter++;
        }

        shuffleArray(cpIndex);

        // Copy the shuffled values back into ar[start..end]
        cpCounter = 0;
        for (int a = start; a <= end; a++) {
            ar[a] = cpIndex[cpCounter];
            cpCounter++;
        }


    }

    public static void syncStudyingProcess() {
        // Reads the set ID saved under this key, defaulting to the empty string when none is
        // stored.
        String currentSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        syncStudyingProcess(currentSetId);
    }

    public static void syncStudyingProcess(String setId) {
        List<String> currentKeyIdsOfEntireSet = DatabaseHandler.getInstance().getAllCardKeyIdsBySetId(setId);

        // Passing true skips the database reload, so each table keeps the old stored ID list for
        // its index lookups.
        MemTable memTable = new MemTable(setId, true);
        memTable.sync(currentKeyIdsOfEntireSet);

        CramTable cramTable = new CramTable(setId, true);
        cramTable.sync(currentKeyIdsOfEntireSet);

        // The stored ID list is replaced only after both syncs. Doing it earlier would make the
        // cram sync match positions against the new list.
        StudyPrefs.getInstance().setMemCramCardIds(setId, currentKeyIdsOfEntireSet);
    }

}
