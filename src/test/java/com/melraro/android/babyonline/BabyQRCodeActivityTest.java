/*
 * Covers two small screens under Robolectric: BabyQRCodeActivity, reached from a teacher's view of
 * a baby's profile, and BabyBirthdayCakeActivity, opened with only a baby name. The QR test reuses
 * BabyProfileActivityTest.profileOf to open the profile, starts the QR screen from the intent the
 * profile launches, and then waits until the backend has stored one ticket row. The cake test uses
 * no sign-in and no backend data.
 */
package com.melraro.android.babyonline;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.BabyQRCodeActivity;
import com.melraro.android.testing.AppSocket;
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

import java.util.Map;

import standin.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A baby's invitation QR code (from the baby's profile) and the birthday cake page (from the home screen). */
@RunWith(RobolectricTestRunner.class)
public class BabyQRCodeActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Each test gets its own backend data folder, and stop() shuts that backend down
        // afterwards.
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void teacherGetsATicketForTheBabysQRCode() {
        StandInBackend.signIn(app, StandInBackend.TEACHER);
        BabyProfileActivity profile = Robolectric.buildActivity(BabyProfileActivity.class, BabyProfileActivityTest.profileOf(app, 2)).setup().get();
        // The entry row shows only in a test build (TheAppLike.isDevBuild), so its handler is called as the row would.
        profile.onClickQRCode(null);
        // The intent the profile started carries the baby's data on to the QR screen.
        Intent intent = shadowOf(profile).getNextStartedActivity();
        BabyQRCodeActivity screen = Robolectric.buildActivity(BabyQRCodeActivity.class, intent).setup().get();
        // The title is the baby name followed directly by the whos_qrcode string, with no
        // separator.
        assertEquals("Xiaohong" + screen.getString(R.string.whos_qrcode), screen.getTitle().toString());
        assertTrue(((TextView) screen.findViewById(android.R.id.text1)).getText().toString().contains("Xiaohong"));
        // The ticket request runs in the background, so this waits for exactly one stored row.
        AppSocket.await("ticket", () -> backend.store.table("qrcode_ticket").size() == 1);
        Map<String, Object> ticket = backend.store.table("qrcode_ticket").get(0);
        // The ticket records baby 2 and user 2, which is the signed-in teacher's index.
        assertEquals(2, ((Number) ticket.get("baby_index")).intValue());
        assertEquals(2, ((Number) ticket.get("user_index")).intValue());
        // The send button waits for the code's picture, which comes from WeChat's host (not reached here).
        assertFalse(screen.findViewById(android.R.id.button1).isEnabled());
    }

    @Test
    public void birthdayCakeBlessesTheBaby() {
        BabyBirthdayCakeActivity cake = Robolectric.buildActivity(BabyBirthdayCakeActivity.class,
                new Intent(app, BabyBirthdayCakeActivity.class).putExtra("extra-baby-name", "Xiaoming")).setup().get();
        // The text must be the birthday_blessings format with the name as its only argument.
        assertEquals(cake.getString(R.string.birthday_blessings, "Xiaoming"),
                ((TextView) cake.findViewById(android.R.id.text1)).getText().toString());
        // The finish handler is called with no view, as a button would trigger it, and closes the
        // page.
        cake.onFinish(null);
        assertTrue(cake.isFinishing());
    }
}
