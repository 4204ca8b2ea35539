/*
 * Drives the About screen under Robolectric against a backend that each test starts in its own
 * temporary folder, and reads that folder back to check what arrived. Each test builds
 * AboutActivity and calls its tap handlers directly. Robolectric records started services without
 * running them, so runUpdateCheck runs the queued CheckUpdateIntentService by hand. The update
 * tests first edit the backend's app_version row, so the check sees the chosen version, URL and
 * description. The last test checks the version comparison on its own.
 */
package com.melraro.android.babyonline;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.melraro.android.kfkt.R;
import com.melraro.android.testing.StandInBackend;
import com.melraro.android.update.CheckUpdateIntentService;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import standin.backend.BackendServer;
import timber.log.Timber;

import static com.melraro.android.babyonline.HomeTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** About as Settings opens it: version, the hidden log upload, the update check, download and install. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * A new folder for each test holds the backend's files, so uploads and downloads from one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    /**
     * The backend's data root: the log test lists its xlog folder, and the download test writes
     * the APK under files.
     */
    private File data;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        data = folder.newFolder("server");
        // Started before every test and stopped after it, so each test begins from the backend's
        // initial rows.
        backend = StandInBackend.start(data);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private AboutActivity about() {
        // setup() runs create, start and resume, so the views and their text are in place before
        // the tests read them.
        return Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
    }

    /** Runs the update check the screen asked for, as Android runs the service. */
    private static void runUpdateCheck() {
        // Takes the service intent the screen started; if none was started this is null and the
        // next line throws.
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CheckUpdateIntentService.class.getName(), check.getComponent().getClassName());
        // handleIntent runs the check synchronously on the test thread; idling the main looper
        // then shows the dialog or toast it posted.
        Robolectric.buildIntentService(CheckUpdateIntentService.class, check).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void versionTapsUploadTodaysLog() throws Exception {
        AboutActivity about = about();
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertEquals(app.getString(R.string.company_name), ((TextView) about.findViewById(R.id.about_company_info_name)).getText().toString());
        Timber.i("about to upload the log");
        // Advances the main looper by ten seconds of virtual time before the taps start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));

        // Five taps show no toast, so the upload needs a sixth tap; the await after the sixth
        // waits for the upload's toast.
        for (int tap = 0; tap < 5; tap++) about.onVersion(null);
        assertNull(ShadowToast.getLatestToast());
        about.onVersion(null);
        await(() -> "log uploaded.".equals(ShadowToast.getTextOfLatestToast()));

        // Today's date in yyyyMMdd form, which the uploaded file name must end with, after the app
        // version 1.0.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File[] uploaded = new File(data, "xlog").listFiles();
        // Exactly one log file reached the backend.
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName(), uploaded[0].getName().endsWith("_1.0_" + today + ".xlog"));
        // The upload carries the Timber line logged above, read back as UTF-8.
        assertTrue(new String(Files.readAllBytes(uploaded[0].toPath()), StandardCharsets.UTF_8).contains("about to upload the log"));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // Edits the backend's app_version row in place; the check reads it when runUpdateCheck
        // runs, so 1.10 is offered against the installed 1.0.
        Map<String, Object> version = backend.store.first("app_version", "app_id", "kfkt_com.melraro.android.kfkt");
        version.put("ver", "1.10");
        version.put("desc", "Faster video");
        version.put("url", backend.url() + "/files/kfkt-1.10.apk");
        // Four bytes, the zip header an APK starts with; the length check below proves the whole
        // file was downloaded.
        Files.write(new File(data, "files/kfkt-1.10.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        // Without this permission the check asks for unknown sources instead of offering, as the
        // last update test shows.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        AboutActivity about = about();
        // The tap only starts the service; nothing is offered until runUpdateCheck runs it.
        about.onDownloadNewVersion(null);
        runUpdateCheck();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer's message is the change_log format filled with the row's desc.
        assertEquals(String.format(app.getString(R.string.change_log), "Faster video"),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The download finishes after the click, so the test waits for the install intent instead
        // of reading it at once.
        await(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download's path is kept under download-apks, and its version under download-apks_
        // followed by that path; the next tap reads these.
        String apk = PreferenceManager.getDefaultSharedPreferences(app).getString("download-apks", null);
        assertEquals(4, new File(apk).length());
        assertEquals("1.10", PreferenceManager.getDefaultSharedPreferences(app).getString("download-apks_" + apk, null));

        // the downloaded APK is newer than the installed one: the next tap offers to install it without asking the server
        about.onDownloadNewVersion(null);
        // No service was started: the stored 1.10 is newer than the installed 1.0, so no check
        // runs.
        assertNull(shadowOf(app).getNextStartedService());
        // Picks item 0 of the offer, which starts the install again.
        HomeTest.pickItem(0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
    }

    @Test
    public void missingDownloadShowsItsHttpCode() {
        // The row is edited the same way, but no file is written under files, so the download gets
        // HTTP 404.
        Map<String, Object> version = backend.store.first("app_version", "app_id", "kfkt_com.melraro.android.kfkt");
        version.put("ver", "1.10");
        version.put("url", backend.url() + "/files/kfkt-1.10.apk");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        AboutActivity about = about();
        about.onDownloadNewVersion(null);
        runUpdateCheck();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The message is null while a dialog without one is the latest, so the condition guards
        // against it.
        await(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && "下载文件未成功（HTTP 404）".equals(message.getText().toString());
        });
        // The error dialog stays shown and no install screen is started.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void sameVersionIsNotOfferedAndUnknownSourcesAreAskedFor() {
        AboutActivity about = about();
        about.onDownloadNewVersion(null);
        runUpdateCheck();
        // The row's version equals the installed one, so only a toast is shown.
        assertEquals("没有发现新版本可升级", ShadowToast.getTextOfLatestToast());

        // 1.1 is newer than 1.0, but this test never grants the install permission, so the dialog
        // asks for unknown sources instead.
        backend.store.first("app_version", "app_id", "kfkt_com.melraro.android.kfkt").put("ver", "1.1");
        about.onDownloadNewVersion(null);
        runUpdateCheck();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.your_device_not_allow_install_from_internal_source), message.getText().toString());
    }

    @Test
    public void versionsCompareByTheirNumbers() {
        // Parts compare as numbers: 10 > 9, so 1.10 is newer even though it sorts first as text.
        assertTrue(CheckUpdateIntentService.isNewer("1.10", "1.9"));
        assertFalse(CheckUpdateIntentService.isNewer("1.9", "1.10"));
        assertFalse(CheckUpdateIntentService.isNewer("1.0", "1.0"));
        // An extra part makes 1.0.1 newer than 1.0, and an empty version is not newer than 1.0.
        assertTrue(CheckUpdateIntentService.isNewer("1.0.1", "1.0"));
        assertFalse(CheckUpdateIntentService.isNewer("", "1.0"));
    }
}
