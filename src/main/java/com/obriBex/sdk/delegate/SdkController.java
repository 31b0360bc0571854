/*
 * Lazily created singleton that implements the SDK hooks by delegating to PayManager, ServerConfig
 * and GoogleSignInHelper. init comes first: it sets up Facebook and the payment manager on the
 * given activity, then fetches the server base URL and reports through the string callback. Login
 * forwards the uid to PayManager, and activity results and destroy also go to PayManager. Logout
 * connects the Google helper and account switch disconnects it. Each override calls the empty base
 * method before doing its own work.
 */
package com.obriBex.sdk.delegate;

import android.app.Activity;
import android.content.Intent;

import com.obriBex.sdk.billing.GoogleSignInHelper;
import com.obriBex.sdk.billing.ServerConfig;
import com.obriBex.sdk.e.ResultCallback;
import com.obriBex.sdk.e.StringCallback;
import com.obriBex.sdk.f.CommonUtils;
import com.obriBex.sdk.f.Constants;
import com.obriBex.sdk.pay.PayManager;

public final class SdkController extends SdkCallbacks {

    private static SdkController instance = null;
    private String logTag = Constants.logTag;

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static SdkController getInstance() {
        if (instance == null)
            instance = new SdkController();
        return instance;
    }

    public static void disableDebug() {
    	CommonUtils.disableDebug();
    }

    @Override
    public final void init(final StringCallback stringCallback, Activity activity, String groupName) {
        super.init(stringCallback, activity, groupName);
        CommonUtils.log(logTag, "SDKInit parameter:" + groupName);
        // Facebook is initialised before PayManager.init, and the base-URL fetch runs after both.
        PayManager.getInstance().initFacebook(activity);
        PayManager.getInstance().init(activity);
        ServerConfig.fetchBaseUrl(activity, stringCallback);
        onNewIntent(activity);
    }

    @Override
    public final void onLogin(Activity activity, String uid) {
        super.onLogin(activity, uid);
        PayManager.getInstance().login(activity, uid);
    }

    @Override
    public final void onNewIntent(Activity activity) {
        super.onNewIntent(activity);
        CommonUtils.log(logTag, "onNewIntent");
    }

    @Override
    public final void onLogout(Activity activity, String uid) {
        super.onLogout(activity, uid);
        GoogleSignInHelper.connect();
    }

    @Override
    public final void onSwitchAccount(Activity activity, String uid) {
        super.onSwitchAccount(activity, uid);
        GoogleSignInHelper.disconnect();
    }

    @Override
    public final void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent, ResultCallback resultCallback) {
        super.onActivityResult(activity, requestCode, resultCode, intent, resultCallback);
        CommonUtils.log(logTag, "onActivityResult");
        PayManager.getInstance().onActivityResult(activity, requestCode, resultCode, intent, resultCallback);
    }

    @Override    // 游戏退出销毁SDK资源
    public final void onDestroy(Activity activity) {
        super.onDestroy(activity);
        PayManager.getInstance().destroy(activity);
    }
}
