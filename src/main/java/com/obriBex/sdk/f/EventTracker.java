package com.obriBex.sdk.f;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * Adjust events of the SDK; their tokens are the manifest's meta-data Adjust_LoginEvent and
 * Adjust_PayEvent, beside Adjust_AppToken.
 */
public final class EventTracker {
    static final String CURRENCY = "USD";
    private static EventTracker instance;
    private final Context context;

    private EventTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker(context);
        }
        return instance;
    }

    public void trackLogin() {
        Adjust.trackEvent(new AdjustEvent(CommonUtils.getMetaData(context, "Adjust_LoginEvent")));
    }

    /** A payment of money (the order's amount) as revenue. */
    public void trackPay(String money) {
        AdjustEvent event = new AdjustEvent(CommonUtils.getMetaData(context, "Adjust_PayEvent"));
        try {
            event.setRevenue(Double.parseDouble(money), CURRENCY);
        } catch (NumberFormatException e) {
            CommonUtils.log(Constants.logTag, "no revenue for amount " + money);
        }
        Adjust.trackEvent(event);
    }
}
