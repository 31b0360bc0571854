/*
 * Ties login, Facebook and Google billing together behind a lazily created singleton and reports
 * Google purchases to the game server. init posts to the UI thread to start the xUtils HTTP layer
 * and BillingManager, and login starts LoginSDKActivity with request code 999. The host activity
 * must forward its onActivityResult here, where results are routed by request code. The login URL
 * goes to the callback, Facebook's callback manager receives results, and a successful Google
 * purchase is parsed, consumed through BillingManager and posted to the server with an MD5
 * signature.
 */
package com.obriBex.sdk.pay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.obriBex.sdk.Javabean.UserInfo;
import com.obriBex.sdk.LoginSDKActivity;
import com.obriBex.sdk.billing.BillingManager;
import com.obriBex.sdk.billing.FacebookManager;
import com.obriBex.sdk.billing.GoogleSignInHelper;
import com.obriBex.sdk.billing.ServerConfig;
import com.obriBex.sdk.e.ResultCallback;
import com.obriBex.sdk.f.CommonUtils;
import com.obriBex.sdk.f.Constants;
import com.obriBex.sdk.f.EventTracker;
import com.obriBex.sdk.f.ResourceUtils;
import com.obriBex.sdk.f.SessionUtil;
import com.obriBex.sdk.util.IabHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 充值
 */
public final class PayManager {

    private final String TAG = Constants.logTag;
    /**
     * Created on the first getInstance call without locking.
     */
    private static PayManager sInstance = null;
    /**
     * Both are rebuilt on every reportPurchase; the order in which keys are added is the order in
     * which they are signed.
     */
    List<String> mParamKeys;
    Map<String, String> mParams;
    private BillingManager mBillingManager = BillingManager.getInstance();
    private GoogleSignInHelper mGoogleSignInHelper = GoogleSignInHelper.getInstance();
    private FacebookManager mFacebookManager = FacebookManager.getInstance();
    private String mAppKey = Constants.appKey;
    private int mGameId = Constants.gameId;
    private String mPaySource = Constants.payChannel;
    /**
     * Refilled from UserInfo on every report, so between calls they hold the latest purchase's
     * values.
     */
    private String mOperatorId = "";
    private String mServerId = "";
    private String mUserId = "";
    private String mRoleId = "";
    private String mOrderId = "";
    private String mOrderMoney = "";
    private String mPayId = "";
    private String mSign = "";

    public static PayManager getInstance() {
        if (sInstance == null) {
            sInstance = new PayManager();
        }
        return sInstance;
    }


