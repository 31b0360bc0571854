package com.obriBex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustTestOptions;
import com.android.vending.billing.PlayBillingStandIn;
import com.obriBex.platform.PlatformServer;
import com.obriBex.sdk.f.CommonUtils;
import com.obriBex.sdk.f.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the example and the tests, under Robolectric: the phone (Play services and
 * Play's billing service installed), the platform stand-in, the game, and the screens that the
 * SDK starts, with their results handed back as Android would.
 */
public final class GameHost {
    public static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public final Application app = RuntimeEnvironment.getApplication();
    public final PlatformServer platform =
            new PlatformServer(CommonUtils.getConfigValue(app, "ANDROID_BASE_URL"), Constants.appKey);
    public final PlayBillingStandIn billing = new PlayBillingStandIn(app);
    public ActivityController<GameActivity> game;
    private final List<ActivityController<Activity>> screens = new ArrayList<>();

    /** A phone with Google Play services and Play's billing service; platform running or not. */
    public GameHost(boolean platformRunning) throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // Play services' advertising-id service, which Adjust asks for, is not bound on this phone
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ComponentName billingService = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(billingService);
        shadowOf(app.getPackageManager()).addIntentFilterForService(billingService, new IntentFilter(BILLING_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_ACTION).setPackage("com.android.vending"), billingService, billing);
        if (platformRunning) {
            platform.start();
        }
    }

    public GameActivity launchGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        return game.get();
    }

    /** Runs the main looper until done holds or 10 s pass; whether done holds. */
    public static boolean pump(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Waits for the screen that from starts for a result, and starts it. */
    public ActivityController<Activity> openScreen(Activity from) {
        ShadowActivity.IntentForResult started = takeOuterScreen(from);
        Class<? extends Activity> screen;
        try {
            screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<Activity> opened = Robolectric.buildActivity((Class<Activity>) screen, started.intent).setup();
        screens.add(opened);
        return opened;
    }

    /** Waits for screen to finish, hands its result to from as Android would, and closes it. */
    public void returnResult(Activity from, ActivityController<Activity> screen) {
        pump(() -> screen.get().isFinishing());
        ShadowActivity shadow = shadowOf(screen.get());
        shadowOf(from).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        close(screen);
    }

    private void close(ActivityController<Activity> screen) {
        if (screens.remove(screen)) {
            screen.pause().stop().destroy();
        }
    }

    /** The intent of a screen that from started for a result, not built by this host (Facebook's, Google's). */
    public static ShadowActivity.IntentForResult takeOuterScreen(Activity from) {
        pump(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** The intent of Play's buy screen that from started last, carrying what that screen returns. */
    public static Intent buyScreen(Activity from) {
        ShadowActivity.IntentSenderRequest request = shadowOf(from).getLastIntentSenderRequest();
        return request == null ? null
                : shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    }

    public static void click(Dialog dialog, String tag) {
        View view = dialog.getWindow().getDecorView().findViewWithTag(tag);
        view.performClick();
        pump(() -> true);
    }

    /** Closes what is open (dialogs, screens, the game) and stops the platform and Adjust. */
    public void stop() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        for (ActivityController<Activity> screen : new ArrayList<>(screens)) {
            close(screen);
        }
        if (game != null && !game.get().isDestroyed()) {
            game.pause().stop().destroy();
        }
        platform.stop();
        AdjustTestOptions teardown = new AdjustTestOptions();
        teardown.teardown = true;
        teardown.context = app;
        Adjust.setTestOptions(teardown);
    }
}
