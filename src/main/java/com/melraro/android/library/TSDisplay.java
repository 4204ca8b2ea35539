/*
 * Loads the native TSDisplay library on first use. It exposes static calls to open it, bind a
 * surface of given size and format to a handle, draw ARGB frames, clear, release and close.
 */
package com.melraro.android.library;

public class TSDisplay {
	
	public static native int Open();	
	public static native long DeviceInit(Object surface, int w, int h, int format);	
	public static native int DrawAndPresentFrame(long hdl, byte[] argb);
	public static native int ClearScreen(long hdl, int color);
	public static native void ReleaseDevice(long hdl);
	public static native void Close();
	
	static{
		System.loadLibrary("TSDisplay");
	}

}
