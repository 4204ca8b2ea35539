/*
 * Wraps a native audio decoder handle: create() stores the handle the native Create writes into a
 * one-element array, decode() passes that handle on every call, and close() frees it only when
 * non-zero and then zeroes it, so repeat closes do nothing.
 */
package com.melraro.android.library;

public class AudioDecoder {
	private long mHandler;

	static{
		// Runs the native Startup when the class is loaded, before any instance can call create().
		Startup();
	}
	
	private static native void Create(long []ret);
	
	private static native int Decode(long h, byte[] data, int szDataLen, int nFmt, short[] out, int nPos, int[] res);

    private static native void Close(long handler);
    
    public static native void Startup();
    
    public static native void Cleanup();
	
	public void create(){
		long[] ret = new long[1];
		Create(ret);
		mHandler = ret[0];
	}
	
	public int decode(byte[] data, int szDataLen, int nFmt, short[] out, int nPos, int[] res){
		return Decode(mHandler, data, szDataLen, nFmt ,out, nPos, res);
	}

    public void close(){
        if(mHandler!=0){
            Close(mHandler);
            mHandler = 0;
        }
    }
}
