package com.melraro.android.library;

/**
 * Pixel helpers backed by TSDisplay; most work in place on the given array.
 */
public class YUVTransfer {

	static {
		System.loadLibrary("TSDisplay");
	}

	/**
	 * yuv 420 swapUV
	 * 
	 * YYYYYYYY UVUVILIE
	 * 
	 * =>
	 * 
	 * YYYYYYYY VUVUILIL
	 */
	public static void yV12ToYUV420P(byte[] pDataInOut, int width, int height) {

		// Runs through the generic native dispatcher by name; a wrong name or argument count only
		// shows up at run time.
		callMethod("YV12ToYUV420P", null, pDataInOut, width, height);

	}

	/**
	 * 
	 * * yuv 420 swap UV
	 * <p>
	 * 
	 * YYYYYYYY UVUVILIE => YYYYYYYY VUVUILIL
	 */
	public static void nV21To420SP(byte[] pDataInOut, int width, int height) {

		// In-place UV swap; the array must hold the full semi-planar frame for width x height.
		callMethod("NV21To420SP", null, pDataInOut, width, height);

	}

	/**
	 * 
	 * @param pBuf
	 *            像素矩阵
	 * @param w
	 *            宽
	 * @param h
	 *            高
	 * @param mode
	 *            转换的格式,如：1 RGB -> YUV、2 RGB -> HSV、3 YUV -> RGB、4 YUV -> HSV、5
	 *            HSV -> RGB、6 HSV -> YUV、7 RGB -> HSL、8 HSL -> RGB、9 RGB -> GRAY、10
	 *            YUV -> GRAY、11 XYZ -> RGB、12 RGB -> XYZ、13 RGB -> LAB、14 RGB ->
	 *            YCbCr、15 YCbCr -> RGB。
	 */
	public static native void yuvConvert(byte[] pBuf, int w, int h, int mode);

	/**
	 * 
	 * @param pSrcBuf
	 *            像素矩阵
	 * @param pDestBuf
	 *            目标矩阵
	 * @param srcWidth
	 *            宽
	 * @param srcHeight
	 *            高
	 * @param flag
	 *            1=等比缩小保持原图宽高比 0是完整缩放
	 */
	public static native void yuvColip(byte[] pSrcBuf, byte[] pDestBuf, int srcWidth, int srcHeight, int destWidth,
			int destHeight, int flag);

	/**
	 * 
	 * @param pBuf
	 *            像素矩阵
	 * @param w
	 *            宽
	 * @param h
	 *            高
	 * @param m
	 *            镜像方向：0：水平； 1：垂直； 2：水平垂直；。
	 */
	public static native void yuvMirror(byte[] pBuf, int w, int h, int m);

	/**
	 * 
	 * @param pBuf
	 *            像素矩阵
	 * @param w
	 *            宽
	 * @param h
	 *            高
	 * @param m
	 *            镜像方向: 0：顺时针90度; 1：顺时针180度; 2：顺时针270度。
	 */
	public static native void yuvUpset(byte[] pBuf, int w, int h, int m);

	/**
	 * angle and bytesPerPixel are boxed into the varargs array and passed unchecked.
	 */
	public static void rotateMatrix(byte[] in, int w, int h, int angle, int bytesPerPixel) {
		callMethod("RotateByteMatrix", null, in, w, h, angle, bytesPerPixel);
	}

	/**
	 * Same as rotateMatrix but addresses the data as 16-bit units.
	 */
	public static void rotateShortMatrix(byte[] in, int w, int h, int angle, int wordsPerPixel) { // BytesPerPixel:2
		callMethod("RotateShortMatrix", null, in, w, h, angle, wordsPerPixel);
	}

	/**
	 * 
	 * @param pSrcBuf
	 *            像素矩阵
	 * @param pDestBuf
	 *            目标矩阵
	 * @param w
	 *            原宽
	 * @param h
	 *            原高
	 * @param k1
	 *            缩小的比例 0 行
	 * @param k2
	 *            缩小的比例 0
	 */
	public static native void yuvCollapse(byte[] pSrcBuf, byte[] pDestBuf, int w, int h, int k1, int k2);

	/**
	 * Generic native entry point; name selects the routine and param carries its arguments in
	 * order, and every caller here passes results as null.
	 */
	private static native void callMethod(String name, Object[] resutls, Object... param);
}
