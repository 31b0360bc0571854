package com.obriBex.sdk.f;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.obriBex.sdk.R;

import java.io.InputStream;
import java.util.Properties;

/**
 * Logging, manifest meta-data, the SDK's config file and device facts.
 */
public final class CommonUtils {
    /** The SDK's config file in assets. */
    static final String CONFIG_FILE = "sdk_config.properties";
    private static boolean debug = true;

    private CommonUtils() {
    }

    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    /** Silences the SDK's logging. */
    public static void disableDebug() {
        debug = false;
    }

    /** The manifest's application meta-data under key, or "" when there is none. */
    public static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The value of key in the SDK's config file, or "" when the file or the key is missing. */
    public static String getConfigValue(Context context, String key) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            properties.load(in);
        } catch (Exception e) {
            log(Constants.logTag, "config file unreadable: " + e);
        }
        return properties.getProperty(key, "").trim();
    }

    public static String getDeviceId(Activity activity) {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static int getVersionCode(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** A dialog with the message resId and a confirm button. */
    public static void showDialog(Activity activity, int resId) {
        new AlertDialog.Builder(activity)
                .setMessage(resId)
                .setPositiveButton(R.string.sdk_confirm, null)
                .show();
    }
}
