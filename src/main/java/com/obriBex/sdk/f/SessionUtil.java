package com.obriBex.sdk.f;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

/**
 * Clears the web session that the game URL opens in (cookies, web storage and cache). The stored
 * login (SharePrefs) is never touched.
 */
public final class SessionUtil {
    private static Context context;

    private SessionUtil() {
    }

    /** All cookies and web storage. */
    public static void clear() {
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    /** Remembers the application for clearCache, and clears the web cache. */
    public static void clear(Activity activity) {
        context = activity.getApplicationContext();
        clearCache();
    }

    /** Session cookies and web storage. */
    public static void clearSession() {
        CookieManager.getInstance().removeSessionCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    /** The web cache, once clear(activity) has named the application. */
    public static void clearCache() {
        if (context != null) {
            new WebView(context).clearCache(true);
        }
    }
}
