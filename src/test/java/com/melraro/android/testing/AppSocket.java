package com.melraro.android.testing;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melraro.android.babyonline.SocketIOService;
import com.melraro.android.babyonline.TheAppLike;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's push connection in tests: SocketIOService started from the intent the app's own scheduleService builds
 * (Robolectric records startService instead of creating the service), and its binder handed to the screens that bind
 * it; and a wait for answers that arrive on other threads.
 */
public final class AppSocket {

    private AppSocket() {
    }

    /** Starts the service as MainActivity does after sign-in and waits until its socket is connected. */
    public static ServiceController<SocketIOService> start(Application app) {
        try {
            // LocalBroadcastManager is a JVM-wide singleton: earlier tests' screens would still receive
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        SocketIOService.scheduleService(app);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<SocketIOService> service = Robolectric.buildService(SocketIOService.class, started)
                .create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketIOService.class),
                service.get().onBind(started));
        boolean[] built = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                built[0] = true;
            }
        }, new IntentFilter("action-connection-built"));
        await("socket connected", () -> built[0]);
        // what is pushed from now on is news, not the history the first sync fetches
        await("the first sync", () -> TheAppLike.hasGottenHistory(app, "im_msg"));
        return service;
    }

    /** Runs the main looper until {@code condition} holds (at most 10 s). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
