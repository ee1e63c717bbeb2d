/*
 * Holds a single public error string as plain data.
 */
package io.studymode.cram.model;

public class ErrorLoginResponse {

    public String error;

}
