package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melraro.android.BindBabyActivity;
import com.melraro.android.ShellUtils;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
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
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.support.Md5Utils;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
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

    /**
     * Replaced for every test by startBackend, so store edits in one test never reach another.
     */
    BackendServer backend;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // The server keeps its data under a folder of the per-test rule, which JUnit deletes after
        // the test.
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Polls a condition for up to 15 seconds and fails with "timed out" after that. Each pass runs
     * the main looper's queued work, so callbacks posted by background threads get delivered. It
     * then yields so those threads, such as HTTP calls, can progress.
     */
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
        // Closes the dialog the check left open; showLoginForm then gets the bundle the gate put
        // in the intent, which is where the auto-login flag travels.
        ShadowDialog.getLatestDialog().dismiss();
        login.showLoginForm(fromGate.getBundleExtra("extra_bundle"));
        return login;
    }

    static LoginActivity loginScreen() {
        // The launcher's next started activity is the login screen's intent, carrying the gate's
        // bundle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return loginScreen(shadowOf(main).getNextStartedActivity());
    }

    /** Waits until the login's progress dialog is gone. */
    static void awaitLogin() {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Also true when no progress dialog was ever shown, so the wait ends at once if the
            // login did not put one up.
            return !(d instanceof ProgressDialog && d.isShowing());
        });
    }

    /** Types the phone and password, agrees to the privacy terms and signs in. */
    static void signIn(LoginActivity login, String phone, String password) {
        // The phone fields may sit behind a toggle; clicking the method switch shows them before
        // typing.
        if (login.findViewById(R.id.group_login_method_phone).getVisibility() != android.view.View.VISIBLE)
            login.findViewById(R.id.tv_login_method).performClick();
        ((EditText) login.findViewById(R.id.email)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.privacy_agree)).setChecked(true);
        // Clicked only after the privacy box is checked; with an empty phone the form refuses
        // locally, and no session is created, as the refusal test checks.
        login.findViewById(R.id.sign_in_button).performClick();
        awaitLogin();
    }

    static String md5(String password) {
        return Md5Utils.toHexString(Md5Utils.md5(password.getBytes(StandardCharsets.UTF_8)));
    }

    void setPassword(String phone, String password) {
        // Edits the first user row with this phone in place, so the next login is checked against
        // the new hash.
        backend.store.first("user", "mobilephone", phone).put("password_md5", md5(password));
    }

    static AlertDialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is an AlertDialog still showing, so a dismissed or
        // progress dialog never passes.
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String next(Activity from) {
        // Runs queued main-thread work first, since the screen may start the next activity from a
        // posted callback. Gives null when nothing was started, otherwise the started class name.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }


    /**
     * Plays the web page the screen opened, as a browser would: posts the form to the page's URL and, when the
     * answer's script calls the app's bridge ("AndroidActivity"), makes that call on the screen. Gives the answer.
     */
    static String submit(Activity screen, String form) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = screen.findViewById(R.id.web_view);
        // The last URL loaded into the web view is the page a browser would post the form to.
        String url = shadowOf(web).getLastLoadedUrl();
        // the web view is a browser of its own: the app's cookies are not its cookies
        String page = TheAppLike.httpClient.newBuilder().cookieJar(CookieJar.NO_COOKIES).build().newCall(new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form)).build())
                .execute().body().string();
        // Only the first bridge call in the answer is played: AndroidActivity.done('x', true);
        // gives the method name done and the argument text 'x', true.
        Matcher call = Pattern.compile("AndroidActivity\\.(\\w+)\\((.*)\\);").matcher(page);
        if (call.find()) {
            Object bridge = shadowOf(web).getJavascriptInterface("AndroidActivity");
            java.util.List<Object> args = new java.util.ArrayList<>();
            // Each argument is either a single-quoted string, whose backslash escapes are undone
            // so 'a\'b' becomes a'b, or a bare true or false, which becomes a Boolean; other kinds
            // of argument are skipped and so lower the count.
            Matcher arg = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|(true|false)").matcher(call.group(2));
            while (arg.find())
                args.add(arg.group(1) != null ? arg.group(1).replaceAll("\\\\(.)", "$1") : Boolean.valueOf(arg.group(2)));
            // Every public method with that name and argument count is invoked, not only the
            // first; if no overload has that count, none is.
            for (java.lang.reflect.Method m : bridge.getClass().getMethods())
                if (m.getName().equals(call.group(1)) && m.getParameterCount() == args.size()) m.invoke(bridge, args.toArray());
            // Lets the screen act on whatever the bridge call posted before the answer is
            // returned.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page;
    }

    static java.util.Map<String, Object> row(Object... kv) {
        java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
        // Keys and values alternate; each key must be a String, and an odd count throws on the
        // missing value. Insertion order is kept.
        for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], kv[i + 1]);
        return row;
    }

    /** The verification code the stand-in "sent" last. */
    String lastCode() {
        java.util.List<java.util.Map<String, Object>> codes = backend.store.table("verify_code");
        // The newest row of verify_code; throws if no code was sent.
        return codes.get(codes.size() - 1).get("code").toString();
    }

    /** The screen's result handed back to the screen that started it for a result. */
    static void returnResult(Activity from, Activity to) {
        Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
        // The screen that asked for the result must be the one now finishing with it.
        assertEquals(from.getClass().getName(), started.getComponent().getClassName());
        assertTrue(from.isFinishing());
        // Delivers the finished screen's code and data to the caller's onActivityResult, as the
        // framework would.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Builds the screen that was started last from the given one. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        // Peeks, so the started intent stays queued for any later check.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void teacherLogsInAndGoesToTheHome() {
        setPassword(StandInBackend.TEACHER, "teacher-2024");
        LoginActivity login = loginScreen();
        // The button starts disabled on a fresh form; signIn ticks the privacy box before clicking
        // it.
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
        // The session cookie in the app's cookie store for the backend is the session the server
        // recorded.
        assertEquals("sid=" + sid, ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create(backend.url())).get(0).toString());
        // The credentials the login saved can be loaded back.
        assertTrue(AppHelper.loadLoginCredentials(app, null));
    }

    @Test
    public void parentsGoOnToSetTheirNameOrBindABaby() {
        setPassword(StandInBackend.PARENT_WITHOUT_NAME, "parent-2024");
        backend.store.insert("relation", row("user_index", 6, "baby_index", 2, "relation", "Dad"));
        LoginActivity login = loginScreen();
        signIn(login, StandInBackend.PARENT_WITHOUT_NAME, "parent-2024");
        AlertDialog fixName = shownDialog();
        assertEquals(app.getString(R.string.must_fix_name), message(fixName));
        // Agreeing starts the profile screen for a result, with the request to edit the name.
        fixName.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent profile = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("key-request-modify-name", false));

        // A second parent account, this one with a name, so its login reaches the baby check
        // instead.
        backend.store.insert("user", row("mobilephone", "13900000009", "name", "New Mom", "type", 6,
                "password_md5", md5("new-mom-2024"), "status", 1, "family", 1, "school_index", 0, "class_index", 0));
        login = loginScreen();
        signIn(login, "13900000009", "new-mom-2024");
        assertEquals(app.getString(R.string.no_baby_found_in_this_account), message(shownDialog()));
        // the locale that TheAppLike.isChineseLocale names offers to bind a baby
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ROOT);
        try {
            login = loginScreen();
            signIn(login, "13900000009", "new-mom-2024");
        } finally {
            // Restored in finally so a failing sign-in cannot leave the root locale for later
            // tests; the dialog already exists by then.
            Locale.setDefault(locale);
        }
        AlertDialog bind = shownDialog();
        assertEquals(app.getString(R.string.not_bounded_to_baby_desc), message(bind));
        bind.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Agreeing starts the bind-baby screen for a result.
        assertEquals(BindBabyActivity.class.getName(), shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void emptyPhoneWrongPasswordAndUnknownNumberAreRefused() {
        LoginActivity login = loginScreen();
        signIn(login, "", "123456");
        // An empty phone is refused on the form itself, and the empty session table shows that no
        // login reached the server.
        assertEquals(app.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertTrue(backend.store.table("session").isEmpty());

        signIn(login, StandInBackend.TEACHER, "wrong-password");
        AlertDialog wrong = shownDialog();
        assertEquals("Wrong password (9042)", message(wrong));
        // A refused password leaves the app logged out.
        assertTrue(LoginActivity.isLoggedOut());
        // The wrong-password dialog's negative button leads to password reset; for an unknown
        // number the same button leads to the registration agreement.
        wrong.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(ResetPasswordActivity.class.getName(), next(login));

        signIn(login, "13911111111", "123456");
        AlertDialog unknown = shownDialog();
        assertEquals("This phone number is not recorded at any kindergarten (9041)", message(unknown));
        unknown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(com.melraro.android.lnas.babyonline.RegisterUserAgreement.class.getName(), next(login));
    }

    @Test
    public void accountBoundToAnotherDeviceLogsInWithAVerificationCode() {
        setPassword(StandInBackend.TEACHER, "teacher-2024");
        // Binds the account to another device, so logging in from this one is refused until a code
        // rebinds it.
        backend.store.first("user", "mobilephone", StandInBackend.TEACHER).put("device", "another-phone");
        LoginActivity login = loginScreen();
        signIn(login, StandInBackend.TEACHER, "teacher-2024");
        AlertDialog notHere = shownDialog();
        assertEquals(app.getString(R.string.device_not_permited_desc), message(notHere));
        notHere.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The verification screen opens with the phone already filled in.
        LoginWithVerifyCodeActivity verify = open(login, LoginWithVerifyCodeActivity.class);
        assertEquals(StandInBackend.TEACHER, ((EditText) verify.findViewById(R.id.verify_code_0_phone)).getText().toString());
        verify.findViewById(R.id.verify_code_0_next).performClick();
        // The animator's second child is the code-entry page, shown once the code request has gone
        // through.
        await(() -> ((ViewAnimator) verify.findViewById(R.id.animator_root)).getDisplayedChild() == 1);
        ((EditText) verify.findViewById(R.id.verification_code_code)).setText(String.format("%06d", (Integer.parseInt(lastCode()) + 1) % 1000000));
        // Called with null to submit the code in the field.
        verify.onVerifyCodeGotten(null);
        await(() -> "Wrong or expired verification code (9044)".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) verify.findViewById(R.id.verification_code_code)).setText(lastCode());
        verify.onVerifyCodeGotten(null);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog done = shownDialog();
        assertEquals(app.getString(R.string.login_success_and_rebinded), message(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The verification screen finishes with a result that the login screen must receive before
        // it moves on to the home.
        returnResult(verify, login);

        assertEquals(MainActivity.class.getName(), next(login));
        // The server has rebound the account away from the other device.
        assertNotEquals("another-phone", backend.store.first("user", "mobilephone", StandInBackend.TEACHER).get("device"));
        assertFalse(LoginActivity.isLoggedOut());
    }

    @Test
    public void storedAccountLogsInAgainByItself() {
        setPassword(StandInBackend.TEACHER, "teacher-2024");
        // A direct login returns 0 on success and leaves the account stored, which the automatic
        // login below relies on.
        assertEquals(0, LoginActivity.login(app, StandInBackend.TEACHER, "teacher-2024", null, null));
        MainActivity main = HomeTest.home();
        // Handing the home this result logs the user out and starts the login screen with the
        // auto-login flag in its bundle.
        main.onActivityResult(4114, Activity.RESULT_OK, null);
        assertTrue(LoginActivity.isLoggedOut());
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertTrue(toLogin.getBundleExtra("extra_bundle").getBoolean("com.android.mycamera.LoginActivity.AUTO_LOGIN"));

        LoginActivity login = loginScreen(toLogin);
        // The stored phone is filled in and the login runs without any click, so only the wait
        // remains.
        assertEquals(StandInBackend.TEACHER, ((EditText) login.findViewById(R.id.email)).getText().toString());
        awaitLogin();
        assertEquals(MainActivity.class.getName(), next(login));
        assertFalse(LoginActivity.isLoggedOut());
    }

    @Test
    public void sessionEndedByTheServerTakesTheUserBackToLogin() throws Exception {
        StandInBackend.signIn(app, StandInBackend.TEACHER);
        MainActivity main = HomeTest.home();
        java.util.concurrent.atomic.AtomicBoolean built = new java.util.concurrent.atomic.AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                built.set(true);
            }
        }, new IntentFilter("action-connection-built"));
        // the push connection as the home starts it (SocketIOService.scheduleService)
        while (shadowOf(app).getNextStartedService() != null) ;
        SocketIOService.scheduleService(app);
        // Creates and starts the service from that intent; the receiver registered above is then
        // told when the push connection is up.
        Robolectric.buildService(SocketIOService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(built::get);

        // the same account signs in on another device
        OkHttpClient tablet = new OkHttpClient.Builder()
                .authenticator(new DigestAuthenticator(new Credentials(StandInBackend.TEACHER, md5(StandInBackend.PASSWORD)))).build();
        String body = "{\"mobilephone\":\"" + StandInBackend.TEACHER + "\",\"device\":\"tablet\",\"digest\":true}";
        assertEquals(200, tablet.newCall(new Request.Builder().url(backend.url() + "/login")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute().code());
        Intent[] again = new Intent[1];
        await(() -> {
            // Drains every started activity on each poll, keeping the one with the
            // logged-in-elsewhere action.
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
                if ("action-logined-by-other-device".equals(started.getAction())) again[0] = started;
            return again[0] != null;
        });
        assertTrue(LoginActivity.isLoggedOut());
        // Delivering that intent to the home shows the logout dialog; confirming it finishes the
        // home.
        main.onNewIntent(again[0]);
        AlertDialog kicked = shownDialog();
        assertEquals(app.getString(R.string.account_login_in_other_device), message(kicked));
        kicked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        // a session that could not be renewed, and a banned account, go to the login screen
        for (String action : new String[]{"action-session-timeout", "action-banned"}) {
            // A fresh home for each action; the positive button of its dialog leads to the login
            // screen.
            MainActivity home = HomeTest.home();
            home.onNewIntent(new Intent(action));
            shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(LoginActivity.class.getName(), next(home));
        }
    }

    @Test
    public void staleNodeIsLookedUpAgainAndAnotherAccountStartsWithoutTheOldHistory() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Stores an unreachable node (port 1) for the teacher, so login must look the node up
        // again and then replace key-nodejs-url.
        prefs.edit().putString(StandInBackend.TEACHER, "http://127.0.0.1:1").putInt(StandInBackend.TEACHER + "_platform_id", 1).apply();
        assertEquals(0, LoginActivity.login(app, StandInBackend.TEACHER, StandInBackend.PASSWORD, null, null));
        assertEquals(backend.url(), prefs.getString("key-nodejs-url", null));
        assertFalse(LoginActivity.isLoggedOut());

        android.content.ContentValues message = new android.content.ContentValues();
        message.put("my_index", 1);
        message.put("send_time", "2024-01-01 08:00:00");
        // One chat message row of the signed-in account.
        BabyOnlineSQLiteOpenHelper.getDB().insert("im_msg", null, message);
        // A wrong password for another account returns 9042 and keeps that row.
        assertEquals(9042, LoginActivity.login(app, StandInBackend.PARENT, "wrong-password", null, null));
        // a refused attempt of another account leaves the signed-in account's history alone
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(BabyOnlineSQLiteOpenHelper.getDB(), "im_msg"));
        assertEquals(0, LoginActivity.login(app, StandInBackend.PARENT, StandInBackend.PASSWORD, null, null));
        // A successful login as another account empties the message table and loads that account's
        // profile.
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(BabyOnlineSQLiteOpenHelper.getDB(), "im_msg"));
        assertEquals("Mom Chen", AppHelper.userInfo.optString("name"));
    }

    /**
     * The timeout fails the test instead of letting it hang if the read blocks.
     */
    @Test(timeout = 60000)
    public void theDeviceChecksShellReadsAnOutputLongerThanAPipe() {
        // 20,000 numbered lines, about 109 KB: more than a pipe holds before its reader takes any
        String output = ShellUtils.execute("seq 1 20000", false).output;
        // The 20,000 lines come back with their line breaks dropped, so the text runs from 1, 2, 3
        // straight through to 19999 and 20000.
        assertTrue(output.startsWith("12345678910") && output.endsWith("1999920000"));
        // Digits alone give 9×1 + 90×2 + 900×3 + 9000×4 + 10001×5 = 88,894. The 108,894 characters
        // seq writes also include 20,000 newlines, which the output lacks.
        assertEquals(108894 - 20000, output.length());
    }
}