    public void init(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // x.Ext.init must run before reportPurchase uses x.http().
                x.Ext.init((Application) activity.getApplicationContext());
                mBillingManager.init(activity);
            }
        });
    }

    public void initFacebook(final Activity activity) {
        try {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
            // Stored on FacebookManager so onActivityResult can forward results to it; any
            // exception in this block is printed and swallowed, so callers get no failure signal.
            mFacebookManager.callbackManager = CallbackManager.Factory.create();
            AppEventsLogger.activateApp(activity.getApplication());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void login(final Activity activity, final String googleWebId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionUtil.clear();
                SessionUtil.clear(activity);
                Intent intent = new Intent(activity, LoginSDKActivity.class);
                intent.putExtra("googleWebId", googleWebId);
                // Request code 999 is what onActivityResult matches to pick up the login result.
                activity.startActivityForResult(intent, 999);
            }
        });
    }


    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data, final ResultCallback callback) {
        // Only result code 998 under request 999 reads gameUrl, which reaches the callback with
        // code 999; other result codes for this request are ignored.
        if (requestCode == 999 && responseCode == 998) {
            String url = data.getStringExtra("gameUrl");
            callback.onResult(999, url);
            CommonUtils.log(TAG, "gameUrl==" + url);
        }
        //Facebook
        if (requestCode == 997) {
            // For request code 997 the result is forwarded here and then again by the
            // unconditional block below, which does not exclude 997.
            if (mFacebookManager.callbackManager != null) {
                mFacebookManager.callbackManager.onActivityResult(requestCode, responseCode, data);
            }
        }
        //Facebook支付回调函数
        if (mFacebookManager != null && mFacebookManager.callbackManager != null) {
            // Runs for every request code, including login and Google results, whenever a callback
            // manager exists.
            mFacebookManager.callbackManager.onActivityResult(requestCode, responseCode, data);
        }

        //Google支付
        if (requestCode == IabHelper.PURCHASE_REQUEST_CODE) {
            // Both extras are read before the result code is checked, so they are logged even for
            // a failed or cancelled purchase.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            CommonUtils.log(TAG, "purchaseData:===" + purchaseData + "dataSignature:===" + dataSignature);
            if (responseCode == Activity.RESULT_OK) {//支付成功
                try {
                    // productId, orderId and purchaseTime are required; a missing key throws
                    // JSONException, which is caught below, so nothing is queried or reported.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String google_orderId = jo.getString("orderId");
                    String google_purchaseTime = jo.getString("purchaseTime");

                    CommonUtils.log(TAG, "You have bought the " + sku);
                    CommonUtils.log(TAG, "google_purchaseTime====" + google_purchaseTime);
                    CommonUtils.log(TAG, "google_orderId====" + google_orderId);

                    // Clearing the flag first lets queryInventory start, and its listener then
                    // consumes this purchase.
                    mBillingManager.endAsync();//结束异步查询
                    //消费成功发起查询
                    mBillingManager.queryInventory();
                    // The raw purchase JSON and signature are passed unchanged into the request
                    // body.
                    reportPurchase(activity, google_orderId, google_purchaseTime, purchaseData, dataSignature, callback);

                } catch (JSONException e) {
                    CommonUtils.log(TAG, "Failed to parse purchase data");
                    e.printStackTrace();
                }
            } else {
                CommonUtils.log(TAG, "GOOGLE支付失败");
            }
        }

    }


    private void reportPurchase(Activity activity, String google_orderId, String google_purchaseTime,
                                String purchaseData, String dataSignature, final ResultCallback callback) {
        String googleOrderUrl = ServerConfig.paymentCompleteUrl;


        // Order context comes from the UserInfo singleton, so it must already hold the current
        // order; the Google result supplies only orderId and purchaseTime here.
        mOperatorId = UserInfo.getUserinfoInstance().getOptorId();
        mServerId = UserInfo.getUserinfoInstance().getServerId();
        mUserId = UserInfo.getUserinfoInstance().getUserId();
        mRoleId = UserInfo.getUserinfoInstance().getRoleId();
        mOrderId = UserInfo.getUserinfoInstance().getOrderId();
        mOrderMoney = UserInfo.getUserinfoInstance().getOrderMoney();


        EventTracker.getInstance(activity).trackPay(mOrderMoney);
        mPayId = UserInfo.getUserinfoInstance().getPayId();
        // toPlainString keeps a timestamp such as 1500000000000 as plain digits and turns an
        // exponent form like 1.5E12 into 1500000000000; a non-numeric value throws
        // NumberFormatException, which the caller's JSONException catch does not handle.
        BigDecimal purchaseTime = new BigDecimal(google_purchaseTime);
        String purchaseTimes = purchaseTime.toPlainString();
        CommonUtils.log(TAG, "purchaseTimes" + purchaseTimes);
        // LinkedHashMap keeps insertion order, so the signed string follows the put order below; a
        // HashMap would reorder the keys and change the signature.
        mParams = new LinkedHashMap<String, String>();
        mParams.put("gameid", mGameId + "");
        mParams.put("operatorid", mOperatorId);
        mParams.put("serverid", mServerId);
        mParams.put("userid", mUserId);
        mParams.put("roleid", mRoleId);
        mParams.put("ordernum", mOrderId);
        mParams.put("status", "1");
        mParams.put("paysource", mPaySource);
        mParams.put("sourceorderid", google_orderId);
        mParams.put("productid", mPayId);
        mParams.put("price", mOrderMoney);
        mParams.put("paytime", purchaseTimes);
        // appkey is signed, but unlike the other twelve fields it is never added to the request
        // body.
        mParams.put("appkey", mAppKey);


        mParamKeys = new ArrayList<>();
        for (String key : mParams.keySet()) {
            mParamKeys.add(key);
        }
        // Builds key=value pairs joined by & with no trailing &, and values are not URL-encoded;
        // for example gameid=7&operatorid=a&…&appkey=k.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mParamKeys.size(); i++) {
            String key = mParamKeys.get(i);
            if (i != mParamKeys.size() - 1) {
                sb.append(key + "=" + mParams.get(key) + "&");
            } else {
                sb.append(key + "=" + mParams.get(key));
            }
        }
        mSign = ResourceUtils.md5(sb.toString());
        CommonUtils.log(TAG, "MD5_sign:====" + mSign);
        CommonUtils.log(TAG, "googleOrderUrl===" + googleOrderUrl);
        CommonUtils.log(TAG, "inapp_purchase_data===" + purchaseData);
        CommonUtils.log(TAG, "inapp_data_signature===" + dataSignature);


        RequestParams params = new RequestParams(googleOrderUrl); // 请求路径.
        //设置请求头参数;
        params.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // The body repeats the signed values and adds sign plus the two raw purchase fields.
        params.addBodyParameter("gameid", mGameId + "");
        params.addBodyParameter("operatorid", mOperatorId);
        params.addBodyParameter("serverid", mServerId);
        params.addBodyParameter("userid", mUserId);
        params.addBodyParameter("roleid", mRoleId);
        params.addBodyParameter("ordernum", mOrderId);
        params.addBodyParameter("status", "1");
        params.addBodyParameter("paysource", mPaySource);
        params.addBodyParameter("sourceorderid", google_orderId);
        params.addBodyParameter("productid", mPayId);
        params.addBodyParameter("price", mOrderMoney);
        params.addBodyParameter("paytime", purchaseTimes);
        params.addBodyParameter("sign", mSign);
        params.addBodyParameter("inapp_purchase_data", purchaseData);
        params.addBodyParameter("inapp_data_signature", dataSignature);

        // 发送请求.
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                CommonUtils.log(TAG, "result===" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.optString("code");
                    String message = jsonObject.optString("message");
                    CommonUtils.log(TAG, "code===" + code + "message===" + message);
                    // A missing code gives an empty string, so parseInt throws and the catch below
                    // swallows it; the callback then gets neither onResult nor onError.
                    int iCode = Integer.parseInt(code);
                    // Only code 0 counts as success; any other number goes to onError along with
                    // the server's message.
                    if (iCode == 0) {//支付成功
                        callback.onResult(iCode, message);
                    } else {//支付失败
                        callback.onError(iCode, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network failures are only logged, and the callback is not called.
                CommonUtils.log(TAG, ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {}

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 销毁支付监听器
     *
     * @param activity
     */
    public void destroy(Activity activity) {
        // Delegates to BillingManager, which unregisters its receiver and disposes the helper;
        // Facebook state is left as it is.
        mBillingManager.destroy(activity);
    }

}
