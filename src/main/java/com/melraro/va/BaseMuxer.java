/*
 * Writes encoded video samples, and audio through a subclass, into a series of .mp4 files through
 * MediaMuxer2. setFormat stores the video format and, when hasAudio is set, the audio format, and
 * opens a file once the needed ones are present. writeSample drops everything until the first key
 * frame, cuts the codec config bytes off each key frame and writes track 0. After
 * maxFileDurationMs it closes the file and opens the next one at a key frame. If no audio format
 * arrives within a second of the first sample, audio is dropped for good. All public methods lock
 * on the instance.
 */
package com.melraro.va;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.melraro.va.libs.MediaMuxer2;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

import app.core.log.LogUtil;

public class BaseMuxer {
    private static final String TAG = "f";
    protected MediaMuxer2 muxer;
    protected boolean hasAudio;

    /**
     * Names the next file: index 0 gives prefix + ".mp4", then prefix + "1.mp4", prefix + "2.mp4"
     * and so on.
     */
    private int fileIndex = 0;
    /**
     * Time of the first writeSample, used only for the one-second audio wait; release does not
     * reset it.
     */
    private long startTime = 0;
    private MediaFormat videoFormat = null;
    private MediaFormat audioFormat = null;

    /**
     * Zero means waiting for a key frame. Otherwise it holds the elapsedRealtime of the current
     * file's first key frame, which drives rollover.
     */
    private long firstKeyFrameTime;
    /**
     * Byte count of csd-0 plus csd-1, which is cut from the front of every key frame sample.
     */
    private int codecConfigSize;

    final private String fileNamePrefix;
    /**
     * Compared against elapsedRealtime differences, so it is in milliseconds.
     */
    final private long maxFileDurationMs;

