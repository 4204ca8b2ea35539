/*
 * Writes AAC audio frames as track 1 of the MediaMuxer2 that BaseMuxer opens, while video goes to
 * track 0. Both paths lock on the same instance.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.util.Log;

@TargetApi(16)
public class AacMuxer extends BaseMuxer {

    public AacMuxer(String fileName, long maxFileDuration, boolean hasAudio) {
        super(fileName, maxFileDuration, hasAudio);
    }


    public synchronized void writeAudioFrame(byte[] data, int offset, int size, long time) {
        if (!hasAudio) {
            Log.e("TSAACMuxer", "No Audio, this method should not run here!!!");
            return;
        }

        // The muxer is null until the formats are complete, after release, or after a failed
        // create. In those cases the frame is dropped without a log.
        if (muxer != null) {
            int result = muxer.writeFrame(1, data, offset, size, time / 1000);
            if (result != 0) {
                Log.w("TSAACMuxer", String.format("WriteFrame result error:%d", result));
            }
        }
    }
}
