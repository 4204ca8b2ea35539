/*
 * Plays one camera's live stream on top of LiveVideoActivity and adds a discussion list,
 * press-to-talk, snapshot sharing and a viewing-time limit around it. onCreate reads the camera
 * and server settings from intent extras, sets up the socket.io connection and the out-of-time
 * alarm and receiver, loads a cover thumbnail, and works out how many streams the camera offers.
 * Each startPlay runs StartVideoTask, which checks the stored package expiry against the server
 * time and then either shows a dialog or creates the channel and calls startVideo. onPrepareStream
 * then fetches a stream token over HTTP. Discussion messages from HTTP, the socket and the user's
 * own sends all go into the SQLite table living_video_discuss, and a fresh cursor is swapped into
 * DiscussionFragment on the UI thread.
 */
package com.melraro.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.SendTopicActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.TopicsActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.LivingVideoDiscuss;
import com.melraro.android.babyonline.fragment.CameraDiscussionSnapPicturesFragment;
import com.melraro.android.babyonline.fragment.EmojiFragment;
import com.melraro.android.babyonline.fragment.ImageGalleryActivity;
import com.melraro.android.babyonline.util.codec.MessageCodec;
import com.melraro.android.kfkt.R;
import com.melraro.android.log.WebHelper;
import com.melraro.android.lnas.babyonline.fragment.PressToCallFragment;
import com.melraro.channel.StubChannel;
import com.melraro.va.ConnectionSettings;
import com.melraro.va.StreamManager;
import com.melraro.va.app.LiveVideoActivity;
import com.melraro.va.app.LiveVideoController;

import app.core.log.LogUtil;
import app.model.ChannelCommands.ResourceRef;
import app.support.ErrorMessages;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold per-camera state from the launching intent, and the socket, talk-session
 * and start-task handles that the lifecycle callbacks create and release.
 */
public class BabyOnlineLiveVideoActivity extends LiveVideoActivity {

    /**
     * Base server URL from the "key-nodejs-url" preference. It is the prefix for the socket.io
     * path and the thumbnail URL, and when it is empty no socket is created.
     */
    protected String nodeUrl;
    /**
     * Stays null unless nodeUrl was non-empty and IO.socket succeeded. Every emit and reconnect
     * checks it for null first, and onDestroy clears it.
     */
    private Socket socketClient;
    /**
     * host, user, endpoint and port come from the icvs2_* extras. They are copied into the
     * PLAY_ERROR and PLAY_DURATION reports sent over the socket.
     */
    private String host;
    private String user;
    private String endpoint;
    private String password;
    private int port;
    /**
     * From the "audible" extra, default 0. A value above 0 selects audio mode 2 on the live
     * stream, sends "audio-enable" 2 and shows the enable-audio button; otherwise 0 is used and
     * the button is hidden.
     */
    private int audible;
    /**
     * From the "callable" extra. A value above 0 turns the snapshot button into a toggle between
     * the press-to-talk button and the text input.
     */
    private int callable;
    /**
     * Set in onFirstFrame. coverPath names an internal file built from the resource oid and index,
     * and onSnapshotTaken consumes a snapshot to that path without treating it as a user picture.
     */
    private boolean showCover;
    private String coverPath;
    /**
     * From "extra_user_index", default -1. It is sent as user_index with each discussion and is
     * the key for the person row whose name and photo go with the stored message.
     */
    private int userIndex = 0;
    /**
     * Overwritten in onCreate from the "camera-index" extra, default -1. It appears in every URL,
     * socket query and SQL filter for this camera.
     */
    private int cameraIndex = 0;
    /**
     * Holds two meanings in turn. onPreExecute stores the elapsedRealtime start, and onFirstFrame
     * replaces it with the elapsed time: started at 1000 with the first frame at 4500, it becomes
     * 3500, which is logged as 3s and reported as duration.
     */
    private long startMillis;
    private int schoolIndex;
    private int classIndex;
    /**
     * One-shot flag. onPlayStopped sets it on a quit, and onPrepareStream reads it and then resets
     * it, so it forces hardware decoding off for a single stream preparation.
     */
    private boolean forbidHwDecode;
    /**
     * Written by the background talk loop and read on the main thread by the touch handler. It is
     * null until the loop creates the first call stream and again after the loop ends.
     */
    private StreamManager.StreamState talkSession;
    /**
     * Created on the first press. It emits 0 while the talk stream connects and 1 once it is
     * connected. The error handler nulls it so the next press builds a new loop.
     */
    private BehaviorSubject<Integer> talkSubject;
    /**
     * The running StartVideoTask. It is replaced on every start and cancelled by stopPlay and by
     * the out-of-time receiver.
     */
    private AsyncTask<String, Integer, Integer> startTask;
    /**
     * true from onCreate until the first onFirstFrame. It forces a cover snapshot and makes the
     * PLAY_DURATION report go out once.
     */
    private boolean firstPlay;
    /**
     * From the "commentable" extra, default 1. A value below 1 disables the message input and
     * shows a hint instead.
     */
    private int commentable;

