package io.studymode.cram.model;

/**
 * The membership reply. Gson maps JSON keys to these fields by exact name; user_type 0 is none,
 * 1 and 2 free, 3 premium.
 */
public class MemberType {

    private String user_login, email;
    private int user_type;
    private long current_period_started, current_period_ends;

    public String getUserLogin() {
        return user_login;
    }

    public int getUserType() {
        return user_type;
    }

    public String getEmail() {
        return email;
    }

    public long getCurrentPeriodStarted() {
        return current_period_started;
    }

    public long getCurrentPeriodEnds() {
        return current_period_ends;
    }
}
