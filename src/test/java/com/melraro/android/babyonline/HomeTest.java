/*
 * Builds MainActivity's home under Robolectric for each role (parent, teacher, master) signed in
 * against a backend from StandInBackend, then checks the header, banners, badges, tiles and the
 * screens they open. home() runs the launcher, discards the activity its gate started and calls
 * showHome directly, so every test sees the home as it is once the gate has passed. Data reaches
 * the home in three ways: rows in the backend store, rows written straight into the local SQLite
 * tables, and default SharedPreferences entries. runStartedServices runs queued KBBIntentService
 * work synchronously, and await idles the main looper until a condition holds or ten seconds pass.
 * Other test classes call these static helpers too, as BabyProfileActivityTest calls home().
 */
package com.melraro.android.babyonline;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.webkit.WebView;

import com.github.clans.fab.FloatingActionMenu;
import com.melraro.android.CamerasActivity;
import com.melraro.android.GradeActivity;
import com.melraro.android.MasterCamerasActivity;
import com.melraro.android.TopicDetailActivity;
import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.tip.DatabaseTables;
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

import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home (MainActivity) as onCreate builds it once the signature gate has passed. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Builds an ordered column map from alternating name and value arguments, so the arguments
     * must come in pairs with String names; for example, row("baby_index", 1, "direct", 0) gives
     * {baby_index=1, direct=0}.
     */
    static java.util.Map<String, Object> row(Object... kv) {
        java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], kv[i + 1]);
        return row;
    }

    static void await(BooleanSupplier done) {
        // Polls until done is true; each round fails once ten seconds have passed, otherwise it
        // runs queued main-looper tasks and yields so that background threads can make progress.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** Runs the services the app started, as Android would. */
    static void runStartedServices() {
        // Takes every service intent the app has started off the queue; only KBBIntentService
        // intents are run, each on a new service instance, and any other intent is simply dropped.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(KBBIntentService.class.getName()))
                Robolectric.buildIntentService(KBBIntentService.class, started).create().handleIntent();
        }
    }

    /** The launcher started for a signed-in account; its gate stops it, and the home is built as onCreate builds it past the gate. */
    public static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards the gate's activity, so later getNextStartedActivity calls see only what the
        // home starts.
        shadowOf(main).getNextStartedActivity();
        // Builds the home directly; idling then runs its posted layout and loading tasks.
        main.showHome(null);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps each tile of the home's grid: each opens its screen (or tells that it is not open yet). */
    static void eachTileOpensItsScreen(MainActivity main, View view) {
        // A clickable view counts as a tile and is not searched further; any other view group has
        // its children searched depth-first.
        if (view.hasOnClickListeners()) {
            // Cleared so that a toast from an earlier tile cannot satisfy this tile's check.
            ShadowToast.reset();
            view.performClick();
            // Each tile must either start an activity or show a toast.
            assertTrue(shadowOf(main).getNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) eachTileOpensItsScreen(main, ((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void parentHomeShowsHeaderBannersBadgesAndOpensTiles() {
        // Today's date makes the prize, attendance and cake entries current.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        backend.store.insert("prize", row("baby_index", 1, "prizename", "Red flower", "prizetime", today + " 09:00:00", "user_index", 2));
        backend.store.insert("attendance", row("baby_index", 1, "direct", 0, "punchedtime", today + " 08:05:00", "description", "by Mom"));
        StandInBackend.signIn(app, StandInBackend.PARENT);
        // Queues the prize and attendance syncs and runs them now, so the local data exists before
        // the home is built.
        KBBIntentService.startPrizeSync(app, 1);
        KBBIntentService.startLastAttendanceQuery(app, 1);
        runStartedServices();
        // The birthday-cake-<baby index> preference holds a JSON object whose date is today, and
        // that shows the cake.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("birthday-cake-1", "{\"date\":\"" + today + "\"}").apply();
        ContentValues row = new ContentValues();
        // A publish row whose content is an image URL on the backend, with an expiry far ahead, so
        // it is active.
        row.put("my_index", 1); row.put("title", "Welcome"); row.put("content", backend.url() + "/files/banner-1.png");
        row.put("type", 1); row.put("medias", "[]"); row.put("read", 0); row.put("sendtime", today + " 08:00:00"); row.put("expiretime", "2099-12-31 23:59:59");
        BabyOnlineSQLiteOpenHelper.getDB().insertOrThrow("publish", null, row);
        row.clear();
        // An unread topic row, which gives the topics tile its badge.
        row.put("my_index", 7); row.put("sender_user_index", 2); row.put("sender_user_name", "Teacher Li"); row.put("theme", "Painting");
        row.put("photourl", "[\"" + backend.url() + "/files/p.jpg\"]"); row.put("sendtime", today + " 10:00:00");
        row.put("school_index", 1); row.put("class_index", 1); row.put("read_state", 0);
        BabyOnlineSQLiteOpenHelper.getDB().insertOrThrow("topic", null, row);

        MainActivity main = home();

        assertEquals("Xiaoming", ((TextView) main.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Sunflower Kindergarten Little Bears", ((TextView) main.findViewById(android.R.id.text2)).getText().toString());
        TextView attendance = main.findViewById(R.id.home_baby_attence);
        assertTrue(attendance.getText().toString(), attendance.getText().toString().contains("by Mom"));
        View flower = main.findViewById(R.id.home_header_flower);
        // The flower appears only after asynchronous loading, and it carries the prize name as its
        // click tag.
        await(() -> flower.getVisibility() == View.VISIBLE);
        assertEquals("Red flower", flower.getTag(R.id.click_tag));
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_header_cake).getVisibility());

        ViewPager pager = main.findViewById(R.id.home_pager);
        // Three pages, the last of which is the app-info banner used by
        // appInfoBannerOpensTheAppsPage.
        assertEquals(3, pager.getAdapter().getCount());
        // After onResume, five seconds of looper time lets the pager advance from the first page
        // to the second.
        main.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());

        ViewGroup topics = main.findViewById(R.id.home_grid_item_topic);
        // Child 0 of the topics tile is the unread badge, which shows before the tile is opened.
        assertEquals(View.VISIBLE, topics.getChildAt(0).getVisibility());
        topics.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicsActivity.class.getName(), opened.getComponent().getClassName());
        // The class index is passed on to TopicsActivity.
        assertEquals(1, opened.getIntExtra("extra-class-idx", 0));
        // Even a cancelled return from the topics screen hides the badge.
        shadowOf(main).receiveResult(opened, MainActivity.RESULT_CANCELED, null);
        assertEquals(View.GONE, topics.getChildAt(0).getVisibility());

        pager.getChildAt(1).performClick();
        assertEquals(TopicDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.main_toolbar_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        eachTileOpensItsScreen(main, main.findViewById(R.id.home_grid_container));
    }

    @Test
    public void appInfoBannerOpensTheAppsPage() throws Exception {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        MainActivity main = home();
        ViewPager pager = main.findViewById(R.id.home_pager);
        ((View) pager.getAdapter().instantiateItem(pager, pager.getAdapter().getCount() - 1)).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(page(open).contains("<h1>Kindergarten</h1><p>Version 1.0"));
    }

    /** The page a WebViewActivity intent names, as the stand-in serves it (a WebView runs no page here). */
    public static String page(Intent webView) throws java.io.IOException {
        // Fetches the named URL through the app's shared OkHttp client and returns the body as
        // text; execute() blocks until the response arrives.
        return TheAppLike.httpClient.newCall(new okhttp3.Request.Builder().url(webView.getStringExtra("extra-web-url")).build())
                .execute().body().string();
    }

    /** Picks item {@code which} of the dialog's list. */
    static void pickItem(int which) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The shadow clicks by position without needing the row's view, and idling runs the
        // choice's handler.
        shadowOf(dialog.getListView()).performItemClick(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headerBackgroundIsPickedCroppedUploadedAndResetToDefault() throws Exception {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        MainActivity main = home();
        // A 40x20 PNG that serves as both the picked file and the cropped result.
        File picture = folder.newFile("crop.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        main.findViewById(R.id.profile_canvas).performClick();
        // Item 0 of the background dialog picks a new image, and item 1 resets to the default.
        pickItem(0);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(main).receiveResult(pick, MainActivity.RESULT_OK, new Intent().putExtra("EXTRA_IMAGE_URL", Uri.fromFile(picture)));
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // The crop screen receives the picked file under original-img-path.
        assertEquals(Uri.fromFile(picture), crop.getParcelableExtra("original-img-path"));
        // The crop screen itself is not run; its result is delivered with the same file under
        // croped-img-path.
        shadowOf(main).receiveResult(crop, MainActivity.RESULT_OK, new Intent().putExtra("croped-img-path", Uri.fromFile(picture)));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The upload finishes in the background, and the preference holds the server's /files/ URL
        // once it is done.
        await(() -> prefs.getString("profile_background", "").startsWith(backend.url() + "/files/"));
        String url = prefs.getString("profile_background", null);
        // User 4 is the signed-in parent, and the server stored the same URL for that account.
        assertEquals(url, backend.store.get("user", 4).get("profile_background"));

        main.findViewById(R.id.profile_canvas).performClick();
        pickItem(1);
        // Resetting removes the local preference and stores an empty string on the server.
        await(() -> prefs.getString("profile_background", null) == null);
        assertEquals("", backend.store.get("user", 4).get("profile_background"));
    }

    @Test
    public void logoutFromSettingsTellsTheServerClearsTheAccountAndReturnsToLogin() {
        StandInBackend.signIn(app, StandInBackend.TEACHER);
        // Signing in created a server session, which the logout must remove.
        assertFalse(backend.store.table("session").isEmpty());
        MainActivity main = home();
        main.findViewById(R.id.main_toolbar_settings).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.setting_fragment);
        Preference logout = fragment.findPreference("setting_logout");
        // Calls the preference's click listener directly, then picks item 0 of its confirmation
        // dialog.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        pickItem(0);
        assertTrue(settings.isFinishing());
        // The settings result goes back to the home, which then carries out the logout.
        shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), null);

        // The socket service is stopped.
        assertEquals(SocketIOService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // userInfo is cleared asynchronously, so the test waits for it.
        await(() -> AppHelper.userInfo == null);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(backend.store.table("session").isEmpty());
        // Cookies and the saved credentials are cleared too, leaving nothing to sign the account
        // in again.
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());
        assertFalse(AppHelper.loadLoginCredentials(app, new String[2]));
    }

    @Test
    public void staffHomesShowTheirRoleTilesAndFloatingMenu() {
        StandInBackend.signIn(app, StandInBackend.TEACHER);
        MainActivity main = home();
        // The second header line is the school name and the class name joined by a space.
        assertEquals("Sunflower Kindergarten Little Bears", ((TextView) main.findViewById(android.R.id.text2)).getText().toString());
        // One second of looper time lets the floating menu finish showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FloatingActionMenu fab = main.findViewById(R.id.menu1);
        assertFalse(fab.isMenuButtonHidden());
        // A teacher's menu includes fab3, while the master's home below has none.
        assertNotNull(fab.findViewById(R.id.fab3));
        main.findViewById(R.id.home_grid_item_preview).performClick();
        Intent cameras = shadowOf(main).getNextStartedActivity();
        assertEquals(CamerasActivity.class.getName(), cameras.getComponent().getClassName());
        // The teacher's class index is passed to the cameras screen.
        assertEquals(1, cameras.getIntExtra("extra-class-idx", 0));
        main.onViewAllBabies(null);
        assertEquals("Little Bears", shadowOf(main).getNextStartedActivity().getStringExtra("extra-class-name"));
        eachTileOpensItsScreen(main, main.findViewById(R.id.home_grid_container));

        // Signs in as master and builds a new home; with no class name, the header line ends in a
        // bare space.
        StandInBackend.signIn(app, StandInBackend.MASTER);
        main = home();
        assertEquals("Sunflower Kindergarten ", ((TextView) main.findViewById(android.R.id.text2)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(main.findViewById(R.id.fab3));
        main.findViewById(R.id.home_grid_item_preview).performClick();
        // For the master, the preview tile opens MasterCamerasActivity and the class list opens
        // GradeActivity.
        assertEquals(MasterCamerasActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onViewAllClass(null);
        assertEquals(GradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        eachTileOpensItsScreen(main, main.findViewById(R.id.home_grid_container));
    }

    @Test
    public void newerCachedVersionBadgesSettingsUntilOpened() {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A cached version equal to the running one leaves the settings button without a badge.
        prefs.edit().putString("cached_version", "1.0").apply();
        assertNull(home().findViewById(R.id.main_toolbar_settings).getTag(R.id.click_tag));

        // 1.10 counts as newer, so the settings button carries a badge tag.
        prefs.edit().putString("cached_version", "1.10").apply();
        MainActivity main = home();
        View settings = main.findViewById(R.id.main_toolbar_settings);
        assertNotNull(settings.getTag(R.id.click_tag));
        // Opening settings clears the badge and stores ignore_version_<version>, which keeps later
        // homes without the badge.
        settings.performClick();
        assertNull(settings.getTag(R.id.click_tag));
        assertTrue(prefs.getBoolean("ignore_version_1.10", false));
        assertNull(home().findViewById(R.id.main_toolbar_settings).getTag(R.id.click_tag));
    }

    @Test
    public void birthdayPageOpensInTheWebViewWithItsTitleAndSession() {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The cake preference now holds a url next to today's date, and clicking the cake opens
        // that url.
        String url = backend.url() + "/profile/1";
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("birthday-cake-1", "{\"date\":\"" + today + "\",\"url\":\"" + url + "\"}").apply();
        MainActivity main = home();
        main.findViewById(R.id.home_header_cake).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The page title must be the habby_birthday string.
        assertEquals(app.getString(R.string.habby_birthday), page.getTitle().toString());
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The session's sid cookie has been copied into the WebView cookie store for that URL.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(url).contains("sid="));
    }

    @Test
    public void pendingSystemMessageShowsOnceOnTheHome() {
        StandInBackend.signIn(app, StandInBackend.PARENT);
        // A type-1 tip posted through the shared lock waits until a home shows it.
        DatabaseTables tip = new DatabaseTables();
        tip.setTitle("Notice");
        tip.setContent("School closes at noon");
        tip.setType(1);
        TheAppLike.sharedLock.postMainTip(tip);

        home();
        // The dialog appears after the home has loaded, so the test polls for it.
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("School closes at noon", message.getText().toString());
        // Cleared so that a dialog from the second home would be detected; none appears, so the
        // tip is shown only once.
        ShadowDialog.reset();
        home();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
