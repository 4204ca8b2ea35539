package com.melraro.android.testing;

import android.content.Context;

import com.melraro.android.babyonline.LoginActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.lnas.babyonline.UploadHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import standin.backend.BackendServer;
import standin.backend.StandInHosts;

import static org.junit.Assert.assertEquals;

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
}
