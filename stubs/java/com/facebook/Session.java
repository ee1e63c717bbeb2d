package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3 Session (sign-in is not rebuilt). Opening it signs in at once,
 * with no login screen, as the user kept in the SharedPreferences file "facebook_standin" (keys
 * id, first_name, last_name, email; an empty email means the user shares none). Unset keys give
 * a plain default user.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }

    private static Session activeSession;

    private final Context context;
    private SessionState state = SessionState.CREATED;

    private Session(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public void openForRead(OpenRequest request) {
        state = SessionState.OPENED;
        if (request.callback != null) request.callback.call(this, state, null);
    }

    /** The stand-in starts no login activity, so no result is its own. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }

    /** The signed-in user's /me fields, or null while the session is not open. */
    Map<String, Object> readUser() {
        if (!isOpened()) return null;
        SharedPreferences prefs = context.getSharedPreferences("facebook_standin", Context.MODE_PRIVATE);
        Map<String, Object> user = new HashMap<>();
        user.put("id", prefs.getString("id", "100001"));
        user.put("first_name", prefs.getString("first_name", "Fay"));
        user.put("last_name", prefs.getString("last_name", "Brook"));
        String email = prefs.getString("email", "fay.brook@example.com");
        if (!email.isEmpty()) user.put("email", email);
        return user;
    }
}
