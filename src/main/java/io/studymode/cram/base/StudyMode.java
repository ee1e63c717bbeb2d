/*
 * Holds the state of one study session together with its settings: the current card, the UI mode,
 * typed answer input, progress counts and whether the hint is shown, beside flags for ordering,
 * shuffling, right/wrong marking, which side comes first and how answers are compared.
 * clearModeProcess restarts the session part and leaves every setting as it was, so a new round
 * can begin with the same options.
 */
package io.studymode.cram.base;

public class StudyMode {

    /**
     * Not set by the constructor and not reset by clearModeProcess, so it keeps its value across
     * rounds.
     */
    private int cardOrderMode = 0;
    private int currentCardIndex;
    private int currentUImode;
    private boolean isCardHintShown;
    private String textInput = "";
    private String latestTextInput = "";
    private boolean isShuffleOn = false;
    private boolean isDefaultOrder = true;
    private boolean isMarkRightWrong = true;
    private boolean isFrontSideFirst = true;

    /**
     * Answer comparison options, all on by default; this class only stores them.
     */
    private boolean isCaseCheck = true;
    private boolean isPunctuationCheck = true;
    private boolean isSpacesCheck = true;
    private boolean isStuffParenthesesCheck = true;

    private int progressViewCurrentPoint;
    private int progressViewRightPoint;

    /**
     * Starts currentUImode at 0, while clearModeProcess never yields 0, so a freshly built object
     * and a cleared one differ in UI mode.
     */
    public StudyMode() {
        textInput = "";
        latestTextInput = "";
        currentUImode = 0;
        currentCardIndex = 0;
        progressViewCurrentPoint = 0;
        progressViewRightPoint = 0;
        isCardHintShown = false;
    }

    /**
     * Resets the index, inputs, progress points and hint flag, then derives the UI mode from
     * isMarkRightWrong: true, the default, gives 1, and after setMarkRightWrong(false) it gives 2.
     */
    public void clearModeProcess() {
        textInput = "";
        latestTextInput = "";
        currentUImode = isMarkRightWrong ? 1 : 2;
        currentCardIndex = 0;
        progressViewCurrentPoint = 0;
        progressViewRightPoint = 0;
        isCardHintShown = false;
    }

    public int getCardOrderMode() {
        return cardOrderMode;
    }

    public int getCurrentCardIndex() {
        return currentCardIndex;
    }

    public int getCurrentUImode() {
        return currentUImode;
    }

    public String getLatestTextInput() {
        return latestTextInput;
    }

    public int getProgressViewCurrentPoint() {
        return progressViewCurrentPoint;
    }

    public int getProgressViewRightPoint() {
        return progressViewRightPoint;
    }

    public String getTextInput() {
        return textInput;
    }

    public boolean isCardHintShown() {
        return isCardHintShown;
    }

    public boolean isCaseCheck() {
        return isCaseCheck;
    }

    public boolean isDefaultOrder() {
        return isDefaultOrder;
    }

    public boolean isFrontSideFirst() {
        return isFrontSideFirst;
    }

    public boolean isMarkRightWrong() {
        return isMarkRightWrong;
    }

    public boolean isPunctuationCheck() {
        return isPunctuationCheck;
    }

    public boolean isShuffleOn() {
        return isShuffleOn;
    }

    public boolean isSpacesCheck() {
        return isSpacesCheck;
    }

    public boolean isStuffParenthesesCheck() {
        return isStuffParenthesesCheck;
    }

    public void setCardHintShown(boolean cardHintShown) {
        isCardHintShown = cardHintShown;
    }

    public void setCardOrderMode(int cardOrderMode) {
        this.cardOrderMode = cardOrderMode;
    }

    public void setCaseCheck(boolean caseCheck) {
        isCaseCheck = caseCheck;
    }

    /**
     * Stored without range checks; keeping it inside the card list is up to the caller.
     */
    public void setCurrentCardIndex(int currentCardIndex) {
        this.currentCardIndex = currentCardIndex;
    }

    public void setCurrentUImode(int currentUImode) {
        this.currentUImode = currentUImode;
    }

    public void setDefaultOrder(boolean isDefaultOrder) {
        this.isDefaultOrder = isDefaultOrder;
    }

    public void setFrontSideFirst(boolean isFrontSideFirst) {
        this.isFrontSideFirst = isFrontSideFirst;
    }

    public void setLatestTextInput(String latestTextInput) {
        this.latestTextInput = latestTextInput;
    }

    /**
     * Affects the UI mode only at the next clearModeProcess call, which reads this flag.
     */
    public void setMarkRightWrong(boolean isMarkRightWrong) {
        this.isMarkRightWrong = isMarkRightWrong;
    }

    /**
     * Progress points are plain counters; this class does not tie them to currentCardIndex.
     */
    public void setProgressViewCurrentPoint(int progressViewCurrentPoint) {
        this.progressViewCurrentPoint = progressViewCurrentPoint;
    }

    public void setProgressViewRightPoint(int progressViewRightPoint) {
        this.progressViewRightPoint = progressViewRightPoint;
    }

    public void setPunctuationCheck(boolean isPunctuationCheck) {
        this.isPunctuationCheck = isPunctuationCheck;
    }

    public void setShuffleOn(boolean shuffleOn) {
        isShuffleOn = shuffleOn;
    }

    public void setSpacesCheck(boolean isSpacesCheck) {
        this.isSpacesCheck = isSpacesCheck;
    }

    public void setStuffParenthesesCheck(boolean isStuffParenthesesCheck) {
        this.isStuffParenthesesCheck = isStuffParenthesesCheck;
    }

    public void setTextInput(String textInput) {
        this.textInput = textInput;
    }

}
