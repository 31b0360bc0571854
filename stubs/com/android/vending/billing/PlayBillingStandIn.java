/*
 * Stand-in: Google Play's billing service, which can't run here. It answers unpaid: nothing is
 * bought or owned unless a test's own call to setPaying(true) lets the person pay. Then a buy
 * makes a purchase, owned until it is consumed, and the buy screen's intent carries what that
 * screen returns (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE). Its signatures are
 * random bytes: no key of the app's verifies them.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final String BUY_SCREEN_ACTION = "com.android.vending.billing.BUY";
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final SecureRandom random = new SecureRandom();
    /** Owned purchases by token: {productId, data, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean paying;
    private int orders;

    public PlayBillingStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Whether the person pays at the buy screen; only a test's own call sets it. */
    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported in this stub, so "subs" gives BILLING_UNAVAILABLE even where
        // Play supports subscriptions.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle answer = new Bundle();
        // In this stub an unpaying person gets USER_CANCELED straight from getBuyIntent, with no
        // BUY_INTENT; Play returns a buy intent, and any cancel comes back from its screen.
        if (!paying) {
            answer.putInt("RESPONSE_CODE", USER_CANCELED);
            return answer;
        }
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        String token = UUID.randomUUID().toString();
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", "GPA.stand-in." + (++orders))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] signature = new byte[256];
        random.nextBytes(signature);
        String signatureText = Base64.encodeToString(signature, Base64.NO_WRAP);
        owned.put(token, new String[]{sku, data, signatureText});
        Intent buyScreen = new Intent(BUY_SCREEN_ACTION)
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signatureText);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, buyScreen,
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String[] purchase : owned.values()) {
                items.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
