// Part of the ExoPlayer r1 stand-in (not served): the player that ExoPlayer.Factory makes. It
// plays the Uri of its video renderer's ExtractorSampleSource with the platform's MediaPlayer,
// on the surface sent to that renderer, and reports states, video size, first frame and errors to
// the listeners as ExoPlayer does.
package com.google.android.exoplayer;

import android.media.MediaPlayer;
import android.os.SystemClock;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

final class PlatformPlayer implements ExoPlayer {

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private MediaCodecVideoTrackRenderer videoRenderer;
    private boolean playWhenReady;
    private int state = STATE_IDLE;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        for (TrackRenderer renderer : renderers) {
            if (renderer instanceof MediaCodecVideoTrackRenderer) {
                videoRenderer = (MediaCodecVideoTrackRenderer) renderer;
            }
        }
        if (videoRenderer == null || !(videoRenderer.source instanceof ExtractorSampleSource)) {
            fail(new ExoPlaybackException("no video renderer over an ExtractorSampleSource"), null);
            return;
        }
        final ExtractorSampleSource source = (ExtractorSampleSource) videoRenderer.source;
        final long startedMs = SystemClock.elapsedRealtime();
        mediaPlayer = new MediaPlayer();
        videoRenderer.attach(mediaPlayer);
        mediaPlayer.setOnPreparedListener(mp -> {
            videoRenderer.decoderInitialized(startedMs);
            // Goes straight from preparing to ready: unlike ExoPlayer, no buffering state is ever
            // reported.
            setState(STATE_READY);
            if (playWhenReady) {
                mp.start();
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> videoRenderer.videoSizeChanged(width, height));
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                videoRenderer.drawnToSurface();
            }
            return false;
        });
        mediaPlayer.setOnCompletionListener(mp -> setState(STATE_ENDED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra), source);
            return true;
        });
        try {
            mediaPlayer.setDataSource(videoRenderer.context, source.uri, source.requestHeaders());
            setState(STATE_PREPARING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(new ExoPlaybackException(e), source);
        }
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            fail(e, null);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && state == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        // Listeners hear both callbacks on every call, at once, even when the value is unchanged,
        // whereas ExoPlayer reports only a change and commits it later.
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
            listener.onPlayWhenReadyCommitted();
        }
    }

    @Override
    public void seekTo(long positionMs) {
        // A seek made before preparing finishes is dropped here, whereas ExoPlayer accepts a seek
        // while still preparing.
        if (mediaPlayer == null || (state != STATE_READY && state != STATE_ENDED)) {
            return;
        }
        mediaPlayer.seekTo((int) positionMs);
        if (state == STATE_ENDED) {
            // played to the end: seeking makes it ready to play again
            setState(STATE_READY);
            if (playWhenReady) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            videoRenderer.attach(null);
        }
        state = STATE_IDLE;
    }

    private void setState(int state) {
        this.state = state;
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void fail(ExoPlaybackException error, ExtractorSampleSource source) {
        if (source != null) {
            source.loadError(new IOException(error.getMessage(), error));
        }
        state = STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }
}
