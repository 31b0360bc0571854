/*
 * Drives the SDK's login screen on Robolectric against the local test platform. Each test starts
 * the game through SdkTestBase, opens the login screen, clicks dialog views by their tags and
 * hands the screen's result back to the game. It then checks the stored preferences, the latest
 * toast, which dialog is showing and what the game displayed. Login results reach the game under
 * request code 999, so the assertions look for "result 999: " followed by the login URL.
 */
package com.obriBex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import com.obriBex.example.GameActivity;
import com.obriBex.example.GameHost;
import com.obriBex.sdk.billing.ServerConfig;
import com.obriBex.sdk.delegate.SdkController;
import com.obriBex.sdk.dialog.LoginDialog;
import com.obriBex.sdk.dialog.RandomLoginDialog;
import com.obriBex.sdk.f.SharePrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The login screen, auto login, guest login and the result in the game. */
public class LoginTest extends SdkTestBase {

    @Test
    public void guestLoginStoresTheAccountAndGivesTheGameItsUrl() throws Exception {
        ActivityController<Activity> login = openLogin();
        assertTrue(dialog() instanceof LoginDialog && dialog().isShowing());
        guestLogin(login);
        String user = pref("userName");
        // The game receives the login URL with the stored user name appended, followed by the
        // gameSign parameter.
        assertTrue(game.shown().contains("result 999: " + ServerConfig.loginUrl + user + "&gameSign="));
        assertFalse(pref("loginToken").isEmpty());

        // the next guest login from this device signs in to the same account
        SharePrefs.remove(host.app, "loginUid");
        // onLogin starts the login screen again, and openScreen builds it so that its guest dialog
        // can be clicked.
        SdkController.getInstance().onLogin(game, GameActivity.WEB_CLIENT_ID);
        guestLogin(host.openScreen(game));
        assertEquals(user, pref("userName"));
        assertTrue(game.shown().contains("result 999: " + ServerConfig.loginUrl + user + "&gameSign="));
    }

    @Test
    public void aStoredLoginLogsInByItself() throws Exception {
        guestLogin(openLogin());
        SdkController.getInstance().onLogin(game, GameActivity.WEB_CLIENT_ID);
        ActivityController<Activity> again = host.openScreen(game);
        host.returnResult(game, again);
        // Splitting on the marker gives one more piece than there are occurrences. Two results,
        // one from guestLogin and one from the automatic login, give a length of 3 and a count of
        // 2.
        assertEquals(2, game.shown().split("result 999: ").length - 1);
    }

    @Test
    public void anInvalidTokenShowsTheLoginDialogAndItsToast() throws Exception {
        guestLogin(openLogin());
        // A token the platform doesn't accept makes the automatic login fail and fall back to the
        // login dialog.
        SharePrefs.put(host.app, "loginToken", "expired");
        SdkController.getInstance().onLogin(game, GameActivity.WEB_CLIENT_ID);
        ActivityController<Activity> again = host.openScreen(game);
        // The toast follows an asynchronous request, so the main looper is pumped until it
        // appears.
        GameHost.pump(() -> toast() != null);
        assertEquals(text(R.string.sdk_login_token_invalid), toast());
        assertTrue(dialog() instanceof LoginDialog && dialog().isShowing());
        assertFalse(again.get().isFinishing());
    }

    @Test
    public void anAutoLoginWithoutThePlatformShowsTheLoginDialogAndAToast() throws Exception {
        guestLogin(openLogin());
        // With the platform stopped, the automatic login's request fails on the network instead of
        // being refused.
        host.platform.stop();
        SdkController.getInstance().onLogin(game, GameActivity.WEB_CLIENT_ID);
        host.openScreen(game);
        assertTrue(GameHost.pump(() -> toast() != null));
        assertEquals(text(R.string.sdk_login_fail), toast());
        assertTrue(dialog() instanceof LoginDialog && dialog().isShowing());
    }

    @Test
    public void aRefusedOrFailedGuestLoginShowsTheLoginDialogAgainWithAToast() throws Exception {
        ActivityController<Activity> login = openLogin();
        // an account that the platform doesn't know, then no platform at all
        SharePrefs.put(host.app, "userName", "guest-unknown");
        for (int attempt = 0; attempt < 2; attempt++) {
            // Clears the first pass's toast so that the second pass's assertion sees a new one.
            ShadowToast.reset();
            GameHost.click(dialog(), "sdk_register_login");
            GameHost.click(dialog(), "sdk_random_login_confirm");
            assertTrue(GameHost.pump(() -> toast() != null));
            assertEquals(text(R.string.sdk_login_fail), toast());
            assertTrue(dialog() instanceof LoginDialog && dialog().isShowing());
            assertFalse(login.get().isFinishing());
            host.platform.stop();
        }
    }

    @Test
    public void aScreenBroughtToTheFrontFinishesAtOnce() throws Exception {
        startGame(true);
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a screen that is already running, and the activity
        // finishes as soon as it is created.
        Intent front = new Intent(game, LoginSDKActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        LoginSDKActivity screen = Robolectric.buildActivity(LoginSDKActivity.class, front).create().get();
        // Android throws SuperNotCalledException for an onCreate that leaves out the Activity's own
        assertTrue(ReflectionHelpers.<Boolean>getField(screen, "mCalled"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancellingTheGuestDialogLeavesTheLoginDialog() throws Exception {
        ActivityController<Activity> login = openLogin();
        LoginDialog loginDialog = (LoginDialog) dialog();
        GameHost.click(loginDialog, "sdk_register_login");
        RandomLoginDialog guest = (RandomLoginDialog) dialog();
        GameHost.click(guest, "sdk_random_login_cancel");
        assertFalse(guest.isShowing());
        assertTrue(loginDialog.isShowing());
        // No guest account was created, so the uid reads as the empty default.
        assertEquals("", pref("loginUid"));
        assertFalse(login.get().isFinishing());
    }

    @Test
    public void confirmingExitClosesTheScreenAndClearsTheWebSession() throws Exception {
        ActivityController<Activity> login = openLogin();
        CookieManager.getInstance().setCookie(host.platform.host(), "session=1");
        // Back on the login screen asks for confirmation in an AlertDialog before leaving.
        login.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = (AlertDialog) dialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(GameHost.pump(() -> login.get().isFinishing()));
        // A null cookie for the platform host shows that leaving cleared the web session.
        assertNull(CookieManager.getInstance().getCookie(host.platform.host()));
        host.returnResult(game, login);
        // After an exit the game gets no login result at all.
        assertFalse(game.shown().contains("result"));
    }
}
