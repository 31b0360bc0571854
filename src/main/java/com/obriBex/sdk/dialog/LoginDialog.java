/*
 * Shows a title-less login dialog with Google, Facebook and guest buttons, and sends the server
 * login requests that follow from them. One shared instance lives in a static field and is cleared
 * on dismiss, and the host Activity is also held statically so the network callbacks can reach it.
 * Facebook sign-in uses a LoginButton built in code and clicked programmatically. Its callback
 * stores the Facebook id and token, then calls loginWithFacebook. On a response code of 0,
 * loginWithToken and loginWithFacebook both save the returned account data to shared preferences
 * and finish the Activity with result 998 and an intent carrying the game URL.
 */
package com.obriBex.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.obriBex.sdk.R;
import com.obriBex.sdk.billing.FacebookManager;
import com.obriBex.sdk.billing.GoogleSignInHelper;
import com.obriBex.sdk.billing.ServerConfig;
import com.obriBex.sdk.e.DoneCallback;
import com.obriBex.sdk.f.CommonUtils;
import com.obriBex.sdk.f.Constants;
import com.obriBex.sdk.f.EventTracker;
import com.obriBex.sdk.f.ResourceUtils;
import com.obriBex.sdk.f.SharePrefs;
import com.obriBex.sdk.f.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 登录弹窗
 */
public final class LoginDialog extends Dialog implements View.OnClickListener {

  /**
   * Shared instance handed out by getInstance; dismiss sets it back to null so the next
   * getInstance builds a new dialog.
   */
  private static LoginDialog me = null;
  WebView webView = null;
  final String logTag = Constants.logTag;
  /**
   * Static, so the constructor and getInstance overwrite it for every instance, and the HTTP
   * callbacks read it through LoginDialog.activity even after the dialog is dismissed.
   */
  static Activity activity = null;
  String facebookLoginUrl = ServerConfig.facebookLoginUrl;
  String facebookBindingUrl = ServerConfig.facebookBindingUrl;
  /**
   * Empty until the Facebook success callback in startFacebookLogin fills it and facebookToken
   * from the current AccessToken; loginWithFacebook reads both.
   */
  String facebookId = "";
  String facebookToken = "";
  String deviceId = "";
  String language = "";
  /**
   * Rebuilt on every request; the LinkedHashMap keeps insertion order, so paramKeys lists keys in
   * exactly the order they were put, which fixes the order of the string that is hashed.
   */
  Map<String, String> params;
  List<String> paramKeys;
  String googleId = "";
  String autoLoginUrl = ServerConfig.autoLoginUrl;
  /**
   * Prefix of the game URL; username, gameSign and loginTime from the server response are appended
   * to it on success.
   */
  String gameUrlBase = "";
  String pendingUid = "";
  String pendingToken = "";
  String pendingGameSign = "";
  String channel = Constants.channel;
  String operator = Constants.operator;
  FacebookManager facebookManager = FacebookManager.getInstance();
  private LoginButton facebookLoginButton;
  AppEventsLogger eventLogger;

  /**
   * Resolves the dialog style by resource name, stores the Activity in the static field and
   * creates the App Events logger used on each successful login.
   */
  private LoginDialog(Activity activity) {
    super(activity, ResourceUtils.getStyleId(activity, "sdkOverseaDialogStyle"));
    this.activity = activity;
    eventLogger = AppEventsLogger.newLogger(this.activity);
  }

