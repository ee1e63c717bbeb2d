/*
 * Like ErrorResponse, but both error and description fields are string arrays.
 */
package io.studymode.cram.model;

public class MultiErrorResponse {

    public String error[];
    public String error_description[];

}
