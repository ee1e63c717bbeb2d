/*
 * Holds the charset name "UTF-8" as a shared constant.
 */
package io.studymode.cram.util;

public class Const {

    public static final String UTF_8 = "UTF-8";

}
