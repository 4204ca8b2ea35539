package com.melraro.android.library;

import java.nio.ByteBuffer;

/**
 * Default frame source hooks; every method returns a fixed answer and never touches the buffer, so
 * behaviour comes from overriding them.
 */
public class ViShare
{
	/**
	 * Frame description returned by the hooks; the caller reads width, height and format to know
	 * how much of the buffer holds pixels.
	 */
	public static class ImageData
	{
		/**
		 * 宽
		 */
		public int width;
		/**
		 * 高
		 */
		public int height;
		/**
		 * 像素格式:0 无;1 YV12;2 RGB_24;3 GBRA;4 YUV422_UYVY;5 YUV422_VYUY;6 YUV422_YUYV;7 YUV422_YVYU;
		 * 8 YUV420_I420;9 YUV420_YV12;10 YUV420_NV12;11 YUV420_NV21;12 GRAY8;13 BGR555;14 BGR565  
		 */
		public int format;
		/**
		 * 时间戳
		 */
		public long timeStampUs;
		
		/**
		 * Plain field copy with no range checks; format is expected to be one of the codes listed
		 * above.
		 */
		public ImageData(int width, int height, int format, long timeStampUs)
		{
			super();
			this.width = width;
			this.height = height;
			this.format = format;
			this.timeStampUs = timeStampUs;
		}
	}

	/**
	 * 选择流。<br>
	 * 是否使用普通流，还是高清流。
	 * @param channel 通道号
	 * @param type 流类型。0 普通流。1 高清流
	 * @return 返回真正可用的流。<br>0一般流。1高清流<br>-1不允许使用
	 */
	public int onSelectStreamType(int channel, int type)
	{
		// Always picks the normal stream, whatever type was requested; -1 is never returned here.
		return 0;
	}

	/**
	 * 调用得到当前帧图像的YUV数据时用到，设置YUV的Buffer前请先使用
	 * 							onSelectStreamType设置为普通流
	 * @param channel 通道号
	 * @param buffer YUV的Buffer
	 * @return	返回帧图像的相关数据<br>
	 * 			注意：YUV的缓冲区的大小一定要大于图像的实际大小。
	 */
	public ImageData onGetFrameYUV(int channel, ByteBuffer buffer)
	{
		// Reports a 320x240 frame with format 10 from the listed codes; the timestamp is
		// wall-clock milliseconds times 1000, for example 1500 ms gives 1500000 us.
		return new ImageData(320, 240,
				10, System.currentTimeMillis() * 1000);
	}
	
	/**
	 * 调用得到当前帧图像的RGB数据时用到.<br>
	 * 设置GRB的Buffer前请先使用onSelectStreamType设置为普通流
	 * @param width    RGB的宽度
	 * @param height   RGB的高度
	 * @param buffer   RGB的Buffer
	 * @return 返回帧图像的相关数据<br>
	 *             注意：RGB的缓冲区的大小一定要大于图像的实际大小。
	 */
	public ImageData onGetFrameRGB(int width, int height, ByteBuffer buffer)
	{
		// Ignores the requested width and height and always reports 160x120 with format 8.
		return new ImageData(160, 120, 8, System.currentTimeMillis() * 1000);
	}

	/**
	 * 调用得到当前帧图像的RGB数据时用到。<br>是高清设备专用。<br>设置GRB的Buffer前请先使用onSelectStreamType指定是高清还是普通流
	 * @param channel 通道号
	 * @param type 流类型
	 * @param width RGB的宽度
	 * @param height RGB的高度
	 * @param buffer RGB的缓冲区
	 * @param buffer2 RGB的Debug缓冲区
	 * @return	返回帧图像的相关数据
	 */
	public ImageData onGetFrameRGB2(int channel, int type, int width, int height, ByteBuffer buffer, ByteBuffer buffer2)
	{
		// Same fixed answer as onGetFrameRGB; channel, type and both buffers are ignored.
		return new ImageData(160, 120, 8, System.currentTimeMillis() * 1000);
	}
}
