/*
 * Plain holder for an int status, defaulting to 0, and a message.
 */
package io.studymode.cram.model;

public class UpdateRequestResponse {

    public int status;
    public String message;

}
