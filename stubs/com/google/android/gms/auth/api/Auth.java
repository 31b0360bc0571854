/*
 * Stand-in: Google sign-in's entry points. Google's sign-in screen isn't rebuilt: its result
 * Intent carries the account that the person picked there (GoogleSignInAccount.EXTRA_* extras);
 * a screen that returns no Intent gives no result.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            Intent intent = new Intent(SIGN_IN_ACTION);
            GoogleSignInOptions options = (GoogleSignInOptions) client.getApiOptions(GOOGLE_SIGN_IN_API);
            if (options != null) {
                intent.putExtra("server_client_id", options.getServerClientId());
            }
            return intent;
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return null;
            }
            // Here any result without an account id becomes a canceled status, whereas Play
            // services can also report a failed sign-in or other errors.
            if (data.getStringExtra(GoogleSignInAccount.EXTRA_ID) == null) {
                return new GoogleSignInResult(null, new Status(Status.CANCELED));
            }
            GoogleSignInAccount account = new GoogleSignInAccount(
                    data.getStringExtra(GoogleSignInAccount.EXTRA_ID),
                    data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL),
                    data.getStringExtra(GoogleSignInAccount.EXTRA_NAME),
                    data.getStringExtra(GoogleSignInAccount.EXTRA_PHOTO),
                    data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN));
            return new GoogleSignInResult(account, new Status(Status.SUCCESS));
        }
    };

    private Auth() {
    }
}
