/*
 * Runs a two-step network initialisation that fills the public static endpoint URLs. fetchBaseUrl
 * GETs the configured base URL, reads platformHost and builds each endpoint from it. It clears
 * shared preferences when the host differs from the saved one, then chains to fetchLoginUrl.
 * fetchLoginUrl POSTs the package type and stores the returned loginUrl before reporting success.
 * Both requests retry on network errors through the single shared retryCount.
 */
package com.obriBex.sdk.billing;

import android.app.Activity;

import com.obriBex.sdk.R;
import com.obriBex.sdk.e.StringCallback;
import com.obriBex.sdk.f.CommonUtils;
import com.obriBex.sdk.f.Constants;
import com.obriBex.sdk.f.SharePrefs;
import com.obriBex.sdk.f.ToastUtils;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public final class ServerConfig {

    /**
     * These fields keep their initial values until fetchBaseUrl gets a code 0 answer, so other
     * code should read them only after init succeeds.
     */
    public static String platformHost = "";
    public static String androidBaseUrl = "";
    public static String facebookLoginUrl = "";
    public static String facebookBindingUrl = "";
    public static String autoLoginUrl = "";
    public static String guestLoginUrl = "";
    public static String paymentCompleteUrl = "";
    public static String androidLoginUrl = "";
    public static String logTag = Constants.logTag;
    /**
     * Read from the manifest meta-data key Package_Type and sent as the language body parameter.
     */
    static String packageType = "";
    public static String loginUrl = "";
    /**
     * Shared by both requests. fetchBaseUrl never resets it, so its own retries depend on the
     * count left by earlier calls.
     */
    static int retryCount = 0;

    /**
     * Needs androidLoginUrl, which only fetchBaseUrl's success path sets, so it must run after
     * that.
     */
    static void fetchLoginUrl(final Activity activity, final StringCallback callback) {
        packageType = CommonUtils.getMetaData(activity.getApplicationContext(), "Package_Type");
        CommonUtils.log(logTag, "androidBaseloginUrl=" + androidLoginUrl);
        RequestParams reqParams = new RequestParams(androidLoginUrl);
        reqParams.addBodyParameter("language", packageType);
        x.http().post(reqParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject obj = new JSONObject(s);
                    // A code that is not an integer throws ClassCastException. A missing or null
                    // data entry throws too, even when code is nonzero, and the catch below turns
                    // both into a failure.
                    int code = (int) obj.get("code");
                    JSONObject data = (JSONObject) obj.get("data");
                    if (code == 0) {
                        loginUrl = data.getString("loginUrl");
                        CommonUtils.log(logTag, "baseLoginUrl===" + loginUrl);
                        callback.onSuccess("初始化成功");
                    } else {
                        callback.onFailure("初始化失败");
                    }
                } catch (Exception e) {
                    callback.onFailure("初始化失败");
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                CommonUtils.log(logTag, "getBaseLoginUrl_ex:===" + throwable.toString());
                // The failure is reported before any retry, so one init can deliver several
                // onFailure calls and then an onSuccess.
                callback.onFailure("初始化失败");
                ToastUtils.showToast(activity, R.string.sdk_network_fail);
                // The count is checked before it is incremented. Starting from 0, errors at counts
                // 0 through 5 retry, six times in all, and the seventh error stops.
                if (retryCount <= 5) {
                    fetchLoginUrl(activity, callback);
                }
                retryCount++;
            }

            // Cancellation never reaches the callback.
            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Entry point of the init chain. It reads ANDROID_BASE_URL, derives every endpoint from the
     * returned platformHost, then calls fetchLoginUrl. A refused or unreadable answer fails the
     * callback here, a network error retries without it, and the rest reaches it from fetchLoginUrl.
     */
    public static void fetchBaseUrl(final Activity activity, final StringCallback callback) {
        androidBaseUrl = CommonUtils.getConfigValue(activity, "ANDROID_BASE_URL");
        RequestParams params = new RequestParams(androidBaseUrl);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {

                    JSONObject obj = new JSONObject(result);
                    // Parsed the same way as in fetchLoginUrl, so a non-integer code or a missing
                    // data entry ends in the catch below.
                    int code = (int) obj.get("code");
                    JSONObject data = (JSONObject) obj.get("data");
                    if (code == 0) {
                        platformHost = data.getString("platformHost");
                        CommonUtils.log(logTag, "platformHost111=" + platformHost);

                        // The saved host defaults to an empty string, so on first run any returned
                        // host counts as changed and preferences are cleared.
                        String lastPlatformHost = (String) SharePrefs.get(activity, "platformHost", "");
                        CommonUtils.log(logTag, "lastPlatformHost==" + platformHost);
                        if (!platformHost.equals(lastPlatformHost)) {//与保存在本地的值不一样在清空缓存
                            CommonUtils.log(logTag, "lastPlatformHost!=platformHost");
                            SharePrefs.clear(activity);
                        }
                        // Saved after the clear, so after a host change the preferences hold only
                        // the new host.
                        SharePrefs.put(activity, "platformHost", platformHost);
                        CommonUtils.log(logTag, "platformHost=" + platformHost);
                        // Each endpoint is plain concatenation; with platformHost H, guestLoginUrl
                        // becomes H/v1/user/guest.json, so the host must not end in a slash.
                        facebookLoginUrl = platformHost + "/v1/user/facebook_login.json";
                        facebookBindingUrl = platformHost + "/v1/user/facebook_binding.json";
                        autoLoginUrl = platformHost + "/v1/user/auto_login.json";
                        guestLoginUrl = platformHost + "/v1/user/guest.json";
                        paymentCompleteUrl = platformHost + "/v1/payment/complete.json";
                        androidLoginUrl = platformHost + "/v1/user/getAndroidLoginUrl";

                        // the login URL request counts its own retries
                        retryCount = 0;
                        fetchLoginUrl(activity, callback);
                    } else {
                        callback.onFailure("初始化失败");
                    }
                } catch (Exception ex) {
                    callback.onFailure("初始化失败");
                    ex.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                CommonUtils.log(logTag, "getBaseUrl_ex:===" + throwable.toString());
                ToastUtils.showToast(activity, R.string.sdk_network_fail);
                // Each retry reissues the GET with the same callback. Once the count passes 5, a
                // further error ends the chain and the callback is never called.
                if (retryCount <= 5) {
                    fetchBaseUrl(activity, callback);
                }
                retryCount++;
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


}
