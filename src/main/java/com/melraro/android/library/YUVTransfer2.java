package com.melraro.android.library;

/**
 * Same API as YUVTransfer but without a static loadLibrary, so the class only works once TSDisplay
 * has been loaded, for example by touching YUVTransfer.
 */
public class YUVTransfer2
{

	/**
	 * yuv 420 swapUV
	 *
	 * YYYYYYYY UVUVILIE
	 *
	 * =>
	 *
	 * YYYYYYYY VUVUILIL
	 */
	public static void yV12ToYUV420P(byte[] pDataInOut, int width, int height)
	{

		// Dispatches by name exactly like YUVTransfer.yV12ToYUV420P.
		callMethod("YV12ToYUV420P", null, pDataInOut, width, height);

	}

	/**
	 *
	 * * yuv 420 swap UV
	 * <p>
	 *
	 * YYYYYYYY UVUVILIE => YYYYYYYY VUVUILIL
	 */
	public static void nV21To420SP(byte[] pDataInOut, int width, int height)
	{

		// In-place swap of the interleaved chroma bytes; the luma plane is left as it is.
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
	 * Arguments go unchecked to the native routine named RotateByteMatrix.
	 */
	public static void rotateMatrix(byte[] in, int w, int h, int angle, int bytesPerPixel)
	{
		// Rotates the data held in the in array passed to the native routine.
		callMethod("RotateByteMatrix", null, in, w, h, angle, bytesPerPixel);
	}

	/**
	 * Same as rotateMatrix, but each element is treated as 16 bits.
	 */
	public static void rotateShortMatrix(byte[] in, int w, int h, int angle, int wordsPerPixel)
	{ // BytesPerPixel:2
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
	 *
	 * @param pBuf
	 *            像素矩阵
	 * @param w
	 *            宽
	 * @param h
	 *            高
	 * @param format 格式
	 *               1：RGB -> YUV
	 * 				 2：RGB -> HSV
	 * 				 3：YUV -> RGB
	 *               4：YUV -> HSV
	 *               5：HSV -> RGB
	 *               6：HSV -> YUV
	 *               7：RGB -> HSL
	 *               8：HSL -> RGB
	 *               9：RGB -> GRAY
	 *               10：YUV -> GRAY
	 *               11：XYZ -> RGB
	 *               12：RGB -> XYZ
	 *               13：RGB -> LAB
	 *               14：RGB -> YCbCr
	 *               15：YCbCr -> RGB
	 *               16：RGB -> GRAY2
	 * @description 此方法用于将图像在不同色彩空间之间进行转换
	 */
	public static native void yuvConvert(byte[] pBuf, int w, int h, int format);

	/**
	 * Generic native dispatcher; it relies on the same native symbol being available in the loaded
	 * library.
	 */
	private static native void callMethod(String name, Object[] resutls, Object... param);
}
