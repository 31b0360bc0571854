/*
 * Defines the lifecycle hooks a game calls into the SDK, namely init, login, new intent, logout,
 * account switch, activity result and destroy, as empty methods so a subclass overrides only the
 * steps it needs.
 */
package com.obriBex.sdk.delegate;

import android.app.Activity;
import android.content.Intent;

import com.obriBex.sdk.e.ResultCallback;
import com.obriBex.sdk.e.StringCallback;

public abstract class SdkCallbacks {
    // 初始化
    public void init(StringCallback stringCallback, Activity activity, String groupName) {
    }

    // 登录方法
    public void onLogin(Activity activity, String uid) {
    }

    public void onNewIntent(Activity activity) {
    }

    // 登出方法
    public void onLogout(Activity activity, String uid) {
    }

    //切换用户
    public void onSwitchAccount(Activity activity, String uid) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, ResultCallback resultCallback) {
    }

    public void onDestroy(Activity activity) {
    }
}
