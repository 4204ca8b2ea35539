/*
 * Wraps a native audio decoder held as a long handle, loading its library when the class
 * initialises. open has native create write the handle into a one-element array. decodeFrame
 * passes it with the input and output buffers. release closes it and zeroes it, so a second
 * release does nothing.
 */
package com.melraro.va.libs;

public class TSAudioDecoder {
    static {
        System.loadLibrary("TSMedia");
    }

    private long nativeHandle;

    public TSAudioDecoder() {

    }

    public void release() {
        if (nativeHandle != 0){
            close(nativeHandle);
            nativeHandle = 0;
        }
    }

    public void open() {
        long[] handle = new long[1];

        create(handle);

        this.nativeHandle = handle[0];
    }

    /**
     * Before open or after release the handle passed is 0.
     */
    public int decodeFrame(byte[] pInFrame, int offset, int nInLength, short[] pSoundRev, int nSoundOffset, int[] pInfo) {
        return decode(nativeHandle, pInFrame, offset, nInLength, pSoundRev, nSoundOffset, pInfo);
    }

    private native static void create(long[] pDecoder);

    private native static void close(long decoder);

    private native static int decode(long decoder, byte[] pInFrame, int offset, int nInLength, short[] pSoundRev, int nSoundOffset, int[] pInfo);
}
