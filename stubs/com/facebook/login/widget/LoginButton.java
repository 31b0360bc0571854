/*
 * Stand-in: Facebook's login button. A click starts Facebook's login screen (not rebuilt here:
 * its result is what the person's login there returns) for CallbackManager.LOGIN_REQUEST_CODE on
 * the button's activity, asking for the read permissions set.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;

public class LoginButton extends Button {
    public static final String LOGIN_SCREEN_ACTION = "com.facebook.LOGIN";
    private final ArrayList<String> readPermissions = new ArrayList<>();

    public LoginButton(final Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginScreen = new Intent(LOGIN_SCREEN_ACTION)
                        .putStringArrayListExtra(CallbackManager.EXTRA_PERMISSIONS, readPermissions);
                ((Activity) context).startActivityForResult(loginScreen, CallbackManager.LOGIN_REQUEST_CODE);
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        readPermissions.clear();
        readPermissions.addAll(Arrays.asList(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }
}
