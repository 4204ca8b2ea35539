/*
 * Sets the time line to one day and marks its recorded spans, either from the passed fragment or
 * from the backend's record list filtered by camera index. When a scroll settles, a VOD stream
 * plays from that second. Each playback runs on its own thread, and playThread is the shared flag:
 * a thread keeps stepping its stream only while it is still that value, so stopPlay ends a session
 * just by clearing it. The result receiver brings the stream's results to the main thread.
 * onDestroy emits the camera index on publishSubject.
 */
package com.melraro.android;

import android.app.DatePickerDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import app.model.TimeSlot;

import com.melraro.android.babyonline.view.TimeLineView;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.databinding.PlayBinding;
import com.melraro.android.log.WebHelper;
import com.melraro.channel.StubChannel;
import com.melraro.va.ConnectionSettings;
import com.melraro.va.StreamManager;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Plays a camera's recordings. The day's recorded fragments of the camera, or the one fragment
 * passed as "extra-storage-file-info", are marked on the time line; playback starts where the time
 * line stops and runs to the end of the day or of the fragment.
 */
public class HistoryVideoActivity extends AppCompatActivity implements TimeLineView.OnTimeLineScrollListener {
    /**
     * Emits the camera index when a history screen closes, so record lists reload.
     */
    public static final PublishSubject<Object> publishSubject = PublishSubject.create();

