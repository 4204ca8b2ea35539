// Stand-in for com.google.android.exoplayer.MediaCodecVideoTrackRenderer of ExoPlayer r1 (not
// served): the video renderer. It takes the surface to draw on (message MSG_SET_SURFACE) and
// passes the decoder start, the video size and the first drawn frame to its listener on the event
// handler's thread.
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

/**
 * With no handler the event runs at once on the calling thread, unlike ExoPlayer, which sends no
 * event when it has no handler.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    final Context context;
    final SampleSource source;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private MediaPlayer mediaPlayer;
    private Surface surface;

    /**
     * videoScalingMode, allowedJoiningTimeMs and maxDroppedFrameCountToNotify are the platform
     * player's business in this stand-in.
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        this.context = context;
        this.source = source;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(surface);
            }
        }
    }

    void attach(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        if (mediaPlayer != null && surface != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    void decoderInitialized(final long startedMs) {
        final long now = SystemClock.elapsedRealtime();
        post(() -> eventListener.onDecoderInitialized("MediaPlayer", now, now - startedMs));
    }

    void videoSizeChanged(final int width, final int height) {
        // Rotation is fixed at 0 and pixel ratio at 1 here, whereas ExoPlayer takes both from the
        // track's format.
        post(() -> eventListener.onVideoSizeChanged(width, height, 0, 1f));
    }

    void drawnToSurface() {
        final Surface drawn = surface;
        post(() -> eventListener.onDrawnToSurface(drawn));
    }

    private void post(Runnable event) {
        if (eventListener == null) {
            return;
        }
        if (eventHandler != null) {
            eventHandler.post(event);
        } else {
            event.run();
        }
    }
}
