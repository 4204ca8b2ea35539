// Stand-in for com.google.android.exoplayer.TrackRenderer of ExoPlayer r1 (not served): a
// renderer of one track, given to ExoPlayer.prepare.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
