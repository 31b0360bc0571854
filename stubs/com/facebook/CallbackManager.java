/*
 * Stand-in: Facebook's CallbackManager. It turns the result of Facebook's login screen (started
 * by LoginButton for LOGIN_REQUEST_CODE) into onSuccess, onCancel or onError of the registered
 * callback, and sets the current AccessToken on success.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.HashSet;

public class CallbackManager {
    /** The request code of Facebook's login screen. */
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    /** What the login screen returns: the token, the user id, the granted permissions, an error. */
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ERROR = "error";

    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /** Whether the result was the login screen's and reached a callback. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (error != null) {
            loginCallback.onError(new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK || token == null || userId == null) {
            loginCallback.onCancel();
        } else {
            ArrayList<String> granted = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
            AccessToken.setCurrentAccessToken(new AccessToken(token, userId));
            loginCallback.onSuccess(new LoginResult(
                    granted == null ? new HashSet<String>() : new HashSet<>(granted)));
        }
        return true;
    }
}
