/*
 * Loads two native libraries on class initialisation and declares native calls that create an
 * output file from video size, frame rate and audio config, write timestamped frames, and close.
 */
package com.melraro.va.libs;

public class MediaMuxer2 {

    static {
        System.loadLibrary("proffmpeg");
        System.loadLibrary("TSVideoDecoder");
    }


    public native int create(String strFileName, int videoWidth, int videoHeight, int videoFrameRate, byte[] audioConfig, int audioConfigLen, int encodeMode);

    public native int writeFrame(int handle, byte[] pBuffer, int nSize, int nOffset, long pts);

    public native void close();
}
