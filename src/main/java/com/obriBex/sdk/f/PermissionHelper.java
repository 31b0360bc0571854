package com.obriBex.sdk.f;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for the runtime permission that the SDK needs (declared in the manifest) before a login.
 */
public final class PermissionHelper {
    public static final int REQUEST_CODE = 2;
    static final String PERMISSION = Manifest.permission.READ_PHONE_STATE;

    public interface PermissionCallback {
        void onGranted(int requestCode);
    }

    private PermissionHelper() {
    }

    /** Calls onGranted(2) at once when the permission is held, else asks for it under request code 2. */
    public static void requestPermission(Activity activity, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted(REQUEST_CODE);
        } else {
            activity.requestPermissions(new String[]{PERMISSION}, REQUEST_CODE);
        }
    }

    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, PermissionCallback callback) {
        if (requestCode == REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted(requestCode);
        }
    }
}
