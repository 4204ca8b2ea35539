/*
 * Declares only static native methods and loads no library itself, so calls link only if a
 * matching native library has already been loaded elsewhere.
 */
package com.melraro.android.library;

public class VideoAdd2 {

	public static native int Init(String szPath, String szFontFile);

	public static native void Deinit();

	public static native void AddText(long hRegion, int x, int y, String text, int show);

	public static native long CreateRegion();

	public static native void CloseRegion(long hRegion);

	public static native int FrameAdd(byte[] pInData, byte[] pOutData, int nWidth, int lHeight, int nFlags,
			int lRotate);
}
