/*
 * Runs Google in-app billing through IabHelper as a lazily created singleton. init builds the
 * helper and starts its asynchronous setup; once setup succeeds it registers a broadcast receiver
 * and queries inventory. Every inventory query, whether from setup, queryInventory or a broadcast,
 * lands in the same listener, which consumes each owned purchase, and consume results are only
 * logged. destroy unregisters the receiver and disposes the helper, and setting mHelper to null is
 * what makes late callbacks return early.
 */
package com.obriBex.sdk.billing;

import android.app.Activity;
import android.content.IntentFilter;
import android.util.Log;

import com.obriBex.sdk.e.Marker;
import com.obriBex.sdk.f.CommonUtils;
import com.obriBex.sdk.f.Constants;
import com.obriBex.sdk.util.IabBroadcastReceiver;
import com.obriBex.sdk.util.IabHelper;
import com.obriBex.sdk.util.IabResult;
import com.obriBex.sdk.util.Inventory;
import com.obriBex.sdk.util.Purchase;

import java.util.List;

/**
 * Google 支付
 */
public final class BillingManager implements IabBroadcastReceiver.BroadcastListener {


    static String mEmptyValue = "";
    static final String TAG = Constants.logTag;
    /**
     * Created on the first getInstance call with no locking; PayManager.init reaches init through
     * runOnUiThread.
     */
    private static BillingManager sInstance = null;
    /**
     * Static, so it is shared by every use of the class; init sets it, and destroy overwrites it
     * only when a receiver was registered.
     */
    private static Activity mActivity;
    /**
     * Public key handed to IabHelper, assembled in init from two configured parts.
     */
    String mGoogleKey = "";
    // The helper object
    IabHelper mHelper;

    /**
     * Set only after setup succeeds, so destroy must null-check it before unregistering.
     */
    IabBroadcastReceiver mBroadcastReceiver;
    Marker mMarker;
    public Boolean mEnabled = true;

    //单例
    public static BillingManager getInstance() {
        if (sInstance == null) {
            sInstance = new BillingManager();
        }

        return sInstance;
    }


    //初始化google支付
    public void init(Activity activity) {
        mActivity = activity;
        mGoogleKey = CommonUtils.getConfigValue(mActivity, "google_key");
        // Joins the two parts in a fixed order: the config value first, then the manifest
        // meta-data value.
        mGoogleKey = mGoogleKey + CommonUtils.getMetaData(mActivity, "SDK_Google_Key");
        // 创建支付工具类
        CommonUtils.log(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mActivity, mGoogleKey);

        mHelper.prepare();
        CommonUtils.log(TAG, "Starting setup.");
        //开始安装，这个过程是异步的
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                CommonUtils.log(TAG, "Setup finished.");
                // 如果安装失败，则通知用户.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    CommonUtils.log(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // 如果我们被处置在同一时间，我们不需要做其他事情.
                if (mHelper == null) return;
                // The receiver calls back onBroadcastReceived, which reruns the inventory query.
                mBroadcastReceiver = new IabBroadcastReceiver(BillingManager.this);
                mActivity.registerReceiver(mBroadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));

                // IAB is fully set up. 现在，让我们去查询我们之前未使用的项目库。
                CommonUtils.log(TAG, "Setup successful. Querying inventory.");
                // The query result goes to mQueryInventoryListener; if another async operation
                // holds the helper, the query is skipped and only logged.
                try {
                    CommonUtils.log(TAG, "Google支付初始化成功");
                    //异步库存查询，完成时回调给查询监听器
                    mHelper.queryInventoryAsync(mQueryInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    CommonUtils.log(TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });


    }

    //查询库存事件
    IabHelper.QueryInventoryFinishedListener mQueryInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    CommonUtils.log(TAG, "Query inventory finished.");

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // Is it a failure?
                    if (result.isFailure()) {
                        CommonUtils.log(TAG, "Failed to query inventory: " + result);
                        return;
                    }
                    // Every purchase still owned, from this or an earlier session, is handed to
                    // consumeAsync here.
                    List<Purchase> purchases = inventory.getAllPurchases();
                    if (purchases.size() > 0) {
                        // The try wraps the whole loop, so if one consumeAsync throws because an
                        // operation is in progress, the remaining purchases stay unconsumed until
                        // the next query.
                        try {
                            for (Purchase purchase : purchases) {
                                //消耗
                                CommonUtils.log(TAG, "purchase:====" + purchase);
                                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            }
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }

                    CommonUtils.log(TAG, "初始库存查询完成；启用主用户界面.");


                }
            };

    //查询库存
    public void queryInventory() {

        // Precondition: init must have run, because mHelper is used without a null check.
        // PayManager calls this after a successful Google purchase so that the inventory listener
        // consumes it.
        try {
            mHelper.queryInventoryAsync(mQueryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            CommonUtils.log(TAG, "Error launching purchase flow. Another async operation in progress.");
        }

    }


    //结束异步请求
    public void endAsync() {
        // Clears the helper's in-progress flag so the next async call is not rejected; PayManager
        // calls it right before queryInventory.
        if (mHelper != null) mHelper.flagEndAsync();
    }

    //购买google应用
    public void purchase(String productId, String developerPayload) {
        try {
            // Clears any pending flag first so that a stale operation cannot make
            // launchPurchaseFlow throw IabAsyncInProgressException.
            if (mHelper != null) mHelper.flagEndAsync();
            mHelper.launchPurchaseFlow(mActivity, productId, "inapp", mPurchaseFinishedListener, developerPayload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            CommonUtils.log(TAG, "Error launching purchase flow. Another async operation in progress.");
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result) {
            CommonUtils.log(TAG, "Purchase finished: " + result + ", purchase: " + null);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                CommonUtils.log(TAG, "Error purchasing: " + result);
                return;
            }
            CommonUtils.log(TAG, "Purchase successful.");
            CommonUtils.log(TAG, "=========================>" + Purchase.getDetails());

            try {
                mHelper.consumeAsync(null, mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                CommonUtils.log(TAG, "Error consuming gas. Another async operation in progress.");
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            CommonUtils.log(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // Only logs the outcome; a failed consume leaves the purchase owned, so the next
            // inventory query picks it up again.
            if (result.isSuccess()) {
                CommonUtils.log(TAG, "消费成功" + purchase.toString());

            } else {
                CommonUtils.log(TAG, "Error while consuming: " + result);
            }
            CommonUtils.log(TAG, "End consumption flow.");
        }
    };

    @Override
    public void onBroadcastReceived() {
        // Received a broadcast notification that the inventory of items has changed
        CommonUtils.log(TAG, "Received broadcast notification. Querying inventory.");
        try {
            // Has no null check, so the receiver has to be unregistered before mHelper becomes
            // null, which destroy does in that order.
            mHelper.queryInventoryAsync(mQueryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            CommonUtils.log(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }

    public void destroy(Activity activity) {
        // A receiver exists only if setup succeeded; Android throws IllegalArgumentException when
        // unregistering a receiver that was never registered.
        if (mBroadcastReceiver != null) {
            mActivity = activity;
            activity.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;

        }
        Log.d(TAG, "Destroying helper.");
        // Disposing and nulling the helper makes every pending listener return at its null check.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

}
