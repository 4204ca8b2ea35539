/*
 * Drives the live video screen from a controller the activity builds after its views exist.
 * startPlayTask starts a PlayVideoTask thread; stopPlayTask clears the playVideoTask field and
 * interrupts the thread. Each new task first joins the one before it. The task loop creates a
 * stream with StreamManager and keeps calling advanceState; on failure it stops the stream, posts
 * the error to the UI thread, sleeps and starts over. activity.streamState is shared with the UI
 * thread, which uses it for audio, snapshots and recording while a stream runs. initSounds must
 * run before recording starts or a snapshot sound is played.
 */
package com.melraro.va.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.ChannelCommands.ResourceRef;
import app.support.ErrorMessages;

import com.melraro.android.kfkt.R;
import com.melraro.va.ConnectionSettings;
import com.melraro.va.StreamManager;
import com.melraro.va.VideoRenderView;
import com.melraro.va.app.fragment.PTZCtrlPaneFragment;
import com.melraro.va.app.view.AngleView;

import java.io.File;

/**
 * Holds the views of the live video screen and runs its stream: a background task creates the
 * realtime stream of resourceInfo and advances it, reconnecting 2 s after an error, while the
 * result receivers report frames, snapshots and crashes back to the activity. It also records,
 * switches the stream type, plays the shutter sound, and runs the press-to-talk stream and the
 * PTZ pane of its pager.
 */
public class LiveVideoController implements GestureDetector.OnDoubleTapListener {
    /**
     * Request codes; onPermissionResult retries only REQUEST_STORAGE.
     */
    private static final int REQUEST_STORAGE = 1;
    private static final int REQUEST_RECORD_AUDIO = 2;
    /**
     * Labels indexed by stream type. refreshStreamType clamps larger types to the last label, and
     * the menu stops at the table's length.
     */
    private static final int[] STREAM_DESCS = {R.string.stream0_desc, R.string.stream1_desc, R.string.stream2_desc};

    final LiveVideoActivity activity;
    public final Toolbar toolbar;
    public final VideoRenderView videoRenderView;
    public final AngleView angleView;
    public final View enableAudioButton;
    public final View recordButton;
    public final View takePictureButton;
    public final TextView streamTypeText;
    public final ImageView renderCover;
    final ImageView snapThumb;
    final AlertDialog errorDialog;
    final Runnable hideSnapThumbTask;
    private final ResultReceiver resultReceiver;
    /**
     * Read from the intent extra, so it is null when the extra is missing. startPlayTask and
     * startTalkThread start nothing while it is null.
     */
    public ResourceRef resourceInfo;
    /**
     * Number of streams the camera offers; 0 until it is known.
     */
    public int streamCount;
    /**
     * The fallback type when no preference is stored for a resource. It is 0 until setStreamType
     * is called.
     */
    private int streamType;
    /**
     * Volatile so that a running task sees at once when the UI thread clears or replaces this
     * field; its loop runs only while the field equals itself.
     */
    volatile PlayVideoTask playVideoTask;
    /**
     * Still set after the task has stopped, so that the next task can join it before making its
     * own stream.
     */
    private PlayVideoTask lastTask;
    /**
     * Volatile for the same reason: the talk loop runs only while this field holds its own thread.
     */
    private volatile Thread talkThread;
    /**
     * Non-null exactly while a recording is running; toggleRecording uses it as its on/off flag.
     */
    private String recordPath;
    SoundPool soundPool;
    int cameraClickSoundId;
    private int recordStartSoundId;
    private int recordStopSoundId;
    float volume;
    AsyncTask<?, ?, ?> asyncTask;
    private GestureDetector gestureDetector;

