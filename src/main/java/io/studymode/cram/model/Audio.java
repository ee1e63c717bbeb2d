/*
 * Plain holder of three strings, used as the value type of AddSetResponse's audio map.
 */
package io.studymode.cram.model;

public class Audio {
    public String front;
    public String back;
    public String hint;
}
