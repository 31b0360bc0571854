/*
 * Reads and writes the SDK's values in one private preference file, obriBex_sdk, always through
 * the application context, so any Context gives the same file.
 */
package com.obriBex.sdk.f;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values (login, Facebook and Google ids, platform host) in one preference file.
 */
public final class SharePrefs {
    static final String FILE = "obriBex_sdk";

    private SharePrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        // Reads the whole map, so a value of any stored type comes back as an Object; a missing
        // key yields defaultValue.
        Object value = prefs(context).getAll().get(key);
        return value == null ? defaultValue : value;
    }

    public static void put(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