    /**
     * Set in onCreate before any listener is attached; every method below reaches the views
     * through it.
     */
    PlayBinding binding;
    /**
     * From the intent; it selects which records are marked and which camera's token is requested.
     */
    private int cameraIndex;
    /**
     * Owner id given to the stream; replaced by the fragment's owner when a fragment is passed.
     */
    private String puid;
    private int resIndex;
    /**
     * Non-null means single fragment mode: showDay marks only this fragment and startPlay stops at
     * its FragmentEnd.
     */
    private TimeSlot fragmentSlot;
    /**
     * Midnight of the shown day, in epoch seconds.
     */
    private long dayStart;
    /**
     * Second at which the latest startPlay began, or -1 before any start. onTimeFinish uses it to
     * skip a restart when the line stops on the same second.
     */
    private long playSecond = -1;
    /**
     * The current stream thread, or null when nothing plays. It is written only on the main
     * thread, and it is volatile because the stream thread polls it to learn whether it is still
     * current.
     */
    private volatile Thread playThread;
    /**
     * Pending record list request. It is disposed before the next day's request, so an earlier
     * day's answer cannot add markers, and again in onDestroy.
     */
    private Disposable recordsLoad;
    /**
     * Kept so onDestroy can dismiss the hint.
     */
    private SimpleTooltip tapTarget;
    private ResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_history_video);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cameraIndex = getIntent().getIntExtra("camera-index", 0);
        puid = getIntent().getStringExtra("extra_puid");
        resIndex = getIntent().getIntExtra("extra_res_idx", 0);
        fragmentSlot = getIntent().getParcelableExtra("extra-storage-file-info");
        String title = getIntent().getStringExtra("key_camera");
        // A passed fragment overrides the owner, resource index and title that came from the
        // extras.
        if (fragmentSlot != null) {
            puid = fragmentSlot.owner;
            resIndex = fragmentSlot.category;
            title = fragmentSlot.label;
        }
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Result code 9 from the stream hides the progress view; every other code is
                // ignored.
                if (resultCode == 9) {
                    binding.progress.setVisibility(View.GONE);
                }
            }

            // the stream thread sends; the progress view is changed on the main thread
            @Override
            public void send(int resultCode, Bundle resultData) {
                runOnUiThread(() -> onReceiveResult(resultCode, resultData));
            }
        };
        binding.timeLine.setOnTimeLineScrollChangeListener(this);
        // A non-null thread means a stream is playing, so the button stops it; otherwise playback
        // starts at the pointer's second.
        binding.historyVideoPlayOrPause.setOnClickListener(v -> {
            if (playThread != null) {
                stopPlay();
            } else {
                startPlay(binding.timeLine.getSecond());
            }
        });
        // Switches to landscape unless the screen is landscape now, in which case it switches to
        // portrait.
        binding.fullscreenButton.setOnClickListener(v -> setRequestedOrientation(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        binding.historyVideoRenderTimeDay.setOnClickListener(v -> {
            Calendar day = Calendar.getInstance();
            // dayStart is in seconds and Calendar works in milliseconds.
            day.setTimeInMillis(dayStart * 1000);
            new DatePickerDialog(this, (DatePicker picker, int year, int month, int dayOfMonth) -> {
                Calendar picked = Calendar.getInstance();
                // set leaves the current time of day in place; showDay truncates it to midnight.
                picked.set(year, month, dayOfMonth);
                showDay(picked.getTimeInMillis() / 1000);
            }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
        });

        // A fragment opens on its start day with the pointer at its start; otherwise the screen
        // opens on today at the current time.
        showDay(fragmentSlot != null ? fragmentSlot.startTime : System.currentTimeMillis() / 1000);

        // The flag is cleared before the hint shows, so the hint appears only once. It is posted
        // so that the time line has been laid out when it is anchored.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("should_show_history_video_tip", true)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("should_show_history_video_tip", false).apply();
            binding.timeLine.post(() -> showTapTarget(getString(R.string.scroll_time_line_to_select_time), binding.timeLine,
                    Gravity.TOP, new HistoryVideoSelectCallback(this)));
        }
    }

    /**
     * Shows the day holding the given second and marks its recorded fragments of this camera.
     */
    private void showDay(long second) {
        // Truncated to local midnight. For example, 15:30 on a day becomes 00:00 of that day, and
        // that day is taken as dayStart up to dayStart + 86400.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(second * 1000);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        dayStart = day.getTimeInMillis() / 1000;
        binding.historyVideoRenderTimeDay.setText(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
        // Markers are cleared before the range changes, so none of the previous day's markers
        // remain.
        binding.timeLine.clearMarkers();
        binding.timeLine.setTimeRange(false, dayStart);
        // the pointer's place depends on the view's width: set once the view is laid out
        binding.timeLine.post(() -> binding.timeLine.setPointerPos(second));
        // Fragment mode marks only the fragment's FragmentBegin to FragmentEnd from its bundle and
        // sends no request.
        if (fragmentSlot != null) {
            Bundle bundle = fragmentSlot.getBundle();
            binding.timeLine.addMarker(bundle.getInt("FragmentBegin"), bundle.getInt("FragmentEnd"), true);
            return;
        }
        if (recordsLoad != null) {
            recordsLoad.dispose();
        }
        recordsLoad = WebHelper.requestJsonArray("/icvs/camera/record_fragment").subscribe(records -> {
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                if (record == null || record.optInt("camera_index") != cameraIndex) {
                    continue;
                }
                // Clipped to where the fragment span and Begin/End overlap. For example, fragment
                // 100–500 with Begin 200 and End 400 gives 200–400. optInt reads a missing key as
                // 0.
                int begin = Math.max(record.optInt("FragmentBegin"), record.optInt("Begin"));
                int end = Math.min(record.optInt("FragmentEnd"), record.optInt("End"));
                // Keeps a record only if it overlaps the shown day. The whole record becomes the
                // marker's tag.
                if (end > dayStart && begin < dayStart + 86400) {
                    binding.timeLine.addMarker(begin, end, true).setTag(record);
                }
            }
        }, Throwable::printStackTrace);
    }

    /**
     * Plays from the given second: within the passed fragment when there is one, otherwise the
     * camera's recording to the end of the day.
     */
    private void startPlay(long second) {
        // Ends any running thread first, so at most one stream thread is current at a time.
        stopPlay();
        final TimeSlot slot = new TimeSlot();
        // Fragment mode copies the fragment's fields and bundle and ends at FragmentEnd. Otherwise
        // playback runs to the end of the shown day.
        if (fragmentSlot != null) {
            slot.label = fragmentSlot.label;
            slot.description = fragmentSlot.description;
            slot.host = fragmentSlot.host;
            slot.active = fragmentSlot.active;
            slot.endTime = fragmentSlot.getBundle().getInt("FragmentEnd");
            slot.getBundle().putAll(fragmentSlot.getBundle());
        } else {
            slot.endTime = dayStart + 86400;
        }
        slot.owner = puid;
        slot.source = "IV";
        slot.category = resIndex;
        slot.startTime = second;
        playSecond = second;
        // The progress view stays visible until result 9 arrives or stopPlay runs.
        binding.progress.setVisibility(View.VISIBLE);
        binding.historyVideoPlayOrPause.setSelected(true);
        playThread = new Thread("history-video") {
            @Override
            public void run() {
                StreamManager.StreamState state = null;
                try {
                    ConnectionSettings settings = new ConnectionSettings();
                    // Passes the receiver so that the stream's results reach this screen.
                    settings.putParcelable("result-receiver", resultReceiver);
                    // the camera's token from the backend, as the live screen gets it: the stub
                    // channel has no token of its own
                    JSONObject token = WebHelper.requestJsonObjectSync(String.format("/icvs/camera/%d/token", cameraIndex));
                    // optString and optInt give "" and 0 for fields missing from the answer.
                    settings.putString("fixed-token", token.optString("Token"));
                    settings.putString("fixed-address", token.optString("IP"));
                    settings.putInt("fixed-port", token.optInt("Port", 0));
                    state = StreamManager.createVodStream(HistoryVideoActivity.this, binding.historyVideoRenderView, slot,
                            new StubChannel(), settings);
                    // One step per pass while this thread is still current. A return of 0 steps
                    // again at once, a return strictly between 4000 and 5000 waits 10 ms and steps
                    // again, and any other value ends playback. For example, 4500 waits, while
                    // 4000 and 5000 both stop.
                    while (playThread == this) {
                        int ret = StreamManager.advanceState(state);
                        if (ret != 0) {
                            if (ret <= 4000 || ret >= 5000) {
                                break;
                            }
                            // When stopPlay interrupts the thread, sleep throws
                            // InterruptedException, which lands in the catch.
                            Thread.sleep(10);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is released whether the loop ended normally, by an error or by an
                    // interrupt.
                    if (state != null) {
                        StreamManager.stopStream(state);
                    }
                    // Only a thread that ended on its own resets the UI. The check is repeated on
                    // the main thread because a new startPlay may have replaced this thread in
                    // between.
                    if (playThread == this) {
                        runOnUiThread(() -> {
                            if (playThread == this) {
                                stopPlay();
                            }
                        });
                    }
                }
            }
        };
        playThread.start();
    }

    /**
     * The field is cleared before the interrupt, so the thread no longer counts as current; the
     * thread then stops its own stream in its finally block.
     */
    private void stopPlay() {
        Thread thread = playThread;
        playThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        binding.progress.setVisibility(View.GONE);
        binding.historyVideoPlayOrPause.setSelected(false);
    }

    @Override
    public void onTimeBegin() {
    }

    @Override
    public void onTimeFinish(long second) {
        // Restarts at the new second unless it equals the second already started.
        if (second != playSecond) {
            startPlay(second);
        }
    }

    @Override
    public void onTimeChanged(long second) {
    }

    /**
     * Shows a hint next to the anchor; the listener runs when it is dismissed.
     */
    void showTapTarget(String text, View anchor, int gravity, SimpleTooltip.OnDismissListener onDismiss) {
        SimpleTooltip.Builder builder = new SimpleTooltip.Builder(this);
        builder.anchorView(anchor);
        builder.text(text);
        builder.gravity(gravity);
        builder.modal(true);
        builder.animated(false);
        builder.transparentOverlay(false);
        // Touches inside the hint do not dismiss it.
        builder.dismissOnInsideTouch(false);
        builder.onDismissListener(onDismiss);
        tapTarget = builder.build();
        tapTarget.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends playback, and the thread then releases the stream itself.
        stopPlay();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (tapTarget != null) {
            tapTarget.dismiss();
        }
        if (recordsLoad != null) {
            recordsLoad.dispose();
        }
        // Emitted on every close, whether or not anything changed.
        publishSubject.onNext(cameraIndex);
        super.onDestroy();
    }
}