  /**
   * A non-null instance is returned unchanged even when a different Activity is passed, so only
   * the first call after a dismiss uses the argument; that new dialog ignores the back key and
   * touches outside it.
   */
  public static LoginDialog getInstance(Activity activity) {
    if (me == null) {
      me = new LoginDialog(activity);
      me.activity = activity;
      me.setCanceledOnTouchOutside(false);
      me.setCancelable(false);
    }
    return me;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, which is why this comes first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    View dialogView = LayoutInflater
        .from(getContext())
        .inflate(ResourceUtils.getLayoutId(getContext(), "sdk_login_main"), null);
    setContentView(dialogView);

    // Web client id for Google sign-in; the default empty string disables the Google button's
    // action.
    googleId = (String) SharePrefs.get(activity, "googleWebId", "");

    gameUrlBase = ServerConfig.loginUrl;
    // Buttons are found by tag, not by id; each tag must exist in the layout because
    // findViewWithTag returns null otherwise and this call would throw.
    dialogView.findViewWithTag("sdk_google_login").setOnClickListener(this);
    dialogView.findViewWithTag("sdk_facebook_login").setOnClickListener(this);
    dialogView.findViewWithTag("sdk_register_login").setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // Dispatches on the clicked view's tag string; a view without a tag would make getTag() null
    // and throw here.
    if (view.getTag().equals("sdk_google_login")) {//google 登录
      CommonUtils.log(logTag, "googleid==" + googleId);
      // Google sign-in starts only when a web id was stored; with an empty id the click does
      // nothing.
      if (!TextUtils.isEmpty(googleId)) {
        //调用google登录
        GoogleSignInHelper.getInstance().signIn(activity, googleId, new DoneCallback() {
          @Override
          public void onDone() {
            CommonUtils.log(logTag, "google登录成功");
            EventTracker.getInstance(activity).trackLogin();
            eventLogger.logEvent("login");
            String type = "googleLogin";
            if ("googleLogin".equals(type)) {
              CommonUtils.log(logTag, "googleLogin");
            } else if ("startBindGoogle".equals(type)) {
              CommonUtils.log(logTag, "startBindGoogle");
            }
          }
        });
      }


    } else if (view.getTag().equals("sdk_facebook_login")) {//FaceBook登录
      // The "facebookLogin" type makes the Facebook success callback continue into
      // loginWithFacebook.
      startFacebookLogin(activity, "facebookLogin");
    } else if (view.getTag().equals("sdk_register_login")) {//注册登录
      // The guest dialog opens over this one; this dialog stays up until the guest confirm
      // dismisses it.
      RandomLoginDialog.getInstance(activity).show();
    } else if (view.getTag().equals("sdk_protect_check")) {//账号保护

    } else if (view.getTag().equals("sdk_service_check")) {//客服中心

    }
  }

  /**
   * Clears the singleton so a later getInstance creates a fresh dialog; the static activity is
   * kept.
   */
  @Override
  public void dismiss() {
    super.dismiss();
    me = null;
  }

  //使用token自动登录
  public void loginWithToken(String uid, String token) {
    gameUrlBase = ServerConfig.loginUrl;
    // Language is read from the manifest meta-data key "Package_Type".
    language = CommonUtils
        .getMetaData(LoginDialog.activity.getApplicationContext(), "Package_Type");
    deviceId = CommonUtils.getDeviceId(LoginDialog.activity);
    int version = CommonUtils.getVersionCode(LoginDialog.activity);
    params = new LinkedHashMap<String, String>();
    params.put("operator", operator);
    params.put("channel", channel);
    params.put("version", String.valueOf(version));
    params.put("language", language);
    params.put("device_id", deviceId);
    params.put("uid", uid);
    params.put("token", token);
    paramKeys = new ArrayList<String>();
    for (String key : params.keySet()) {
      paramKeys.add(key);
    }
    // Joins pairs as key=value with "&" between them; for the 7 keys, only i = 6 gets no trailing
    // "&", so uid "42" and token "t" give a string ending "&uid=42&token=t".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < paramKeys.size(); i++) {
      String key = paramKeys.get(i);
      if (i != paramKeys.size() - 1) {
        sb.append(key + "=" + params.get(key) + "&");
      } else {
        sb.append(key + "=" + params.get(key));
      }
    }

