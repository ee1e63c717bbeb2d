/*
 * Holds a username, a join date and an array of Set records.
 */
package io.studymode.cram.model;

public class RetrieveUserAllSetsResponse {

    public String username;
    public String date_joined; 
    public Set sets[];

}
