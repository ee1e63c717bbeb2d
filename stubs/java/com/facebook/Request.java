package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3 Graph API request (sign-in is not rebuilt): /me answers, on the
 * main thread, with the user of the stand-in Session's settings (null when it is not open).
 */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Map<String, Object> map = session.readUser();
                GraphUser user = map == null ? null : new GraphUser() {
                    public String getId() { return (String) map.get("id"); }
                    public String getFirstName() { return (String) map.get("first_name"); }
                    public String getLastName() { return (String) map.get("last_name"); }
                    public Object getProperty(String name) { return map.get(name); }
                    public Map<String, Object> asMap() { return map; }
                };
                callback.onCompleted(user, new Response());
            }
        });
    }
}
