package com.obriBex.example;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example: the game starts the SDK against the platform stand-in, the login screen opens with
 * its dialog, the player logs in as a guest and the game receives its URL. Prints what it sees.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        GameHost host = new GameHost(true);
        try {
            GameActivity game = host.launchGame();
            ActivityController<Activity> login = host.openScreen(game);
            System.out.println("screen opened: " + login.get().getClass().getSimpleName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("login dialog shown: " + dialog.isShowing());
            GameHost.click(dialog, "sdk_register_login");
            System.out.println("guest login dialog shown: " + ShadowDialog.getLatestDialog().isShowing());
            GameHost.click(ShadowDialog.getLatestDialog(), "sdk_random_login_confirm");
            host.returnResult(game, login);
            System.out.println("the game shows:\n" + game.shown());
        } finally {
            host.stop();
        }
    }
}
