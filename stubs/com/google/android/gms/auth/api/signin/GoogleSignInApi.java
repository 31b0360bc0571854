/*
 * Stand-in: Google sign-in's API, as Auth.GoogleSignInApi serves it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
    /** The action of Google's sign-in screen. */
    String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
