/*
 * Status starts at -1, so an unset status reads as -1.
 */
package io.studymode.cram.model;

public class StatusResponse {

    public int status = -1;
    public String message;
}
