/*
 * Static helpers that convert study state between integer lists and the digit or space-separated
 * strings kept in preferences. They also derive card orders and counts from round results and from
 * a Maze. Parsers return null for input that StrUtils.isValid rejects, and string builders return
 * an empty string for a null list. Several builders end each item with a space, which split(" ")
 * drops again on parsing. Round results hold one integer code per card position, and the order and
 * progress helpers pick positions by those codes.
 */
package com.sm.android.StudyProcess;

import com.sm.android.Base.CardViewData;
import com.sm.android.Data.CardData;
import com.sm.android.Utils.StrUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ListUtil {
    /**
     * One cram row, 10000, meaning the card is in bucket 0 of five. Each call builds a new list,
     * so rows edited later with setCel never share storage.
     */
    public static List<Integer> getOneZerosList(){
        List<Integer> row = new ArrayList<>();
        row.add(1);
        row.add(0);
        row.add(0);
        row.add(0);
        row.add(0);
        return row;
    }
    
    /**
     * Used for mem rows of cards that are new after a sync; a count of zero or less gives an empty
     * list.
     */
    public static List<Integer> getZeroList(int numOfZero) {
        List<Integer> row = new ArrayList<>();
        for (int i = 0; i < numOfZero; i++) {
            row.add(0);
        }
        return row;
    }
    
    /**
     * Each character becomes one entry, so "1020" gives [1,0,2,0]; values must be single digits to
     * survive a round trip through getStringFromCharList.
     */
    public static List<Integer> getListFromStringChar(String s){
        List<Integer> list = null;
        if(StrUtils.isValid(s)){
            list = new ArrayList<>();
            for(int i=0; i < s.length(); i++){
                list.add(Character.getNumericValue(s.charAt(i)));
            }
        }
        
        return list;
    }
    
    /**
     * Reverses getStringFromIndexList: "3 0 12 " gives [3,0,12]. A doubled or leading space yields
     * an empty token, and Integer.parseInt throws NumberFormatException on it.
     */
    public static List<Integer> getListFromStringSpace(String data){
        List<Integer> list = null;
        if(StrUtils.isValid(data)){
            String str[] = data.split(" ");
            list = new ArrayList<>();
            
            for(String s : str){
                list.add(Integer.parseInt(s));
            }
        }
        
        return list;
    }
    
    public static List<String> getListStringFromStringWithSpace(String data){
        List<String> list = null;
        if(StrUtils.isValid(data)){
            String str[] = data.split(" ");
            list = new ArrayList<>();
            Collections.addAll(list, str);
        }
        
        return list;
    }
    
    /**
     * Parses the right_wrong pairs written by getLevelResultInString, e.g. "3_1 0_2 " gives
     * [["3","1"],["0","2"]]; a token without an underscore gives a one-element array.
     */
    public static List<String[]> getLevelResultsInList(String data){
        List<String[]> list = new ArrayList<>();
        if(StrUtils.isValid(data)){
            String str[] = data.split(" ");
            for(String s : str){
                String result[] = s.split("_");
                list.add(result);
            }
        }else {
            list = null;
        }
        return list;
    }
    
    /**
     * 
     * @param list - char list
     * @return String - list to string with 1 0
     */
    public static String getStringFromCharList(List<Integer> list){
        // Digits are joined with no separator, so [1,0,0,0,0] gives "10000", the row form Maze
        // parses.
        String s = "";
        if(list != null){
            for(int i : list){
                s += i;
            }
        }
        
        return s;
    }
    
    public static String getStringFromStrList(List<String> list) {
        String s = "";
        if (list != null) {
            for (String e : list) {
                s += e + " ";
            }
        }

        return s;
    }
    
    /**
     * Each array needs at least two entries; ["3","1"] and ["0","2"] give "3_1 0_2 ", the form
     * getLevelResultsInList reads back.
     */
    public static String getStringFromStrArrayList(List<String[]> listStrings) {
        String s = "";
        if (listStrings != null) {
            for (String[] strings : listStrings) {
                s += ListUtil.getLevelResultInString(strings[0], strings[1]);
            }
        }
        return s;
    }
    
    public static String getLevelResultInString(int right, int wrong){
        return right + "_" + wrong + " ";
    }
    
    public static String getLevelResultInString(String right, String wrong){
        return right + "_" + wrong + " ";
    }
    
    /**
     * [3,0,12] gives "3 0 12 ", which getListFromStringSpace parses back.
     */
    public static String getStringFromIndexList(List<Integer> list){
        String s = "";
        if(list != null){
            for(int i : list){
                s += String.valueOf(i) + " ";
            }
        }
        
        return s;
    }
    
    /**
     * Returns the positions holding 0, e.g. [1,0,2,0] gives [1,3].
     */
    public static List<Integer> getIndexListWithZeroValue(List<Integer> list){
        List<Integer> ss=new ArrayList<Integer>();
        
        for(int i=0; i< list.size();i++){
            if(list.get(i)==0){
                ss.add(i);
            }
        }
        return ss;  
    }
    
    /**
     * Positions holding 3 or 0 come first in ascending order, then positions holding 2, and
     * positions holding 1 are left out: [2,0,1,3] gives [1,3,0].
     */
    public static List<Integer> getIndexListWithNotPlayValue(List<Integer> list) {
        List<Integer> ss = new ArrayList<Integer>();

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == 3 || list.get(i) == 0) {
                ss.add(i);
            }
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == 2) {
                ss.add(i);
            }
        }

        return ss;
    }
    
    /**
     * Sorts the whole order by lowercased front or back text through a TreeMap. The first card
     * with a given text keeps the plain key, and later ones get " " plus their position, so fronts
     * "b","a","a" at positions 0,1,2 become keys "b","a","a 2" and sort as positions 1, 2, 0.
     */
    public static void getAlphabetizeOrder(List<Integer> currentCardOrder, List<CardData> setCardDatas, boolean isFrontFirst){
        
        Map<String, Integer> map = new TreeMap<String, Integer>();
        for (int i = 0; i < currentCardOrder.size(); i++) {
        	//handle duplicates
        	if (isFrontFirst) {
        		String frontStr = setCardDatas.get(currentCardOrder.get(i)).getFrontStr().toLowerCase();
        		if (map.containsKey(frontStr)) {
        			// The suffix keeps a duplicate text from replacing the earlier card's entry,
        			// which would drop that card from the order.
        			map.put(frontStr + " " + i, currentCardOrder.get(i));
        		} else {
        			map.put(frontStr, currentCardOrder.get(i));
        		}
        	} else {
        		String backStr = setCardDatas.get(currentCardOrder.get(i)).getBackStr().toLowerCase();
        		if (map.containsKey(backStr)) {
        			map.put(backStr + " " + i, currentCardOrder.get(i));
        		} else {
        			map.put(backStr, currentCardOrder.get(i));
        		}
        	}
        }

        Set<Map.Entry<String, Integer>> set = map.entrySet();
        // Clearing is safe only here, after the map already holds every card index.
        currentCardOrder.clear();
        for(Map.Entry<String, Integer> entry : set) {
        	currentCardOrder.add(entry.getValue());
        }
    }
    
    /**
     * Sorts only the positions from progressViewCurrentPoint up to, but not including,
     * progressViewMaxPoint, so positions before the current point keep their places. Card i's
     * front text is at cardViewDatas index 2*i and its back text at 2*i+1, and sorted values are
     * written back starting at progressViewCurrentPoint.
     */
    public static void getAlphabetizeOrder(List<Integer> currentCardOrder, int progressViewCurrentPoint, int progressViewMaxPoint, ArrayList<CardViewData> cardViewDatas, boolean isFrontFirst) {
        Map<String, Integer> map = new TreeMap<String, Integer>();
        for (int i = progressViewCurrentPoint; i < progressViewMaxPoint; i++) {
        	//handle duplicates
        	if (isFrontFirst) {
        		if (map.containsKey(cardViewDatas.get(i * 2).getText().toLowerCase())) {
        			map.put(cardViewDatas.get(i * 2).getText().toLowerCase() + " " + i, currentCardOrder.get(i));
        		} else {
        			map.put(cardViewDatas.get(i * 2).getText().toLowerCase(), currentCardOrder.get(i));
        		}
			
        	} else {
        		//have to keep front with back
        		if (map.containsKey(cardViewDatas.get(i * 2 + 1).getText().toLowerCase())) {
        			map.put(cardViewDatas.get(i * 2 + 1).getText().toLowerCase() + " " + i, currentCardOrder.get(i));
        		} else {
        			map.put(cardViewDatas.get(i * 2 + 1).getText().toLowerCase(), currentCardOrder.get(i));
        		}	
        	}
        }
        
        Set<Map.Entry<String, Integer>> set = map.entrySet();
        int k = progressViewCurrentPoint;
        for (Map.Entry<String, Integer> entry : set) {
            currentCardOrder.set(k, entry.getValue());
            k++;
        }
    }
    
    /**
     * Turns every 3 in the current round result into 1
     * 1 = right, 2 = wrong
     */
    public static void finalizeRoundResult(List<Integer> currentRoundResult, List<Integer> prevRoundResult) {
        for (int i = 0; i < currentRoundResult.size(); i++) {
            currentRoundResult.set(i, currentRoundResult.get(i) == 3 ? 1 : currentRoundResult.get(i));
        }
    }
    
    /**
     * Counts the cards in each of the five buckets; rows 10000, 01000 and 10000 give [2,1,0,0,0].
     * Every row needs at least five entries.
     */
    public static int[] getCurrentBucketsInNum(Maze maze) {
        int[] results = new int[5];
        for (int i = 0; i < 5; i++) {
            results[i] = maze.getSumOfColByIndex(i);
        }
        return results;
    }
    
    /**
     * Gets the initial currentRoundResult from the previous round result
     * 1 = right, 2 = wrong
     * @param prevRoundResult - the result of the last round data
     * @return - result - a list with 1 2 to indicate the current round result of the list, used with currentCardOrder
     */
    public static List<Integer> initCurrentRoundResult(List<Integer> prevRoundResult){
        List<Integer> result = new ArrayList<>();
        
        for(int i : prevRoundResult) {
            result.add(i == 1 ? 1 : 2);
        }
        
        return result;
    }
    
    /**
     * Counts the entries holding 3 or 0: [3,0,1,2] gives 2.
     */
    public static int getProgressViewCurrentPoint(List<Integer> currentRoundResult){
        int result = 0;
        
        for(int i : currentRoundResult){
            if(i == 3 || i == 0){
                result++;
            }
        }
        
        return result;
    }
    
    /**
     * Counts only the 3s, so it never exceeds getProgressViewCurrentPoint for the same list.
     */
    public static int getProgressViewRightPoint(List<Integer> currentRoundResult){
        int result = 0;
        
        for(int i : currentRoundResult){
            if(i == 3){
                result++;
            }
        }
        
        return result;
    }
    
    /**
     * Returns the positions holding 1, in ascending order: [1,2,1,3] gives [0,2].
     */
    public static List<Integer> getCurrentCardOrderFromRoundResult(List<Integer> currentRoundResult) {
        List<Integer> result = new ArrayList<>();

        for (int i = 0; i < currentRoundResult.size(); i++) {
            if (currentRoundResult.get(i) == 1) {
                result.add(i);
            }
        }

        return result;
    }
}
