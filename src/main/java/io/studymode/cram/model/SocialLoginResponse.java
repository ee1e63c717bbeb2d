/*
 * Plain holder for an int status, a user login and a message.
 */
package io.studymode.cram.model;

public class SocialLoginResponse {

    public int status;
    public String user_login;
    public String message;

}