    public LiveVideoController(LiveVideoActivity activity) {
        this.activity = activity;
        this.toolbar = (Toolbar) activity.findViewById(R.id.live_video_toolbar);
        this.videoRenderView = (VideoRenderView) activity.findViewById(R.id.live_video_render);
        this.angleView = (AngleView) activity.findViewById(R.id.render_angle_view);
        this.enableAudioButton = activity.findViewById(R.id.live_video_bar_enable_audio);
        this.recordButton = activity.findViewById(R.id.live_video_bar_record);
        this.takePictureButton = activity.findViewById(R.id.live_video_bar_take_picture);
        this.streamTypeText = (TextView) activity.findViewById(R.id.live_video_bar_current_stream_type);
        this.renderCover = (ImageView) activity.findViewById(R.id.live_video_render_cover);
        this.snapThumb = (ImageView) activity.findViewById(R.id.live_video_snap_thumb);
        this.resourceInfo = activity.getIntent().getParcelableExtra("extra-res-info");
        // A single dialog is reused, and showStreamError replaces its message each time it is
        // shown.
        this.errorDialog = new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null).create();
        // Kept as one instance, so every post of it uses the same Runnable. It scales the
        // thumbnail to zero and hides it only when the animation ends.
        this.hideSnapThumbTask = new Runnable() {
            @Override
            public void run() {
                ViewCompat.animate(snapThumb).scaleX(0f).scaleY(0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        snapThumb.setVisibility(View.GONE);
                    }
                });
            }
        };
        // Made once and put into every play stream's settings, so all play streams report to the
        // same receiver.
        this.resultReceiver = new PlaybackResultReceiver(this);
    }

    /**
     * Base handling of stream results, shared by the play stream and the talk stream.
     */
    public class TalkResultReceiver extends ResultReceiver {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public TalkResultReceiver() {
            super(new Handler(Looper.getMainLooper()));
        }

        /**
         * The stream threads send here; the results touch views, so they are handled on the main
         * thread whatever thread sends them.
         */
        @Override
        public void send(final int resultCode, final Bundle resultData) {
            // Posting skips ResultReceiver's own dispatch. Each result then runs on the main
            // looper in the order it was sent, even if a thread outside this process's handler
            // sends it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onReceiveResult(resultCode, resultData);
                }
            });
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Codes not listed here are ignored by this base class.
            switch (resultCode) {
                case 1:
                    Toast.makeText(activity, R.string.init_recorder_err_desc, Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    Toast.makeText(activity, R.string.unkown_decoder, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                case 9:
                    // Codes 3 and 9 resize the render view only when a bundle comes with them. For
                    // example, width 1280 and height 720 are stored in the view and a layout pass
                    // is requested.
                    if (resultData != null) {
                        videoRenderView.setVideoSize(resultData.getInt("width"), resultData.getInt("height"));
                        videoRenderView.requestLayout();
                    }
                    break;
                case 0:
                case 8:
                    // Codes 0 and 8 read the audio state back from the current stream, so the
                    // button shows false when there is no stream.
                    enableAudioButton.setSelected(hasActiveHandle());
                    break;
                case 4:
                    enableAudioButton.setSelected(false);
                    break;
            }
        }
    }

    /**
     * Creates and advances the realtime stream until it is no longer the controller's play task.
     * It first waits for the previous task, so two streams never draw on the same surface.
     */
    class PlayVideoTask extends Thread {
        private final Thread previous;

        PlayVideoTask(Thread previous) {
            super("live-video");
            this.previous = previous;
        }

        @Override
        public void run() {
            StreamManager.StreamState state = null;
            try {
                // If this task is stopped while it waits here, the join throws
                // InterruptedException and the task ends before any stream is made.
                if (previous != null) {
                    previous.join();
                }
                // On mobile data the user confirms first; OK wakes this thread, cancel finishes.
                NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // The thread waits only when the activity reports that it showed the warning.
                // Otherwise it goes on at once, and on Wi-Fi or with no network it never waits.
                if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE && activity.showMobileDataWarning()) {
                    synchronized (activity) {
                        activity.wait();
                    }
                }
                // The field is checked on every pass, so stopPlayTask, or a newer task taking the
                // field, ends the loop.
                while (playVideoTask == this) {
                    try {
                        // A null state means there is no live stream, after a start or a failure,
                        // so a new one is built here.
                        if (state == null) {
                            ConnectionSettings settings = new ConnectionSettings();
                            settings.putParcelable("result-receiver", resultReceiver);
                            state = StreamManager.createRealtimeStream(activity, videoRenderView, resourceInfo.getOid(), "IV",
                                    resourceInfo.getIndex(), activity.channel, null);
                            activity.streamState = state;
                            activity.configureStream(state);
                            int ret = activity.onPrepareStream(state, settings);
                            if (ret != 0) {
                                state = fail(state, ret);
                            }
                            // After setup the loop goes back to its condition check, so a task
                            // stopped during setup never calls advanceState.
                            continue;
                        }
                        // A return of 0 loops again at once, with no sleep; only the non-error
                        // codes wait 10 ms between polls.
                        int ret = StreamManager.advanceState(state);
                        if (ret != 0) {
                            // Codes that are no error (4001 to 4999, 3) mean "not yet": poll again;
                            // negative, the stream has failed (a refused token, a lost camera), and
                            // it starts again from a new token, with no error shown.
                            if (activity.isValidErrorCode(ret) || ret < 0) {
                                // fail returns null, so the next pass builds a fresh stream after
                                // the 2 s pause.
                                state = fail(state, ret);
                            } else {
                                Thread.sleep(10);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is rethrown to leave the loop. Any other exception counts
                        // as error -1 and goes through the same stop, report and retry path.
                        throw e;
                    } catch (Exception e) {
                        e.printStackTrace();
                        state = fail(state, -1);
                    }
                }
            } catch (InterruptedException e) {
                // stopped
            } finally {
                // The finally block runs on every exit, so a task never leaves its stream running.
                // streamState is cleared only if it still points to this task's stream.
                if (state != null) {
                    StreamManager.stopStream(state);
                    if (activity.streamState == state) {
                        activity.streamState = null;
                    }
                }
            }
        }

        /**
         * Stops the failed stream and posts the error to the UI thread, then pauses. The sleep can
         * be interrupted, so stopping the task during the pause ends it at once.
         */
        private StreamManager.StreamState fail(StreamManager.StreamState state, final int err) throws InterruptedException {
            if (state != null) {
                StreamManager.stopStream(state);
                if (activity.streamState == state) {
                    activity.streamState = null;
                }
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStreamError(err);
                }
            });
            Thread.sleep(2000);
            return null;
        }
    }

    void showStreamError(int err) {
        // Nothing is shown once the activity is finishing, once playback has been stopped, for
        // codes that isValidErrorCode rejects, or when onStreamError returns true.
        if (activity.isFinishing() || playVideoTask == null || !activity.isValidErrorCode(err) || activity.onStreamError(err)) {
            return;
        }
        // While the dialog is open, later errors are dropped rather than queued.
        if (!errorDialog.isShowing()) {
            errorDialog.setMessage(ErrorMessages.formatError(activity, err));
            errorDialog.show();
        }
    }

    /**
     * Starts the stream once there is a surface, a resource and a ready channel; a running task is
     * kept.
     */
    public void startPlayTask() {
        // Every condition must hold; once the missing one changes, the caller has to call this
        // again.
        if (playVideoTask != null || activity.surface == null || resourceInfo == null || !activity.isChannelReady()) {
            return;
        }
        // The new task joins lastTask, so its stream is made only after the previous task's
        // finally block has stopped the old stream.
        PlayVideoTask task = new PlayVideoTask(lastTask);
        playVideoTask = task;
        lastTask = task;
        activity.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
        task.start();
    }

    public void stopPlayTask() {
        PlayVideoTask task = playVideoTask;
        // The field is cleared before the interrupt, so the loop ends even if the interrupt comes
        // between its checks. The recording is stopped before the interrupt, while
        // activity.streamState still holds the stream.
        playVideoTask = null;
        stopRecording();
        if (task != null) {
            task.interrupt();
        }
    }

    public boolean hasActiveHandle() {
        StreamManager.StreamState state = activity.streamState;
        return state != null && StreamManager.isAudioEnabled(state);
    }

    public void startAudio() {
        StreamManager.StreamState state = activity.streamState;
        if (state != null) {
            // Mode 2 is set here, 0 in releaseTalkHandle and 1 on the talk stream. The button
            // state is then read back from the stream instead of being assumed.
            StreamManager.setAudioMode(state, 2);
        }
        enableAudioButton.setSelected(hasActiveHandle());
    }

    public void releaseTalkHandle() {
        StreamManager.StreamState state = activity.streamState;
        if (state != null) {
            StreamManager.setAudioMode(state, 0);
        }
        enableAudioButton.setSelected(false);
    }

    /**
     * Saves a snapshot of the playing stream in the activity's snapshot folder; a null name takes
     * the activity's default file name. The result arrives as code 5.
     */
    public void takeSnapshot(String fileName) {
        StreamManager.StreamState state = activity.streamState;
        if (state == null || TextUtils.isEmpty(activity.snapDir)) {
            return;
        }
        // The result of mkdirs is not checked; if the folder can't be made, the failure shows up
        // in the snapshot result.
        new File(activity.snapDir).mkdirs();
        StreamManager.takeSnapshot(state, activity.snapDir + "/" + (fileName != null ? fileName : activity.getSnapFileName()));
    }

    public void toggleRecording() {
        StreamManager.StreamState state = activity.streamState;
        // A second call while recording only stops the recording, even if the stream has gone.
        if (recordPath != null) {
            stopRecording();
            return;
        }
        if (state == null || TextUtils.isEmpty(activity.recordDir)) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission nothing is recorded yet. A grant comes back through
            // onPermissionResult, which calls this method again.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            return;
        }
        new File(activity.recordDir).mkdirs();
        String name = activity.getSnapFileName();
        // The file name takes the snapshot name with its extension replaced; for example,
        // "cam_01.jpg" becomes recordDir + "/cam_01.mp4".
        String path = activity.recordDir + "/" + name.substring(0, name.lastIndexOf('.')) + ".mp4";
        // On a non-zero result nothing changes: recordPath stays null and the button stays
        // unselected.
        if (StreamManager.startRecording(state, path) == 0) {
            recordPath = path;
            recordButton.setSelected(true);
            // Needs soundPool from initSounds; a recording started before that call would fail
            // here.
            soundPool.play(recordStartSoundId, volume, volume, 1, 0, 1.0f);
        }
    }

    public void stopRecording() {
        String path = recordPath;
        if (path == null) {
            return;
        }
        recordPath = null;
        StreamManager.StreamState state = activity.streamState;
        if (state != null) {
            StreamManager.stopRecording(state);
        }
        // The finished file is registered with the media store, typed as video/mp4.
        MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{path}, new String[]{"video/mp4"}, null);
        recordButton.setSelected(false);
        soundPool.play(recordStopSoundId, volume, volume, 1, 0, 1.0f);
    }

    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is cancelled, is ignored. A granted RECORD_AUDIO
        // does not start talking; the button has to be pressed again.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == REQUEST_STORAGE) {
            toggleRecording();
        }
    }

    /**
     * The stream type chosen for a resource, kept in the activity's preferences; it falls back to
     * 0 when the camera offers fewer streams.
     */
    public int resolveStreamType(String oid, int index, int count) {
        // The stored value is tried first, and the current streamType is used when nothing is
        // stored for this resource.
        int type = activity.getPreferences(Context.MODE_PRIVATE).getInt(streamTypeKey(oid, index), streamType);
        // Examples: stored 2 with count 2 gives 0. With count 0, before the stream count is known,
        // the result is always 0.
        return type >= 0 && type < count ? type : 0;
    }

    public void setStreamType(int type) {
        this.streamType = type;
        if (resourceInfo != null) {
            activity.getPreferences(Context.MODE_PRIVATE).edit()
                    .putInt(streamTypeKey(resourceInfo.getOid(), resourceInfo.getIndex()), type).apply();
        }
    }

    private static String streamTypeKey(String oid, int index) {
        // For example, oid "abc" and index 1 give "stream-type-abc-1", so each channel of a device
        // keeps its own choice.
        return String.format("stream-type-%s-%d", oid, index);
    }

    public void refreshStreamType() {
        int type = resourceInfo == null ? 0 : resolveStreamType(resourceInfo.getOid(), resourceInfo.getIndex(), streamCount);
        // A type past the table, such as 5, shows the last label.
        streamTypeText.setText(STREAM_DESCS[Math.min(type, STREAM_DESCS.length - 1)]);
    }

    public void showStreamMenu() {
        PopupMenu popupMenu = new PopupMenu(activity, streamTypeText);
        // At least one entry is listed even when streamCount is still 0, and at most one per
        // label; each item's id is its stream type.
        for (int i = 0; i < Math.max(streamCount, 1) && i < STREAM_DESCS.length; i++) {
            popupMenu.getMenu().add(0, i, i, STREAM_DESCS[i]);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The result of switchStream tells the menu whether the click was handled.
                return activity.switchStream(item.getItemId());
            }
        });
        popupMenu.show();
    }

    /**
     * The pager under the video: a page that opens the PTZ pane and a press-to-talk page.
     */
    public void setupPager() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.live_video_pager);
        if (pager == null) {
            return;
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's own view is the key object that instantiateItem returns.
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return activity.getString(position == 0 ? R.string.pager_title_turn_direction : R.string.pager_title_talk);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = LayoutInflater.from(activity).inflate(position == 0 ? R.layout.live_video_pager_item_ptz
                        : R.layout.live_video_pager_item_talk, container, false);
                if (position == 0) {
                    page.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPtzPane();
                        }
                    });
                } else {
                    final TextView statusText = (TextView) page.findViewById(R.id.press_talk_status_text);
                    page.findViewById(R.id.live_video_btn_press_talk).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Talking starts on press and stops on release or cancel. The status
                            // text changes to speaking only if the talk thread really started.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (startTalkThread()) {
                                    statusText.setText(R.string.speaking);
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                stopTalkThread();
                                statusText.setText(R.string.hold_to_talk);
                            }
                            // Returning false leaves the event to the button's own handling, such
                            // as its pressed state.
                            return false;
                        }
                    });
                }
                // The page must be added to the container here, because the pager does not add it.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    /**
     * Shows the PTZ pane over the video; it sits on the back stack, so back or a tap closes it.
     */
    void showPtzPane() {
        PTZCtrlPaneFragment pane = new PTZCtrlPaneFragment();
        pane.bindChannel(activity.channel, resourceInfo);
        // The pane is added on top of the video container rather than replacing it, and one back
        // press pops it off the back stack.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.live_video_render_container, pane).addToBackStack(null).commit();
    }

    /**
     * Opens a talk stream to the camera while the talk button is held; false when it cannot start.
     */
    boolean startTalkThread() {
        // Only one talk thread at a time; a second press while one is running returns false and
        // changes nothing.
        if (talkThread != null || resourceInfo == null || !activity.isChannelReady()) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Nothing starts on this press; after the grant the user has to press again.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return false;
        }
        // Each talk stream gets its own receiver instead of the shared play receiver.
        final ResultReceiver talkReceiver = new GuardedResultReceiver(this);
        talkThread = new Thread("live-video-talk") {
            @Override
            public void run() {
                StreamManager.StreamState state = null;
                try {
                    ConnectionSettings settings = new ConnectionSettings();
                    settings.putParcelable("result-receiver", talkReceiver);
                    activity.onPrepareTalkStream(settings);
                    // Uses the same channel as playback, with the talk settings the activity has
                    // filled in.
                    state = StreamManager.createCallStream(activity, resourceInfo.getOid(), "OA", 0, activity.channel, settings);
                    StreamManager.setAudioMode(state, 1);
                    // Ends when stopTalkThread clears the field or on a valid error code. A return
                    // of 0 polls again at once, and any other code waits 10 ms.
                    while (talkThread == this) {
                        int ret = StreamManager.advanceState(state);
                        if (ret != 0) {
                            if (activity.isValidErrorCode(ret)) {
                                break;
                            }
                            Thread.sleep(10);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (state != null) {
                        StreamManager.stopStream(state);
                    }
                }
            }
        };
        talkThread.start();
        return true;
    }

    public void stopTalkThread() {
        Thread thread = talkThread;
        // Clearing the field first ends the loop even if the interrupt arrives between checks.
        talkThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Landscape fills the screen with the video; portrait gives it a 16:9 box at the top.
     */
    public void applyOrientation(Configuration configuration) {
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        View container = activity.findViewById(R.id.live_video_render_container);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        // Portrait height is width*9/16 in integer pixels; for example, a width of 1080 gives 607.
        lp.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT
                : activity.getResources().getDisplayMetrics().widthPixels * 9 / 16;
        container.setLayoutParams(lp);
        if (landscape) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        activity.findViewById(R.id.live_video_bar_quit_fullscreen).setVisibility(landscape ? View.VISIBLE : View.GONE);
        // The activity maps the orientation to a scale mode, and the render view applies it on its
        // next layout.
        videoRenderView.setScaleMode((byte) activity.getFitMode(configuration.orientation));
    }

    public void refresh() {
        applyOrientation(activity.getResources().getConfiguration());
        refreshStreamType();
    }

    /**
     * After a rotation the render view is laid out again once its container has its new size.
     */
    public void addLayoutListener() {
        activity.findViewById(R.id.live_video_render_container).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removes itself on the first call, so only the first layout after registration
                // triggers the extra layout request.
                v.removeOnLayoutChangeListener(this);
                videoRenderView.requestLayout();
            }
        });
    }

    public void initGestureDetector() {
        // The base listener does nothing for other gestures. Because this class is the double-tap
        // listener, a single tap counts only once it is confirmed not to be part of a double tap.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener());
        gestureDetector.setOnDoubleTapListener(this);
    }

    public boolean onGestureTouch(MotionEvent event) {
        // Returns false until initGestureDetector has run.
        return gestureDetector != null && gestureDetector.onTouchEvent(event);
    }

    /**
     * A tap on the video shows or hides the toolbar and the video bar.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // The toolbar's current state decides, and the video bar is always set to match it.
        int visibility = toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        toolbar.setVisibility(visibility);
        activity.findViewById(R.id.live_video_bar).setVisibility(visibility);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    public void initSounds() {
        // Up to 3 sounds play at once. Their volume is the music stream's share of its maximum;
        // for example, a level of 7 out of 15 gives about 0.47.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        cameraClickSoundId = soundPool.load(activity, R.raw.beep, 1);
        recordStartSoundId = soundPool.load(activity, R.raw.action_start, 1);
        recordStopSoundId = soundPool.load(activity, R.raw.action_stop, 1);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void releaseSounds() {
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Decodes an image file scaled down by a power of two to about the requested size.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Halves while both sides stay at or above the request. For example, 4000x3000 with a
        // 1000x750 request gives 2 and then 4, stops at 8 because 500 is less than 1000, and
        // decodes at 1000x750. decodeFile returns null when the file can't be decoded.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
