/*
 * Drives the account screens under Robolectric against a backend started for each test. The tests
 * read the backend's tables to get verification codes and to check stored passwords and deleted
 * users. Helpers from LoginTest move from one activity to the one it started, hand a finished
 * activity's result back, and submit form fields as a query string. submit returns the page's
 * text, which one test searches for an error line. Flows that need a code first submit
 * action=code, which adds a verify_code row, then submit that code with action=submit. The tests
 * then check shared preferences, AppHelper.userInfo and the default CookieHandler.
 */
package com.melraro.android.babyonline;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.RegisterUserAgreement;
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

import standin.backend.BackendServer;

import static com.melraro.android.babyonline.LoginTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Register, reset and change the password, delete the account, and the web and WeChat logins. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Holds the backend's files; a new folder is made for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // Each test starts from the backend's initial users, such as StandInBackend.PARENT and
        // TEACHER, which sign in with PASSWORD.
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private String lastCode() {
        // The newest verify_code row holds the code just sent; on an empty table get(-1) throws,
        // so a code must have been requested first.
        java.util.List<java.util.Map<String, Object>> codes = backend.store.table("verify_code");
        return codes.get(codes.size() - 1).get("code").toString();
    }

    @Test
    public void registerOnTheWebPageThenLogInWithTheNewAccount() throws Exception {
        LoginActivity login = loginScreen();
        // The register link opens the agreement page first, not the form.
        login.findViewById(R.id.login_regist_new_usr).performClick();
        RegisterUserAgreement agreement = open(login, RegisterUserAgreement.class);
        WebView page = agreement.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/user_register_agreement.html", shadowOf(page).getLastLoadedUrl());
        // The page's load callbacks run before the agree button is tapped.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        agreement.findViewById(R.id.agreement_agree).performClick();

        RegisterActivity register = open(agreement, RegisterActivity.class);
        // Requests a code for the number, so lastCode below returns the code sent to it.
        submit(register, "phone=13900000001&action=code");
        // The + in the name stands for a space, and the name is read back as "Grandpa Sun" below.
        submit(register, "phone=13900000001&code=" + lastCode() + "&name=Grandpa+Sun&action=submit");
        // Results pass back along the chain, register to agreement to login, and login then signs
        // in with the new account.
        returnResult(register, agreement);
        returnResult(agreement, login);
        awaitLogin();

        // The login fields are filled from the register result.
        assertEquals("13900000001", ((EditText) login.findViewById(R.id.email)).getText().toString());
        assertEquals("000001", ((EditText) login.findViewById(R.id.password)).getText().toString());
        assertEquals("Grandpa Sun", AppHelper.userInfo.optString("name"));
        // the first password is the number's last six digits: the app asks for a new one
        assertEquals(app.getString(R.string.change_default_pwd_desc), message(shownDialog()));
    }

    @Test
    public void forgottenDefaultPasswordIsResetWithACodeThenTheLoginGoesOn() throws Exception {
        LoginActivity login = loginScreen();
        // PARENT still has the default password, so the change dialog appears; its positive button
        // leads to the reset screen.
        signIn(login, StandInBackend.PARENT, StandInBackend.PASSWORD);
        AlertDialog change = shownDialog();
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ResetPasswordActivity reset = open(login, ResetPasswordActivity.class);
        submit(reset, "phone=" + StandInBackend.PARENT + "&action=code");
        // A wrong code returns the error text in the page and keeps the screen open.
        assertTrue(submit(reset, "phone=" + StandInBackend.PARENT + "&code=000000x&password=mom-2024-new&action=submit").contains("Wrong or expired code."));
        assertFalse(reset.isFinishing());
        submit(reset, "phone=" + StandInBackend.PARENT + "&code=" + lastCode() + "&password=mom-2024-new&action=submit");
        // Handing the result back lets the login go on with the new password, which is then stored
        // under com.PASSWORD.
        returnResult(reset, login);
        awaitLogin();

        assertEquals("mom-2024-new", ((EditText) login.findViewById(R.id.password)).getText().toString());
        // next gives the class name of the activity started after the login.
        assertEquals(MainActivity.class.getName(), next(login));
        assertEquals("mom-2024-new", PreferenceManager.getDefaultSharedPreferences(app).getString("com.PASSWORD", null));
        assertFalse(LoginActivity.isLoggedOut());
    }

    @Test
    public void passwordIsChangedWithTheOriginalOne() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.tv_login_method).performClick();
        ((EditText) login.findViewById(R.id.email)).setText(StandInBackend.TEACHER);
        // The change screen gets the number typed into the email field; the next test passes it
        // directly as the com.Lo.EMAIL extra.
        login.onModifyPassword(null);
        MdyPwdActivity change = open(login, MdyPwdActivity.class);
        assertEquals(app.getString(R.string.mdy_pwd), change.getTitle().toString());

        ((EditText) change.findViewById(R.id.mdy_old_pwd)).setText("not-my-password");
        ((EditText) change.findViewById(R.id.mdy_pwd)).setText("teacher-2024");
        ((EditText) change.findViewById(R.id.mdy_verify_pwd)).setText("teacher-2025");
        // The new password and its confirmation differ, so a toast rejects them.
        change.onResetOrMdyPwd(null);
        assertEquals(app.getString(R.string.pwd_not_same), ShadowToast.getTextOfLatestToast());

        ((EditText) change.findViewById(R.id.mdy_verify_pwd)).setText("teacher-2024");
        change.onResetOrMdyPwd(null);
        // The server reports the wrong original password in a dialog, so the test waits for that
        // dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(app.getString(R.string.original_pwd_error), message(shownDialog()));

        ((EditText) change.findViewById(R.id.mdy_old_pwd)).setText(StandInBackend.PASSWORD);
        // With the right original password, the screen shows a toast and finishes.
        change.onResetOrMdyPwd(null);
        await(change::isFinishing);
        assertEquals(app.getString(R.string.mdy_pwd_success), ShadowToast.getTextOfLatestToast());
        // The backend stores the MD5 of the new password, and login with it now returns 0.
        assertEquals(md5("teacher-2024"), backend.store.first("user", "mobilephone", StandInBackend.TEACHER).get("password_md5"));
        assertEquals(0, LoginActivity.login(app, StandInBackend.TEACHER, "teacher-2024", null, null));
    }

    @Test
    public void passwordChangeOfAnUnknownNumberShowsItsErrorText() {
        // The number is passed as the com.Lo.EMAIL extra, and no backend user has it.
        Intent intent = new Intent(app, MdyPwdActivity.class).putExtra("com.Lo.EMAIL", "13911111111");
        MdyPwdActivity change = Robolectric.buildActivity(MdyPwdActivity.class, intent).setup().get();
        ((EditText) change.findViewById(R.id.mdy_old_pwd)).setText("123456");
        ((EditText) change.findViewById(R.id.mdy_pwd)).setText("abcdefgh");
        ((EditText) change.findViewById(R.id.mdy_verify_pwd)).setText("abcdefgh");
        // Clears earlier toasts so the await below matches only this request's toast.
        ShadowToast.reset();
        change.onResetOrMdyPwd(null);
        await(() -> ShadowToast.getLatestToast() != null);
        // The server's error text and its number appear as the toast, and the screen stays open.
        assertEquals("This phone number is not recorded at any kindergarten (9041)", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
    }

    @Test
    public void accountDeletedFromSettingsReturnsToLogin() throws Exception {
        // Signs PARENT in before the home screen is built.
        StandInBackend.signIn(app, StandInBackend.PARENT);
        MainActivity main = HomeTest.home();
        main.findViewById(R.id.main_toolbar_settings).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.setting_fragment);
        Preference logout = general.findPreference("setting_logout");
        // Calls the logout preference's listener directly; item 1 of the list it shows leads to
        // deleting the account, and settings then finishes.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        // The settings result is handed back to home by hand, and home then opens
        // DeleteUserActivity.
        shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), null);

        DeleteUserActivity delete = open(main, DeleteUserActivity.class);
        submit(delete, "phone=" + StandInBackend.PARENT + "&action=code");
        submit(delete, "phone=" + StandInBackend.PARENT + "&code=" + lastCode() + "&action=submit");
        returnResult(delete, main);
        // the home goes back to login once the server has been told
        await(() -> {
            // Drains every started activity until LoginActivity appears, since other screens may
            // have been started before it.
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
                if (started.getComponent().getClassName().equals(LoginActivity.class.getName())) return true;
            return false;
        });
        // Deleting removes the user row, logs out, and clears the user info and every cookie.
        assertNull(backend.store.first("user", "mobilephone", StandInBackend.PARENT));
        assertTrue(LoginActivity.isLoggedOut());
        assertNull(AppHelper.userInfo);
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void webLoginPageStoresNodeCookiesAndAccount() throws Exception {
        // onGetData returns JSON holding the device id, which each submit sends back with the
        // form.
        LoginActivity2 web = Robolectric.buildActivity(LoginActivity2.class).setup().get();
        String device = new org.json.JSONObject(web.onGetData()).optString("device");

        // A wrong password keeps the page open and the app logged out.
        submit(web, "phone=" + StandInBackend.TEACHER + "&password=wrong&device=" + device);
        assertFalse(web.isFinishing());
        assertTrue(LoginActivity.isLoggedOut());

        submit(web, "phone=" + StandInBackend.TEACHER + "&password=" + StandInBackend.PASSWORD + "&device=" + device);
        assertTrue(web.isFinishing());
        assertEquals(MainActivity.class.getName(), next(web));
        // The backend's URL is stored under key-nodejs-url, with index 1 under key-nodejs-idx.
        assertEquals(backend.url(), PreferenceManager.getDefaultSharedPreferences(app).getString("key-nodejs-url", null));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("key-nodejs-idx", 0));
        assertEquals(StandInBackend.TEACHER, PreferenceManager.getDefaultSharedPreferences(app).getString("com.Lo.EMAIL", null));
        assertFalse(LoginActivity.isLoggedOut());
        assertEquals("Teacher Li", AppHelper.userInfo.optString("name"));
        String sid = backend.store.table("session").get(0).get("sid").toString();
        // The default CookieManager holds the sid from the backend's first session row.
        assertEquals("sid=" + sid, ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create(backend.url())).get(0).toString());
        // the app's own client now rides that session
        assertEquals(200, TheAppLike.httpClient.newCall(new okhttp3.Request.Builder().url(backend.url() + "/members").build()).execute().code());
    }

    @Test
    public void weChatLoginEndsAsWithoutWeChat() {
        LoginActivity login = loginScreen();
        // The WeChat group is shown, but its button stays disabled until privacy_agree is checked.
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.group_login_method_wechat).getVisibility());
        assertFalse(login.findViewById(R.id.btn_login_by_wechat).isEnabled());
        ((CheckBox) login.findViewById(R.id.privacy_agree)).setChecked(true);
        login.findViewById(R.id.btn_login_by_wechat).performClick();
        assertTrue(login.isFinishing());
        // the request goes to the WeChat app, which is not installed here, and the login screen is gone
        Intent toWeChat = shadowOf(login).getNextStartedActivity();
        // The intent names the chat app's package; resolveActivity returns null because nothing
        // here handles it, so no screen follows.
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertNull(app.getPackageManager().resolveActivity(toWeChat, 0));
        assertNull(next(login));

        // WeChat's callback screen, opened without a grant, goes nowhere and stores nothing
        com.melraro.android.kfkt.wxapi.WXEntryActivity entry =
                Robolectric.buildActivity(com.melraro.android.kfkt.wxapi.WXEntryActivity.class, new Intent()).setup().get();
        // Opened without a grant, the callback screen starts nothing and stores no token under
        // key-access-token-json.
        assertNull(next(entry));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("key-access-token-json", null));
        assertTrue(LoginActivity.isLoggedOut());
    }
}
