/*
 * Tests Google sign-in from the login screen. signInScreen clicks the Google button and takes the
 * sign-in intent that the screen started for result. Tests then answer it with an account or a
 * cancellation and read back the stored preferences. Other tests cover the Play services warning.
 * The last test reads GoogleSignInHelper's static apiClient by reflection to follow its connection
 * across logout, account switch, and the login screen's stop and restart.
 */
package com.obriBex.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.obriBex.example.GameActivity;
import com.obriBex.example.GameHost;
import com.obriBex.sdk.R;
import com.obriBex.sdk.SdkTestBase;
import com.obriBex.sdk.delegate.SdkController;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Google sign-in, the login screen's Play services check, and the Google client on logout and switch. */
public class GoogleTest extends SdkTestBase {

    private ShadowActivity.IntentForResult signInScreen(ActivityController<Activity> login) {
        GameHost.click(dialog(), "sdk_google_login");
        ShadowActivity.IntentForResult screen = GameHost.takeOuterScreen(login.get());
        // 9001 is the sign-in request code. The web client id that the game passed to onLogin must
        // arrive as the server_client_id extra.
        assertEquals(9001, screen.requestCode);
        assertEquals(GameActivity.WEB_CLIENT_ID, screen.intent.getStringExtra("server_client_id"));
        return screen;
    }

    @Test
    public void googleSignInStoresTheAccount() throws Exception {
        ActivityController<Activity> login = openLogin();
        Intent picked = new Intent().putExtra(GoogleSignInAccount.EXTRA_ID, "g-1")
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "player@example.com")
                .putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, "g-id-token");
        // Hands the picked account back to the login screen as Google's own screen would.
        shadowOf(login.get()).receiveResult(signInScreen(login).intent, Activity.RESULT_OK, picked);
        assertEquals("g-1", pref("google_uid"));
        assertEquals("g-id-token", pref("google_token"));
    }

    @Test
    public void aCancelledSignInStoresNothing() throws Exception {
        ActivityController<Activity> login = openLogin();
        shadowOf(login.get()).receiveResult(signInScreen(login).intent, Activity.RESULT_CANCELED, null);
        // A cancelled result stores no account, so the uid stays at the empty default.
        assertEquals("", pref("google_uid"));
    }

    @Test
    public void withoutPlayServicesTheScreenSaysSo() throws Exception {
        host = new GameHost(true);
        // Deleting the Play services package makes the login screen's availability check fail,
        // which shows both an alert and a toast.
        shadowOf(host.app.getPackageManager()).deletePackage("com.google.android.gms");
        game = host.launchGame();
        host.openScreen(game);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(text(R.string.sdk_not_support_googlePlay), toast());
    }

    @Test
    public void withPlayServicesThereIsNoWarning() throws Exception {
        openLogin();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so progress dialogs are excluded, and any other
            // AlertDialog would be the warning.
            assertFalse(shown instanceof AlertDialog && !(shown instanceof ProgressDialog));
        }
        assertNull(toast());
    }

    @Test
    public void logoutConnectsAndSwitchAndTheLoginScreensStopDisconnect() throws Exception {
        ActivityController<Activity> login = openLogin();
        signInScreen(login);
        // apiClient is a private static field, hence setAccessible and get(null).
        Field field = GoogleSignInHelper.class.getDeclaredField("apiClient");
        field.setAccessible(true);
        GoogleApiClient client = (GoogleApiClient) field.get(null);
        SdkController.getInstance().onLogout(game, "");
        // Logout leaves the client connected and switching account disconnects it. The login
        // screen's restart then reconnects it and its stop disconnects it again.
        assertTrue(client.isConnected());
        SdkController.getInstance().onSwitchAccount(game, "");
        assertFalse(client.isConnected());
        login.pause().stop().restart().resume();
        assertTrue(client.isConnected());
        login.pause().stop();
        assertFalse(client.isConnected());
    }
}
