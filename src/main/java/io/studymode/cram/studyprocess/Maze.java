/*
 * Stores a grid of small integers with one row per card, as a list of rows; the column count is
 * taken from the first row. Cram tables use five bucket columns holding a single 1, while memorize
 * tables add one column per level. getSerialize and the String constructor convert the grid to and
 * from text: each row becomes a run of digits, and rows are separated by spaces. Every column read
 * assumes all rows have at least that many entries.
 */
package io.studymode.cram.studyprocess;

import java.util.ArrayList;
import java.util.List;

public class Maze {

    private List<List<Integer>> maze;

    public Maze() {
        maze = new ArrayList<>();
        if (maze != null)
            maze.clear();
        else
            maze = new ArrayList<>();
    }

    /**
     * Example: "10000 01000 " gives two rows, one in bucket 0 and one in bucket 1. split drops the
     * trailing empty piece, and each character must be a single digit.
     */
    public Maze(String memMaze) {
        maze = new ArrayList<>();
        maze.clear();
        String[] memMazeStrs = memMaze.split(" ");
        for (String r : memMazeStrs) {
            List<Integer> row = getListFromString(r);
            addRow(row);

        }

    }

    /**
     * The row list is shared with oldMaze rather than copied, so changes made through either
     * object affect both.
     */
    public Maze(Maze oldMaze) {
        maze = new ArrayList<>();
        maze = oldMaze.maze;
    }

    private List<Integer> getListFromString(String rowStr) {
        List<Integer> row = new ArrayList<>();
        for (int c = 0; c < rowStr.length(); c++) {
            row.add(Character.getNumericValue(rowStr.charAt(c)));
        }
        return row;
    }

    /**
     * The first call creates one row per value. Later calls append to each row, so newCol needs at
     * least as many entries as there are rows.
     */
    public void addCol(List<Integer> newCol) {
        if (maze.size() == 0) {
            // it's first col
            for (int i : newCol) {
                List<Integer> temp = new ArrayList<>();
                temp.add(i);
                maze.add(temp);
            }
        } else {
            // it's not first col
            for (int rowIndex = 0; rowIndex < maze.size(); rowIndex++) {
                maze.get(rowIndex).add(newCol.get(rowIndex));
            }
        }
    }

    public void addRow(List<Integer> newRow) {
        maze.add(newRow);
    }

    /**
     * Returns null when there are no rows, rather than an empty list.
     */
    public List<Integer> getColByIndex(int index) {
        if (maze.isEmpty())
            return null;
        List<Integer> col = new ArrayList<>();

        for (List<Integer> row : maze) {
            col.add(row.get(index));
        }
        return col;
    }

    /**
     * Lists the row numbers holding 1 in the given column, in row order. There must be at least
     * one row, or col is null.
     */
    public List<Integer> getCurrentCardOrderInNormalOrderByIndex(int index) {
        List<Integer> col = getColByIndex(index);
        List<Integer> result = new ArrayList<>();

        for (int a = 0; a < col.size(); a++) {
            if (col.get(a) == 1) {
                result.add(a);
            }
        }

        return result;
    }

    /**
     * Returns the first of the five columns whose sum is positive. When every column is empty it
     * returns 0, the same as when bucket 0 holds cards.
     */
    public int getLowestBucketHasCards() {
        for (int a = 0; a < 5; a++)
            if ((getSumOfColByIndex(a)) > 0)
                return a;

        return 0;

    }

    public int getNumOfCols() {
        if (maze.isEmpty())
            return 0;
        else
            return maze.get(0).size();
    }

    /**
     * Returns the stored row itself, not a copy.
     */
    public List<Integer> getRowByIndex(int index) {
        if (maze.isEmpty())
            return null;
        else
            return maze.get(index);

    }

    /**
     * Every row, including the last, is followed by a space, matching what the String constructor
     * splits on.
     */
    public String getSerialize() {
        String result = "";

        for (List<Integer> r : maze) {
            String t = ListUtil.getStringFromCharList(r);
            result += t + " ";
        }

        return result;
    }

    public int getSumOfColByIndex(int index) {
        int sum = 0;
        for (List<Integer> row : maze)
            sum += row.get(index);

        return sum;
    }

    public void initCramBuckets(int numOfCards) {
        maze.clear();

        for (int a = 0; a < numOfCards; a++)
            maze.add(ListUtil.getOneZerosList());
    }

    public boolean isEmpty() {
        return maze.isEmpty();
    }

    /**
     * Keeps only the first col entries of each row. subList returns a view of the original row.
     * set only replaces elements, so it does not disturb the loop over the same list.
     */
    public void removeMulColsFromIndex(int col) {
        int index = 0;
        for (List<Integer> row : maze) {
            maze.set(index, row.subList(0, col));
            index++;
        }

    }

    public void setCel(int cardIndex, int bucketIndex, int value) {
        maze.get(cardIndex).set(bucketIndex, value);
    }


}
