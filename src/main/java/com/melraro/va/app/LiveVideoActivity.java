/*
 * Plays a live video stream inside an activity, leaving most work to a LiveVideoController built
 * in onCreate. The render view is a SurfaceView or a TSTextureView. Its callbacks set the surface
 * field, start playback once an active channel also exists, and stop playback when the surface
 * goes. onPause queues a stop 30 seconds later unless the activity is finishing, and onResume
 * cancels it and restarts. Local broadcasts report a broken channel or a render-mode change. Many
 * protected methods are hooks whose defaults subclasses override.
 */
package com.melraro.va.app;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import app.model.BaseItem;
import app.model.Station;
import app.model.ChannelCommands.ResourceRef;
import com.melraro.android.resources.LayoutIds;
import com.melraro.android.resources.MenuIds;
import com.melraro.android.resources.StringIds;
import com.melraro.android.resources.ViewIds;
import com.melraro.channel.Channel;
import com.melraro.va.ConnectionSettings;
import com.melraro.va.StreamManager;
import com.melraro.va.TSTextureView;
import com.melraro.va.VideoRenderView;

import lib.zoom.view.gesture.attach.ZoomAttacher;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@TargetApi(11)
public class LiveVideoActivity extends AppCompatActivity implements SurfaceHolder.Callback, ZoomAttacher.OnMatrixChangedListener {
    /**
     * Only tested for null by isChannelReady; nothing here assigns it.
     */
    protected Channel channel;
    /**
     * Created in onCreate. Nearly every method dereferences it, so none may run before that.
     */
    protected LiveVideoController controller;
    private BroadcastReceiver eventReceiver;
    private Handler handler;
    /**
     * Posted with a 30-second delay from onPause and removed in onResume, so a short pause keeps
     * the stream.
     */
    private Runnable pauseTask;
    /**
     * Either the SurfaceHolder's Surface, or one this class builds around the SurfaceTexture and
     * releases itself.
     */
    protected Surface surface;
    private TSTextureView.SurfaceListener surfaceListener;
    protected StreamManager.StreamState streamState;
    protected StreamManager.StreamState subStream;
    protected StreamManager.StreamState auxStream;
    protected Station inputVideo;
    protected String snapDir;
    protected String recordDir;
    protected ResourceRef resInfo;
    protected int maxRetries = 8;
    protected String streamName;

    protected void onStreamAttached(StreamManager.StreamState streamState) {
    }

    protected void onChannelLost(Channel channel) {
        // A non-null channel is ignored; only null finishes the activity.
        if (channel == null) {
            finish();
        }
    }

    protected void onStreamDetached(StreamManager.StreamState streamState) {
    }

    protected void setControlsEnabled(boolean enable) {
        // The audio, record and snapshot buttons all follow playback readiness.
        this.controller.enableAudioButton.setEnabled(enable);
        this.controller.recordButton.setEnabled(enable);
        this.controller.takePictureButton.setEnabled(enable);
    }

    protected void initPlayer() {
        // The pager is set up before the two hooks run, so they can rely on it.
        this.controller.setupPager();
        initVideoBar();
        initExtraViews();
    }

    protected void initVideoBar() {
    }

    protected void initExtraViews() {
    }

    protected void configureStream(StreamManager.StreamState streamState) {
    }

    protected void onFirstFrame() {
    }

    /**
     * Returns true when the subclass has taken over the saved snapshot, which skips the shutter
     * effect and the thumbnail.
     */
    protected boolean onSnapshotTaken(String path) {
        return false;
    }

    /**
     * Returns true when the subclass has handled a player crash (quit is true for a codec crash),
     * which skips the error dialog.
     */
    protected boolean onPlayStopped(boolean quit, Bundle data) {
        return false;
    }

    /**
     * Returns true when the error needs no further handling; otherwise the controller shows it.
     */
    public boolean onStreamError(int err) {
        return false;
    }

    protected boolean onServerDisconnected() {
        return false;
    }

    protected void onStreamStarted() {
    }

    protected void onStreamStopped() {
    }

    protected boolean isSupportedStream(String streamName) {
        return false;
    }

    protected boolean handleSavedState(boolean recreated, Bundle savedInstanceState) {
        return false;
    }

    protected void setupLayout() {
        setContentView(LayoutIds.activity_live_video2);
    }

    protected void refreshLayout() {
        this.controller.refresh();
    }

    public boolean onKeyEvent(int code) {
        return false;
    }

