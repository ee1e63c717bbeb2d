package com.google.android.gms.plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for the Google+ client (sign-in is not rebuilt). connect() reports, on the main
 * thread, "sign-in required" until an account is chosen (the failure's resolution chooses it),
 * then "connected" as the user kept in the SharedPreferences file "plus_standin" (keys id,
 * display_name, account_name); unset keys give a plain default user. clearDefaultAccount()
 * forgets the choice.
 */
public class PlusClient {

    public static class Builder {
        private final Context context;
        private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
        private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                       GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        /**
         * The actions are dropped in this stub, whereas the Google+ builder passes them on as the
         * app activity types the client may write.
         */
        public Builder setActions(String... actions) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(this);
        }
    }

    private final SharedPreferences settings;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean accountChosen;
    private boolean connecting;
    private boolean connected;

    private PlusClient(Builder builder) {
        settings = builder.context.getSharedPreferences("plus_standin", Context.MODE_PRIVATE);
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                if (accountChosen) {
                    connected = true;
                    callbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(
                            new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, PlusClient.this));
                }
            }
        });
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void clearDefaultAccount() {
        accountChosen = false;
    }

    /** The resolution of "sign-in required": the account of the settings is chosen. */
    public void chooseAccount() {
        accountChosen = true;
        disconnect();
        connect();
    }

    public String getAccountName() {
        return connected ? settings.getString("account_name", "gus.field@example.com") : null;
    }

    public Person getCurrentPerson() {
        if (!connected) return null;
        final String id = settings.getString("id", "200001");
        final String name = settings.getString("display_name", "Gus Field");
        return new Person() {
            public String getDisplayName() { return name; }
            public String getId() { return id; }
        };
    }
}