    String sign = ResourceUtils.md5(sb.toString());
    CommonUtils.log(logTag, "autologinUrl:===" + autoLoginUrl);
    // The body repeats the hashed values in the same order and adds sign; since sign covers the
    // values in params, any field added or changed must be changed in both places.
    RequestParams entity = new RequestParams(autoLoginUrl);
    entity.addHeader("Content-Type", "application/x-www-form-urlencoded");
    entity.addBodyParameter("operator", operator);
    entity.addBodyParameter("channel", channel);
    entity.addBodyParameter("version", String.valueOf(version));
    entity.addBodyParameter("language", language);
    entity.addBodyParameter("device_id", deviceId);
    entity.addBodyParameter("uid", uid);
    entity.addBodyParameter("token", token);
    entity.addBodyParameter("sign", sign);
    x.http().post(entity, new Callback.CommonCallback<String>() {
      @Override
      public void onSuccess(String result) {
        try {
          //保存uid和token
          JSONObject object = new JSONObject(result);
          // The cast needs "code" to parse as an Integer; anything else throws, and the catch
          // sends it to onError.
          int code = (int) object.get("code");
          // token失效，重新显示登录弹窗
          if (code == 100101) {
            LoginDialog.getInstance(LoginDialog.activity).show();
            ToastUtils
                .showToast(LoginDialog.activity, R.string.sdk_login_token_invalid);
          }

          // A missing or non-object "data" throws JSONException, which reaches onError through the
          // catch.
          JSONObject dataObject = (JSONObject) object.get("data");
          if (code == 0) {
            EventTracker.getInstance(activity).trackLogin();
            eventLogger.logEvent("login");
            String fbBind = dataObject.getString("fbBind");
            String uid = dataObject.getString("uid");
            String username = dataObject.getString("username");
            String token = dataObject.getString("token");
            String gameSign = dataObject.getString("gameSign");
            String loginTime = dataObject.getString("loginTime");
            CommonUtils.log(logTag, "fbBind=" + fbBind + "uid=" + uid + "userName="
                + username + "gameSign=" + gameSign + "loginTime="
                + loginTime);
            // Persists the account returned by the server for later use.
            SharePrefs.put(activity, "loginToken", token);
            SharePrefs.put(activity, "loginUid", uid);
            SharePrefs.put(activity, "userName", username);
            SharePrefs.put(activity, "fbBind", fbBind);

            //登录成功
            Intent backIntent = new Intent();
            // Action and category are built from the package name; the caller receives result code
            // 998 and the "gameUrl" extra through onActivityResult.
            backIntent.setAction(activity.getPackageName() + "ACTION_START");
            backIntent.addCategory(activity.getPackageName() + "MAIN_ACTIVITY");
            // Username is appended to the base with no separator: base B, username "u1", gameSign
            // "s", loginTime "t" give "Bu1&gameSign=s&loginTime=t".
            backIntent.putExtra("gameUrl", gameUrlBase + username + "&gameSign=" + gameSign
                + "&loginTime=" + loginTime);
            activity.setResult(998, backIntent);
            activity.finish();
          }


        } catch (Exception e) {
          e.printStackTrace();
          // Parse and cast failures are handled the same way as network errors.
          onError(e, false);
        }
      }

      @Override
      public void onError(Throwable ex, boolean isOnCallback) {
        CommonUtils.log(logTag, "ex:===" + ex.toString());
        LoginDialog.getInstance(LoginDialog.activity).show();
        ToastUtils.showToast(LoginDialog.activity, R.string.sdk_login_fail);
      }

      @Override
      public void onCancelled(CancelledException cex) {

      }

      @Override
      public void onFinished() {

      }
    });
  }

  //facebook登录
  public void loginWithFacebook() {
    language = CommonUtils
        .getMetaData(LoginDialog.activity.getApplicationContext(), "Package_Type");
    deviceId = CommonUtils.getDeviceId(LoginDialog.activity);
    gameUrlBase = ServerConfig.loginUrl;
    int version = CommonUtils.getVersionCode(LoginDialog.activity);
    params = new LinkedHashMap<String, String>();
    params.put("operator", operator);
    params.put("channel", channel);
    params.put("version", String.valueOf(version));
    params.put("language", language);
    params.put("device_id", deviceId);
    params.put("fb_id", facebookId);
    params.put("fb_access_token", facebookToken);
    paramKeys = new ArrayList<String>();
    for (String key : params.keySet()) {
      paramKeys.add(key);
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < paramKeys.size(); i++) {
      String key = paramKeys.get(i);
      if (i != paramKeys.size() - 1) {
        sb.append(key + "=" + params.get(key) + "&");
      } else {
        sb.append(key + "=" + params.get(key));
      }
    }

    CommonUtils.log(logTag, "facebookloginUrl:===" + facebookLoginUrl);
    RequestParams entity = new RequestParams(facebookLoginUrl);
    entity.addHeader("Content-Type", "application/x-www-form-urlencoded");
    entity.addBodyParameter("operator", operator);
    entity.addBodyParameter("channel", channel);
    entity.addBodyParameter("version", String.valueOf(version));
    entity.addBodyParameter("language", language);
    entity.addBodyParameter("device_id", deviceId);
    entity.addBodyParameter("fb_id", facebookId);
    entity.addBodyParameter("fb_access_token", facebookToken);
    x.http().post(entity, new Callback.CommonCallback<String>() {
      @Override
      public void onSuccess(String result) {
        try {
          //保存uid和token
          JSONObject object = new JSONObject(result);
          int code = (int) object.get("code");

          JSONObject dataObject = (JSONObject) object.get("data");
          if (code == 0) {
            EventTracker.getInstance(activity).trackLogin();
            eventLogger.logEvent("login");
            String fbBind = dataObject.getString("fbBind");
            String uid = dataObject.getString("uid");
            String username = dataObject.getString("username");
            String token = dataObject.getString("token");
            String gameSign = dataObject.getString("gameSign");
            String loginTime = dataObject.getString("loginTime");
            CommonUtils.log(logTag, "fbBind=" + fbBind + "uid=" + uid + "userName="
                + username + "gameSign=" + gameSign + "loginTime="
                + loginTime);
            SharePrefs.put(activity, "loginToken", token);
            SharePrefs.put(activity, "loginUid", uid);
            SharePrefs.put(activity, "fbBind", fbBind);

            //登录成功
            ToastUtils.showToast(LoginDialog.activity, R.string.sdk_login_success);

            Intent backIntent = new Intent();
            backIntent.setAction(activity.getPackageName() + "ACTION_START");
            backIntent.addCategory(activity.getPackageName() + "MAIN_ACTIVITY");
            backIntent.putExtra("gameUrl", gameUrlBase + username + "&gameSign=" + gameSign
                + "&loginTime=" + loginTime);
            activity.setResult(998, backIntent);
            activity.finish();

          }


        } catch (Exception e) {
          e.printStackTrace();
          onError(e, false);
        }
      }

      @Override
      public void onError(Throwable ex, boolean isOnCallback) {
        CommonUtils.log(logTag, "ex:===" + ex.toString());
        ToastUtils.showToast(LoginDialog.activity, R.string.sdk_login_fail);
      }

      @Override
      public void onCancelled(CancelledException cex) {

      }

      @Override
      public void onFinished() {

      }
    });
  }


  /**
   * Builds a LoginButton in code, sets the read permissions and registers the callback on
   * facebookManager.callbackManager before clicking it, so the login flow starts with both in
   * place. The type string decides what happens after a successful sign-in.
   */
  public void startFacebookLogin(final Activity activity, final String type) {
    facebookLoginButton = new LoginButton(activity);
    // 配置登录返回回调
    FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult result) {
        CommonUtils.log(logTag, "facebook登录成功");
        EventTracker.getInstance(activity).trackLogin();
        eventLogger.logEvent("login");
        if (result != null) {
          // Token and user id come from AccessToken.getCurrentAccessToken rather than from result.
          AccessToken accessToken = AccessToken.getCurrentAccessToken();
          facebookToken = accessToken.getToken();
          facebookId = accessToken.getUserId();
          SharePrefs.put(activity, "facebookToken", facebookToken);
          SharePrefs.put(activity, "facebookId", facebookId);
          // The dialog is dismissed before the branch, so a binding or login that fails afterwards
          // leaves no login dialog on screen.
          LoginDialog.this.dismiss();

          // "startBindFacebook" hands off to FbBindDialog and "facebookLogin" to
          // loginWithFacebook; any other type only stores the token and id.
          if ("startBindFacebook".equals(type)) {
            //Facebook绑定
            CommonUtils.log(logTag, "tag=" + "startBindFacebook");
            FbBindDialog.getInstance(activity).bindFacebook();
          } else if ("facebookLogin".equals(type)) {
              //Facebook登录
              CommonUtils.log(logTag, "tag=" + "facebookLogin");
            LoginDialog.this.loginWithFacebook();
          }
          CommonUtils.log(logTag, "fbUid是====" + facebookId);
          for (String permission : result.getRecentlyGrantedPermissions()) {
            CommonUtils.log(logTag, "被授予的权限是::" + permission);
          }
          // Profile and avatar requests run after the server login has been started; a failure at
          // either step logs out of Facebook and only logs the error.
          facebookManager.requestUserInfo(new FacebookManager.FacebookUserInfoCallback() {
            @Override
            public void onSuccess(FacebookManager.FacebookUserInfo facebookUserInfo) {
              CommonUtils.log(logTag, "获取到的facebook用户信息是:::" + facebookUserInfo);
              facebookManager.requestAvatarUrl(
                  facebookUserInfo.userId,
                  new FacebookManager.AvatarCallback() {
                    @Override
                    public void onSuccess(String uri) {
                        CommonUtils.log(logTag, "用户高清头像的下载url是" + uri);
                    }

                    @Override
                    public void onError(String errorMsg) {
                                            FacebookManager.logout();
                        CommonUtils.log(logTag, errorMsg);
                    }
                  });
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.log(logTag, "获取facebook用户信息失败::" + errorMsg);
                FacebookManager.logout();
            }
          });
        }
      }

      @Override
      public void onCancel() {
        CommonUtils.log(logTag, "facebook登录被取消");
      }

      @Override
      public void onError(FacebookException error) {
        CommonUtils.log(logTag, "facebook登录出现异常" + error);
      }
    };

    // 配置权限
    facebookLoginButton.setReadPermissions("public_profile", "email", "user_birthday",
        "user_status", "user_friends");

    // 注册Facebook回调
    facebookLoginButton.registerCallback(facebookManager.callbackManager, facebookCallback);

    // 触发事件登录
    if (facebookLoginButton != null) {
      facebookLoginButton.callOnClick();
    }

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }
}
