/*
 * Runs under Robolectric and checks helper behaviour only through outputs: the hex MD5 of signed
 * strings, key lookups in the config file and the manifest meta-data, the READ_PHONE_STATE request
 * flow and its callback, and the SDK log switch. An absent key in either lookup is expected to
 * give an empty string, not null. The permission test runs the helper twice on one activity, first
 * without the permission and then with it. The log test needs logging to be on when it starts,
 * because its first message must be recorded.
 */
package com.obriBex.sdk.f;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obriBex.sdk.delegate.SdkController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The rules that login and payment rest on: signing, the config file, meta-data, the permission and logging. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void requestsAreSignedWithLowerCaseHexMd5() {
        // The digest is expected as 32 lower-case hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ResourceUtils.md5("abc"));
        // UTF-8, and a leading zero kept
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", ResourceUtils.md5("中文"));
    }

    @Test
    public void theConfigFileAndTheManifestAreReadByKey() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The value comes from the config file packaged with the test application.
        assertEquals("http://127.0.0.1:18741/v1/config", CommonUtils.getConfigValue(app, "ANDROID_BASE_URL"));
        // An unknown key gives "" rather than null, so callers can skip a null check.
        assertEquals("", CommonUtils.getConfigValue(app, "missing"));
        // This value is read from the manifest's meta-data, not from the config file.
        assertEquals("en", CommonUtils.getMetaData(app, "Package_Type"));
        assertEquals("", CommonUtils.getMetaData(app, "missing"));
    }

    @Test
    public void thePermissionIsAskedForUnlessItIsHeld() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> granted = new ArrayList<>();
        PermissionHelper.PermissionCallback callback = granted::add;

        // The permission is denied first, so requestPermission has to ask instead of answering at
        // once.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        PermissionHelper.requestPermission(activity, callback);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The helper asks with request code 2, and the same code is later handed to the callback.
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        // Nothing is reported until the system's answer is passed back in.
        assertTrue(granted.isEmpty());
        PermissionHelper.requestPermissionsResult(activity, 2, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED}, callback);
        // A denied answer never reaches the callback.
        assertTrue(granted.isEmpty());
        PermissionHelper.requestPermissionsResult(activity, 2, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED}, callback);
        // Only a granted answer calls back, with the request code as its value.
        assertEquals(List.of(2), granted);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PermissionHelper.requestPermission(activity, callback);
        // With the permission already held, the callback runs at once, so the list grows to [2,
        // 2].
        assertEquals(List.of(2, 2), granted);
    }

    @Test
    public void disableDebugSilencesTheSdkLog() {
        CommonUtils.log("sdk-test", "heard");
        SdkController.disableDebug();
        CommonUtils.log("sdk-test", "silenced");
        // Only "heard" is recorded, so a message logged after disableDebug is dropped.
        assertEquals(1, ShadowLog.getLogsForTag("sdk-test").size());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("sdk-test").get(0).type);
    }
}