    public BaseMuxer(String fileName, long maxFileDuration, boolean hasAudio) {
        this.fileNamePrefix = fileName;
        this.maxFileDurationMs = maxFileDuration;
        this.hasAudio = hasAudio;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private MediaMuxer2 createMuxer() {
        MediaMuxer2 result;
        // Needs videoFormat set with a csd-0 buffer; csd-1 may be missing and then counts as
        // empty.
        boolean isHevc = TextUtils.equals(videoFormat.getString(MediaFormat.KEY_MIME), MediaFormat.MIMETYPE_VIDEO_HEVC);
        ByteBuffer sps = videoFormat.getByteBuffer("csd-0");
        ByteBuffer pps = videoFormat.getByteBuffer("csd-1");
        if (pps == null){
            pps = ByteBuffer.allocate(0);
        }

        byte[] csd = new byte[sps.capacity() + pps.capacity()];
        // clear() resets position to 0 and limit to capacity, so the whole buffer is copied
        // whatever an earlier reader left. Example: a 20-byte csd-0 and an 8-byte csd-1 give a
        // 28-byte csd and codecConfigSize 28.
        sps.clear();pps.clear();
        sps.get(csd, 0, sps.capacity());
        pps.get(csd, sps.capacity(), pps.capacity());

        codecConfigSize = csd.length;

        result = new MediaMuxer2();

        String name = fileNamePrefix;
        if (fileIndex == 0) {
            name = name + ".mp4";
        } else {
            name = name + fileIndex + ".mp4";
        }

        // The index advances before create, so a failed create still uses up the name.
        fileIndex++;

        // The codec argument is 1 for HEVC and 0 otherwise; sample rate and channel count are 0
        // without audio.
        int ret = result.create(
                name, isHevc ? 1 : 0,
                videoFormat.getInteger(MediaFormat.KEY_WIDTH),
                videoFormat.getInteger(MediaFormat.KEY_HEIGHT),
                csd,
                hasAudio ? audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0,
                hasAudio ? audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0);

        // A failed create is logged and no muxer is returned, so samples are dropped.
        if (ret != 0) {
            Log.e(TAG, "create Muxer2 error:" + ret);
            return null;
        }

        return result;
    }

    public synchronized void setFormat(MediaFormat format, boolean isVideo) {
        if (!isVideo && !hasAudio) {
            return;
        }

        if (isVideo) {
            videoFormat = format;
        } else {
            audioFormat = format;
        }

        // Whenever the needed formats are present, each call builds a new muxer and advances
        // fileIndex. Without audio that happens as soon as video arrives; with audio, once both
        // have arrived.
        if (hasAudio) {
            if (videoFormat != null && audioFormat != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    muxer = createMuxer();
                }
            }
        } else {
            if (videoFormat != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    muxer = createMuxer();
                }
            }
        }
    }

    public synchronized void writeSample(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (startTime == 0) {
            startTime = SystemClock.elapsedRealtime();
        }

        // With audio expected but its format missing, samples are dropped for the first 1000 ms.
        // After that audio stays off for this object's life and a video-only file is opened.
        if (hasAudio) { // has Audio
            if (audioFormat == null) {
                Log.i(TAG, String.format("pumpVideoStream but muxer is not start.ignore.."));
                if ((SystemClock.elapsedRealtime() - startTime) < 1000) {
                    return;
                }

                hasAudio = false;
                Log.w(TAG, "pumpVideoStream too long to wait audio stream.so ignore audio.");
                debugLog("pumpVideoStream too long to wait audio stream.so ignore audio.");

                if (videoFormat != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        muxer = createMuxer();
                    }
                } else {
                    LogUtil.warn("pumpVideoStream but VideoFormat is null");
                }
            }
        }

        if (muxer == null) {
            LogUtil.warn("pumpVideoStream but mMuxer is null");
            return;
        }

        // The sample carrying the key-frame flag passes on and is written; every earlier sample is
        // dropped.
        if (firstKeyFrameTime == 0) {
            debugLog("pumpVideoStream waiting key frame...");
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                debugLog("key frame!");
                firstKeyFrameTime = SystemClock.elapsedRealtime();
            }

            if (firstKeyFrameTime == 0) {
                return;
            }
        }

        // Codec config buffers and empty buffers are never written.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 &&
                bufferInfo.size != 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                // Example: a key frame at offset 0, size 5028, with codecConfigSize 28 becomes
                // offset 28, size 5000.
                bufferInfo.offset += codecConfigSize;
                bufferInfo.size -= codecConfigSize;
            }

            if (videoFormat == null) {
                throw new InvalidParameterException("muxer hasn't started");
            }

            // Copies just the frame's bytes, then leaves position and limit spanning that same
            // range for the caller.
            byte[] out = new byte[bufferInfo.size];
            byteBuf.clear();
            byteBuf.position(bufferInfo.offset);
            byteBuf.limit(bufferInfo.offset + bufferInfo.size);
            byteBuf.get(out, 0, bufferInfo.size);
            byteBuf.clear();
            byteBuf.position(bufferInfo.offset);
            byteBuf.limit(bufferInfo.offset + bufferInfo.size);
            // Track 0 is video; presentationTimeUs / 1000 turns microseconds into milliseconds.
            int result = muxer.writeFrame(0, out, 0, bufferInfo.size, bufferInfo.presentationTimeUs / 1000);
            if (result != 0) {
                Log.w(TAG, String.format("WriteFrame result error:%d", result));
            }
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.i(TAG, "BUFFER_FLAG_END_OF_STREAM received");
        }

        // check and create new record file.
        if ((SystemClock.elapsedRealtime() - firstKeyFrameTime) >= maxFileDurationMs &&
                (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 1) {
            // Zero makes the recursive call treat this key frame as the new file's first.
            firstKeyFrameTime = 0;
            // The sample was cut past the codec config above; restore it, so the re-entry cuts it
            // only once.
            bufferInfo.offset -= codecConfigSize;
            bufferInfo.size += codecConfigSize;
            Log.i(TAG, "record file reach expiration.create new file:" + fileIndex);
            debugLog("record file reach expiration.create new file:" + fileIndex);
            muxer.close();
            muxer = null;
            // Reopens the next file from the kept formats. The audio-path call runs only when
            // audio is on and the first call gave no muxer.
            setFormat(videoFormat, true);
            if (hasAudio && muxer == null) {
                setFormat(audioFormat, false);
            }
            // Writes this key frame into the new file. With a positive maxFileDurationMs, the
            // fresh firstKeyFrameTime keeps the recursion to one level.
            writeSample(byteBuf, bufferInfo);
        }
    }

    public synchronized void release() {
        // Formats are kept, so a later setFormat reopens a file, which again waits for a key
        // frame.
        firstKeyFrameTime = 0;
        if (muxer != null) {
            debugLog("release muxer");
            muxer.close();
            muxer = null;
        }
    }

    protected void debugLog(String fmt, Object... args) {
        // The string is formatted only when logging is on.
        if (LogUtil.enabled) {
            LogUtil.debug(String.format(fmt, args));
        }
    }
}
