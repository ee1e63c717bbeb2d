/*
 * Plain public-field holder for access and refresh tokens, user data and expiry.
 */
package io.studymode.cram.model;

public class AuthLoginResponse {

    public String access_token;
    public String refresh_token;
    public String user_id;
    public String user_name;
    public String token_type;
    public long expires_in;
    public String scope;
    public int status;

}
