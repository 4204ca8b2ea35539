package com.melraro.va.libs;

import android.view.Surface;

import com.melraro.va.FrameData;

/**
 * Software video decoder over the native TSVideoDecoder library, used when the hardware codec is
 * not allowed or fails.
 */
public class VideoDecoder {
    static {
        System.loadLibrary("TSVideoDecoder");
    }

    private static native long open(Surface surface, int codecType);

    /**
     * Decodes data[offset, offset + length) and writes the picture's width and height into
     * dims; returns 0 once a picture size is known.
     */
    private static native int decode(long handle, byte[] data, int offset, int length, int[] dims);

    private static native void close(long handle);

    /**
     * One decoding run: setup, then decode frame after frame, then close.
     */
    public static class Session {
        private long handle;

        public void setup(Surface surface, int codecType) {
            handle = open(surface, codecType);
        }

        public int decode(FrameData frame, int[] dims) {
            return VideoDecoder.decode(handle, frame.data, frame.offset, frame.length, dims);
        }

        public void close() {
            if (handle != 0) {
                VideoDecoder.close(handle);
                handle = 0;
            }
        }
    }
}
