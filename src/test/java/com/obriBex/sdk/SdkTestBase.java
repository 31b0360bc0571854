package com.obriBex.sdk;

import android.app.Activity;
import android.app.Dialog;

import com.obriBex.example.GameActivity;
import com.obriBex.example.GameHost;
import com.obriBex.sdk.f.SharePrefs;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The example's host, started per test, with the game and its login screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected GameHost host;
    protected GameActivity game;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    /** The game started against the platform (running or not). */
    protected GameActivity startGame(boolean platformRunning) throws Exception {
        host = new GameHost(platformRunning);
        game = host.launchGame();
        return game;
    }

    /** The game started, init done, its login screen open. */
    protected ActivityController<Activity> openLogin() throws Exception {
        startGame(true);
        return host.openScreen(game);
    }

    /** A guest login from the login screen, its result handed to the game. */
    protected void guestLogin(ActivityController<Activity> login) {
        GameHost.click(dialog(), "sdk_register_login");
        GameHost.click(dialog(), "sdk_random_login_confirm");
        host.returnResult(game, login);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(int resId) {
        return host.app.getString(resId);
    }

    protected String pref(String key) {
        return (String) SharePrefs.get(host.app, key, "");
    }
}
