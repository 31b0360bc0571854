/*
 * Tests Facebook login and binding through the SDK's dialogs, with CallbackManager's login request
 * answered by a prepared result intent. answerFacebook takes the screen that a given activity
 * started, checks its request code and returns a token and a user id to it. The login tests check
 * preferences and toasts. The binding tests drive FbBindDialog through each answer the platform
 * can give. The last tests cover the bound-state display and the change of account, which clears
 * the stored login and starts the login screen again.
 */
package com.obriBex.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.obriBex.example.GameActivity;
import com.obriBex.example.GameHost;
import com.obriBex.sdk.LoginSDKActivity;
import com.obriBex.sdk.R;
import com.obriBex.sdk.SdkTestBase;
import com.obriBex.sdk.delegate.SdkController;
import com.obriBex.sdk.f.SharePrefs;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Facebook login, Facebook binding and the change of account. */
public class FacebookTest extends SdkTestBase {

    /** What Facebook's login screen returns for a person who logs in. */
    static Intent facebookLogin(String token, String userId) {
        // The extras carry what a finished Facebook login returns: the token, the user id and the
        // granted public_profile permission.
        return new Intent().putExtra(CallbackManager.EXTRA_TOKEN, token).putExtra(CallbackManager.EXTRA_USER_ID, userId)
                .putStringArrayListExtra(CallbackManager.EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList("public_profile")));
    }

    /** Logs in to Facebook on the screen that from opened, with token and userId. */
    static void answerFacebook(Activity from, String token, String userId) {
        // Takes the screen from whichever activity launched it: the login screen for a login, the
        // game for a binding.
        ShadowActivity.IntentForResult screen = GameHost.takeOuterScreen(from);
        assertEquals(CallbackManager.LOGIN_REQUEST_CODE, screen.requestCode);
        // RESULT_OK with the prepared extras stands for a person who completed the Facebook login.
        shadowOf(from).receiveResult(screen.intent, Activity.RESULT_OK, facebookLogin(token, userId));
    }

    @Test
    public void facebookLoginStoresTheIdsAndGivesTheGameItsUrl() throws Exception {
        ActivityController<Activity> login = openLogin();
        GameHost.click(dialog(), "sdk_facebook_login");
        answerFacebook(login.get(), "fb-token", "fb-1");
        host.returnResult(game, login);
        assertEquals(text(R.string.sdk_login_success), toast());
        assertEquals("fb-1", pref("facebookId"));
        assertEquals("fb-token", pref("facebookToken"));
        // fbBind is the string "1" once the account is bound to Facebook.
        assertEquals("1", pref("fbBind"));
        // Only the start of the URL is checked, because the user name in it comes from the
        // platform.
        assertTrue(game.shown().contains("result 999: http://"));
    }

    @Test
    public void facebookLoginWithoutThePlatformShowsTheFailure() throws Exception {
        ActivityController<Activity> login = openLogin();
        host.platform.stop();
        GameHost.click(dialog(), "sdk_facebook_login");
        answerFacebook(login.get(), "fb-token", "fb-1");
        assertTrue(GameHost.pump(() -> toast() != null));
        assertEquals(text(R.string.sdk_login_fail), toast());
        // On failure the login screen stays open for another attempt.
        assertFalse(login.get().isFinishing());
    }

    @Test
    public void bindingFromTheGameBindsTheGuestAccount() throws Exception {
        guestLogin(openLogin());
        FbBindDialog bind = FbBindDialog.getInstance(game);
        bind.show();
        // The bind button starts Facebook's login from the game activity, so the test answers the
        // game's screen.
        GameHost.click(bind, "sdk_btn_bind");
        // Facebook's result reaches the binding through the game's onActivityResult
        answerFacebook(game, "fb-token", "fb-9");
        assertTrue(GameHost.pump(() -> toast() != null));
        assertEquals(text(R.string.sdk_FBBindSuccess), toast());
        assertEquals("1", pref("fbBind"));
        assertFalse(bind.isShowing());
    }

    /** Binds the stored login with the Facebook id and token; the toast or dialog that answers. */
    private String bind(String facebookId, String facebookToken) {
        SharePrefs.put(host.app, "facebookId", facebookId);
        SharePrefs.put(host.app, "facebookToken", facebookToken);
        // Both shadows are reset so that the pump waits for this bind's answer and not an earlier
        // one.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        FbBindDialog bind = FbBindDialog.getInstance(game);
        bind.show();
        // Runs the bind directly with the stored id and token, without Facebook's screen.
        bind.bindFacebook();
        GameHost.pump(() -> toast() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        bind.dismiss();
        // Some answers come as a toast and others as an alert's message. The toast is returned
        // when there is one.
        return toast() != null ? toast()
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void everyBindingAnswerHasItsMessage() throws Exception {
        guestLogin(openLogin());
        String uid = pref("loginUid");
        String token = pref("loginToken");
        // Uid "0" is an account that the platform doesn't have.
        SharePrefs.put(host.app, "loginUid", "0");
        assertEquals(text(R.string.sdk_user_dot_exist), bind("fb-2", "t"));
        SharePrefs.put(host.app, "loginUid", uid);
        // A wrong login token makes the bind fail.
        SharePrefs.put(host.app, "loginToken", "wrong");
        assertEquals(text(R.string.sdk_user_bindFBfaile), bind("fb-2", "t"));
        SharePrefs.put(host.app, "loginToken", token);
        // An empty Facebook token is refused as an invalid Facebook account.
        assertEquals(text(R.string.sdk_user_invalidFB), bind("fb-2", ""));
        assertEquals(text(R.string.sdk_FBBindSuccess), bind("fb-2", "t"));
        // With the flag cleared locally, binding another id still shows that the platform knows
        // the account is bound, and the flag is set back to "1".
        SharePrefs.put(host.app, "fbBind", "0");
        assertEquals(text(R.string.sdk_user_isBindFB), bind("fb-3", "t"));
        assertEquals("1", pref("fbBind"));

        // a second guest account can't take the Facebook id of the first
        SharePrefs.remove(host.app, "loginUid");
        SharePrefs.remove(host.app, "userName");
        SdkController.getInstance().onLogin(game, GameActivity.WEB_CLIENT_ID);
        guestLogin(host.openScreen(game));
        assertEquals(text(R.string.sdk_user_FBIDHasBind), bind("fb-2", "t"));

        // With the platform stopped, the bind fails with the same message as a wrong token.
        host.platform.stop();
        assertEquals(text(R.string.sdk_user_bindFBfaile), bind("fb-4", "t"));
    }

    @Test
    public void aBoundAccountShowsItsStateAndTheChangeTip() throws Exception {
        startGame(true);
        SharePrefs.put(host.app, "fbBind", "1");
        FbBindDialog bind = FbBindDialog.getInstance(game);
        bind.show();
        TextView state = bind.getWindow().getDecorView().findViewWithTag("tv_bind_facebook");
        assertEquals(text(R.string.sdk_has_bind), state.getText().toString());
        // When the account is bound, the state text reads as bound and the bind button is
        // disabled.
        assertFalse(bind.getWindow().getDecorView().findViewWithTag("sdk_btn_bind").isEnabled());
        GameHost.click(bind, "btn_change_account");
        TextView tip = dialog().getWindow().getDecorView().findViewWithTag("tv_account_str");
        assertEquals(text(R.string.sdk_account_tips2), tip.getText().toString());
    }

    @Test
    public void changingAccountClearsTheLoginAndReopensTheLoginScreen() throws Exception {
        guestLogin(openLogin());
        FbBindDialog bind = FbBindDialog.getInstance(game);
        bind.show();
        // Each of the two close buttons must dismiss the change dialog and leave the stored login
        // in place.
        for (String close : new String[]{"btn_account_cancel", "btn_tip_close"}) {
            GameHost.click(bind, "btn_change_account");
            ChangeAccountDialog change = (ChangeAccountDialog) dialog();
            GameHost.click(change, close);
            assertFalse(change.isShowing());
            assertFalse(pref("loginUid").isEmpty());
        }
        GameHost.click(bind, "btn_change_account");
        // Going ahead clears uid and userName, closes the bind dialog and starts LoginSDKActivity
        // for result under request code 999.
        GameHost.click(dialog(), "btn_account_go");
        assertEquals("", pref("loginUid"));
        assertEquals("", pref("userName"));
        assertFalse(bind.isShowing());
        // A peek leaves the started intent queued, so openScreen can still take it afterwards.
        ShadowActivity.IntentForResult reopened = shadowOf(game).peekNextStartedActivityForResult();
        assertEquals(999, reopened.requestCode);
        assertEquals(LoginSDKActivity.class.getName(), reopened.intent.getComponent().getClassName());
        host.openScreen(game);
        assertTrue(dialog() instanceof LoginDialog && dialog().isShowing());
    }
}
