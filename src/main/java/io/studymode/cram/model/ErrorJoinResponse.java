/*
 * Groups arrays of ErrorResponse entries for password, username and email under one errors object.
 */
package io.studymode.cram.model;

public class ErrorJoinResponse {

    public Errors errors;

    public class Errors {
        public ErrorResponse password[];
        public ErrorResponse username[];
        public ErrorResponse email[];

    }

}
