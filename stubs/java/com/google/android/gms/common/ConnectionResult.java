package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.plus.PlusClient;

/**
 * Stand-in for a Google Play services connection result (sign-in is not rebuilt). The only
 * failure is "sign-in required"; its resolution is the account choice: the stand-in PlusClient
 * takes the account from its settings and connects again, with no picker screen.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;
    private final PlusClient client;

    public ConnectionResult(int statusCode, PlusClient client) {
        this.statusCode = statusCode;
        this.client = client;
    }

    public boolean hasResolution() {
        return statusCode == SIGN_IN_REQUIRED && client != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution()) throw new IntentSender.SendIntentException("no resolution");
        client.chooseAccount();
    }
}
