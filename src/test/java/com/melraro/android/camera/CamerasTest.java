/*
 * Drives the three camera list screens with Robolectric, against a backend started afresh in a
 * temporary folder for each test. They are the class list a parent opens, a list built from
 * cameras handed over in an intent extra, and the school-wide list a master sees. Each test signs
 * in a role and edits the backend's camera rows when it needs special opening times. It then
 * builds the screen from an intent and polls with await until the rows are laid out. Finally it
 * reads the row holders and the intents that a tap starts.
 */
package com.melraro.android.camera;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.BabyOnlineLiveVideoActivity;
import com.melraro.android.CamerasActivity;
import com.melraro.android.MasterCamerasActivity;
import com.melraro.android.babyonline.PublishedCamerasActivity;
import com.melraro.android.kfkt.R;
import com.melraro.android.testing.StandInBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import standin.backend.BackendServer;

import static com.melraro.android.testing.AppSocket.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The camera lists (job 1) and the published cameras of the home banner (job 7), behind the signature check. */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

    /**
     * A fresh directory per test, so camera edits made by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The intent MainActivity.onWatchVideo builds for a parent of the seed's class 1. */
    private static Intent watchVideo(Class<?> screen) {
        // The caller picks the screen class; the school, class and user extras stay the same.
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("extra-school-idx", 1).putExtra("extra-class-idx", 1).putExtra("extra_user_index", 4);
    }

    @Test
    public void parentSeesClassCamerasAndAClosedCameraRefusesToPlay() throws Exception {
        // An opening window that begins one hour from now as HH:mm: at 09:15 it is 10:15, so
        // camera 1 is closed at the moment of the test.
        String later = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 3600000));
        Map<String, Object> range = new HashMap<>();
        range.put("begintime", later);
        range.put("endtime", "23:59");
        // Replaces camera 1's opening times on the backend before the list loads, so the list sees
        // only this window.
        backend.store.get("camera", 1).put("enabletimes", Collections.singletonList(range));
        StandInBackend.signIn(RuntimeEnvironment.getApplication(), StandInBackend.PARENT);
        CamerasActivity cameras = Robolectric.buildActivity(CamerasActivity.class, watchVideo(CamerasActivity.class)).setup().get();
        RecyclerView list = cameras.recyclerView;
        // Waits until exactly one row, the class's one camera, is laid out.
        await("the class's cameras", () -> list.getChildCount() == 1);

        CamerasActivity.CameraViewHolder row = (CamerasActivity.CameraViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Bears classroom", row.nameView.getText().toString());
        // The subtitle joins the open_time label with begin and end: at 09:15 it reads open_time
        // followed by 10:15-23:59.
        assertEquals(cameras.getString(R.string.open_time) + later + "-23:59", row.subtitleView.getText().toString());
        assertEquals(View.VISIBLE, row.availableView.getVisibility());
        // With set hours, the available mark shows and the open-time button stays hidden.
        assertEquals(View.GONE, row.openTimeButton.getVisibility());
        // The tap below is made only after the list has stored the user's package deadline in the
        // default preferences.
        await("the package deadline", () -> android.preference.PreferenceManager
                .getDefaultSharedPreferences(cameras).getString("expiretime", null) != null);

        assertTrue(row.subtitleView.performClick());
        assertEquals(cameras.getString(R.string.camera_not_open_at_now), ShadowToast.getTextOfLatestToast());
        // A tap outside the window toasts camera_not_open_at_now and starts no player.
        assertNull(shadowOf(cameras).getNextStartedActivity());
    }

    @Test
    public void publishedCamerasOfTheBannerOpenTheirPlayer() throws Exception {
        StandInBackend.signIn(RuntimeEnvironment.getApplication(), StandInBackend.PARENT);
        // a type-3 banner's medias, as MainActivity hands them on
        JSONObject playground = new JSONObject(backend.store.get("camera", 2));
        // Builds the banner's camera entry from camera 2's backend row. It adds a description and
        // an empty list of opening times, given as a JSON string.
        playground.put("description", "Morning games").put("enabletimes", "[]");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishedCamerasActivity.class)
                .putExtra("extra-cameras", new JSONArray().put(playground).toString()).putExtra("extra_user_index", 4);
        PublishedCamerasActivity published = Robolectric.buildActivity(PublishedCamerasActivity.class, intent).setup().get();
        RecyclerView list = published.recyclerView;
        await("the published cameras", () -> list.getChildCount() == 1);
        // Waits a second of real time and then runs what the main looper has queued, so results
        // posted back from background work reach the row before it is read.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        CamerasActivity.CameraViewHolder row = (CamerasActivity.CameraViewHolder) list.findViewHolderForAdapterPosition(0);
        // The adapter holds only the one camera that was handed over.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Playground", row.nameView.getText().toString());
        // The description is shown through the description_s format string.
        assertEquals(published.getString(R.string.description_s, "Morning games"),
                ((TextView) row.itemView.findViewById(R.id.desc)).getText().toString());
        row.subtitleView.performClick();
        Intent play = shadowOf(published).getNextStartedActivityForResult().intent;
        assertEquals(BabyOnlineLiveVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("camera-index", 0));
        // The player is started for a result, with camera 2's index and puid from the handed-over
        // JSON.
        assertEquals("cam-0002", play.getStringExtra("extra_puid"));
    }

    @Test
    public void masterSeesTheSchoolsCameras() throws Exception {
        StandInBackend.signIn(RuntimeEnvironment.getApplication(), StandInBackend.MASTER);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MasterCamerasActivity.class)
                .putExtra("extra-school-idx", 1).putExtra("extra-class-idx", 0).putExtra("extra_user_index", 1);
        MasterCamerasActivity master = Robolectric.buildActivity(MasterCamerasActivity.class, intent).setup().get();
        // The list is inside the first fragment the activity added, not in the activity's own
        // layout.
        RecyclerView list = master.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view);
        // Waits until both of the school's cameras are laid out.
        await("the school's cameras", () -> list.getChildCount() == 2);
        List<String> rows = new ArrayList<>();
        View bears = null;
        for (int i = 0; i < 2; i++) {
            MasterCamerasActivity.ListCamerasFragment.CameraListHolder row =
                    (MasterCamerasActivity.ListCamerasFragment.CameraListHolder) list.findViewHolderForAdapterPosition(i);
            rows.add(row.titleView.getText() + " " + row.subtitleView.getText());
            if (row.titleView.getText().toString().equals("Bears classroom")) {
                // The Bears row's first child is kept, because that is the view that takes the
                // tap.
                bears = ((ViewGroup) row.itemView).getChildAt(0);
            }
        }
        // Sorted before comparing, so the test does not depend on the order in which rows arrive.
        Collections.sort(rows);
        // Bears reads all_day_open; the playground shows open_time with its 08:00-17:30 window.
        assertEquals(Arrays.asList("Bears classroom " + master.getString(R.string.all_day_open),
                "Playground " + master.getString(R.string.open_time) + "08:00-17:30"), rows);
    
        assertTrue(bears.performClick());
        Intent play = shadowOf(master).getNextStartedActivityForResult().intent;
        assertEquals(BabyOnlineLiveVideoActivity.class.getName(), play.getComponent().getClassName());
        // Tapping that child starts the player for a result, for camera index 1.
        assertEquals(1, play.getIntExtra("camera-index", 0));
    }
}
