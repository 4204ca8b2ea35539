package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melraro.android.BindBabyActivity;
import com.melraro.android.kfkt.R;
import com.melraro.android.testing.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.support.Md5Utils;
import standin.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login with phone and password on LoginActivity's form as its onCreate wires it behind the genuine-copy check,
 * where each role goes on after the login, and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    BackendServer backend;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** The login screen as the launcher's gate opens it; this rebuilt app stops at the genuine-copy check, and the form is wired as onCreate wires it past the checks. */
    static LoginActivity loginScreen(Intent fromGate) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, fromGate).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        login.showLoginForm(fromGate.getBundleExtra("extra_bundle"));
        return login;
    }

    static LoginActivity loginScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return loginScreen(shadowOf(main).getNextStartedActivity());
    }

    /** Waits until the login's progress dialog is gone. */
    static void awaitLogin() {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog && d.isShowing());
        });
    }

    /** Types the phone and password, agrees to the privacy terms and signs in. */
    static void signIn(LoginActivity login, String phone, String password) {
        if (login.findViewById(R.id.group_login_method_phone).getVisibility() != android.view.View.VISIBLE)
            login.findViewById(R.id.tv_login_method).performClick();
        ((EditText) login.findViewById(R.id.email)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.privacy_agree)).setChecked(true);
        login.findViewById(R.id.sign_in_button).performClick();
        awaitLogin();
    }

    static String md5(String password) {
        return Md5Utils.toHexString(Md5Utils.md5(password.getBytes(StandardCharsets.UTF_8)));
    }

    void setPassword(String phone, String password) {
        backend.store.first("user", "mobilephone", phone).put("password_md5", md5(password));
    }

    static AlertDialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void teacherLogsInAndGoesToTheHome() {
        setPassword(StandInBackend.TEACHER, "teacher-2024");
        LoginActivity login = loginScreen();
        assertFalse(login.findViewById(R.id.sign_in_button).isEnabled());

        signIn(login, StandInBackend.TEACHER, "teacher-2024");

        assertEquals(MainActivity.class.getName(), next(login));
        assertTrue(login.isFinishing());
        assertEquals(backend.url(), PreferenceManager.getDefaultSharedPreferences(app).getString("key-nodejs-url", null));
        assertEquals(backend.url(), PreferenceManager.getDefaultSharedPreferences(app).getString(StandInBackend.TEACHER, null));
        assertFalse(LoginActivity.isLoggedOut());
        assertEquals("Teacher Li", AppHelper.userInfo.optString("name"));
        assertEquals(StandInBackend.TEACHER, PreferenceManager.getDefaultSharedPreferences(app).getString("com.Lo.EMAIL", null));
        String sid = backend.store.table("session").get(0).get("sid").toString();
        assertEquals("sid=" + sid, ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create(backend.url())).get(0).toString());
        assertTrue(AppHelper.loadLoginCredentials(app, null));
    }
}