    /**
     * Checks the package expiry off the main thread and creates the channel. doInBackground
     * returns 0 to start, 2 when expired, and 3 when the expiry is within three days and the
     * reminder flag is set; onPostExecute acts on the code.
     */
    class StartVideoTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {
            // Both values are strings in "yyyy-MM-dd HH:mm:ss". If either is missing the check is
            // skipped, which is the state onActivityResult leaves after a successful purchase.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BabyOnlineLiveVideoActivity.this);
            String sExpireTime = pref.getString("expiretime", null);
            String sNowTime = pref.getString("servertime", null);
            LogUtil.info("LiveVideoActivity", String.format("play video begin,expiretime: %s, servertime:%s", sExpireTime, sNowTime));
            if (sExpireTime != null && sNowTime != null) {
                Calendar now = Calendar.getInstance();
                Calendar expireTime = Calendar.getInstance();
                try {
                    // The stored server time is compared, not the device clock, so a wrong phone
                    // clock does not change the outcome.
                    now.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sNowTime));
                    expireTime.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sExpireTime));
                    if (now.after(expireTime)) {
                        return 2;
                    } else {
                        // Worked case: if the expiry is two days after servertime, moving "now"
                        // three days ahead passes it, so code 3 is possible. With five days left
                        // neither test is true and the task goes on to create the channel.
                        now.add(Calendar.DAY_OF_MONTH, 3);
                        if (now.after(expireTime)) {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BabyOnlineLiveVideoActivity.this);
                            // Without the "key-suggest-buy-package" flag a near expiry is not
                            // reported, and the task returns 0 below.
                            if (sp.getBoolean("key-suggest-buy-package", false)) return 3;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    LogUtil.info("LiveVideoActivity", "parse expireTime:");
                    LogUtil.e(e);
                }
            }

            // The channel is assigned on the background thread. isChannelReady and switchStream
            // both treat a null channel as not started.
            channel = new StubChannel();

            return 0;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            super.onPostExecute(ret);
            // The activity may finish while the task runs. In that case the progress view and
            // dialogs are left alone.
            if (isFinishing()) {
                return;
            }
            findViewById(android.R.id.progress).setVisibility(View.GONE);
            LogUtil.info("LiveVideoActivity", "startVideo before: " + ret);
            // Codes 2 and 3 stop the start and wait on a dialog. Any other non-zero value is
            // turned into a message with ErrorMessages.formatError.
            if (ret == 2) {
                showPackageExpiredDialog();
                return;
            } else if (ret == 3) {
                showExpireSoonDialog();
                return;
            } else if (ret == 0) {
                LogUtil.info("LiveVideoActivity", "startVideo really begin ");
                startVideo();
            } else {
                Toast.makeText(BabyOnlineLiveVideoActivity.this, ErrorMessages.formatError(BabyOnlineLiveVideoActivity.this, ret), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (!isFinishing()) {
                findViewById(android.R.id.progress).setVisibility(View.GONE);
            }
            if (channel != null) {
                try {
                    channel.stop();
                    channel.release();
                    channel = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress view and starts the timer that onFirstFrame turns into the wait
            // duration.
            super.onPreExecute();
            findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
            startMillis = SystemClock.elapsedRealtime();
        }
    }

    @Override
    protected void configureStream(StreamManager.StreamState streamState) {
        super.configureStream(streamState);
        StreamManager.setAudioMode(streamState, audible > 0 ? 2 : 0);
    }

    /**
     * Called on the UI thread through runOnUiThread from the socket and ack callbacks. It does
     * nothing before the discussion fragment exists.
     */
    private void swapDiscussCursor(Cursor discussCursor) {
        if (bottomPanelFragment != null) bottomPanelFragment.swapCursorAndRefresh(discussCursor);
    }

    private TextView viewerCountView;

    @Override
    protected void setControlsEnabled(boolean enable) {
        super.setControlsEnabled(enable);
        viewerCountView.setEnabled(enable);
        if (callable > 0) {
            snapshotButton.setEnabled(true);
            snapshotButton.setImageResource(R.drawable.ico_press_talk);
        } else {
            snapshotButton.setEnabled(enable);
        }
    }

    @Override
    protected void initExtraViews() {
        discussBar = getLayoutInflater().inflate(R.layout.live_video_discuss_ref, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        addContentView(discussBar, layoutParams);

        // The video bar's own enable-audio control is hidden here. Audio is handled by
        // controller.enableAudioButton in onCreate.
        findViewById(R.id.live_video_bar).findViewById(R.id.live_video_bar_enable_audio).setVisibility(View.GONE);
        View sendBarRef = discussBar.findViewById(R.id.home_replay_send_bar_ref);
        sendBarRef.setClickable(true);
        messageInput = (EditText) sendBarRef.findViewById(R.id.chat_et_message);
        if (commentable < 1) {
            messageInput.setEnabled(false);
            messageInput.setHint(R.string.this_video_is_not_allowed_to_comment);
        }
        sendBarRef.findViewById(R.id.image_extend).setVisibility(View.GONE);
        messageInput.clearFocus();
        // When the input loses focus the keyboard is hidden, so clearing focus from elsewhere (for
        // example toggleDiscussPanel) also closes it.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v_, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
        });
        discussPanel = discussBar.findViewById(R.id.discuss_content_fragment_area);
        faceButton = (ImageView) sendBarRef.findViewById(R.id.image_face);
        snapshotButton = (ImageView) sendBarRef.findViewById(R.id.image_snapshot);

        faceButton.setOnClickListener(v -> toggleDiscussPanel());


        // The same args bundle, holding "camera_id", is captured by the touch handler below to
        // build a fresh DiscussionFragment when a talk ends.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction t = manager.beginTransaction();
        Bundle args = new Bundle();
        args.putInt("camera_id", cameraIndex);
        bottomPanelFragment = (DiscussionFragment) Fragment.instantiate(BabyOnlineLiveVideoActivity.this, DiscussionFragment.class.getName(), args);
        t.replace(R.id.live_video_bottom_panel_container, bottomPanelFragment).commit();

        Button mBtPressToCall = (Button) discussBar.findViewById(R.id.btn_press_to_call_camera);
        // On DOWN the bottom container shows a PressToCallFragment. On UP or CANCEL a new
        // DiscussionFragment replaces it, and the audio modes of the live and talk streams are
        // swapped back.
        mBtPressToCall.setOnTouchListener(new View.OnTouchListener() {

            // The fragment created by the latest DOWN. It receives the talk status stream.
            PressToCallFragment pressTalkFragment;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Timber.d("press talk down...");
                    pressTalkFragment = PressToCallFragment.newInstance(cameraIndex, getIntent().getStringExtra("extra_puid"), 0);

                    getSupportFragmentManager().beginTransaction().replace(R.id.live_video_bottom_panel_container, pressTalkFragment).commit();

                    // The talk loop starts only once per subject. Later presses reuse the running
                    // session and only change the fragment and audio modes.
                    if (talkSubject == null) {
                        talkSubject = BehaviorSubject.create();
                        // keeps a talk stream open, reconnecting until the subscription is disposed
                        final Disposable disposable = Completable.create(emitter -> {
                            try {
                                boolean readyTalk = false;
                                // Each pass of the outer loop stops the previous session and
                                // builds a new one. Exceptions, including a StatusCodeException
                                // from onPrepareTalkStream, are printed and the loop retries at
                                // once.
                                while (!emitter.isDisposed()) {
                                    try {
                                        // The 0 tells the subscribed fragment that a connection
                                        // attempt is under way.
                                        talkSubject.onNext(0);
                                        readyTalk = false;

                                        if (talkSession != null) {
                                            StreamManager.stopStream(talkSession);
                                        }
                                        ConnectionSettings settings = new ConnectionSettings();
                                        onPrepareTalkStream(settings);
                                        // A new StubChannel is made for every talk stream,
                                        // separate from the live video's channel. The new session
                                        // starts in audio mode 1.
                                        talkSession = StreamManager.createCallStream(BabyOnlineLiveVideoActivity.this, getIntent().getStringExtra("extra_puid"), "OA", 0, new StubChannel(), settings);
                                        StreamManager.setAudioMode(talkSession, 1);


                                        // advanceState is polled. A negative result ends the loop
                                        // with an error, a positive one sleeps 10 ms before the
                                        // next poll, and 0 is an idle step in which the state is
                                        // checked.
                                        while (!emitter.isDisposed()) {
                                            int ret = StreamManager.advanceState(talkSession);
                                            if (ret < 0) {
                                                IOException ex = new IOException("next Step return :" + ret);
                                                // The error goes to the subject and to the emitter.
                                                // The return skips the outer retry loop, so the
                                                // finally block still stops the session.
                                                talkSubject.onError(ex);
                                                emitter.onError(ex);
                                                return;
                                            } else if (ret > 0) {
                                                Thread.sleep(10);
                                            } else {
                                                // State 3 is treated as connected. readyTalk makes
                                                // state 1 emit only once per connection; it is
                                                // reset on each reconnect.
                                                if (ret == 0 && !readyTalk && StreamManager.getStreamState(talkSession) == 3) {
                                                    talkSubject.onNext(1);
                                                    readyTalk = true;
                                                }
                                            }
                                        }
                                    } catch (TheAppLike.StatusCodeException e) {
                                        e.printStackTrace();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            } finally {
                                StreamManager.stopStream(talkSession);
                                talkSession = null;
                            }
                            emitter.onComplete();
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(() -> {
                                    LogUtil.info("LiveVideoActivity", "喊话终止...");
                                }, err -> {
                                    err.printStackTrace();
                                    talkSubject = null;
                                    LogUtil.info("LiveVideoActivity", "喊话异常终止...");
                                });

                        // Disposing at ON_DESTROY ends both loops on the io thread, and the
                        // finally block then stops the session.
                        getLifecycle().addObserver(new LifecycleObserver() {
                            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                            public void destroy() {
                                disposable.dispose();
                            }
                        });

                    }
                    // LATEST keeps only the newest status when the fragment consumes slower than
                    // the loop emits.
                    pressTalkFragment.setStatusSource(talkSubject.toFlowable(BackpressureStrategy.LATEST));

                    if (streamState != null) {
                        StreamManager.setAudioMode(streamState, 0);
                    }

                    StreamManager.StreamState st = talkSession;
                    if (st != null) {
                        StreamManager.setAudioMode(st, 1);
                    }

                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Timber.d("press talk up...");

                    // A new fragment instance is made on each release and replaces
                    // bottomPanelFragment, so later cursor swaps reach the fragment that is
                    // actually shown.
                    bottomPanelFragment = (DiscussionFragment) Fragment.instantiate(BabyOnlineLiveVideoActivity.this, DiscussionFragment.class.getName(), args);

                    getSupportFragmentManager().beginTransaction().replace(R.id.live_video_bottom_panel_container, bottomPanelFragment).commit();

                    if (streamState != null) {
                        // The live stream audio goes back to what configureStream set: 2 for an
                        // "audible" camera, 0 otherwise.
                        StreamManager.setAudioMode(streamState, audible > 0 ? 2 : 0);
                    }

                    StreamManager.StreamState st = talkSession;
                    if (st != null) {
                        StreamManager.setAudioMode(st, 0);
                    }
                }
                // Returning true consumes every touch, so the button receives no separate click.
                return true;
            }
        });
    }

    @Override
    protected boolean onServerDisconnected() {
        TextView countView = viewerCountView;
        if (countView == null) {
            return true;
        }
        countView.post(() -> {
            // The dialog cannot be cancelled, and OK finishes the activity, so the user leaves the
            // screen after a server disconnect.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.video_server_disconnect))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .show();
            Socket client = socketClient;
            if (client != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // The fixed error value and description mark this report as a server
                    // disconnect, as opposed to the stream error codes that onStreamError sends
                    // under the same event name.
                    jsonObject.putOpt("error", -11111);
                    jsonObject.putOpt("description", "MC disconnect");
                    NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // Records either the active network description or "network error." when there
                    // is no connected network.
                    jsonObject.putOpt("NetworkInfo:", networkInfo != null && networkInfo.isConnected() ? String.format("network ok:%s", networkInfo) : "network error.");
                    jsonObject.putOpt("address", host);
                    jsonObject.putOpt("port", port);
                    jsonObject.putOpt("user", user);
                    jsonObject.putOpt("ep", endpoint);
                    jsonObject.putOpt("camera_index", cameraIndex);
                    jsonObject.putOpt("puid", getIntent().getStringExtra("extra_puid"));
                    jsonObject.putOpt("idx", getIntent().getIntExtra("extra_res_idx", 0));
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    jsonObject.putOpt("phoneNumber", sp.getString("com.Lo.EMAIL", null));
                    jsonObject.putOpt("model", Build.MODEL);
                    jsonObject.putOpt("version", Build.VERSION.SDK_INT);
                    client.emit("PLAY_ERROR", jsonObject);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        });
        return true;
    }

    @Override
    protected void initVideoBar() {
        super.initVideoBar();
        viewerCountView = (TextView) findViewById(R.id.live_video_bar_current_playing);
        viewerCountView.setText(getString(R.string.s_people_are_watching, viewerCount > 10000 ? "10000+" : String.valueOf(viewerCount)));
    }

    @Override
    public boolean switchStream(int streamType) {
        if (channel == null) {
            return true;
        }
        return super.switchStream(streamType);
    }

    @Override
    protected int getFitMode(int fit) {
        return fit < 2 ? 0 : 1;
    }

    /**
     * With empty text the input only gets focus back; nothing is sent.
     */
    public void onSend(View view) {
        String sendMsg = messageInput.getText().toString();
        if (TextUtils.isEmpty(sendMsg)) {
            messageInput.requestFocus();
            return;
        }
        sendDiscuss(sendMsg);
    }

    /**
     * Used on orientation changes; it shows and hides the bottom container and the discuss bar
     * together.
     */
    private void showBottomPanel() {
        findViewById(R.id.live_video_bottom_panel_container).setVisibility(View.VISIBLE);
        discussBar.setVisibility(View.VISIBLE);
    }

    private void hideBottomPanel() {
        findViewById(R.id.live_video_bottom_panel_container).setVisibility(View.GONE);
        discussBar.setVisibility(View.GONE);
    }

    /**
     * Three cases. If the panel is visible with the emoji fragment, it is hidden. If it is visible
     * with another fragment, the emoji fragment replaces it. If it is hidden, it is shown with the
     * emoji fragment, and in callable mode with the press-to-call button visible, the snapshot
     * button is clicked to bring back the text input.
     */
    private void toggleDiscussPanel() {
        if (discussPanel.getVisibility() == View.VISIBLE) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.discuss_content_fragment_area);
            if (!(fragment instanceof EmojiFragment)) {
                fragment = Fragment.instantiate(BabyOnlineLiveVideoActivity.this, EmojiFragment.class.getName());
                ((EmojiFragment) fragment).setInputText(messageInput);
                transaction.replace(R.id.discuss_content_fragment_area, fragment, null).commit();

                faceButton.setImageResource(R.drawable.chat_emo_normal_checked);
            } else {
                hideDiscussPanel();
            }
        } else {
            // Clearing focus fires the focus listener, which hides the keyboard before the panel
            // opens.
            messageInput.clearFocus();
            showDiscussPanel();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.discuss_content_fragment_area);
            if (!(fragment instanceof EmojiFragment)) {
                fragment = Fragment.instantiate(BabyOnlineLiveVideoActivity.this, EmojiFragment.class.getName());
                ((EmojiFragment) fragment).setInputText(messageInput);
                transaction.replace(R.id.discuss_content_fragment_area, fragment, null).commit();
            }
            faceButton.setImageResource(R.drawable.chat_emo_normal_checked);

            // switch back from press-to-talk to the text input
            if (callable > 0) {
                if (findViewById(R.id.btn_press_to_call_camera).getVisibility() == View.VISIBLE) {
                    snapshotButton.performClick();
                }
            }
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Guarded so the face icon changes only on an actual visibility change.
     */
    private void showDiscussPanel() {
        if (discussPanel.getVisibility() != View.VISIBLE) {
            discussPanel.setVisibility(View.VISIBLE);
            faceButton.setImageResource(R.drawable.chat_emo_normal);
        }
    }

    private void hideDiscussPanel() {
        if (discussPanel.getVisibility() == View.VISIBLE) {
            discussPanel.setVisibility(View.GONE);
            faceButton.setImageResource(R.drawable.chat_emo_normal);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideBottomPanel();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showBottomPanel();
        }
    }

    /**
     * Builds a PendingIntent that matches the one set in scheduleOutOfMillisAlarm (same action,
     * request code 0), so that AlarmManager.cancel finds it. It runs only under the same
     * positive-extra condition.
     */
    private void cancelOutOfMillisAlarm() {
        long millis = getIntent().getLongExtra("key-available-millis", -1);
        if (millis > 0) {
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("action-out-of-millis"), 0);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        }
    }

    /**
     * Shows this camera's discussions from a SQLite cursor. onPrepareLoad trims the table,
     * loadInBackground fetches the newest records and loadMoreData fetches older ones. Both upsert
     * into living_video_discuss and return a fresh cursor, which onMoreLoaded or
     * swapCursorAndRefresh installs.
     */
    public static class DiscussionFragment extends CursorAdapter2 {

        private int cameraId;
        private String nodeUrl;

        /**
         * Set in onCreate from getActivity. onBindItem and onActivityCreated use it to reach
         * activity strings and views.
         */
        BabyOnlineLiveVideoActivity activity;

        /**
         * fullTimeFormat parses the stored sendtime column. shortTimeFormat is the fallback for
         * messages older than three hours.
         */
        static SimpleDateFormat fullTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        static SimpleDateFormat shortTimeFormat = new SimpleDateFormat("MM-dd HH:mm");

        @Override
        protected void setEmptyText(CharSequence text) {
        }

        /**
         * Elapsed time is counted in whole seconds: up to 60 gives just_now, up to 300
         * minutes_before, up to 7200 an_hour_before, up to 10800 two_hours_before, and anything
         * older is formatted as MM-dd HH:mm. A message 90 minutes old (5400 s) shows
         * an_hour_before. A future sendtime gives a negative count and shows just_now.
         */
        private String formatRelativeTime(Date date) {
            long duration = (new Date().getTime() - date.getTime()) / 1000;
            if (duration <= 60) {
                return activity.getString(R.string.just_now);
            } else if (duration <= (60 * 5)) {
                return activity.getString(R.string.minutes_before);
            } else if (duration <= (60 * 120)) {
                return activity.getString(R.string.an_hour_before);
            } else if (duration <= (60 * 180)) {
                return activity.getString(R.string.two_hours_before);
            } else {
                return shortTimeFormat.format(date);
            }
        }

        @Override
        protected void onPrepareLoad() {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            Cursor cursor = db.query("living_video_discuss",
                    new String[]{"my_index"},
                    "camera_index=?",
                    new String[]{String.valueOf(cameraId)},
                    null, null, "my_index DESC", "30");

            // keep only the newest 30 discussions of this camera
            if (cursor.getCount() == 30) {
                cursor.moveToLast();
                int lastIndex = cursor.getInt(cursor.getColumnIndex("my_index"));
                String sql = String.format("DELETE FROM %s WHERE %s = %d AND %s < %d",
                        "living_video_discuss", "camera_index", cameraId, "my_index", lastIndex);
                try {
                    db.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        @Override
        protected Object getLoadingProgress() {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            Cursor cursor = db.rawQuery((String.format("select * from (%s) where (%s)=%d order by %s DESC", "living_video_discuss", "camera_index", cameraId, "my_index")), null);
            cursor.moveToFirst();
            return cursor;
        }

        @Override
        protected Object loadMoreData(int lastPosition, boolean isForward) {
            OkHttpClient client = TheAppLike.httpClient;
            cursor.moveToPosition(lastPosition);
            // The URL preference is read again here rather than taken from the nodeUrl field set
            // in onCreate.
            String nodeUrl = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("key-nodejs-url", null);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(String.format("%s/api/v2/camera/%d/discussionsBack?id=%d", nodeUrl, cameraId, cursor.getInt(cursor.getColumnIndex("my_index"))));
            Request request = requestBuilder.build();
            try {
                Response response = client.newCall(request).execute();
                if (response.code() == 200) {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray jsonArray = json.optJSONArray("records");
                    if (jsonArray == null) {
                        return null;
                    }
                    SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                    ContentValues cv = new ContentValues();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        if (jo.optInt("dl") == 1) {
                            db.delete("living_video_discuss", "my_index=?", new String[]{String.valueOf(jo.opt("index"))});
                        } else {
                            cv.clear();
                            BabyOnlineSQLiteOpenHelper.json2contentValue(jo, cv);
                            BabyOnlineSQLiteOpenHelper.fixCols(cv, LivingVideoDiscuss.class);
                            db.insertWithOnConflict("living_video_discuss", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                    if (!isRemoving()) {
                        return getLoadingProgress();
                    }
                    return 0;
                }
                response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
                AppHelper.logError(e);
            } catch (JSONException e) {
                e.printStackTrace();
                AppHelper.logError(e);
            }
            return -1;
        }

        @Override
        protected Object loadInBackground(Object[] params) {
            OkHttpClient client = TheAppLike.httpClient;
            boolean reload = false;
            String url = String.format("%s/api/v2/camera/%d/discussions", nodeUrl, cameraId);
            try {
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                Response response = client.newCall(requestBuilder.build()).execute();
                if (response.code() == 200) {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray jsonArray = json.optJSONArray("records");
                    if (jsonArray == null) {
                        return null;
                    }
                    // with more records on the server the local copy is dropped and rebuilt
                    boolean cleared = json.optBoolean("hasMore");
                    if (cleared) {
                        db.delete("living_video_discuss", "camera_index=?", new String[]{String.valueOf(cameraId)});
                    }
                    ContentValues cv = new ContentValues();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        if (jo.optInt("dl") == 1) {
                            db.delete("living_video_discuss", "my_index=?", new String[]{String.valueOf(jo.opt("index"))});
                        } else {
                            cv.clear();
                            BabyOnlineSQLiteOpenHelper.json2contentValue(jo, cv);
                            BabyOnlineSQLiteOpenHelper.fixCols(cv, LivingVideoDiscuss.class);
                            db.insertWithOnConflict("living_video_discuss", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                    // A new cursor is built only when something changed. An empty records array
                    // with hasMore false leaves reload false, and null is returned, so no swap
                    // happens.
                    reload = cleared || jsonArray.length() > 0;
                }
                response.body().close();
                if (!isRemoving() && reload) {
                    return getLoadingProgress();
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                AppHelper.logError(e);
                return null;
            }
        }

        @Override
        protected void onMoreLoaded(long time, Object result) {
            if (result instanceof Cursor) {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = (Cursor) result;
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.camera_discussion_list_fragment, container, false);
        }

        private void animateFabUp() {
            AnimationUtils.loadAnimation(getContext(), R.anim.fab_scale_up);
        }

        private void animateFabDown() {
            AnimationUtils.loadAnimation(getContext(), R.anim.fab_scale_down);
        }

        @Override
        protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new DiscussionViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.camera_discussion_item, parent, false));
        }

        @Override
        protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
            super.onBindItem(holder, position);
            DiscussionViewHolder vh = (DiscussionViewHolder) holder;
            Cursor cursor = this.cursor;
            int userIndex = cursor.getInt(cursor.getColumnIndex("user_index"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String photoUrl = cursor.getString(cursor.getColumnIndex("photourl"));
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            Cursor c = db.rawQuery(String.format("select * from (%s) where (%s)=%d", "person", "my_index", userIndex), null);
            if (c.moveToFirst()) {
                name = c.getString(c.getColumnIndex("name"));
                photoUrl = c.getString(c.getColumnIndex("photourl"));
            }
            c.close();

            vh.nameView.setText(name);

            // An empty photo URL shows the default user icon. Otherwise the decoded URL loads at
            // the avatar size, with that icon as placeholder.
            if (!TextUtils.isEmpty(photoUrl)) {
                int iconSize = getResources().getDimensionPixelSize(R.dimen.chat_item_usr_icon_size);
                DrawableRequestBuilder requestBuilder = Glide.with(this).load(AppHelper.urlDecode(photoUrl));
                requestBuilder.placeholder(R.drawable.ic_user);
                requestBuilder.override(iconSize, iconSize);
                requestBuilder.centerCrop();
                requestBuilder.into(vh.avatarView);
            } else {
                DrawableRequestBuilder requestBuilder = Glide.with(this).load(R.drawable.ic_user);
                requestBuilder.centerCrop();
                requestBuilder.into(vh.avatarView);
            }
            String content = cursor.getString(cursor.getColumnIndex("content"));
            ArrayList<CharSequence> results = new ArrayList<>();
            int type = TheAppLike.parseMessage(getContext(), content, results);
            // parseMessage type 4 is shown as an image message: results[0] is the image URL and
            // results[1] the caption, and an empty caption hides the text view. Any other type is
            // formatted as text and hides the image.
            if (type == 4) {
                vh.contentView.setText(results.get(1));
                vh.imageView.setVisibility(View.VISIBLE);
                Glide.with(this).load(String.valueOf(results.get(0))).into(vh.imageView);
                if (TextUtils.isEmpty(results.get(1))) {
                    vh.contentView.setVisibility(View.GONE);
                } else {
                    vh.contentView.setVisibility(View.VISIBLE);
                }
            } else {
                vh.contentView.setText(TheAppLike.formatMessage(getActivity(), vh.contentView, content));
                vh.imageView.setVisibility(View.GONE);
                vh.contentView.setVisibility(View.VISIBLE);
            }

            try {
                // A sendtime that does not parse is shown as the raw column string.
                Date date = fullTimeFormat.parse(cursor.getString(cursor.getColumnIndex("sendtime")));
                vh.timeView.setText(formatRelativeTime(date));
            } catch (Exception e) {
                vh.timeView.setText(cursor.getString(cursor.getColumnIndex("sendtime")));
            }
        }

        @Override
        protected boolean hasLoadMore() {
            return true;
        }

        /**
         * Closes the old cursor and takes ownership of the new one. recyclerView is null before
         * the view exists, and then only the cursor is stored.
         */
        public void swapCursorAndRefresh(Cursor newCursor) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = newCursor;
            if (recyclerView != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            if (getItemCount() > 0) {
                this.setEmptyText(null);
            }
        }

        /**
         * Only the image view is clickable. Its click_tag stores the holder itself.
         */
        class DiscussionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final ImageView avatarView;
            private final TextView nameView;
            private final TextView contentView;
            private final ImageView imageView;
            private final TextView timeView;

            public DiscussionViewHolder(View itemView) {
                super(itemView);
                avatarView = (ImageView) itemView.findViewById(R.id.myphoto);
                nameView = (TextView) itemView.findViewById(R.id.text1);
                contentView = (TextView) itemView.findViewById(R.id.text2);
                imageView = (ImageView) itemView.findViewById(R.id.camera_discussion_image);
                imageView.setTag(R.id.click_tag, this);
                imageView.setOnClickListener(this);
                timeView = (TextView) itemView.findViewById(R.id.send_time);
            }

            @Override
            public void onClick(View view) {
                int pos = getAdapterPosition();
                if (pos == -1) {
                    return;
                }
                cursor.moveToPosition(pos);
                ArrayList<CharSequence> temp = new ArrayList<>();
                ArrayList<Uri> uris = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> contents = new ArrayList<>();
                int index = 0;

                // collect every image message so the gallery can page through them
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    temp.clear();
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    int type = TheAppLike.parseMessage(getActivity(), content, temp);
                    if (type == 4) {
                        // The index is recorded before the add, so it equals the slot the clicked
                        // image takes in the arrays.
                        if (cursor.getPosition() == pos) index = uris.size();
                        uris.add(Uri.parse(String.valueOf(temp.get(0))));
                        names.add(cursor.getString(cursor.getColumnIndex("name")));
                        contents.add(String.valueOf(temp.get(1)));
                    }
                    // The scan leaves the shared cursor past the last row. onBindItem reads from
                    // it after super.onBindItem.
                    cursor.moveToNext();
                }

                Uri[] urisArr = uris.toArray(new Uri[0]);
                String[] namesArr = names.toArray(new String[0]);
                String[] descsArr = contents.toArray(new String[0]);


                ImageGalleryActivity.start(getActivity(), (ImageView) view, urisArr, namesArr, descsArr, index);
            }
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            View snapshotBtn = activity.discussBar.findViewById(R.id.image_snapshot);
            snapshotBtn.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            cameraId = args.getInt("camera_id");
            nodeUrl = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("key-nodejs-url", null);
            activity = (BabyOnlineLiveVideoActivity) getActivity();
            animateFabUp();
            animateFabDown();
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            recyclerView.setHasFixedSize(false);
        }
    }

    /**
     * snapshotButton takes snapshots or, in callable mode, switches to talk mode; faceButton opens
     * the emoji panel.
     */
    ImageView faceButton;
    ImageView snapshotButton;
    /**
     * Closed in onDestroy if set.
     */
    protected Cursor discussCursor;
    protected EditText messageInput;
    private View discussPanel;
    private DiscussionFragment bottomPanelFragment;
    /**
     * Cancelled in onDestroy if set.
     */
    private AsyncTask<Void, Void, Integer> loadTask;

    /**
     * Starts at 1 and is updated from the socket's current_connections event. The viewer text and
     * the toast show it.
     */
    private int viewerCount = 1;
    View discussBar;
    /**
     * handler runs disconnectRunnable 30 s after a pause while playing. onResume removes the
     * pending run.
     */
    private Handler handler;
    private Runnable disconnectRunnable;

    @Override
    protected boolean isChannelReady() {
        return channel != null;
    }

    @Override
    protected void startPlay() {
        super.startPlay();
        startTask = new StartVideoTask().execute();
    }

    @Override
    protected void stopPlay() {
        if (startTask != null) {
            startTask.cancel(true);
            startTask = null;
        }
        super.stopPlay();
    }

    public void onPressToCallCamera(View view) {
    }

    @Override
    public void onBackPressed(View view) {
        if (discussPanel.getVisibility() == View.VISIBLE) {
            discussPanel.setVisibility(View.GONE);
            faceButton.setImageResource(R.drawable.chat_emo_normal);
        } else {
            super.onBackPressed(view);
        }
    }

    private SimpleTooltip guideView;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(this);
        if (defaultSp.getBoolean("should_show_live_video_tip", true)) {
            showTip(getString(R.string.click_here_to_switch_video_mode), controller.streamTypeText, Gravity.BOTTOM, guide -> showTip(getString(R.string.click_here_to_take_picture), controller.takePictureButton, Gravity.BOTTOM, guide1 -> PreferenceManager.getDefaultSharedPreferences(BabyOnlineLiveVideoActivity.this).edit().putBoolean("should_show_live_video_tip", false).apply()));
        }
    }

    /**
     * The tooltip is modal and ignores touches inside itself. The last one shown is kept in
     * guideView so onDetachedFromWindow can dismiss it.
     */
    private void showTip(CharSequence tip, View arrowView, int gravity, SimpleTooltip.OnDismissListener listener) {
        SimpleTooltip.Builder builder = new SimpleTooltip.Builder(this);
        builder.anchorView(arrowView);
        builder.text(tip);

        int color = Color.parseColor("#3E50B4");
        builder.backgroundColor(color);
        builder.arrowColor(color);

        builder.gravity(gravity);
        builder.onDismissListener(listener);
        builder.animated(false);
        builder.modal(true);
        builder.transparentOverlay(false);
        // The int -1 is the ARGB color with every bit set, which is opaque white.
        builder.textColor(-1);
        builder.dismissOnInsideTouch(false);

        SimpleTooltip guideView = builder.build();
        guideView.show();

        this.guideView = guideView;
    }

    @Override
    public void onDetachedFromWindow() {
        // Dismisses the open tip, if any, before the window goes away.
        if (guideView != null) guideView.dismiss();
        super.onDetachedFromWindow();
    }


    /**
     * Shown for code 2. Buy opens BuyPackageActivity with request code 4100, which
     * onActivityResult handles; Quit finishes the activity.
     */
    private void showPackageExpiredDialog() {

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //go to buy the package!
                    startActivityForResult(new Intent(BabyOnlineLiveVideoActivity.this, BuyPackageActivity.class), 4100);
                } else {
                    finish();
                }
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(R.string.video_package_expired)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.buy_video_package, onClickListener)
                .setNegativeButton(R.string.quit, onClickListener)
                .show();

    }

    private void showExpireSoonDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BabyOnlineLiveVideoActivity.this);
                // The reminder flag is cleared whichever button is pressed, so the dialog appears
                // once until the flag is set again elsewhere. It is cleared first, so the start task
                // that Cancel runs again goes on to the channel and the stream.
                sp.edit().putBoolean("key-suggest-buy-package", false).commit();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //go to buy the package!
                    startActivityForResult(new Intent(BabyOnlineLiveVideoActivity.this, BuyPackageActivity.class), 4101);
                } else {
                    startTask = new StartVideoTask().execute();
                }
            }
        };
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String expire = sp.getString("expiretime", null);
        // The message is filled with the stored expiretime string just as it was saved.
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.your_video_package_is_about_to_expire), expire))
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.buy_video_package, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener)
                .show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4100) {
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                sp.edit().remove("expiretime").remove("servertime").apply();
                startTask = new StartVideoTask().execute();
            }
        } else if (requestCode == 4101) {
            if (resultCode == RESULT_OK) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                sp.edit().remove("expiretime").remove("servertime").apply();
            }
            startTask = new StartVideoTask().execute();
        }
    }

    @Override
    protected void onFirstFrame() {
        super.onFirstFrame();

        View view = findViewById(R.id.live_video_render_cover);
        ((ImageView) view).setVisibility(View.GONE);
        File file = getFileStreamPath(String.format("%s-%d.jpg", resInfo.getOid(), resInfo.getIndex()));
        coverPath = file.getPath();
        showCover = firstPlay || !file.exists();
        if (showCover && streamState != null) {
            StreamManager.takeSnapshot(streamState, coverPath);
        }

        // The subtraction turns startMillis from a start time into a wait duration. It is logged
        // in whole seconds and sent in milliseconds.
        LogUtil.debug("LiveVideoActivity", String.format("user wait %ds", ((startMillis = SystemClock.elapsedRealtime() - startMillis) / 1000)));
        if (firstPlay) {
            if (socketClient != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("address", host);
                    jsonObject.putOpt("duration", startMillis);

                    jsonObject.putOpt("port", port);
                    jsonObject.putOpt("user", user);
                    jsonObject.putOpt("ep", endpoint);
                    jsonObject.putOpt("camera_index", cameraIndex);
                    jsonObject.putOpt("puid", getIntent().getStringExtra("extra_puid"));
                    jsonObject.putOpt("idx", getIntent().getIntExtra("extra_res_idx", 0));
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    jsonObject.putOpt("phoneNumber", sp.getString("com.Lo.EMAIL", null));
                    String model = Build.MODEL;
                    jsonObject.putOpt("model", model);
                    int version = Build.VERSION.SDK_INT;
                    jsonObject.putOpt("version", version);
                    socketClient.emit("PLAY_DURATION", jsonObject);
                } catch (org.json.JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }
        // Cleared after the first frame, so restarts such as the one in onPlayStopped neither
        // report a duration nor replace an existing cover.
        firstPlay = false;
    }

    /**
     * Prefix of the key under which the camera's stream count is cached in the activity's own
     * preferences.
     */
    final static String STREA_NUMB_PREFIX_ = "STREA_NUMB_PREFIX_";

    @Override
    protected void onCreate(Bundle bundle) {
        ResourceRef out = new ResourceRef(getIntent().getStringExtra("extra_puid"), "IV", getIntent().getIntExtra("extra_res_idx", 0));
        getIntent().putExtra("extra-res-info", out);
        getIntent().putExtra("extra-res-name", getIntent().getStringExtra("key_camera"));

        nodeUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("key-nodejs-url", null);

        this.user = getIntent().getStringExtra("icvs2_id");
        this.host = getIntent().getStringExtra("icvs2_host");
        this.port = getIntent().getIntExtra("icvs2_port", 0);
        this.endpoint = getIntent().getStringExtra("icvs2_ep");
        this.password = getIntent().getStringExtra("icvs2_password");
        this.cameraIndex = getIntent().getIntExtra("camera-index", -1);
        this.commentable = getIntent().getIntExtra("commentable", 1);
        this.audible = getIntent().getIntExtra("audible", 0);
        this.callable = getIntent().getIntExtra("callable", 0);
        this.userIndex = getIntent().getIntExtra("extra_user_index", -1);

        getIntent().getBooleanExtra("icvs2_fix_addr", false);
        // Without these extras the index fields keep their current values, which are 0 on a new
        // instance.
        schoolIndex = getIntent().getIntExtra("extra-school-idx", schoolIndex);
        classIndex = getIntent().getIntExtra("extra-class-idx", classIndex);

        super.onCreate(bundle);

        ViewCompat.setTransitionName(controller.renderCover, "video_thumb");

        snapDir = AppHelper.storageDir + "/Snap";
        recordDir = AppHelper.storageDir + "/Record";
        handler = new Handler();
        // Disconnects the socket when a pause lasts past the delay set in onPause.
        disconnectRunnable = () -> {
            if (socketClient != null) socketClient.disconnect();
        };


        // Handles both the alarm and the socket's "availability" event. It stops the video,
        // cancels a pending start, and shows a dialog that cannot be cancelled and finishes the
        // activity.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action-out-of-millis")) {
                    stopVideo();
                    if (startTask != null) {
                        startTask.cancel(true);
                    }

                    new AlertDialog.Builder(BabyOnlineLiveVideoActivity.this)
                            .setTitle(getString(R.string.sorry))
                            .setMessage(getString(R.string.current_available_duration_over))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BabyOnlineLiveVideoActivity.this.finish();
                                }
                            })
                            .show();
                }
            }
        };
        // Kept in a field so onDestroy can unregister it.
        outOfTimeReceiver = broadcastReceiver;

        IntentFilter broadcastFilter = new IntentFilter("action-out-of-millis");
        registerReceiver(broadcastReceiver, broadcastFilter);
        // The alarm is scheduled only after the receiver is registered, so a short available time
        // cannot fire with nothing listening.
        this.scheduleOutOfMillisAlarm();

        firstPlay = true;
        showCover = true;


        LogUtil.info("LiveVideoActivity", String.format("play video create : %s:%d:%s:%s:%s:%d", host, port, user, endpoint, out.getOid(), out.getIndex()));


        if (audible < 1) {
            controller.enableAudioButton.setVisibility(View.GONE);
        } else {
            controller.enableAudioButton.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(nodeUrl)) {
            // forceNew gives this activity its own connection, and the camera id travels in the
            // query string. IO.socket does not connect, so the first connect happens in onResume.
            try {
                String url = nodeUrl + "/camera_discuss_realtime";
                LogUtil.debug("LiveVideoActivity", "connect to socketio with uri: " + url);
                IO.Options opt = new IO.Options();
                opt.forceNew = true;
                opt.query = "camera_id=" + cameraIndex;
                socketClient = IO.socket(url, opt);
                socketClient.off("connect");
                socketClient.off("camera_discuss");
                socketClient.off("availability");
                socketClient.off("current_connections");
                socketClient.on("connect", objects -> {

                });

                // Every argument of the event is collected and inserted through the helper. When
                // rows were inserted, the table is requeried on the socket thread and the cursor
                // is handed to the UI thread.
                socketClient.on("camera_discuss", objects -> {

                    JSONArray arry = new JSONArray();
                    for (int i = 0; i < objects.length; ++i) {
                        arry.put(objects[i]);
                        System.out.println(objects[i]);
                        try {
                            String content = ((JSONObject) objects[i]).getString("content");
                            System.out.println(MessageCodec.normalize(content));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    int ret = BabyOnlineSQLiteOpenHelper.insert(BabyOnlineLiveVideoActivity.this, LivingVideoDiscuss.class, arry);
                    if (ret > 0) {
                        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                        Cursor newCursor = db.rawQuery((String.format("select * from (%s) where (%s)=%d order by %s DESC", "living_video_discuss", "camera_index", cameraIndex, "my_index")), null);
                        runOnUiThread(() -> swapDiscussCursor(newCursor));
                    }

                });

                // Only an Integer first argument is accepted. The count is stored from the socket
                // thread and the text is updated on the UI thread.
                socketClient.on("current_connections", objects -> {
                    if (objects[0] instanceof Integer) {
                        int n = (Integer) objects[0];
                        LogUtil.debug("LiveVideoActivity", "" + n);
                        viewerCount = n;
                        runOnUiThread(() -> viewerCountView.setText(getString(R.string.s_people_are_watching, viewerCount > 10000 ? "10000+" : String.valueOf(viewerCount))));
                    }
                });

                // Any availability event, whatever its payload, ends viewing through the same
                // broadcast as the alarm.
                socketClient.on("availability", objects -> sendBroadcast(new Intent("action-out-of-millis")));



            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        ImageView coverView = (ImageView) findViewById(R.id.live_video_render_cover);
        coverView.setVisibility(View.VISIBLE);
        // The thumbnail URL is not cached on disk, so each open fetches a current image. On error
        // the default camera thumbnail is shown.
        String thumbUrl = nodeUrl + "/icvs/camera/" + cameraIndex + "/thumbnail";

        DrawableRequestBuilder requestBuilder = Glide.with(this).load(thumbUrl);
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestBuilder.error(R.drawable.camera_thumb_default);
        requestBuilder.centerCrop();
        requestBuilder.into(coverView);

        // getPreferences is private to this activity and separate from the default preferences
        // used elsewhere.
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);

        // Key example: for oid X and index 2 it is "STREA_NUMB_PREFIX_-X-2".
        String streamNumKey = String.format("%s-%s-%s", STREA_NUMB_PREFIX_, out.getOid(), out.getIndex());
        int setStreaNum = pref.getInt(streamNumKey, 0);
        // 0 means no count is stored, and 1 is also fetched again on each open. A cached count of
        // 2 or more is used directly without a request.
        if (setStreaNum == 0 || setStreaNum == 1) {
            WebHelper.requestJsonObject(String.format("/icvs/camera/%d/supportedStreamNum", cameraIndex)).subscribe(jo -> {
                controller.streamCount = jo.optInt("streamNum");

                // The fetched count decides the resolved stream type before it is shown and
                // stored.
                controller.setStreamType(controller.resolveStreamType(out.getOid(), out.getIndex(), controller.streamCount));
                controller.refreshStreamType();

                pref.edit().putInt(streamNumKey, controller.streamCount).apply();
            }, Throwable::printStackTrace);
        } else {
            controller.streamCount = setStreaNum;
            controller.refreshStreamType();
        }

    }


    @Override
    protected int onPrepareStream(StreamManager.StreamState streamState, ConnectionSettings out) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean forbidHw = forbidHwDecode || sp.getBoolean(getString(R.string.key_forbid_hw_decode), false);
        out.putBoolean("forbid-hw-on-video", forbidHw);
        // Example: after onPlayStopped sets the flag, the restart prepares with forbid-hw true
        // once, and the next preparation falls back to the preference.
        forbidHwDecode = false;
        if (audible > 0) {
            out.putInt("audio-enable", 2);
        } else {
            out.putInt("audio-enable", 0);
        }

        try {
            JSONObject jsonObject = WebHelper.requestJsonObjectSync(String.format("/icvs/camera/%d/token?stream=%d", cameraIndex, this.controller.resolveStreamType(resInfo.getOid(), resInfo.getIndex(), this.controller.streamCount)));
            out.putString("fixed-token", jsonObject.optString("Token"));
            out.putString("fixed-address", jsonObject.optString("IP"));
            out.putInt("fixed-port", jsonObject.optInt("Port", 0));
        } catch (TheAppLike.StatusCodeException e) {
            return e.statusCode;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return super.onPrepareStream(streamState, out);
    }

    @Override
    protected void onPrepareTalkStream(ConnectionSettings out) throws IOException {
        // the camera's talk token, for the pager's talk page and the discuss bar's press-to-talk
        JSONObject jsonObject = WebHelper.requestJsonObjectSync(String.format("/icvs/camera/%d/oatoken", cameraIndex));
        out.putString("fixed-token", jsonObject.optString("Token"));
        out.putString("fixed-address", jsonObject.optString("IP"));
        out.putInt("fixed-port", jsonObject.optInt("Port", 0));
    }


    @Override
    protected boolean onSnapshotTaken(String screenShot) {

        if (screenShot.equals(coverPath)) {
            // 新封面
            return true;
        }

        // pendingSnapPath is cleared before the fragment opens, so only one snapshot opens the
        // fragment per request.
        if (screenShot.equals(pendingSnapPath)) {
            pendingSnapPath = null;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Bundle arguments = new Bundle();
            arguments.putParcelable("com.melraro.android.babyonline.fragment.CameraDiscussionSnapPicturesFragment.EXTRA_URI", Uri.fromFile(new File(screenShot)));
            Fragment snapFragment = Fragment.instantiate(this, CameraDiscussionSnapPicturesFragment.class.getName(), arguments);
            ft.setCustomAnimations(R.anim.fragment_up, R.anim.fragment_down);
            ft.add(android.R.id.content, snapFragment, null).addToBackStack(null).commit();
            return true;
        }

        lastSnapPath = screenShot;
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{screenShot}, new String[]{"image/jpeg"}, null);

        return super.onSnapshotTaken(screenShot);
    }

    @Override
    protected @NonNull
    String getSnapFileName() {
        String name = getIntent().getStringExtra("key_camera");
        if (TextUtils.isEmpty(name)) return super.getSnapFileName();
        return name + "-" + super.getSnapFileName();
    }

    @Override
    protected boolean onPlayStopped(boolean quit, Bundle data) {
        if (quit) {
            forbidHwDecode = true;
            if (!isFinishing()) {
                stopVideo();

                startVideo();
            }
            return true;
        }
        return super.onPlayStopped(quit, data);
    }

    @Override
    public boolean onStreamError(int err) {


        if (socketClient != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.putOpt("error", err);

                jsonObject.putOpt("address", host);

                jsonObject.putOpt("port", port);
                jsonObject.putOpt("user", user);
                jsonObject.putOpt("ep", endpoint);
                jsonObject.putOpt("camera_index", cameraIndex);
                jsonObject.putOpt("puid", getIntent().getStringExtra("extra_puid"));
                jsonObject.putOpt("idx", getIntent().getIntExtra("extra_res_idx", 0));
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                jsonObject.putOpt("phoneNumber", sp.getString("com.Lo.EMAIL", null));
                String model = Build.MODEL;
                jsonObject.putOpt("model", model);
                int version = Build.VERSION.SDK_INT;
                jsonObject.putOpt("version", version);

                socketClient.emit("PLAY_ERROR", jsonObject);
            } catch (org.json.JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        if (err > 2000 && err < 3000) {
            return true;
        }
        if (err < -2000 && err > -3000) {
            return true;
        }
        return super.onStreamError(err);
    }

    /**
     * In callable mode it first needs RECORD_AUDIO, asking with request code 11 and returning, and
     * then it toggles between the press-to-call button and the text input. Otherwise it takes a
     * snapshot and records its full path so onSnapshotTaken opens the snap fragment.
     */
    public void onSnapVideoScreen(View view) {
        if (callable > 0) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 11);
                return;
            }
            // toggle between the press-to-talk button and the text input
            ImageView talkButton = (ImageView) view;
            View pressToCall = findViewById(R.id.btn_press_to_call_camera);
            View input = findViewById(R.id.chat_et_message);
            if (pressToCall.getVisibility() == View.VISIBLE) {
                pressToCall.setVisibility(View.GONE);
                input.setVisibility(View.VISIBLE);
                talkButton.setImageResource(R.drawable.ico_press_talk);
            } else {
                pressToCall.setVisibility(View.VISIBLE);
                talkButton.setImageResource(R.drawable.ico_press_talk_pressed);
                input.setVisibility(View.GONE);
                // When switching to talk mode an open discussion panel goes through
                // toggleDiscussPanel.
                if (discussPanel.getVisibility() == View.VISIBLE) {
                    toggleDiscussPanel();
                }
            }
            return;
        }
        // Without a snapshot directory nothing is taken and pendingSnapPath stays as it was.
        if (TextUtils.isEmpty(snapDir)) {
            return;
        }
        String fileName = getSnapFileName();
        pendingSnapPath = snapDir + "/" + fileName;
        controller.takeSnapshot(fileName);
    }

    /**
     * Full path of the snapshot the user requested. onSnapshotTaken compares it to the finished
     * file and then clears it.
     */
    private String pendingSnapPath;

    @Override
    public void onTakePictureThumbClicked(View view) {

        super.onTakePictureThumbClicked(view);


        final String[] shares = getResources().getStringArray(R.array.share_pic_array);
        final int[] shareIcons = new int[]{R.drawable.share_icon_copy, R.drawable.share_icon_wx_time_line, R.drawable.share_icon_wx_session, R.drawable.share_icon_qzone};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shares) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setCompoundDrawablesWithIntrinsicBounds(shareIcons[position], 0, 0, 0);
                // 10 dp converted to pixels, for example 30 px at density 3.
                view.setCompoundDrawablePadding((int) (10 * getResources().getDisplayMetrics().density));
                return view;
            }
        };


        new AlertDialog.Builder(this).setTitle(R.string.share_to).setCancelable(true).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choice 0 posts the picture as a new topic, passing the school and class indexes.
                // Every other choice sends it as an image message.
                if (which == 0) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("image/jpg");
                    // Add data to the intent, the receiving app will decide what to do with it.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(lastSnapPath)));
                    sendIntent.putExtra("extra-school-idx", schoolIndex);
                    sendIntent.putExtra("extra-class-idx", classIndex);
                    sendIntent.setClass(BabyOnlineLiveVideoActivity.this, SendTopicActivity.class);
                    startActivity(sendIntent);
                } else {
                    // The thumbnail is decoded at most 144 by 144. If decoding fails, nothing is
                    // shared.
                    Bitmap bitmap = LiveVideoController.decodeSampledBitmap(lastSnapPath, 144, 144);
                    if (bitmap == null) return;
                    WXImageObject imageObject = new WXImageObject();
                    imageObject.setImagePath(lastSnapPath);
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imageObject;
                    msg.thumbData = TopicsActivity.bitmapToJpeg(bitmap);

                    // The bitmap is recycled only after its JPEG bytes are in thumbData.
                    bitmap.recycle();

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = TopicsActivity.withTimestamp("img");
                    req.message = msg;
                    // Choice 1 sends scene 1 and the others send scene 0, so choices 2 and 3 both
                    // go to scene 0.
                    req.scene = which != 1 ? 0 : 1;

                    //weixin
                    WXAPIFactory.createWXAPI(BabyOnlineLiveVideoActivity.this, "YOUR_WECHAT_APP_ID").sendReq(req);
                }
            }
        }).show();
    }

    /**
     * The message goes out with my_index "-1" and is stored only when the ack carries result "OK"
     * and an id above 0. jsonObject is the same object as part, so the ack fills in the server id,
     * the server sendtime and the sender's name and photo before the insert.
     */
    public void sendDiscuss(String content) {
        hideKeyboard();
        hideDiscussPanel();
        JSONObject part = new JSONObject();
        try {
            part.put("camera_index", cameraIndex);
            part.put("user_index", userIndex);
            part.put("replay_index", 0);
            part.put("content", content);
            part.put("my_index", "-1");
            final JSONObject jsonObject = part;
            part.put("sendtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // socketClient is null when no node URL was set, so nothing is sent then.
            if (socketClient == null) return;
            socketClient.emit("camera_discuss", part, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        String result = ((JSONObject) args[0]).getString("result");
                        int index = ((JSONObject) args[0]).getInt("id");
                        // 入库
                        String returnTime = ((JSONObject) args[0]).getString("sendtime");
                        if (result.equals("OK") && index > 0) {
                            jsonObject.put("my_index", index);
                            String query = "select * from " + "person" + " where " + "my_index" + " = " + userIndex;
                            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                            Cursor c = db.rawQuery(query, null);
                            if (c.moveToFirst()) {
                                String name = c.getString(c.getColumnIndex("name"));
                                String photoUrl = c.getString(c.getColumnIndex("photourl"));
                                jsonObject.put("name", name);
                                jsonObject.put("photourl", photoUrl);
                            } else {
                                jsonObject.put("name", "");
                                jsonObject.put("photourl", "");
                            }
                            c.close();
                            jsonObject.put("sendtime", returnTime);
                            ContentValues contentValues = new ContentValues();
                            BabyOnlineSQLiteOpenHelper.json2contentValue(jsonObject, contentValues);
                            BabyOnlineSQLiteOpenHelper.fixCols(contentValues, LivingVideoDiscuss.class);
                            SQLiteDatabase db2 = BabyOnlineSQLiteOpenHelper.getDB();
                            // CONFLICT_IGNORE keeps an existing row when the same index already
                            // came in through the camera_discuss event.
                            db2.insertWithOnConflict("living_video_discuss", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                            Cursor newCursor = db2.rawQuery((String.format("select * from (%s) where (%s)=%d order by %s DESC", "living_video_discuss", "camera_index", cameraIndex, "my_index")), null);
                            runOnUiThread(() -> swapDiscussCursor(newCursor));
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                        AppHelper.logError(e);
                    }
                }
            });
        } catch (org.json.JSONException e) {
            AppHelper.logError(e);
            e.printStackTrace();
        }
        // The input is cleared right after the emit, before any ack, and also after a
        // JSONException. When there is no socket the return above leaves the text in place.
        messageInput.setText("");
    }


    private String lastSnapPath;

    /**
     * Shows the count itself, without the 10000+ cap used in the bar text.
     */
    public void onCurrentPlaying(View view) {
        Toast.makeText(this, String.format(getString(R.string.d_is_watching), viewerCount), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        if (channel != null) {
            try {
                channel.stop();
                channel.release();
                channel = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (outOfTimeReceiver != null) {
            unregisterReceiver(outOfTimeReceiver);
            outOfTimeReceiver = null;
        }

        cancelOutOfMillisAlarm();

        if (socketClient != null) {
            socketClient.disconnect();
            socketClient.off();
            socketClient = null;
        }
        if (discussCursor != null) {
            discussCursor.close();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.removeCallbacks(disconnectRunnable);
        if (socketClient != null && !socketClient.connected()) {
            socketClient.connect();
        }
    }

    @Override
    protected void onPause() {
        if (!isFinishing()) {
            if (isPlaying()) {
                handler.postDelayed(disconnectRunnable, 30000L);
            }
        }
        super.onPause();
    }

    /**
     * Registered in onCreate; onDestroy unregisters it and sets the field to null.
     */
    BroadcastReceiver outOfTimeReceiver;

    /**
     * Uses an RTC alarm, which does not wake the device, at the wall-clock time now plus the
     * available milliseconds. For example, 600000 fires about ten minutes after onCreate. An extra
     * of 0 or less schedules nothing.
     */
    private void scheduleOutOfMillisAlarm() {
        long millis = getIntent().getLongExtra("key-available-millis", -1);
        if (millis > 0) {
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("action-out-of-millis"), 0);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            long time = System.currentTimeMillis() + millis;
            am.set(AlarmManager.RTC, time, pi);
            LogUtil.info("LiveVideoActivity", String.format("ACTION_OUT_OF_MILLIS will trigger at %s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time)));
        }
    }

}
