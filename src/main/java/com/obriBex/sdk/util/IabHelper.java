/*
 * Talks to Google Play's in-app billing service through its IInAppBillingService binder.
 * startSetup binds the service, and if billing is supported for "inapp", it keeps the binder in
 * mService. Purchasing, querying and consuming each fail at once with IABHELPER_NOT_SET_UP while
 * mService is null. queryInventoryAsync and consumeAsync run the binder calls on a new thread and
 * post results through mHandler, so prepare must run first. These two and launchPurchaseFlow share
 * one busy flag, and starting another operation while it is set throws
 * IabAsyncInProgressException. Owned purchases enter the Inventory only if their signature
 * verifies against the key given at construction.
 */
package com.obriBex.sdk.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.obriBex.sdk.f.CommonUtils;
import com.obriBex.sdk.f.Constants;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Reaches Google Play's in-app billing service (API 3) through its binder interface: setup, the
 * owned purchases, buying and consuming. A purchase counts only when its signature verifies
 * against the app's public key.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are this helper's own, kept apart from the service's non-negative response
     * codes such as 0 and 3.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_NOT_SET_UP = -1008;
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String PLAY_PACKAGE = "com.android.vending";
    /**
     * The API version sent with every binder call.
     */
    static final int API_VERSION = 3;
    /** The request code of Play's buy screen, which PayManager.onActivityResult handles. */
    public static final int PURCHASE_REQUEST_CODE = 10001;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation starts while another is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Set only by prepare; without it, the worker threads' post would throw NullPointerException
     * and the listener would never run.
     */
    private Handler mHandler;
    /**
     * Non-null only after a successful setup while the service stays connected; every operation
     * checks it before calling the binder.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * This flag and mAsyncOperation are read and written only inside the synchronized
     * flagStartAsync and flagEndAsync.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Readies the main-thread handler through which asynchronous results arrive. */
    public void prepare() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
        // If no service answers the bind intent, setup fails synchronously with code 3 and nothing
        // is bound.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // A null binder counts as billing unavailable (3); isBillingSupported returns
                    // 0 when "inapp" billing works at API 3.
                    response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), "inapp");
                } catch (Exception e) {
                    // Any failure of the check, such as a RemoteException, becomes -1001.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    // Dropping the binder on any non-zero code makes later operations report
                    // NOT_SET_UP instead of calling a service that refused.
                    mService = null;
                }
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing unavailable."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, operations fail with NOT_SET_UP until onServiceConnected
                // runs again.
                mService = null;
            }
        };
        // The outcome arrives later through mServiceConn, not from this call.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        // A second dispose does nothing, because the connection is cleared below.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
    }

    /** Opens Play's buy screen for sku, for result PURCHASE_REQUEST_CODE on act. */
    public void launchPurchaseFlow(Activity act, String sku, String itemType,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // When billing is not set up, the listener is told synchronously and no busy flag is
        // taken.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."));
            return;
        }
        // Throws before any binder call if another operation holds the flag; the listener is then
        // not called.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    itemType, extraData);
            // getBuyIntent reports its outcome under RESPONSE_CODE; any value other than 0 frees
            // the flag and reaches the listener with that code.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku));
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Play's screen returns to act.onActivityResult with request code 10001. On this path
            // the listener is not called, and the busy flag stays set until flagEndAsync runs, so
            // no other operation can start before then.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
                    new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Any exception here, including a RemoteException or a null bundle or PendingIntent,
            // frees the flag and is reported as -1004.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to open the buy screen: " + e));
        }
    }

    /** The owned in-app purchases whose signature verifies, delivered on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        if (mService == null) {
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        flagStartAsync("queryInventory");
        // The binder call runs off the calling thread; mHandler brings the result back to the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                } catch (Exception e) {
                    // A failed query, for example a RemoteException, becomes -1001; the Inventory
                    // is still delivered, never null.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error querying purchases: " + e);
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                // The flag is freed before the result is posted, so the listener can start the
                // next operation without hitting IabAsyncInProgressException.
                flagEndAsync();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(Inventory inventory) throws Exception {
        // A null continuation token is passed, so only the first page of owned items the service
        // returns is read.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), "inapp", null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error querying owned items.");
        }
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The lists are parallel, with entry i's signature belonging to entry i's data, so a
        // missing list or different sizes rejects the whole response as -1002.
        if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response to the owned items query.");
        }
        for (int i = 0; i < dataList.size(); i++) {
            // An entry that does not verify is logged and skipped, not treated as an error; for
            // example, 3 owned items with one bad signature give 2 purchases and code 0.
            if (verifyPurchase(mSignatureBase64, dataList.get(i), signatureList.get(i))) {
                inventory.addPurchase(new Purchase("inapp", dataList.get(i)));
            } else {
                CommonUtils.log(Constants.logTag, "Purchase signature does not verify: " + dataList.get(i));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
    }

    /** Consumes purchase at the billing service, the result delivered on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // Checked before the service, so a missing token reports -1007 even when billing is not
        // set up; neither early return takes the flag, and a null purchase reaches the listener as
        // null.
        if (purchase == null || purchase.getToken().isEmpty()) {
            listener.onConsumeFinished(purchase, new IabResult(IABHELPER_MISSING_TOKEN, "No purchase to consume."));
            return;
        }
        if (mService == null) {
            listener.onConsumeFinished(purchase, new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."));
            return;
        }
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    // The service's response code is passed on unchanged; 0 means the purchase was
                    // consumed.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming: " + e);
                }
                final IabResult finalResult = result;
                // Freed before posting, as in queryInventoryAsync, so the listener can start the
                // next operation.
                flagEndAsync();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * synchronized makes check-and-set atomic across the calling and worker threads; for example,
     * starting a consume while a query runs throws "Can't start consume because queryInventory is
     * in progress."
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because "
                    + mAsyncOperation + " is in progress.");
        }
        mAsyncInProgress = true;
        mAsyncOperation = operation;
    }

    /**
     * Public, so the purchase flow's flag, which stays set after Play's buy screen opens, can be
     * cleared by code outside this class.
     */
    public synchronized void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    /** Whether signature (Base64, SHA1withRSA) over data verifies against the Base64 X.509 public key. */
    static boolean verifyPurchase(String base64PublicKey, String data, String signature) {
        try {
            // The key is Base64 of an X.509 SubjectPublicKeyInfo; a bad key, bad Base64 or a bad
            // signature all end in false through the catch, never in an exception.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the purchase data string as received,
            // so that string must reach here unchanged.
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
