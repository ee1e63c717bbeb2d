/*
 * Converts between the list forms used for study progress and the space- or digit-based strings
 * they are stored in, and builds card orders from round results. Alphabetical ordering works by
 * placing lowercased card text into a TreeMap whose values are card indices, then reading the map
 * back in key order. Round results are lists of small codes per card. The progress helpers follow
 * the codes given in their own comments, and the order builders select positions by those codes.
 */
package io.studymode.cram.studyprocess;

import io.studymode.cram.base.CardViewData;
import io.studymode.cram.data.CardData;
import io.studymode.cram.richtext.HtmlFormatHandler;
import io.studymode.cram.util.StrUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ListUtil {

    /**
     * Sorts every entry of list by the front or back text of the card it points to, and rewrites
     * list in that order.
     */
    public static void getAlphabetizeOrder(List<Integer> list, List<CardData> cardDataList, boolean isFront) {
        TreeMap<String, Integer> treeMap = new TreeMap<>();
        for (int a = 0; a < list.size(); a++) {
            if (isFront) {
                String alphabeticString = cardDataList.get(list.get(a)).getFrontStr().toLowerCase();
                // Equal texts would overwrite each other in the map, so a repeat gets its position
                // appended and sorts right after the first. Example: two "cat" cards at positions
                // 0 and 3 become keys "cat" and "cat 3".
                if (treeMap.containsKey(alphabeticString))
                    treeMap.put(alphabeticString + " " + a, list.get(a));
                else
                    treeMap.put(alphabeticString, list.get(a));
            } else {
                String alphabeticString = cardDataList.get(list.get(a)).getBackStr().toLowerCase();
                if (treeMap.containsKey(alphabeticString))
                    treeMap.put(alphabeticString + " " + a, list.get(a));
                else
                    treeMap.put(alphabeticString, list.get(a));
            }
        }

        Set set = treeMap.entrySet();
        list.clear();
        for (Object aSet : set) {
            Map.Entry me = (Map.Entry) aSet;
            list.add((Integer) me.getValue());
        }
    }

    /**
     * Sorts only positions start up to, but not including, end. cardViewData holds two entries per
     * position: the front at a*2 and the back at a*2+1. HTML is stripped before comparing, and
     * entries outside the range keep their place.
     */
    public static void getAlphabetizeOrder(List<Integer> list, int start, int end, ArrayList<CardViewData> cardViewData, boolean isFront) {
        TreeMap<String, Integer> treeMap = new TreeMap<>();
        for (int a = start; a < end; a++) {
            if (isFront) {
                String alphabeticString = HtmlFormatHandler.fromHtml(cardViewData.get(a * 2).getText(),
                        false).toString().toLowerCase();
                if (treeMap.containsKey(alphabeticString))
                    treeMap.put(alphabeticString + " " + a, list.get(a));
                else
                    treeMap.put(alphabeticString, list.get(a));
            } else {
                String alphabeticString = HtmlFormatHandler.fromHtml(cardViewData.get(a * 2 + 1).getText(),
                        false).toString().toLowerCase();
                if (treeMap.containsKey(alphabeticString))
                    treeMap.put(alphabeticString + " " + a, list.get(a));
                else
                    treeMap.put(alphabeticString, list.get(a));
            }
        }

        Set set = treeMap.entrySet();
        for (Object aSet : set) {
            Map.Entry me = (Map.Entry) aSet;
            list.set(start, (Integer) me.getValue());
            start++;
        }
    }

    public static void finalizeRoundResult(List<Integer> roundResult, List<Integer> currentOrder) {

        // Turns every 3 into 1 and leaves other codes as they are, changing the list in place.
        for (int a = 0; a < roundResult.size(); a++)
            roundResult.set(a, roundResult.get(a) == 3?1:roundResult.get(a));

    }

    /**
     * Counts the cards in each of the five bucket columns; the maze must have at least five
     * columns.
     */
    public static int[] getCurrentBucketsInNum(Maze maze) {
        int[] result = new int[5];
        for (int a = 0; a < 5; a++)
            result[a] = maze.getSumOfColByIndex(a);
        return result;
    }

    public static List<Integer> getCurrentCardOrderFromRoundResult(List<Integer> roundResult) {

        List<Integer> result = new ArrayList<>();

        for (int a = 0; a < roundResult.size(); a++)
            if (roundResult.get(a) == 1)
                result.add(a);

        return result;
    }

    /**
     * Puts positions holding 3 or 0 first, then positions holding 2, and leaves out 1. Example:
     * [2,3,1,0] gives [1,3,0].
     */
    public static List<Integer> getIndexListWithNotPlayValue(List<Integer> roundResult) {

        List<Integer> result = new ArrayList<>();
        for (int a = 0; a < roundResult.size(); a++)
            if (roundResult.get(a) == 3 || roundResult.get(a) == 0)
                result.add(a);
        for (int a = 0; a < roundResult.size(); a++)
            if (roundResult.get(a) == 2)
                result.add(a);

        return result;
    }

    public static List<Integer> getIndexListWithZeroValue(List<Integer> list) {
        List<Integer> result = new ArrayList<>();
        for (int a = 0; a < list.size(); a++)
            if (list.get(a) == 0)
                result.add(a);
        return result;
    }

    /**
     * Writes "right_wrong " with a trailing space. getLevelResultsInList splits this back apart.
     */
    public static String getLevelResultInString(int right, int wrong) {
        // Example: 3 right and 1 wrong gives "3_1 ".
        return right + "_" + wrong + " ";
    }

    public static String getLevelResultInString(String right, String wrong) {
        return right + "_" + wrong + " ";
    }

    /**
     * Example: "3_1 2_2 " gives [["3","1"],["2","2"]]. Java's split drops the trailing empty
     * piece, so the final space adds no entry. Returns null when isValid rejects the input.
     */
    public static List<String[]> getLevelResultsInList(String data) {
        List<String[]> result = new ArrayList<>();
        if (StrUtils.isValid(data)) {
            String[] split = data.split(" ");
            for (String temp : split) {
                String[] tempSplit = temp.split("_");
                result.add(tempSplit);
            }
            return result;
        } else
            return null;
    }

    /**
     * Reads one digit per character, the reverse of getStringFromCharList. Only single-digit
     * values survive a round trip.
     */
    public static List<Integer> getListFromStringChar(String data) {
        if (StrUtils.isValid(data)) {
            List<Integer> result = new ArrayList<>();
            for (int a = 0; a < data.length(); a++)
                result.add(Character.getNumericValue(data.charAt(a)));
            return result;
        } else
            return null;
    }


    /**
     * Reverses getStringFromIndexList: "4 0 2 " gives [4,0,2]. A non-numeric token makes parseInt
     * throw NumberFormatException.
     */
    public static List<Integer> getListFromStringSpace(String data) {
        if (StrUtils.isValid(data)) {
            String[] split = data.split(" ");

            List<Integer> result = new ArrayList<>();
            for (String temp : split) {
                result.add(Integer.parseInt(temp));
            }

            return result;
        } else
            return null;
    }

    public static List<String> getListStringFromStringWithSpace(String data) {
        if (StrUtils.isValid(data)) {
            String[] split = data.split(" ");

            List<String> result = new ArrayList<>();
            Collections.addAll(result, split);
            return result;
        } else
            return null;
    }

    /**
     * A fresh five-entry row that puts a card in bucket 0. A new list is built on each call, so
     * rows added to a maze are never shared.
     */
    public static List<Integer> getOneZerosList() {
        List<Integer> result = new ArrayList<>();
        result.add(1);
        result.add(0);
        result.add(0);
        result.add(0);
        result.add(0);
        return result;
    }

    public static int getProgressViewCurrentPoint(List<Integer> roundResult) {
        // 2 = not play
        // 1 = no mark right wrong
        // 3 = right
        // 0 = wrong
        int result = 0;
        // Counts the cards already marked right (3) or wrong (0).
        for (int r: roundResult) {
            if (r != 3 && r != 0)
                continue;
            result++;
        }
        return result;
    }

    public static int getProgressViewRightPoint(List<Integer> roundResult) {
        // 2 = not play
        // 1 = no mark right wrong
        // 3 = right
        // 0 = wrong
        int result = 0;

        for (int r: roundResult) {
            if (r == 3)
                result++;
        }
        return result;
    }

    /**
     * Joins values with no separator, for example [1,0,0] gives "100". A null list gives the empty
     * string.
     */
    public static String getStringFromCharList(List<Integer> list) {
        String result = "";
        if (list == null)
            return "";
        else {
            for (int t : list) {
                result += t;
            }

            return result;
        }

    }

    /**
     * Each value is followed by a space, so the result always ends in a space unless the list is
     * empty.
     */
    public static String getStringFromIndexList(List<Integer> list) {
        String result = "";
        if (list == null)
            return "";
        for (int t : list)
            result += String.valueOf(t) + " ";

        return result;

    }

    public static String getStringFromStrArrayList(List<String[]> list) {
        String result = "";
        if (list == null)
            return "";
        for (String[] t : list)
            result += getLevelResultInString(t[0], t[1]);

        return result;
    }

    public static String getStringFromStrList(List<String> list) {
        String result = "";
        if (list == null)
            return "";
        for (String t : list)
            result += t + " ";

        return result;

    }

    public static List<Integer> getZeroList(int numOflist) {
        List<Integer> result = new ArrayList<>();
        for (int a = 0; a < numOflist; a++)
            result.add(0);
        return result;
    }

    /**
     * Keeps 1 and turns every other code into 2.
     */
    public static List<Integer> initCurrentRoundResult(List<Integer> roundResult) {

        List<Integer> result = new ArrayList<>();
        for (int r : roundResult) {
            result.add(r == 1 ? 1 : 2);
        }

        return result;
    }


}
