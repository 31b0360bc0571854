/*
 * Receives a broadcast and passes it on to the listener given at construction, without reading the
 * intent's action or extras.
 */
package com.obriBex.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears Google Play's broadcast that the user's purchases changed outside the app.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface BroadcastListener {
        void onBroadcastReceived();
    }

    private final BroadcastListener mListener;

    public IabBroadcastReceiver(BroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener, every broadcast is a no-op.
        if (mListener != null) {
            mListener.onBroadcastReceived();
        }
    }
}
