package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for the Google Play services client callbacks (sign-in is not rebuilt); see
 * com.google.android.gms.plus.PlusClient.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
