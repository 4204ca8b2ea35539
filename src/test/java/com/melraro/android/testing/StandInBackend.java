package com.melraro.android.testing;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melraro.android.babyonline.LoginActivity;
import com.melraro.android.babyonline.SocketIOService;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.lnas.babyonline.UploadHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import standin.backend.BackendServer;
import standin.backend.StandInHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests' way to the stand-in backend (stubs/server): it starts in-process on a free port and the app's own
 * HTTP client and plain-http connections are pointed at it, as the README says; a test signs in through the
 * app's own LoginActivity.login, whose platform lookup writes the node URL.
 */
public final class StandInBackend {

    /** Every seed account's password (stubs/server/seed.json). */
    public static final String PASSWORD = "123456";
    public static final String MASTER = "13800000002";
    public static final String TEACHER = "13800000004";
    public static final String PARENT = "13800000006";
    public static final String PARENT_WITHOUT_NAME = "13800000008";

    private StandInBackend() {
    }

    public static BackendServer start(File data) throws IOException {
        BackendServer server = BackendServer.start(0, data);
        TheAppLike.httpClient = TheAppLike.httpClient.newBuilder()
                .addInterceptor(StandInHosts.interceptor(server)).build();
        StandInHosts.routePlainHttp(server);
        try {
            // UploadHelper keeps the client it found when first loaded; each test's Application makes a new one
            Field upload = UploadHelper.class.getDeclaredField("client");
            upload.setAccessible(true);
            upload.set(null, TheAppLike.httpClient);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return server;
    }

    public static void signIn(Context context, String phone) {
        assertEquals("login of " + phone, 0, LoginActivity.login(context, phone, PASSWORD, null, null));
    }

    /**
     * After signIn: starts the app's socket service as SocketIOService.scheduleService asks for it, hands it to
     * the screens that bind to it, and waits until its socket.io connection to the stand-in is built. The test
     * destroys it before it stops the backend.
     */
    public static ServiceController<SocketIOService> connectSocket(Application app) throws InterruptedException {
        AtomicBoolean built = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                built.set(true);
            }
        }, new IntentFilter("action-connection-built"));
        SocketIOService.scheduleService(app);
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<SocketIOService> service = Robolectric.buildService(SocketIOService.class, start).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketIOService.class), service.get().onBind(start));
        long end = System.currentTimeMillis() + 10000;
        while (!built.get()) {
            assertTrue("socket.io connection", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return service;
    }
}
