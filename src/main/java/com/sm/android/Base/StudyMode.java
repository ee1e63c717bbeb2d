/*
 * Holds the options and running progress of one study session: the four answer-check flags, card
 * order and side choice, the current card index, the text typed so far and two progress counters.
 * The constructor sets defaults. clearModeProcess resets only the progress fields and keeps every
 * option, picking the starting UI mode from isMarkRightWrong. Every other method reads or writes a
 * single field with no checks.
 */
package com.sm.android.Base;

public class StudyMode {
    /**
     * Both text fields start and reset as empty strings, so they are null only if a setter passes
     * null.
     */
    private String textInput;
    private String latestTextInput;
    private boolean isShuffleOn;
    private boolean isDefaultOrder;
    private boolean isMarkRightWrong;
    private boolean isFrontSideFirst;
    private boolean isCaseCheck;
    private boolean isPunctuationCheck;
    private boolean isSpacesCheck;
    private boolean isStuffParenthesesCheck;
    /**
     * Plain ints with no range check here; the constructor sets currentUImode to 0, while
     * clearModeProcess assigns only 1 or 2.
     */
    private int cardOrderMode;
    private int currentUImode;
    private int currentCardIndex;
    /**
     * Together with currentCardIndex, these counters go back to zero in clearModeProcess.
     */
    private int progressViewCurrentPoint;
    private int progressViewRightPoint;
    private boolean isCardHintShown;

    /**
     * Defaults are default order without shuffle, front side first, right/wrong marking on, all
     * four check flags on, every counter at zero and UI mode 0.
     */
    public StudyMode() {
        textInput = "";
        latestTextInput = "";
        isShuffleOn = false;
        isDefaultOrder = true;
        isMarkRightWrong = true;
        isFrontSideFirst = true;
        isCaseCheck = true;
        isPunctuationCheck = true;
        isSpacesCheck = true;
        isStuffParenthesesCheck = true;
        cardOrderMode = 0;
        currentUImode = 0;
        currentCardIndex = 0;
        progressViewCurrentPoint = 0;
        progressViewRightPoint = 0;
        isCardHintShown = false;
    }

    /**
     * Call this when restarting a session. Progress fields return to their starting values, while
     * shuffle, order mode, side choice and the check flags are all kept.
     */
    public void clearModeProcess() {
        textInput = "";
        latestTextInput = "";
        // With isMarkRightWrong true (the default) the mode becomes 1, otherwise 2, so a reset
        // never leaves it at the constructor's 0.
        currentUImode = isMarkRightWrong ? 1 : 2;
        currentCardIndex = 0;
        progressViewCurrentPoint = 0;
        progressViewRightPoint = 0;
        isCardHintShown = false;
    }

    public boolean isDefaultOrder() {
        return isDefaultOrder;
    }

    public void setDefaultOrder(boolean defaultOrder) {
        this.isDefaultOrder = defaultOrder;
    }

    public boolean isShuffleOn() {
        return isShuffleOn;
    }

    /**
     * isShuffleOn and isDefaultOrder are separate fields, and setting one does not change the
     * other.
     */
    public void setShuffleOn(boolean shuffleOn) {
        isShuffleOn = shuffleOn;
    }

    public boolean isMarkRightWrong() {
        return isMarkRightWrong;
    }

    public void setMarkRightWrong(boolean markRightWrong) {
        this.isMarkRightWrong = markRightWrong;
    }

    public boolean isFrontSideFirst() {
        return isFrontSideFirst;
    }

    public void setFrontSideFirst(boolean frontSideFirst) {
        this.isFrontSideFirst = frontSideFirst;
    }

    public boolean isCaseCheck() {
        return isCaseCheck;
    }

    public void setCaseCheck(boolean caseCheck) {
        this.isCaseCheck = caseCheck;
    }

    public boolean isPunctuationCheck() {
        return isPunctuationCheck;
    }

    public void setPunctuationCheck(boolean punctuationCheck) {
        this.isPunctuationCheck = punctuationCheck;
    }

    public boolean isSpacesCheck() {
        return isSpacesCheck;
    }

    public void setSpacesCheck(boolean spacesCheck) {
        this.isSpacesCheck = spacesCheck;
    }

    public boolean isStuffParenthesesCheck() {
        return isStuffParenthesesCheck;
    }

    public void setStuffParenthesesCheck(boolean stuffParenthesesCheck) {
        this.isStuffParenthesesCheck = stuffParenthesesCheck;
    }

    public String getTextInput() {
        return textInput;
    }

    public void setTextInput(String textInput) {
        this.textInput = textInput;
    }

    public String getLatestTextInput() {
        return latestTextInput;
    }

    public void setLatestTextInput(String latestTextInput) {
        this.latestTextInput = latestTextInput;
    }

    public int getCurrentUImode() {
        return currentUImode;
    }

    public void setCurrentUImode(int currentUImode) {
        this.currentUImode = currentUImode;
    }

    public int getCardOrderMode() {
        return cardOrderMode;
    }

    public void setCardOrderMode(int cardOrderMode) {
        this.cardOrderMode = cardOrderMode;
    }

    public int getCurrentCardIndex() {
        return currentCardIndex;
    }

    public void setCurrentCardIndex(int currentCardIndex) {
        this.currentCardIndex = currentCardIndex;
    }

    public int getProgressViewCurrentPoint() {
        return progressViewCurrentPoint;
    }

    public void setProgressViewCurrentPoint(int progressViewCurrentPoint) {
        this.progressViewCurrentPoint = progressViewCurrentPoint;
    }

    public int getProgressViewRightPoint() {
        return progressViewRightPoint;
    }

    public void setProgressViewRightPoint(int progressViewRightPoint) {
        this.progressViewRightPoint = progressViewRightPoint;
    }

    public boolean isCardHintShown() {
        return isCardHintShown;
    }

    public void setCardHintShown(boolean cardHintShown) {
        this.isCardHintShown = cardHintShown;
    }
}
