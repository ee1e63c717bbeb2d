package io.studymode.cram.base;

/**
 * Right and wrong counts of one memorize round; rounds are numbered from 1.
 */
public class RoundResultsData {

    private int roundNumber;
    private int rightNumber;
    private int wrongNumber;

    public RoundResultsData(int roundNumber, int rightNumber, int wrongNumber) {
        this.roundNumber = roundNumber;
        this.rightNumber = rightNumber;
        this.wrongNumber = wrongNumber;
    }

    public int getRoundNumber() {
        return roundNumber;
    }

    public int getRightNumber() {
        return rightNumber;
    }

    public int getWrongNumber() {
        return wrongNumber;
    }
}
