/*
 * Shows a game Activity using the SDK. onCreate starts SDK init, and the first successful init
 * calls SdkController.onLogin with the web client id. Results of screens started for a result go
 * through onActivityResult to the SDK. Lines from those callbacks and from init are appended to a
 * TextView and logged. buy fills the shared UserInfo order before asking BillingManager to
 * purchase, and onDestroy hands teardown to the SDK before the Activity's own.
 */
package com.obriBex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.obriBex.sdk.Javabean.UserInfo;
import com.obriBex.sdk.billing.BillingManager;
import com.obriBex.sdk.delegate.SdkController;
import com.obriBex.sdk.e.ResultCallback;
import com.obriBex.sdk.e.StringCallback;

/**
 * A game's Activity as a game would use the SDK: init, then the login screen once init succeeds;
 * results handed to the SDK; what the game receives is shown on screen.
 */
public class GameActivity extends Activity {
    public static final String WEB_CLIENT_ID = "example-web-client-id.apps.googleusercontent.com";
    private TextView shown;
    private boolean loginOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // shown is set up before init starts, so a callback that arrives while init is still
        // running can already append to it.
        shown = new TextView(this);
        setContentView(shown);
        SdkController.getInstance().init(new StringCallback() {
            @Override
            public void onSuccess(String message) {
                show("init: " + message);
                // Keeps onLogin to at most one call, even if init reports success more than once.
                if (!loginOpened) {
                    loginOpened = true;
                    SdkController.getInstance().onLogin(GameActivity.this, WEB_CLIENT_ID);
                }
            }

            @Override
            public void onFailure(String message) {
                show("init failed: " + message);
            }
        }, this, "example");
    }

    /** The game fills the order, then pays for sku through Google Play. */
    public void buy(String sku, String orderId, String money) {
        // The order is the shared UserInfo singleton, so each buy overwrites every field the
        // previous order left, and it must be filled before purchase starts.
        UserInfo order = UserInfo.getUserinfoInstance();
        order.setOptorId("1");
        order.setServerId("s1");
        order.setUserId("player");
        order.setRoleId("hero");
        order.setOrderId(orderId);
        order.setOrderMoney(money);
        order.setPayId(sku);
        BillingManager.getInstance().purchase(sku, orderId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkController.getInstance().onActivityResult(this, requestCode, resultCode, data, new ResultCallback() {
            @Override
            public void onResult(int code, String message) {
                show("result " + code + ": " + message);
            }

            @Override
            public void onError(int code, String message) {
                show("error " + code + ": " + message);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // SDK teardown runs while the Activity is still alive, before super.onDestroy.
        SdkController.getInstance().onDestroy(this);
        super.onDestroy();
    }

    void show(String line) {
        shown.append(line + "\n");
        Log.i("GameActivity", line);
    }

    /** All that the game has shown, a line each. */
    public String shown() {
        return shown.getText().toString();
    }
}
