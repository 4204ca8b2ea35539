/*
 * Runs UpdateChecker.checkUpdate against an in-process BackendServer. It checks both the version
 * data the call fills in and the codes it returns when the app id is refused or the server is
 * gone.
 */
package com.melraro.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateCheckerTest {

    private BackendServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, and the new temporary folder holds the server's data, so each
        // test starts from a fresh server.
        server = BackendServer.start(0, Files.createTempDirectory("update-check").toFile());
        url = server.url() + "/appver/service/qx_appver_service.php?wsd";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newestVersionComesFromTheSoapReply() throws Exception {
        // checkUpdate fills the caller's arrays: three version strings and one download URL.
        String[] version = new String[3];
        String[] apkUrl = new String[1];

        // the app id AboutActivity asks with: "kfkt_" + package name
        assertEquals(0, UpdateChecker.checkUpdate(url, "kfkt_com.melraro.android.kfkt", version, apkUrl));

        assertEquals("1.0", version[0]);
        assertEquals("1.0", version[1]);
        assertEquals("First release", version[2]);
        assertEquals(server.url() + "/files/kfkt-1.0.apk", apkUrl[0]);
    }

    @Test
    public void refusedAndUnreachableChecksGiveTheirCodes() throws Exception {
        String[] version = new String[3];
        // An unknown app id returns 404 and leaves the version slots unfilled.
        assertEquals(404, UpdateChecker.checkUpdate(url, "kfkt_unknown", version, new String[1]));
        assertNull(version[0]);
        // Stopping the server mid-test makes the second call fail to connect, which checkUpdate
        // reports as 9001.
        server.stop();
        assertEquals(9001, UpdateChecker.checkUpdate(url, "kfkt_com.melraro.android.kfkt", version, new String[1]));
    }
}