    protected void readInputFromIntent() {
        this.inputVideo = (Station) getIntent().getParcelableExtra("extra_input_video");
    }

    protected boolean hasActiveChannel() {
        // Uses the controller's resourceInfo, not the channel field or resInfo.
        return this.controller.resourceInfo != null;
    }

    /**
     * The stream starts only once a channel exists; subclasses create it when playback is allowed.
     */
    protected boolean isChannelReady() {
        return this.channel != null;
    }

    protected void setPlayReady(boolean ready) {
        setControlsEnabled(ready);
    }

    protected void startVideo() {
        this.controller.startPlayTask();
    }

    protected void stopVideo() {
        this.controller.stopPlayTask();
    }

    protected boolean isPlaying() {
        // True while the controller holds a play task.
        return this.controller.playVideoTask != null;
    }

    /**
     * Stores the chosen stream type and restarts a running stream with it.
     */
    public boolean switchStream(int streamType) {
        // The type is stored and refreshed even when nothing plays; the stream restarts only if
        // playing. The result is always true.
        this.controller.setStreamType(streamType);
        this.controller.refreshStreamType();
        if (isPlaying()) {
            stopVideo();
            startVideo();
        }
        return true;
    }

    protected void onSurfaceReady() {
        // Without an active channel the surface is kept and playback waits for onResume.
        if (hasActiveChannel()) {
            startPlay();
        }
    }

    protected void onSurfaceLost() {
        // Playback stops while surface still names the old Surface; the field is cleared only
        // afterwards.
        stopPlay();
        this.surface = null;
    }

    // Maps the horizontal position of the zoomed area onto the angle indicator.
    @Override
    public void onMatrixChanged(RectF rectF) {
        android.util.Log.d("LiveVideoActivity", String.valueOf(rectF));
        View view = (View) this.controller.videoRenderView;
        // How far the zoomed area overhangs the view horizontally.
        float width = rectF.width() - view.getWidth();
        float viewCenter = view.getWidth() * 0.5f + view.getLeft();
        float rectCenter = rectF.width() * 0.5f + rectF.left;
        // Example: view left 0, width 1000, with the zoomed rect at left -500, width 2000, gives
        // an overhang of 1000 and both centers at 500, so progress is 0. With the rect at left 0,
        // its center is 1000 and progress is -(500 × 100 / 1000) = -50.
        this.controller.angleView.setCurrentProgress(-(int) ((rectCenter - viewCenter) * 100.0f / width));
    }

    public void finish() {
        super.finish();
        overridePendingTransition(17432576, 17432577);
    }

    protected boolean shouldDelayStop() {
        // With true, onPause queues the delayed stop; with false it queues none and playback keeps
        // running.
        return true;
    }

    protected void applyConfiguration(Configuration configuration) {
        this.controller.applyOrientation(configuration);
    }

    protected boolean shouldShowRendModeToast() {
        return false;
    }

    protected void stopAll() {
        // Releases the talk handle, then stops recording, then the talk thread.
        this.controller.releaseTalkHandle();
        this.controller.stopRecording();
        this.controller.stopTalkThread();
    }

    protected boolean shouldRetry() {
        return false;
    }

    protected void unmuteAudio() {
        this.controller.startAudio();
    }

    protected void startPlay() {
        this.controller.startPlayTask();
    }

