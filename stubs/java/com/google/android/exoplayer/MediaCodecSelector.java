// Stand-in for com.google.android.exoplayer.MediaCodecSelector of ExoPlayer r1 (not served): the
// choice of decoder; the stand-in player leaves it to the platform's MediaPlayer.
package com.google.android.exoplayer;

public class MediaCodecSelector {

    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
