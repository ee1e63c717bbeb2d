/*
 * Holds a grid of single-digit integers with one row per card, used by both study tables. Cram
 * keeps a single 1 per row to mark the card's bucket among five columns, while mem appends one
 * column per level. The grid serializes to its rows of digits joined by spaces and parses that
 * form back. Rows are stored by reference, so a list passed to addRow stays tied to the grid, and
 * the copy constructor shares the whole row list with its source.
 */
package com.sm.android.StudyProcess;

import java.util.ArrayList;
import java.util.List;

public class Maze {
    private List<List<Integer>> maze = new ArrayList<>();
    
    /**
     * Starts with no rows, so getNumOfCols reports 0 and the row and column getters return null.
     */
    public Maze() {
        if(maze != null) {
            maze.clear();
        }
        else {
            maze = new ArrayList<List<Integer>>();
        }
    }
    
    /**
     * Shares the row list rather than copying it, so an edit through either Maze shows in both.
     */
    public Maze(Maze another) {
        this.maze = another.maze;
    }
    
    /**
     * Parses the getSerialize form: "10000 01000 " gives rows [1,0,0,0,0] and [0,1,0,0,0], and the
     * trailing space adds no row because split drops trailing empty strings.
     */
    public Maze(String data) {
        this.maze.clear();
        String str[] = data.split(" ");
        for(String s : str) {
            List<Integer> row = getListFromString(s);
            addRow(row);
        }
    }
    
    public boolean isEmpty() {
        return this.maze.isEmpty();
    }
    
    public List<Integer> getRowByIndex(int index) {
        // Returns null only when there are no rows; an index outside a non-empty grid throws.
        return this.maze.isEmpty() ? null : this.maze.get(index);
    }
    
    /**
     * original col from the first row to the last row of maze
     * @param index - cram: 0 ~ 4; mem: can be any
     * @return - a vertical list with 1,0
     */
    public List<Integer> getColByIndex(int index) {
        // With no rows the loop never runs, so null is returned rather than an empty list.
        List<Integer> col = this.maze.isEmpty() ? null : new ArrayList<Integer>();
        for (List<Integer> row : this.maze) {
            col.add(row.get(index));
        }
        return col;
    }
    
    public int getNumOfCols() {
        // The width is read from the first row alone, which assumes all rows are the same length.
        return !this.maze.isEmpty() ? this.maze.get(0).size() : 0;
    }
    
    public void addRow(List<Integer> newRow) {
        this.maze.add(newRow);
    }
    
    /**
     * On an empty grid each value starts its own row, so [1,0] gives rows [1] and [0]. Otherwise
     * value i is appended to row i, so newCol needs at least one entry per row.
     */
    public void addCol(List<Integer> newCol) {
        if (this.maze.size() == 0) {
            for (int i : newCol) {
                List<Integer> row = new ArrayList<Integer>();
                row.add(i);
                maze.add(row);
            }
        }else {
            for(int i=0; i<this.maze.size(); i++) {
                this.maze.get(i).add(newCol.get(i));
            }
        }
    }
    
    public void setCel(int rowIndex, int colIndex, int value) {
        this.maze.get(rowIndex).set(colIndex, value);
    }
    
    private List<Integer> getListFromString(String s) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < s.length(); i++) {
            result.add(Character.getNumericValue(s.charAt(i)));
        }
        return result;
    }
    
    /**
     * Rows [1,0,0,0,0] and [0,1,0,0,0] give "10000 01000 ".
     */
    public String getSerialize() {
        String s = "";
        for (List<Integer> row : this.maze) {
            s += ListUtil.getStringFromCharList(row) + " ";
        }
        return s;
    }
    
    /**
     * Keeps the first colCount entries of each row, so colCount 2 turns 1011 into 10; each kept
     * row is a subList view of the old row.
     */
    public void removeMulColsFromIndex(int colCount){
        int index = 0;
        for(List<Integer> level : maze){
            this.maze.set(index, level.subList(0, colCount));
            index++;
        }
    }
    
    /**
     * get the rows in a col of the maze
     * @param index - cram: 0 ~ 4, mem: any
     * @return - result - a sum of the rows
     */
    public int getSumOfColByIndex(int index) {
        int result = 0;
        for (List<Integer> row : this.maze) {
            result += row.get(index);
        }
        return result;
    }
    
    /**
     * Returns the first of buckets 0 to 4 that holds a card, and 0 when none does.
     */
    public int getLowestBucketHasCards(){
        int result = 0;
        for(int i=0; i<5; i++){
            if(getSumOfColByIndex(i) > 0){
                result = i;
                break;
            }
        }
        return result;
    }
    
    /**
     * Lists the rows with a 1 in the given column, in ascending row order, e.g. column 01 over two
     * rows gives [1].
     */
    public List<Integer> getCurrentCardOrderInNormalOrderByIndex(int index){
        List<Integer> col = getColByIndex(index);
        List<Integer> result = new ArrayList<>();
        
        for(int i=0; i<col.size(); i++){
            if(col.get(i) == 1) {
                result.add(i);
            }
        }
        
        return result;
    }
    
    /**
     * Discards all rows and puts numOfCards fresh cards in bucket 0.
     */
    public void initCramBuckets(int numOfCards) {
        this.maze.clear();
        for (int i = 0; i < numOfCards; i++) {
            this.maze.add(ListUtil.getOneZerosList());
        }
    }
}
