/*
 * Maps the size class names font-xs, font-s, font-m and font-l to relative text-size multipliers,
 * and maps those multipliers back to a code from 0 to 3, a smaller reduced multiplier, or the
 * class name. Each lookup falls back to the S entry for unmatched input.
 */
package io.studymode.cram.richtext;

public class FontSize {
    public static final float XS = 0.8f;
    public static final float S = 1.0f;
    public static final float M = 1.4f;
    public static final float L = 1.8f;

    public static final float R_XS = 0.6f;
    public static final float R_S = 0.8f;
    public static final float R_M = 1.0f;
    public static final float R_L = 1.4f;

    /**
     * strSize must be non-null; an unknown name gives S (1.0).
     */
    public static float getFontSizeRelative(String strSize) {
        if (strSize.equals("font-xs")) {
            return XS;
        } else if (strSize.equals("font-s")) {
            return S;
        } else if (strSize.equals("font-m")) {
            return M;
        } else if (strSize.equals("font-l")) {
            return L;
        } else {
            return S;
        }
    }

    /**
     * Matches by exact float equality, so only the constants themselves match: M gives 2, while
     * 1.2f falls back to 1.
     */
    public static int getCode(float fontSize) {
        if (fontSize == XS) {
            return 0;
        } else if (fontSize == S) {
            return 1;
        } else if (fontSize == M) {
            return 2;
        } else if (fontSize == L) {
            return 3;
        } else {
            return 1;
        }
    }

    public static float getReduceSize(float fontSize) {
        if (fontSize == XS) {
            return R_XS;
        } else if (fontSize == S) {
            return R_S;
        } else if (fontSize == M) {
            return R_M;
        } else if (fontSize == L) {
            return R_L;
        } else {
            return R_S;
        }
    }

    public static String getStrAttribute(float fontSize) {
        if (fontSize == XS) {
            return "font-xs";
        } else if (fontSize == S) {
            return "font-s";
        } else if (fontSize == M) {
            return "font-m";
        } else if (fontSize == L) {
            return "font-l";
        } else {
            return "font-s";
        }
    }
}
