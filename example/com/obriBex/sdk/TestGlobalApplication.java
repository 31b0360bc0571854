package com.obriBex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The host's stand-in for GlobalApplication under Robolectric (which picks it by its name): the
 * person grants the SDK's permissions, as on a phone, before the application starts.
 */
public class TestGlobalApplication extends GlobalApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        super.onCreate();
    }
}
