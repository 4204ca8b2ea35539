/*
 * Drives live viewing, talking to a camera, the camera discussion, the PTZ pane and the recording
 * time line with Robolectric, against a backend in a temporary folder and a StandInCamera. The
 * backend is given the camera's host and port. The camera accepts a video or talk connection only
 * when the backend's camera_token table holds a matching token, so every stream must first be
 * authorised by the backend. Most tests go from list to player: firstCameraRow opens
 * CamerasActivity and waits for its rows and the package deadline. openFirstCamera then taps the
 * first row and builds the player the list started, giving it a surface by hand. Tests then poll
 * with await for frames, dialogs and stored rows.
 */
package com.melraro.android.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.android.BabyOnlineLiveVideoActivity;
import com.melraro.android.BuyPackageActivity;
import com.melraro.android.CamerasActivity;
import com.melraro.android.HistoryVideoActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.view.TimeLineView;
import com.melraro.android.kfkt.R;
import com.melraro.android.testing.StandInBackend;
import com.melraro.va.TSTextureView;

import app.support.ErrorMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.plugins.RxJavaPlugins;

import standin.backend.BackendServer;
import standin.camera.StandInCamera;

import static com.melraro.android.testing.AppSocket.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Watching a camera live (job 2) from the camera list, against the stand-in backend and camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;
    private StandInCamera camera;
    /**
     * The player controller built by openFirstCamera or a test, kept so stop() can tear it down;
     * it stays null when a test never opens the player.
     */
    private ActivityController<BabyOnlineLiveVideoActivity> live;

    private boolean issued(String token, boolean talk) {
        // True when the backend has issued this token for the wanted kind: a talk token has stream
        // "oa" and any other stream counts as video. A stream "1" token passes with talk false and
        // fails with talk true.
        return !backend.store.find("camera_token", t -> token.equals(t.get("token")) && talk == "oa".equals(t.get("stream"))).isEmpty();
    }

    @Before
    public void start() throws Exception {
        backend = StandInBackend.start(folder.newFolder("server"));
        // The camera checks video tokens with issued(t, false) and talk tokens with issued(t,
        // true), so it serves only what the backend authorised.
        camera = new StandInCamera(0, t -> issued(t, false), t -> issued(t, true), 320, 240);
        // Points the backend at this camera, so the address it hands to the player reaches it.
        backend.settings.cameraHost = camera.getHost();
        backend.settings.cameraPort = camera.getPort();
        // Registers a decoder in the shadow codec list, so the player finds a codec for the
        // camera's video.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc-decoder").build());
        Context app = RuntimeEnvironment.getApplication();
        // Reports a connected Wi-Fi network to any code that checks connectivity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // The list intents carry user 4, the index whose package payPackage extends.
        StandInBackend.signIn(app, StandInBackend.PARENT);
    }

    @After
    public void stop() {
        // Removes the RxJava error handler a test may install, so it cannot catch errors from the
        // next test.
        RxJavaPlugins.reset();
        if (live != null) {
            // The player is torn down before the camera and backend close, so its connections end
            // while both are still running.
            live.pause().stop().destroy();
        }
        camera.close();
        backend.stop();
    }

    /** A test's own way to a paid package: the stand-in backend never takes a payment. */
    private void payPackage() {
        // Moves user 4's package deadline far ahead. A test that skips this gets the
        // expired-package dialog instead of playback.
        backend.store.get("user", 4).put("expiretime", "2099-01-01 00:00:00");
    }

    /** Opens the camera list, taps the first camera and starts the screen the list asks for. */
    private CamerasActivity cameras;

    /**
     * Opens class 1's list as user 4 and returns the first row's holder once rows are laid out and
     * the package deadline is stored.
     */
    private CamerasActivity.CameraViewHolder firstCameraRow() throws Exception {
        Intent watch = new Intent(RuntimeEnvironment.getApplication(), CamerasActivity.class)
                .putExtra("extra-school-idx", 1).putExtra("extra-class-idx", 1).putExtra("extra_user_index", 4);
        cameras = Robolectric.buildActivity(CamerasActivity.class, watch).setup().get();
        RecyclerView list = cameras.recyclerView;
        await("the cameras", () -> list.getChildCount() > 0);
        await("the package deadline", () -> PreferenceManager.getDefaultSharedPreferences(cameras).getString("expiretime", null) != null);
        return (CamerasActivity.CameraViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    private BabyOnlineLiveVideoActivity openFirstCamera() throws Exception {
        firstCameraRow().subtitleView.performClick();
        Intent play = shadowOf(cameras).getNextStartedActivityForResult().intent;
        assertEquals(BabyOnlineLiveVideoActivity.class.getName(), play.getComponent().getClassName());
        // The list starts the player for a result; its controller goes into live so stop()
        // destroys it.
        live = Robolectric.buildActivity(BabyOnlineLiveVideoActivity.class, play).setup();
        // the device's compositor hands the video view its surface
        TSTextureView view = live.get().findViewById(R.id.live_video_render);
        SurfaceTexture texture = new SurfaceTexture(false);
        view.setSurfaceTexture(texture);
        // Robolectric composes nothing, so the test gives the video view a surface and calls the
        // availability callback itself at 640 by 360.
        view.onSurfaceTextureAvailable(texture, 640, 360);
        return live.get();
    }

    /** Two fingers moving apart from the view's centre, from the given distance to the other. */
    private static void pinch(View view, float from, float to) {
        // Both fingers stay on the horizontal line through the centre, mirrored about it.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // Pointer ids 0 and 1, both marked as fingers, as a two-pointer MotionEvent needs.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The first finger lands alone, from pixels left of the centre.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx - from, cy, 0));
        long t = 10;
        // Each step moves each finger 10 px outward and advances time by 20 ms. From 40 to 120
        // gives d = 40, 50 and so on up to 120: nine events that spread the fingers from 80 to 240
        // px apart, three times as far.
        for (float d = from; d <= to; d += 10, t += 20) {
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = cx + (i == 0 ? -d : d);
                at[i].y = cy;
            }
            // The first step adds the second pointer, with its index 1 shifted into the action;
            // later steps are moves.
            int action = d == from ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Two pointers, precision 1 on both axes, and every other field 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0, t, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The lift comes 20 ms after the last move, because t has already advanced past it when
        // the loop ends.
        view.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_UP, cx - to, cy, 0));
    }

    @Test
    public void watchesACameraLive() throws Exception {
        payPackage();
        // open until a dated end: the list passes the time left on, and the screen stops there
        Map<String, Object> range = new HashMap<>();
        range.put("begintime", "2000-01-01 00:00");
        range.put("endtime", "2099-01-01 00:00");
        backend.store.get("camera", 1).put("enabletimes", Collections.singletonList(range));
        // Storage is granted up front, so the snapshot and the recording can write their files.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BabyOnlineLiveVideoActivity activity = openFirstCamera();
        View cover = activity.findViewById(R.id.live_video_render_cover);
        // The cover over the video hides once the first frame has been drawn; the spinner is gone
        // by then as well.
        await("the first frame", () -> cover.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(android.R.id.progress).getVisibility());
        // the first frame becomes the camera's cover in the list
        File coverFile = activity.getFileStreamPath("cam-0001-0.jpg");
        // Polled until the file has content, not merely until it exists.
        await("the cover", () -> coverFile.length() > 0);
        TextView viewers = activity.findViewById(R.id.live_video_bar_current_playing);
        // One viewer, this screen, shown through the s_people_are_watching format.
        await("the viewer count", () -> viewers.getText().toString().equals(activity.getString(R.string.s_people_are_watching, "1")));

        // sound: the seed camera is audible, so it plays; a tap mutes it
        View audio = activity.findViewById(R.id.live_video_bar_enable_audio);
        // The audio button is selected while sound plays.
        await("the sound", audio::isSelected);
        audio.performClick();
        assertFalse(audio.isSelected());

        // snapshot into the Snap folder, a recording into the Record folder (the folders outlive a test)
        File snap = new File(com.melraro.android.babyonline.AppHelper.storageDir, "Snap");
        File recordDir = new File(com.melraro.android.babyonline.AppHelper.storageDir, "Record");
        // Counts taken before the taps, so only the files this test adds are checked.
        int snaps = snap.exists() ? snap.list().length : 0;
        int records = recordDir.exists() ? recordDir.list().length : 0;
        activity.findViewById(R.id.live_video_bar_take_picture).performClick();
        // snap.list() is null until the folder exists, hence the null check.
        await("the snapshot", () -> snap.list() != null && snap.list().length == snaps + 1);

        View record = activity.findViewById(R.id.live_video_bar_record);
        record.performClick();
        assertTrue(record.isSelected());
        // Records for 1.5 s of real time; the count after the second tap must already be one
        // higher, with no wait.
        Thread.sleep(1500);
        record.performClick();
        assertFalse(record.isSelected());
        assertEquals(records + 1, recordDir.list().length);

        // pinch zoom
        TSTextureView video = activity.findViewById(R.id.live_video_render);
        pinch(video, 40, 120);
        float[] values = new float[9];
        // getValues puts the x scale at index 0, which the pinch must have raised above 1.2.
        video.getTransform(null).getValues(values);
        assertTrue("scale " + values[0], values[0] > 1.2f);

        // full screen and back
        shadowOf(activity).clickMenuItem(R.id.action_full_screen);
        // Full screen turns the screen to landscape, and quitting turns it back to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.findViewById(R.id.live_video_bar_quit_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // the other stream type: a new token for stream 1
        activity.switchStream(1);
        await("the token of stream 1", () -> !backend.store.find("camera_token", t -> "1".equals(t.get("stream"))).isEmpty());
        assertEquals(activity.getString(R.string.stream1_desc),
                ((TextView) activity.findViewById(R.id.live_video_bar_current_stream_type)).getText().toString());

        // the time limit
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The shadow alarm manager only records alarms, so the player's time-limit alarm is fired
        // by hand.
        alarms.getNextScheduledAlarm().operation.send();
        await("the time-out dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.current_available_duration_over), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void expiredPackageOffersTheShopWhichLeavesItUnpaid() throws Exception {
        // Without payPackage, user 4's deadline stays as seeded, and the player treats it as
        // expired.
        BabyOnlineLiveVideoActivity activity = openFirstCamera();
        await("the expiry dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.video_package_expired),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work, so the shop has been started before its intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BuyPackageActivity.class.getName(), buy.getComponent().getClassName());

        // the shop has no payment key to sell with: it lists nothing, and the user leaves it unpaid
        BuyPackageActivity shop = Robolectric.buildActivity(BuyPackageActivity.class, buy).setup().get();
        // The shop's spinner hides once it has its answer, and its list then holds nothing.
        await("the shop's answer", () -> shop.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        assertEquals(0, ((ListView) shop.findViewById(android.R.id.list)).getCount());
        shop.onBackPressed();
        // The cancelled result is passed back by hand; the player then finishes without ever
        // issuing a token.
        shadowOf(activity).receiveResult(buy, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertTrue("no token behind an expired package", backend.store.table("camera_token").isEmpty());
    }

    /** A voice at the microphone, in real time. */
    private static final ShadowAudioRecord.AudioRecordSource VOICE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                data[offset + i] = (short) (i % 16 < 8 ? 4000 : -4000);
            }
            SystemClock.sleep(size / 8);
            return size;
        }
    };

    @Test
    public void talksToTheCameraWhileTheButtonIsHeld() throws Exception {
        payPackage();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The shadow AudioRecord reads from VOICE until the finally block clears it, so later
        // tests get no leftover source.
        ShadowAudioRecord.setSource(VOICE);
        try {
            BabyOnlineLiveVideoActivity activity = openFirstCamera();
            // Tapping the snapshot image is what shows the press-to-call button.
            activity.findViewById(R.id.image_snapshot).performClick();
            View talk = activity.findViewById(R.id.btn_press_to_call_camera);
            assertEquals(View.VISIBLE, talk.getVisibility());

            // A held press: the down event starts the call and only the up event ends it; idle
            // runs what the press queued.
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            TextView status = activity.findViewById(R.id.press_call_camera_status);
            // Waits for the status text the screen shows while the call is on.
            await("talking", () -> "喊话中".equals(status.getText().toString()));
            // The camera must have received talk audio longer than 800.
            await("the camera hears the voice", () -> camera.talkAudio().length > 800);
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            // After the release, the status view is gone from the layout, not merely hidden.
            assertNull(activity.findViewById(R.id.press_call_camera_status));
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void discussesTheCamera() throws Exception {
        payPackage();
        Map<String, Object> earlier = new HashMap<>();
        earlier.put("camera_index", 1);
        earlier.put("user_index", 5);
        earlier.put("name", "Dad Liu");
        earlier.put("content", "Good morning");
        earlier.put("sendtime", "2024-01-01 08:00:00");
        // A comment from user 5 on camera 1, stored before the screen opens, so the screen must
        // load it from the server.
        backend.store.insert("camera_discuss", earlier);
        BabyOnlineLiveVideoActivity activity = openFirstCamera();
        // the discussion so far, from the server
        await("the earlier comment", () -> {
            // The earlier comment shows as a text2 view inside the bottom panel.
            View row = activity.findViewById(R.id.live_video_bottom_panel_container).findViewById(R.id.text2);
            return row != null && "Good morning".equals(((TextView) row).getText().toString());
        });
        TextView viewers = activity.findViewById(R.id.live_video_bar_current_playing);
        await("the discussion socket", () -> viewers.getText().toString().equals(activity.getString(R.string.s_people_are_watching, "1")));

        ((TextView) activity.findViewById(R.id.chat_et_message)).setText("Hello bears");
        activity.onSend(null); // the send button's android:onClick
        // The sent comment must reach the backend's camera_discuss table, and then the local
        // living_video_discuss table.
        await("the comment on the server", () -> !backend.store.find("camera_discuss", d -> "Hello bears".equals(d.get("content"))).isEmpty());
        await("the comment in the list", () -> {
            // Parameterised query; the cursor is closed on every poll.
            Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("select content from living_video_discuss where camera_index = 1"
                    + " and content = ?", new String[]{"Hello bears"});
            boolean found = c.moveToFirst();
            c.close();
            return found;
        });
    }

    @Test
    public void playsTheRecordingFromTheTimeLine() throws Exception {
        // a recording of a few minutes ago: today's, unless the day has just begun
        long now = System.currentTimeMillis() / 1000;
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        // 1 when the recording's end, 300 s ago, is after today's midnight. At 00:03 it ended at
        // 23:58 the day before, so the day's line shows 0 markers.
        int today = now - 300 > midnight.getTimeInMillis() / 1000 ? 1 : 0;
        Map<String, Object> recording = new HashMap<>();
        recording.put("camera_index", 1);
        // All four bounds are Unix seconds, from ten to five minutes ago.
        recording.put("Begin", now - 600);
        recording.put("End", now - 300);
        recording.put("FragmentBegin", now - 600);
        recording.put("FragmentEnd", now - 300);
        backend.store.insert("record_fragment", recording);
        // The history button on the list row starts the time line screen.
        firstCameraRow().playHistoryButton.performClick();
        Intent replay = shadowOf(cameras).getNextStartedActivity();
        assertEquals(HistoryVideoActivity.class.getName(), replay.getComponent().getClassName());
        ActivityController<HistoryVideoActivity> history = Robolectric.buildActivity(HistoryVideoActivity.class, replay).setup();
        try {
            HistoryVideoActivity activity = history.get();
            TSTextureView view = activity.findViewById(R.id.history_video_render_view);
            // The history view gets a surface before the drag starts playback.
            view.setSurfaceTexture(new SurfaceTexture(false));
            TimeLineView line = activity.findViewById(R.id.time_line);
            // The line shows one marker per recording of the day it displays, so today is the
            // expected count.
            await("the day's recording on the time line", () -> line.getAllMarker().size() == today);

            // dragging the time line picks a time and plays from there
            long before = line.getSecond();
            float y = line.getHeight() / 2f;
            // Moves 100 px to the right in two steps of 50.
            line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
            line.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 250, y, 0));
            line.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 300, y, 0));
            // held still before letting go: a drag, no fling
            for (int t = 100; t <= 1000; t += 100) {
                line.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, 300, y, 0));
            }
            // Released 1010 ms after the press, at the same place.
            line.dispatchTouchEvent(MotionEvent.obtain(0, 1010, MotionEvent.ACTION_UP, 300, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            // Dragging right moves the line to an earlier second, and playback starts with the
            // play button selected.
            assertTrue(line.getSecond() < before);
            assertTrue(activity.findViewById(R.id.history_video_play_or_pause).isSelected());
            await("the first frame", () -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
            // Playing the recording needs exactly one camera token.
            assertEquals(1, backend.store.table("camera_token").size());
        } finally {
            history.pause().stop().destroy();
        }
    }

    @Test
    public void movesTheCameraFromThePtzPane() throws Exception {
        payPackage();
        BabyOnlineLiveVideoActivity activity = openFirstCamera();
        ViewPager pager = activity.findViewById(R.id.live_video_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // the first page, beside the title strip
            if (pager.getChildAt(i).hasOnClickListeners()) {
                // Taps the first page view that has a click listener, which opens the PTZ pane.
                pager.getChildAt(i).performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup presets = activity.findViewById(R.id.preset_pos_container);
        assertNotNull("the PTZ pane", presets);

        // a preset tap sends the move and holds every preset for 600 ms
        presets.getChildAt(1).performClick();
        for (int i = 0; i < presets.getChildCount(); i++) {
            assertFalse(presets.getChildAt(i).isEnabled());
        }
        // Advances the looper's clock by 600 ms, after which the presets are enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(presets.getChildAt(0).isEnabled());

        // Popping the back stack closes the pane and removes its presets.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertNull(activity.findViewById(R.id.preset_pos_container));
    }

    @Test
    public void aCameraTheServerNoLongerShowsGivesAnErrorNotACrash() throws Exception {
        payPackage();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // RxJava errors that reach the plugin handler go into this list instead of being thrown,
        // and the list must stay empty.
        RxJavaPlugins.setErrorHandler(crashes::add);
        CamerasActivity.CameraViewHolder row = firstCameraRow();
        // the camera moved to another class after the list was loaded
        backend.store.get("camera", 1).put("class_index", 2);
        row.subtitleView.performClick();
        // Opens the player the list started, as openFirstCamera does, and gives it its surface.
        live = Robolectric.buildActivity(BabyOnlineLiveVideoActivity.class, shadowOf(cameras).getNextStartedActivityForResult().intent).setup();
        BabyOnlineLiveVideoActivity activity = live.get();
        TSTextureView view = activity.findViewById(R.id.live_video_render);
        SurfaceTexture texture = new SurfaceTexture(false);
        view.setSurfaceTexture(texture);
        view.onSurfaceTextureAvailable(texture, 640, 360);

        await("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // the refused token ends in the player's error dialog; the refused stream count is no crash
        assertEquals(ErrorMessages.formatError(activity, -1),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The backend refused the token, so none was stored.
        assertTrue(backend.store.table("camera_token").isEmpty());
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void cancelOnTheExpiryReminderPlaysTheCamera() throws Exception {
        // A deadline 86400000 ms, one day, from now: still paid but close to its end.
        backend.store.get("user", 4).put("expiretime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new java.util.Date(System.currentTimeMillis() + 86400000)));
        // Turns on the buy-package reminder, which the player shows before playing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key-suggest-buy-package", true).commit();
        BabyOnlineLiveVideoActivity activity = openFirstCamera();
        await("the reminder", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        View cover = activity.findViewById(R.id.live_video_render_cover);
        // Choosing the negative button must go on to show the camera's picture.
        await("the first frame", () -> cover.getVisibility() == View.GONE);
    }

    @Test
    public void aRefusedTokenOrADroppedCameraGetsANewTokenAndThePictureBack() throws Exception {
        payPackage();
        BabyOnlineLiveVideoActivity activity;
        // A second camera that refuses every token; try-with-resources closes it when the block
        // ends.
        try (StandInCamera refusing = new StandInCamera(0, t -> false, t -> false, 320, 240)) {
            // Only the port changes, and the backend keeps handing out the first camera's host.
            backend.settings.cameraPort = refusing.getPort();
            activity = openFirstCamera();
            // More than one token shows the player asked again after the refusal.
            await("a new token after the refusal", () -> backend.store.table("camera_token").size() > 1);
            // Points back at the accepting camera, so a later retry gets a picture.
            backend.settings.cameraPort = camera.getPort();
            View cover = activity.findViewById(R.id.live_video_render_cover);
            await("the first frame", () -> cover.getVisibility() == View.GONE);
        }
        File coverFile = activity.getFileStreamPath("cam-0001-0.jpg");
        await("the cover", () -> coverFile.length() > 0);
        // Deleting the cover shows whether the stream after the drop writes it again.
        coverFile.delete();
        // The token count before the drop, so the request after it shows up as an increase.
        int tokens = backend.store.table("camera_token").size();
        camera.dropConnections();
        await("a new token after the drop", () -> backend.store.table("camera_token").size() > tokens);
        // the first frame of the new stream is taken as the missing cover
        await("the picture again", () -> coverFile.length() > 0);
    }

    @Test
    public void thePagersTalkPageTalksToTheCamera() throws Exception {
        payPackage();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(VOICE);
        try {
            BabyOnlineLiveVideoActivity activity = openFirstCamera();
            View cover = activity.findViewById(R.id.live_video_render_cover);
            await("the first frame", () -> cover.getVisibility() == View.GONE);
            View talk = activity.findViewById(R.id.live_video_btn_press_talk);
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // The status reads speaking right after the press, with no wait.
            assertEquals(activity.getString(R.string.speaking),
                    ((TextView) activity.findViewById(R.id.press_talk_status_text)).getText().toString());
            await("the camera hears the voice", () -> camera.talkAudio().length > 800);
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void theTimeLineStartsAtTheChosenTime() throws Exception {
        firstCameraRow().playHistoryButton.performClick();
        // Taken right after the tap; the line must open within 60 s of it, which is two pixels at
        // the line's scale.
        long chosen = System.currentTimeMillis() / 1000;
        ActivityController<HistoryVideoActivity> history = Robolectric.buildActivity(HistoryVideoActivity.class,
                shadowOf(cameras).getNextStartedActivity()).setup();
        try {
            shadowOf(Looper.getMainLooper()).idle();
            TimeLineView line = history.get().findViewById(R.id.time_line);
            // a pixel of the day's line is half a minute
            assertEquals(chosen, line.getSecond(), 60);
        } finally {
            history.pause().stop().destroy();
        }
    }

    @Test
    public void aDoubleTapZoomsTheTimeLineInAtTheSameTime() throws Exception {
        firstCameraRow().playHistoryButton.performClick();
        ActivityController<HistoryVideoActivity> history = Robolectric.buildActivity(HistoryVideoActivity.class,
                shadowOf(cameras).getNextStartedActivity()).setup();
        try {
            shadowOf(Looper.getMainLooper()).idle();
            TimeLineView line = history.get().findViewById(R.id.time_line);
            // The ruler length and current second before the double tap, for the comparison below.
            float length = line.getRulerLengthPixel();
            long second = line.getSecond();
            float x = line.getWidth() / 2f, y = line.getHeight() / 2f;
            line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            line.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
            // Two taps at the centre, each held 50 ms, with the second press 100 ms after the
            // first release.
            line.dispatchTouchEvent(MotionEvent.obtain(150, 150, MotionEvent.ACTION_DOWN, x, y, 0));
            line.dispatchTouchEvent(MotionEvent.obtain(150, 200, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            // The double tap doubles the ruler length, within 1%, while the second stays within 1
            // s of where it was.
            assertEquals(2 * length, line.getRulerLengthPixel(), length / 100);
            assertEquals(second, line.getSecond(), 1);
        } finally {
            history.pause().stop().destroy();
        }
    }
}
