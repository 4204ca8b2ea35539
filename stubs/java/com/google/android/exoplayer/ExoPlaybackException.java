// Stand-in for com.google.android.exoplayer.ExoPlaybackException of ExoPlayer r1 (not served): a
// failure of playback.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
