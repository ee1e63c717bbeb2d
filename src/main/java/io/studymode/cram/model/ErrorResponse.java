/*
 * Pairs an error string with an error_description string as plain data.
 */
package io.studymode.cram.model;

public class ErrorResponse {

    public String error;
    public String error_description;

}
