package com.melraro.va.libs;

/**
 * Wraps a native audio encoder held as a long handle, loading its library when the class
 * initialises. open has native create, given encoderIndex, write the handle into a one-element
 * array. encodeFrame passes it with the PCM and output buffers. release closes it and zeroes it,
 * so a second release does nothing.
 */
public class TSAudioEncoder {
    static {
        System.loadLibrary("TSMedia");
    }

    private long nativeHandle;

    public TSAudioEncoder() {

    }

    public void release() {
        if (nativeHandle != 0){
            close(nativeHandle);
            nativeHandle = 0;
        }
    }

    public void open(int encoderIndex) {
        long[] handle = new long[1];

        create(encoderIndex,handle);

        this.nativeHandle = handle[0];
    }

    /**
     * Before open or after release the handle passed is 0.
     */
    public int encodeFrame(short[] pRawFrame, int offset, int nPCMLen, byte[] pEnc, int nOutSize, int[] pInfo) {
        return encode(nativeHandle, pRawFrame, offset, nPCMLen, pEnc, nOutSize, pInfo);
    }

    private native static void create(int encoderIndex,long[] pEncoder);

    private native static void close(long decoder);

    private native static int encode(long decoder, short[] pRawFrame, int offset, int nPCMLen, byte[] pEnc, int nOutSize,int[]pInfo);
}
