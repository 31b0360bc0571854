/*
 * Stand-in: the Facebook SDK's entry point, with only the calls that the SDK makes. Facebook's
 * own SDK is a sign-in and ads service whose AARs carry resources that can't be linked here.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "initialized for " + context.getPackageName());
    }
}
