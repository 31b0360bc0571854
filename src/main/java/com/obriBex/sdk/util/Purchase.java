/*
 * Parses one purchase's JSON into its product id and token and keeps the raw JSON for toString.
 * Each successful construction also stores that JSON in a static field shared by all instances, so
 * getDetails returns the JSON of whichever purchase was parsed last.
 */
package com.obriBex.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it.
 */
public class Purchase {
    /** The data of the purchase read last. */
    private static String sDetails = "";
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // optString gives an empty string rather than an exception when productId or purchaseToken
        // is missing, so only malformed JSON makes the constructor throw.
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        // Assigned only after the parse succeeded, so a JSONException leaves the previous details
        // in place.
        sDetails = jsonPurchaseInfo;
    }

    public static String getDetails() {
        return sDetails;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "): " + mOriginalJson;
    }
}