    public void onBackPressed(View view) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The layout listener is added before the new orientation is applied.
        this.controller.addLayoutListener();
        applyConfiguration(configuration);
    }

    @TargetApi(14)
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().addFlags(128);
        setupLayout();
        this.handler = new Handler();
        this.pauseTask = new Runnable() {
            public void run() {
                LiveVideoActivity.this.controller.stopPlayTask();
            }
        };
        // Read before the controller exists, so the title below can use the station's name.
        readInputFromIntent();
        LiveVideoController videoController = new LiveVideoController(this);
        this.controller = videoController;
        // Copies the reference once; a later reassignment of controller.resourceInfo does not
        // update resInfo.
        this.resInfo = videoController.resourceInfo;
        // The toolbar comes from the controller, so the controller must be built first.
        setSupportActionBar(videoController.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        float f = getResources().getDisplayMetrics().density;
        final VideoRenderView videoRenderView = this.controller.videoRenderView;
        // Any TextureView is cast to TSTextureView, so a plain TextureView would throw here.
        if (videoRenderView instanceof SurfaceView) {
            ((SurfaceView) videoRenderView).getHolder().addCallback(this);
        } else if (videoRenderView instanceof TextureView) {
            final TSTextureView textureView = (TSTextureView) videoRenderView;
            textureView.setSurfaceListener(this.surfaceListener = new TSTextureView.SurfaceListener() {
                private ZoomAttacher attacher;

                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    // A new attacher for each available texture allows zoom up to 5x. Matrix
                    // changes come back to onMatrixChanged and gestures go to the controller.
                    this.attacher = new ZoomAttacher(textureView);
                    this.attacher.setOnMatrixChangedListener(LiveVideoActivity.this);
                    this.attacher.setGestureCallback(controller);
                    this.attacher.setMaximumScale(5.0f);
                    if (textureView instanceof TSTextureView) {
                        textureView.setAttacher(attacher);
                    }
                    // This Surface is owned here and released in onSurfaceTextureDestroyed.
                    surface = new Surface(surfaceTexture);
                    onSurfaceReady();
                }

                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    if (this.attacher != null) {
                        this.attacher.cleanup();
                    }
                    // Kept before onSurfaceLost clears the field, so the Surface can still be
                    // released afterwards.
                    Surface oldSurface = surface;
                    onSurfaceLost();
                    if (oldSurface != null) {
                        oldSurface.release();
                    }
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }
            });
            textureView.setOpaque(false);
        }
        // Applied only when the extra holds exactly two ints, width then height.
        int[] intArray = getIntent().getIntArrayExtra("extra-resolution-int-array");
        if (intArray != null && intArray.length == 2) {
            this.controller.videoRenderView.setVideoSize(intArray[0], intArray[1]);
        }
        BaseItem item = this.inputVideo;
        // The station's name wins; otherwise the name extra is used, which may be null.
        setTitle(item != null ? item.getName() : getIntent().getStringExtra("extra-res-name"));
        initPlayer();
        // Controls stay off until setPlayReady(true) enables them.
        setControlsEnabled(false);
        applyConfiguration(getResources().getConfiguration());
        this.controller.initGestureDetector();
        this.eventReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_channel_broken")) {
                    android.util.Log.w("LiveVideoActivity", "channel broken, i'll finish myself.");
                    // A subclass keeps the activity open by returning true from
                    // onServerDisconnected.
                    if (!onServerDisconnected()) {
                        finish();
                    }
                } else if (intent.getAction().equals("action-rend-mode-changed") && shouldShowRendModeToast()) {
                    String format;
                    // A missing extra counts as mode 1. Modes 1, 2 and 3 have names; any other
                    // value shows as unknown with its number.
                    int intExtra = intent.getIntExtra("extra-mode", 1);
                    if (intExtra == 1) {
                        format = "over platform";
                    } else if (intExtra == 2) {
                        format = "UPnP mode";
                    } else if (intExtra != 3) {
                        format = String.format("unknown(%d)", new Object[]{Integer.valueOf(intExtra)});
                    } else {
                        format = "p2p mode";
                    }
                    Toast.makeText(LiveVideoActivity.this, format, Toast.LENGTH_SHORT).show();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("action_channel_broken");
        intentFilter.addAction("action-rend-mode-changed");
        // Registered here and unregistered in onDestroy, so events arrive for the activity's whole
        // life.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.eventReceiver, intentFilter);
        // The caller's snapshot folder; it stays null when the extra is absent.
        this.snapDir = getIntent().getStringExtra("extra-snapshot-path");
        this.controller.initSounds();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menu_live_video, menu);
        menu.findItem(ViewIds.action_full_screen);
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        if (this.eventReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.eventReceiver);
            this.eventReceiver = null;
        }
        // Releases the sounds loaded by initSounds in onCreate.
        this.controller.releaseSounds();
        super.onDestroy();
    }

    public void onEnableOrDisablePlayAudio(View view) {
        // isAudioEnabled reads the controller's active handle, so the toggle follows that handle's
        // state.
        if (isAudioEnabled()) {
            muteAudio();
        } else {
            unmuteAudio();
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == 16908332) {
            finish();
            android.util.Log.i("LiveVideoActivity", "finished by user use home btn.");
            return true;
        } else if (itemId == ViewIds.action_full_screen) {
            setRequestedOrientation(0);
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    protected void onPause() {
        // No stop is queued while finishing. Otherwise playback is stopped only after 30000 ms in
        // the background.
        if (!isFinishing() && shouldDelayStop()) {
            this.handler.postDelayed(this.pauseTask, 30000);
        }
        super.onPause();
    }

    public void onRecordOrStop(View view) {
        this.controller.toggleRecording();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        this.controller.onPermissionResult(requestCode, permissions, grantResults);
    }

    protected void onResume() {
        super.onResume();
        // Cancels a pending stop, then restarts playback when both a surface and a channel exist.
        this.handler.removeCallbacks(this.pauseTask);
        if (this.surface != null && hasActiveChannel()) {
            startPlay();
        }
    }

    public void onReturnFromFullScreen(View view) {
        setRequestedOrientation(1);
    }

    public void onSwitchVideoStream(View view) {
        this.controller.showStreamMenu();
    }

    public void onTakePicture(View view) {
        takeSnapshot();
    }

    public void onTakePictureThumbClicked(View view) {
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Every touch on the activity goes to the controller's gesture handling.
        return this.controller.onGestureTouch(motionEvent);
    }

    protected void muteAudio() {
        this.controller.releaseTalkHandle();
    }

    protected void stopPlay() {
        this.controller.stopPlayTask();
    }

    protected void takeSnapshot() {
        this.controller.takeSnapshot(null);
    }

    protected int getFitMode(int mode) {
        return 0;
    }

    public void setTitle(CharSequence charSequence) {
        super.setTitle(charSequence);
        // The toolbar shows the same title. This needs the controller built in onCreate.
        this.controller.toolbar.setTitle(getTitle());
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The holder's Surface belongs to the SurfaceView, so surfaceDestroyed only stops playback
        // and releases nothing.
        this.surface = surfaceHolder.getSurface();
        onSurfaceReady();
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        onSurfaceLost();
    }

    @NonNull
    protected String getSnapFileName() {
        // Two-digit year-month-day, a space, hour.minute.second with dots, then .jpg. Two
        // snapshots within one second get the same name. The fixed locale keeps the format
        // independent of the device locale.
        return new SimpleDateFormat("yy-MM-dd HH.mm.ss", Locale.CHINA).format(new Date()) + ".jpg";
    }

    public boolean isValidErrorCode(int errorCode) {
        int abs = Math.abs(errorCode);
        // Example: 4500 and -4500 are invalid, as are 3 and -3; 4000, 5000 and -2 count as valid.
        if (abs < 5000 && abs > 4000) {
            return false;
        }
        if (abs == 3) {
            return false;
        }
        return true;
    }

    protected boolean isAudioEnabled() {
        return this.controller.hasActiveHandle();
    }

    protected boolean showMobileDataWarning() {
        final SharedPreferences preferences = getPreferences(0);
        // The preference defaults to true, so the warning shows until the user ticks the checkbox.
        if (!preferences.getBoolean("key-warning-mobile-data-usage", true)) {
            return false;
        }
        // The dialog is posted to the UI thread and true returns at once, without waiting for an
        // answer.
        runOnUiThread(new Runnable() {
            public void run() {
                final View inflate = LayoutInflater.from(LiveVideoActivity.this).inflate(LayoutIds.mobile_data_usage_warning_dlg, null);
                new AlertDialog.Builder(LiveVideoActivity.this).setView(inflate).setPositiveButton(LiveVideoActivity.this.getString(StringIds.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK wakes one thread waiting on the activity's monitor, then saves the
                        // opt-out when the checkbox is ticked.
                        synchronized (LiveVideoActivity.this) {
                            LiveVideoActivity.this.notify();
                        }
                        if (((CheckBox) inflate.findViewById(16908289)).isChecked()) {
                            preferences.edit().putBoolean("key-warning-mobile-data-usage", false).apply();
                        }
                    }
                }).setNegativeButton(LiveVideoActivity.this.getString(StringIds.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Cancel closes the activity.
                        LiveVideoActivity.this.finish();
                    }
                }).show();
            }
        });
        return true;
    }

    protected void onBeforeResume() {
    }

    protected void onAfterPause() {
    }

    protected int onPrepareStream(StreamManager.StreamState streamState, ConnectionSettings connectionSettings) {
        // Copies the settings onto the stream state; 0 is returned unconditionally.
        StreamManager.applyParams(streamState, connectionSettings);
        return 0;
    }

    /**
     * Fills in the talk stream's connection (its token, address and port); nothing here.
     */
    protected void onPrepareTalkStream(ConnectionSettings connectionSettings) throws IOException {
    }
}
