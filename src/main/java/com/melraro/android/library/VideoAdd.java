/*
 * Wraps native entry points from the TSDisplay library, which the static block loads when the
 * class is initialised. The constructor calls Init2 with the font path and name, ignoring its
 * status, and stores the handle from CreateRegion. addText passes a YUV byte array and text to
 * native code and turns any nonzero status into an IllegalStateException. The static Init guards
 * Init2 with a shared flag, but the constructor calls Init2 directly and so bypasses that flag.
 */
package com.melraro.android.library;

public class VideoAdd {
	/**
	 * Shared by every caller of Init, and only Init sets it.
	 */
	private static boolean inited = false;
	private long hRegion = 0;

	public VideoAdd(String fontDir, String fontName) {
		Init2(fontDir, fontName);
		hRegion = CreateRegion();
	}

	private native int addTextToRegion(byte[] pYUV, int width, int height, int x, int y, int bAdd, String szName);

	public void addText(byte[] pYUV, int width, int height, int x, int y, boolean bAdd, String szName) {
		// The native signature takes an int, so true becomes 1 and false becomes 0.
		int result = addTextToRegion(pYUV, width, height, x, y, bAdd ? 1 : 0, szName);
		if (result != 0) {
			throw new IllegalStateException(String.format("addTextToRegion return :%d", result));
		}
	}

	static {
		// This must run before any native method here is called. If the library is missing, class
		// initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("TSDisplay");
	}

	private static native int Init2(String szPath, String szFontFile);

	public static int Init(String szPath, String szFontFile) {

		// Calls reach native code until one succeeds; after that they return 0, because inited
		// is set only when Init2 returns 0.
		if (inited) {
			return 0;
		}

		int result = Init2(szPath, szFontFile);
		if (result == 0) {
			inited = true;
		}

		return result;
	}

	@Deprecated
	public static native void Deinit();

	@Deprecated
	public static native void AddText(long hRegion, int x, int y, String text, int show);

	@Deprecated
	public static native long CreateRegion();

	@Deprecated
	public static native void CloseRegion(long hRegion);

	@Deprecated
	private static native int FrameAdd(byte[] pInData, byte[] pOutData, int nWidth, int lHeight, int nFlags,
			int lRotate);

	@Deprecated
	public static native int FrameAdd2(byte[] pYUV, int width, int height);
	public static final native String GetDevID();
	public static final native int InitAuth(String szUserName, String szPassword, String szIP, String szDevID, String szPassport, String szSN);
	public static final native int GetDevID2(String[] szSN);
	public static final native int StartAuth(String szPassport, String szSN);
	public static final native int GetAuthStatus();
}
