/*
 * Plays a live camera stream into a texture view and keeps it running until the fragment stops.
 * newInstance packs the school index, puid, resource index and pinch flag into arguments that
 * onCreate reads back. onViewCreated then registers the surface listener, the layout listener, the
 * gestures and the result receiver. Once the surface is available, a background loop fetches a
 * token, opens the stream and keeps advancing it, reconnecting after failures. The receiver feeds
 * video size, stream id and pause state back into the fields that the loop and the layout code
 * read, and an ON_STOP observer ends the loop.
 */
package com.melraro.android.lnas.babyonline.fragment;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.databinding.DataBindingUtil;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melraro.android.kfkt.R;
import com.melraro.android.log.WebHelper;
import com.melraro.android.lnas.babyonline.databinding.VideoSurfaceBindingBase;
import com.melraro.channel.StubChannel;
import com.melraro.va.ConnectionSettings;
import com.melraro.va.StreamManager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.net.URLEncoder;

import lib.zoom.view.gesture.attach.ZoomAttacher;

import org.json.JSONObject;

public class PlayFragment extends Fragment implements TextureView.SurfaceTextureListener, ZoomAttacher.OnMatrixChangedListener, GestureDetector.OnDoubleTapListener {
    /**
     * Created in onViewCreated and handed to the stream through ConnectionSettings. onDestroy
     * nulls it, and the receiver checks this field, so results arriving afterwards are ignored.
     */
    protected ResultReceiver resultReceiver;
    /**
     * Last video size taken on result codes 9 or 3. Both stay 0 until then, and adjustAspect
     * leaves the view alone while either is 0.
     */
    protected int videoWidth;
    protected int videoHeight;
    protected View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Non-null only while zoom handling is set up by gesture type 1.
     */
    private ZoomAttacher zoomController;
    private VideoSurfaceBindingBase binding;
    private int schoolIndex;
    private String puid;
    private int resIndex;
    /**
     * Sent as the stream parameter of the token request. Result code 1100 replaces it, so the next
     * reconnect asks for the stream last reported.
     */
    private int currentStreamId = 0;
    private int cameraStreamNumber;
    private boolean firstFrameShown = false;
    private boolean paused;
    /**
     * 1 when the fragment was created with supportPinch, otherwise 0. It decides whether
     * setupGestures attaches zoom handling.
     */
    private int gestureType;

    public PlayFragment() {
    }

