/*
 * Confirmation dialog for guest login. On confirm it posts the stored guest username and password
 * (empty strings when none are stored) with an MD5 sign to the guest login URL. On success it
 * saves the returned credentials and finishes the host Activity with result 998 and a game URL.
 * Both this dialog and LoginDialog are dismissed as soon as the request is queued. Any failure,
 * including a non-zero code, reopens LoginDialog with a failure toast.
 */
package com.obriBex.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.obriBex.sdk.R;
import com.obriBex.sdk.billing.ServerConfig;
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
 * 随机登录Dialog
 */

public final class RandomLoginDialog extends Dialog implements View.OnClickListener {

  /**
   * Shared instance; dismiss sets it to null so the next getInstance builds a new dialog.
   */
  private static RandomLoginDialog me = null;
  /**
   * Unlike in LoginDialog, this reference is per instance; the HTTP callbacks keep using it after
   * the dialog is dismissed.
   */
  Activity activity = null;
  AppEventsLogger eventLogger;
  TextView hintTextOne = null;
  TextView hintTextTwo = null;

  final String logTag = Constants.logTag;
  String deviceId = "";
  String channel = Constants.channel;
  String loginUrl = ServerConfig.guestLoginUrl;
  String username = "";
  String password = "";
  String language = "";
  /**
   * Static and reassigned from ServerConfig.loginUrl on every confirm before the request is sent.
   */
  static String gameUrlBase = "";
  Map<String, String> params;
  List<String> paramKeys;

  private RandomLoginDialog(Activity activity) {
    super(activity, ResourceUtils.getStyleId(activity, "sdkOverseaDialogStyle"));
    this.activity = activity;
  }

  /**
   * Returns the existing dialog unchanged even when a different Activity is passed.
   */
  public static RandomLoginDialog getInstance(Activity activity) {
    if (me == null) {
      me = new RandomLoginDialog(activity);
    }
    return me;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The logger is created here rather than in the constructor, so it stays null until the dialog
    // has been shown.
    eventLogger = AppEventsLogger.newLogger(activity);
    View dialogView = LayoutInflater.from(getContext())
        .inflate(ResourceUtils.getLayoutId(getContext(), "login_hint"), null);
    // Width comes from a dimension resource and height wraps the content.
    setContentView(dialogView, new ViewGroup.LayoutParams(ResourceUtils
        .getDimenPixelSize(getContext(), "layout_login_hint_dialog"),
        ViewGroup.LayoutParams.WRAP_CONTENT));
    dialogView.findViewWithTag("sdk_random_login_cancel").setOnClickListener(this);//取消
    dialogView.findViewWithTag("sdk_random_login_confirm").setOnClickListener(this);//确定
    hintTextOne = (TextView) dialogView.findViewWithTag("login_hint_one_text_2");
    hintTextTwo = (TextView) dialogView.findViewWithTag("login_hint_one_text_3");
  }

  @Override
  public void onClick(View view) {
    if (view.getTag().equals("sdk_random_login_confirm")) {//确定
      gameUrlBase = ServerConfig.loginUrl;
      language = CommonUtils
          .getMetaData(activity.getApplicationContext(), "Package_Type");
      // A guest account saved by an earlier successful login is sent again, so repeated confirms
      // reuse the same account.
      username = (String) SharePrefs.get(activity,"userName","");
      password = (String)SharePrefs.get(activity,"userPassword","");
      String operator = Constants.operator;
      int version = CommonUtils.getVersionCode(activity);
      deviceId = CommonUtils.getDeviceId(activity);
      params = new LinkedHashMap<String, String>();
      params.put("operator", operator);
      params.put("channel", channel);
      params.put("version", String.valueOf(version));
      params.put("language", language);
      params.put("username", username);
      params.put("password", password);
      params.put("device_id", deviceId);
      paramKeys = new ArrayList<String>();
      for (String key : params.keySet()) {
        paramKeys.add(key);
      }
      // Pairs are hashed in insertion order with device_id last, unlike LoginDialog where uid and
      // token follow it: "...&username=u&password=p&device_id=d".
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
      CommonUtils.log(logTag, "loginUrl:===" + loginUrl);
      RequestParams entity = new RequestParams(loginUrl);
      entity.addHeader("Content-Type", "application/x-www-form-urlencoded");
      entity.addBodyParameter("operator", operator);
      entity.addBodyParameter("channel", channel);
      entity.addBodyParameter("version", String.valueOf(version));
      entity.addBodyParameter("language", language);
      entity.addBodyParameter("username", username);
      entity.addBodyParameter("password", password);
      entity.addBodyParameter("device_id", deviceId);
      entity.addBodyParameter("sign", sign);
      x.http().post(entity, new Callback.CommonCallback<String>() {
        @Override
        public void onSuccess(String result) {
          try {
            JSONObject object = new JSONObject(result);
            // The cast needs "code" to parse as an Integer; otherwise the exception reaches
            // onError through the catch.
            int code = (int) object.get("code");
            JSONObject dataObject = (JSONObject) object.get("data");
            if (code == 0) {
              EventTracker.getInstance(activity).trackLogin();
              eventLogger.logEvent("login");
              String fbBind = dataObject.getString("fbBind");
              String uid = dataObject.getString("uid");
              String username = dataObject.getString("username");
              String password = dataObject.getString("password");
              String token = dataObject.getString("token");
              String gameSign = dataObject.getString("gameSign");
              String loginTime = dataObject.getString("loginTime");
              CommonUtils.log(logTag, "fbBind=" + fbBind + "uid=" + uid + "userName="
                  + username + "gameSign=" + gameSign + "loginTime=" + loginTime);
              // The server's username and password replace the stored ones, so the next confirm
              // sends what was saved here.
              SharePrefs.put(activity, "userName", username);
              SharePrefs.put(activity, "userPassword", password);
              SharePrefs.put(activity, "loginToken", token);
              SharePrefs.put(activity, "loginUid", uid);
              SharePrefs.put(activity, "fbBind", fbBind);
              //登录成功
              Intent backIntent = new Intent();
              backIntent.setAction(activity.getPackageName() + "ACTION_START");
              backIntent.addCategory(activity.getPackageName() + "MAIN_ACTIVITY");
              backIntent.putExtra("gameUrl",
                  gameUrlBase + username + "&gameSign=" + gameSign + "&loginTime=" + loginTime);
              activity.setResult(998, backIntent);
              activity.finish();
            } else {
              // A non-zero code is wrapped in an exception so it takes the same failure path as
              // network and parse errors.
              onError(new Exception("code " + code), false);
            }
          } catch (Exception e) {
            e.printStackTrace();
            onError(e, false);
          }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
          CommonUtils.log(logTag, "ex:===" + ex.toString());
          // Runs after the dismisses below have cleared LoginDialog's singleton, so this builds
          // and shows a new LoginDialog for the same Activity.
          LoginDialog.getInstance(activity).show();
          ToastUtils.showToast(activity, R.string.sdk_login_fail);
        }

        @Override
        public void onCancelled(CancelledException cex) {

        }

        @Override
        public void onFinished() {

        }
      });
      // Both dialogs close right after the request is queued, before any response arrives; the
      // callback still finishes or re-prompts through the activity field.
      RandomLoginDialog.this.dismiss();
      LoginDialog.getInstance(activity).dismiss();
    } else if (view.getTag().equals("sdk_random_login_cancel")) {//取消
      RandomLoginDialog.this.dismiss();
    }
  }


  @Override
  public void dismiss() {
    super.dismiss();
    // Clears the singleton so the next getInstance builds a new dialog.
    if (me != null) {
      me = null;
    }
  }
}
