package com.melraro.va;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Records a stream into an MP4 file through AacMuxer: the video frames as they are received,
 * their leading parameter sets being the codec config, and an AAC track encoded from the decoded
 * PCM. Opened detached, the recording is video only. Streams of one device channel share one
 * recorder; its owner closes it.
 */
@TargetApi(16)
public class Mp4Recorder {
    private static final String TAG = "Mp4Recorder";
    /** Received video frames start with a 40-byte header; width and height are at bytes 12 and 14. */
    private static final int VIDEO_HEADER_SIZE = 40;

    private AacMuxer muxer;
    private StreamManager.StreamState owner;
    private boolean hasAudio;
    private boolean videoFormatSet;
    private MediaCodec audioEncoder;
    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

    /**
     * Returns 0, or -1 when the file's folder can't be written. The first file is fileName itself
     * (AacMuxer appends ".mp4" to the prefix).
     */
    public int open(String fileName, boolean detached) {
        File dir = new File(fileName).getAbsoluteFile().getParentFile();
        if (dir == null || !dir.isDirectory() || !dir.canWrite()) {
            Log.w(TAG, "can't write into " + dir);
            return -1;
        }
        String prefix = fileName.endsWith(".mp4") ? fileName.substring(0, fileName.length() - 4) : fileName;
        hasAudio = !detached;
        muxer = new AacMuxer(prefix, Long.MAX_VALUE, hasAudio);
        return 0;
    }

    public void setOwner(StreamManager.StreamState owner) {
        this.owner = owner;
    }

    public StreamManager.StreamState getOwner() {
        return owner;
    }

    /**
     * data[offset, offset + length) is a received video frame, header included; timestamp in ms.
     * Frames before the first key frame are dropped.
     */
    public synchronized void writeVideoFrame(byte[] data, int offset, int length, long timestamp) {
        if (muxer == null || length <= VIDEO_HEADER_SIZE) {
            return;
        }
        boolean hevc = data[offset + 28] == 0x06 || data[offset + 28] == 0x07;
        int start = offset + VIDEO_HEADER_SIZE;
        int size = length - VIDEO_HEADER_SIZE;
        int configSize = paramSetsSize(data, start, size, hevc);
        if (!videoFormatSet) {
            if (configSize == 0) {
                return;
            }
            ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            MediaFormat format = MediaFormat.createVideoFormat(
                    hevc ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC,
                    header.getShort(offset + 12), header.getShort(offset + 14));
            format.setByteBuffer("csd-0", ByteBuffer.wrap(Arrays.copyOfRange(data, start, start + configSize)));
            muxer.setFormat(format, true);
            videoFormatSet = true;
        }
        videoInfo.set(start, size, timestamp * 1000, configSize > 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        muxer.writeSample(ByteBuffer.wrap(data), videoInfo);
    }

    /**
     * Sets up the AAC encoder for the PCM to come, once.
     */
    public synchronized void setAudioFormat(int sampleRate, int channels) {
        if (muxer == null || !hasAudio || audioEncoder != null) {
            return;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
        MediaCodec encoder = null;
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            audioEncoder = encoder;
            muxer.setFormat(format, false);
        } catch (IOException | RuntimeException e) {
            if (encoder != null) {
                encoder.release();
                audioEncoder = null;
            }
            // without an encoder the muxer gives up waiting for audio and records video only
            Log.w(TAG, "no AAC encoder", e);
            hasAudio = false;
        }
    }

    /**
     * 16-bit PCM in the format given to setAudioFormat; timestamp in ms.
     */
    public synchronized void writeAudioPcm(byte[] pcm, int length, long timestamp) {
        MediaCodec encoder = audioEncoder;
        if (encoder == null) {
            return;
        }
        int in = encoder.dequeueInputBuffer(10000);
        if (in >= 0) {
            ByteBuffer buf = encoder.getInputBuffers()[in];
            buf.clear();
            int n = Math.min(length, buf.remaining());
            buf.put(pcm, 0, n);
            encoder.queueInputBuffer(in, 0, n, timestamp * 1000, 0);
        }
        int out;
        while ((out = encoder.dequeueOutputBuffer(audioInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (out < 0) {
                continue; // output format or buffers changed
            }
            if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && audioInfo.size > 0) {
                byte[] frame = new byte[audioInfo.size];
                ByteBuffer buf = encoder.getOutputBuffers()[out];
                buf.position(audioInfo.offset);
                buf.get(frame);
                muxer.writeAudioFrame(frame, 0, frame.length, audioInfo.presentationTimeUs);
            }
            encoder.releaseOutputBuffer(out, false);
        }
    }

    /**
     * The received audio frames are not written: the audio track is AAC encoded from the decoded
     * PCM (writeAudioPcm).
     */
    public void writeAudioFrame(byte[] data, int offset, int length, long timestamp) {
    }

    public synchronized void close() {
        if (audioEncoder != null) {
            try {
                audioEncoder.stop();
                audioEncoder.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "releasing the encoder", e);
            }
            audioEncoder = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Length of the parameter sets (AVC SPS/PPS, HEVC VPS/SPS/PPS) that open a key frame's
     * Annex B data, start codes included; 0 when the frame opens with something else.
     */
    private static int paramSetsSize(byte[] d, int start, int size, boolean hevc) {
        int end = start + size;
        for (int i = start; i + 3 < end; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                int type = hevc ? (d[i + 3] >> 1) & 0x3f : d[i + 3] & 0x1f;
                if (hevc ? type < 32 || type > 34 : type != 7 && type != 8) {
                    return (i > start && d[i - 1] == 0 ? i - 1 : i) - start;
                }
                i += 3;
            }
        }
        return 0;
    }
}