    /**
     * Only builds the arguments bundle. The key names must match those onCreate reads, and
     * supportPinch is stored as 1 or 0 under the gesture key.
     */
    public static PlayFragment newInstance(@NonNull Context context, int schoolIdx,
                                           @NonNull String puid, int resIdx, boolean supportPinch) {

        Bundle bundle = new Bundle();
        bundle.putInt("extra-school-idx", schoolIdx);
        bundle.putString("key-puid", puid);
        bundle.putInt("key-res-idx", resIdx);
        bundle.putInt("key-gesture-type", supportPinch ? 1 : 0);

        PlayFragment fragment = new PlayFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shrinks one side of the target box so the view keeps the video's aspect ratio. For a 1080 by
     * 1920 box and a 1280 by 720 video the ratio is about 1.78. Since 1080 is not wider than 1920
     * times that, the height becomes 1080 / 1.78, cut to 607, and the width stays 1080.
     */
    protected void adjustAspect(View view, int targetWidth, int targetHeight, int videoWidth, int videoHeight) {
        // Avoids dividing by a zero height and sizing the view to zero before any video size is
        // known.
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        float videoRatio = videoWidth * 1.0f / videoHeight;
        if (targetWidth > targetHeight * videoRatio) {
            // container is wider than the video
            targetWidth = (int) (targetHeight * videoRatio);
        } else {
            // container is taller than the video
            targetHeight = (int) (targetWidth / videoRatio);
        }

        // Writes straight into the existing layout params, so the view must already have them;
        // requestLayout makes the new size take effect.
        view.getLayoutParams().width = targetWidth;
        view.getLayoutParams().height = targetHeight;
        view.requestLayout();
    }

    /**
     * Checks only the orientation the activity requested, not the actual screen shape. Other
     * constants such as sensor landscape return false here.
     */
    protected boolean isLandscape() {
        return getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    /**
     * Gesture 1 installs a ZoomAttacher on the surface, with this fragment as matrix listener and
     * tap callback; any other value removes zoom handling. The touch listener is cleared first in
     * both cases. It is called again after every video size report, so a new attacher is built for
     * the fresh size.
     */
    public void setupGestures(int gesture) {
        if (gesture == 1) {
            binding.surfaceView.setOnTouchListener(null);
            zoomController = new ZoomAttacher(binding.surfaceView);
            zoomController.setOnMatrixChangedListener(this);
            zoomController.setGestureCallback(this);
            // The scale and drag callbacks are empty, so only matrix changes and taps reach the
            // fragment.
            zoomController.setOnScaleChangeListener((v, previous, current) -> {

            });
            zoomController.setOnViewDragListener((v, distance, relocated) -> {

            });
        } else {
            if (zoomController != null) {
                zoomController.cleanup();
            }
            zoomController = null;
            binding.surfaceView.setOnTouchListener(null);
        }
    }

    /**
     * Turns the zoomed content's horizontal position into a progress for the angle view. Take a
     * view 1000 wide at left 0 with bounds 2000 wide, so deltaZoom is 1000. Bounds.left 0 puts the
     * content centre at 1000, giving ratio 50 and progress -50. Bounds.left -1000 gives ratio -50
     * and progress 50, and a centred -500 gives 0.
     */
    @Override
    public void onMatrixChanged(@NonNull RectF bounds) {
        float deltaZoom = bounds.width() - binding.surfaceView.getWidth();
        float centerX = binding.surfaceView.getWidth() * 0.5f + binding.surfaceView.getLeft();
        float surfaceCenterX = bounds.width() * 0.5f + bounds.left;
        // If the bounds width equals the view width, deltaZoom is 0 and the progress is 0.
        float ratio = deltaZoom == 0 ? 0 : (surfaceCenterX - centerX) * 100.f / deltaZoom;

        binding.renderAngleView.setCurrentProgress(-(int) ratio);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs; no state changes for any result.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i("PlayFragment", "login success!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing int keys read as 0, so gestureType defaults to no zoom; without any arguments
        // bundle these calls throw NullPointerException.
        gestureType = getArguments().getInt("key-gesture-type");
        getArguments().getString("key-res-name");
        puid = getArguments().getString("key-puid");
        resIndex = getArguments().getInt("key-res-idx");
        schoolIndex = getArguments().getInt("extra-school-idx");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The binding lives as long as the fragment and is used by the listeners, the stream loop
        // and the receiver.
        binding = (VideoSurfaceBindingBase) DataBindingUtil.inflate(inflater, R.layout.fragment_play2, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        // After this the receiver returns early on every result, because it checks this field
        // first.
        resultReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onViewCreated, so the old view hierarchy stops calling
        // back into the fragment.
        getView().removeOnLayoutChangeListener(layoutChangeListener);
        layoutChangeListener = null;
        binding.surfaceView.removeSurfaceTextureListener(this);
        super.onDestroyView();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Scoped to the activity, so this view model and its subject are shared with anything else
        // in the same activity that asks for it. Each confirmed single tap emits 0 there and
        // consumes the tap.
        PlayFragmentViewModel playFragmentViewModel = ViewModelProviders.of(getActivity()).get(PlayFragmentViewModel.class);
        playFragmentViewModel.subject.onNext(0);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Bundle args = new Bundle(getArguments());
        args.putParcelable("result-receiver", resultReceiver);
        // Runs the connection loop on an io thread. The loop only ends at the isDisposed check at
        // the top of each pass.
        Disposable disposable = Observable.create(emitter -> {
            StreamManager.StreamState state = null;
            while (!emitter.isDisposed()) {
                try {
                    // A null state means no stream is open. The loop fetches a fresh token with
                    // the current stream id and the URL-encoded puid, then opens the stream with
                    // that token, address and port; the port defaults to 0 if absent.
                    if (state == null) {
                        // begin play stream
                        JSONObject tokenObj = WebHelper.requestJsonObjectSync(
                                String.format("/icvs/school/%d/token?puid=%s&idx=%d&stream=%d",
                                        schoolIndex,
                                        URLEncoder.encode(puid, "UTF-8"),
                                        resIndex,
                                        currentStreamId));

                        ConnectionSettings cs = new ConnectionSettings();
                        // The receiver from onViewCreated is passed along so the stream's results
                        // reach the fragment.
                        cs.putParcelable("result-receiver", resultReceiver);

                        cs.putString("fixed-token", tokenObj.optString("Token"));
                        cs.putString("fixed-address", tokenObj.optString("IP"));
                        cs.putInt("fixed-port", tokenObj.optInt("Port", 0));

                        state = StreamManager.createRealtimeStream(getContext(), binding.surfaceView, puid, "IV", resIndex,
                                new StubChannel(), cs);
                    }
                    // A return of 0 advances again at once, and 4001 waits 10 ms before the next
                    // step. Any other value stops the stream and waits 2 seconds before opening a
                    // new one.
                    int ret = StreamManager.advanceState(state);
                    if (ret == 4001) {
                        Thread.sleep(10);
                    } else if (ret != 0) {
                        if (state != null) {
                            StreamManager.stopStream(state);
                        }
                        state = null;

                        Thread.sleep(2000);
                    }
                } catch (Exception e) {
                    // Any exception, from the token request or from the stream calls, is handled
                    // like a failed step: stop, forget the state and retry after 2 seconds.
                    if (state != null) {
                        StreamManager.stopStream(state);
                    }
                    state = null;

                    Thread.sleep(2000);
                }
            }
            // Reached only after disposal; stops a stream that is still open so it does not
            // outlive the loop.
            if (state != null) {
                StreamManager.stopStream(state);
            }
        }).subscribeOn(Schedulers.io())
                .subscribe();

        // The spinner stays visible until result code 9 hides it.
        binding.progress.setVisibility(View.VISIBLE);
        // Each time the surface becomes available, a new loop and a new observer are added. The
        // observer disposes that loop at ON_STOP and removes itself, so it acts once.
        getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void stop() {
                disposable.dispose();
                getLifecycle().removeObserver(this);
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Lets the attacher recompute for the new surface size; without pinch support nothing
        // happens.
        if (zoomController != null) {
            zoomController.update();
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each time the view is created, stores 1 under a key built from the puid and resource
        // index. For puid abc and index 2 the key is STREA_NUMB_PREFIX_-abc-2.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putInt(String.format("%s-%s-%s", "STREA_NUMB_PREFIX_", puid, Integer.valueOf(this.resIndex)), 1)
                .apply();

        // Added here and removed in onDestroyView. The stream loop starts only once the surface
        // reports it is available.
        binding.surfaceView.addSurfaceTextureListener(this);
        binding.surfaceView.setOpaque(true);
        ImageView snap_thumb = (ImageView) getView().findViewById(R.id.live_video_snap_thumb);

        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.d("PlayFragment", String.format("onLayoutChange left:%d,top:%d,right:%d,bottom:%d->oldLeft:%d,oldTop:%d,oldRight:%d,oldBottom:%d",
                        left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                int targetWidth = right - left;
                int targetHeight = bottom - top;

                // Layout passes that keep the same size are ignored, and in landscape no resizing
                // is done.
                if ((targetWidth != oldRight - oldLeft) || (targetHeight != oldBottom - oldTop)) {
                    // size changed
                    if (!isLandscape()) {
                        // Resizes the root view passed to onViewCreated using the last video size;
                        // before any size report, adjustAspect returns at once.
                        updateLayout(view, targetWidth, targetHeight);
                    }
                }
            }
        };

        view.addOnLayoutChangeListener(layoutChangeListener);

        setupGestures(gestureType);

        // new Handler() binds to the calling thread's looper, so onReceiveResult runs on the main
        // thread, where touching the binding is allowed.
        resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                if (resultReceiver == null) {
                    return;
                }
                switch (resultCode) {
                    // Code 9 hides the spinner and then, having no break, also runs code 3's size
                    // refresh.
                    case 9: {
                        binding.progress.setVisibility(View.GONE);
                        if (!firstFrameShown) {
                            firstFrameShown = true;
                        }
                    }
                    // fall through to refresh the video size
                    case 3: {
                        videoWidth = binding.surfaceView.getVideoWidth();
                        videoHeight = binding.surfaceView.getVideoHeight();

                        // The attacher is dropped and rebuilt after each size report, so zoom
                        // handling starts from the new video size.
                        if (zoomController != null) {
                            zoomController.cleanup();
                        }

                        if (gestureType != 0) {
                            setupGestures(gestureType);
                        }
                    }
                    break;
                    case 1100: {
                        // Sets the stream id the loop uses on its next token request; missing keys
                        // read as 0.
                        cameraStreamNumber = resultData.getInt("key-camera-stream-number");
                        currentStreamId = resultData.getInt("key-current-playing-stream-id");
                    }
                    break;
                    // Codes 0 and 8 mark the stream paused and code 4 clears the mark; other codes
                    // are ignored.
                    case 0:
                    case 8:
                        paused = true;
                        break;
                    case 4:
                        paused = false;
                        break;
                }
            }
        };
    }

    protected void updateLayout(View view, int targetWidth, int targetHeight) {
        adjustAspect(view, targetWidth, targetHeight, videoWidth, videoHeight);
    }

    /**
     * Shared per activity through ViewModelProviders. The subject is package-visible so
     * PlayFragment can emit, while other code subscribes through getSubject. As a PublishSubject,
     * it passes taps only to subscribers present at that moment.
     */
    public static class PlayFragmentViewModel extends ViewModel {
        PublishSubject<Integer> subject = PublishSubject.create();

        public Observable<Integer> getSubject() {
            return subject;
        }
    }
}
