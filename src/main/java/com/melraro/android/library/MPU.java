package com.melraro.android.library;

/**
 * Native bindings for the media client: audio, video, GPS, talk, and config.
 */
public class MPU {
	/**
	 * Message type values passed as eMsgType.
	 */
	public static final int MSGTYPE_NOTIFY = 0x03;
	public static final int MSGTYPE_INTELL = 0x05;
	
	/**
	 * GNSS type values.
	 */
	public static final int GNSSTYPE_NULL = 0x00;
	public static final int GNSSTYPE_BD = 0x01;
	public static final int GNSSTYPE_GPS = 0x02;
	public static final int GNSSTYPE_GNSS = 0x03;

	/**
	 * Values for SetVATransMode.
	 */
	public static final int VATRANSMODE_WIRED = 1;
	public static final int VATRANSMODE_WIRELESS = 2;
	public static final int VATRANSMODE_ADAPTIVE = 3;

	static {
		// Startup runs once when the class is first loaded.
		Startup();
	}
	
	/*
		Startup: 初始化
	*/
	public static  native int Startup();
	
	/*
		Cleanup: 清除
	*/
	public static  native void Cleanup();
	
	/*
		Create: 创建
		void* *pvHandle: CFreePlayAgent类指针初始化
		const char *cszIVAIP:       	IVAIP
		unsigned short nPort:       	IVAD端口
		const char *cszUser:        		IVAD账号
		cont char* cszPassword:		IVAD账号密码
		int eClientType:			客户端类型
		const char *cszCUID:        CU用户名
		const char *cszPassword:    CU密码
		const char *cszEPID:        终端Id
		const char *cszEPPassword:	终端密码
		const char *cszClientVersion:  客户端版本
		int nType:					类型
		返回值:           		0---成功
								其它---失败
	*/
	public static  native int Create(String cszIVAIP, short nPort, String cszUser,byte[] cszPassword, int eClientType, String cszCUID, String cszCUPassword, String cszEPID, String cszEPPassword, String cszClientVersion, int nType, long[] handles);

	/**
	 * Callbacks are registered per handle and per frame type or config type.
	 */
	public static  native void SetAudioCallback(long h, int eFT, MPUCallback callback);
	
	public static  native void SetVideoCallback(long h, int eFT, MPUCallback callback);
	//能力集回调函数
	public static  native void SetConfigCallback(long h, int eConfig, MPUCallback callback);
	public static  native void SetGPSCallback(long h, int type, MPUCallback callback);
	
	public static  native void SetReadAudioCallback(long h, int eFT, MPUCallback callback);
	/**
	 * nSpan is passed through to the native side unchanged.
	 */
	public static  native void SetInitTransBitrate(long h, int nSpan);
	
	/*
		SetAudioAlg: 设置音频编码算法
		void* h: CFreePlayAgent类指针初始化
		int AudioFmt : 编码器版本
	*/
	public static  native void SetAudioAlg(long h, int AudioFmt);
	
	/*
		Run: 客户端运行
		void* h: CFreePlayAgent类指针初始化
		返回值:           		0---成功
								其它---失败
	*/
	public static  native int Run(long h);

	/*
		ReadConfigValue: 读取配置函数
		void* h: CFreePlayAgent类指针初始化
		int nUserIndex :客户端索引号
		const char *cszField: 配置项
		返回值:           		配置值
	*/
	public static  native String ReadConfigValue(long  h, int nUserIndex, String cszField);
	
	/*	
		SetConfigValue: 修改配置函数
		void* h: CFreePlayAgent类指针初始化
		const char *cszField: 配置项
		char eOperand:  操作码
		const char *cszSection: 配置项(配套使用)
		const char *cszValue: 修改值
		返回值:           				0---成功
										其它---失败
	*/
	public static  native int 	SetConfigValue(long h, String cszField, int eOperand, String cszSection, String cszValue);

	/**
	 * The message type is passed as a Java char, not an int.
	 */
	public static  native int 	SendRequest(long h, char nMsgType, String cszCMD, String cszDescription, int[] pnTransID);
	/*
		RecvResponse: 接收请求
		void* h: CFreePlayAgent类指针初始化
		unsigned int nTransID: 请求应答标识
		char *szErrorCode: 返回给Controller的错误码
		char szMessage: 请求消息内容。
		返回值:           				1---成功
										-1---失败
	*/
	public static  native int 	RecvResponse(long h, int nTransID, String[] out);
	
	public static  native int		RecvNotify(long h, String[] dst);
	public static  native int 	SendNotify(long h, String szDescription, int eMsgType);
	public static  native int 	SendNotifyWithDst(long h, char cto, String szdst, String szDescription, int eMsgType);
	/**
	 * cEncID is passed as a Java char.
	 */
	public static  native int 	WriteAudioFrame(long h, int nLen, byte[] Data, int eFT, int nTS, int nID, char cEncID);
	public static  native int 	ReadAudioFrame(long h, byte[] Data, int nDataLen, int[] pnParam);
	public static  native int 	ReadAudioFrameWithHead(long h, byte[] Data, int nDataLen);
	/**
	 * pTimeStamp is passed by value as a long, so no timestamp can come back through it.
	 */
	public static  native int 		ReadAudioFrameTS(long h, byte[] Data, int nDataLen, int[] pnParam, long pTimeStamp);
	public static  native int 	ReadAudioFrameWithHeadTS(long h, byte[] Data, int nDataLen, long pTimeStamp);
	/*
		WriteVideoFrame: 写视频
		void* h: CFreePlayAgent类指针初始化
		int eFT: 视频编码类型
		char *szData: 视频帧数据
		unsigned int nLen: 视频帧数据长度
		int nWidth: 视频帧宽
		int nHeight: 视频帧高
		int nIttID: 视频帧间隔
		int nHeadLen: 视频帧头内容的长度
		int nDataLen: 视频帧数据内容的长度
		返回值:           				0---视频写成功
										-1---失败
	*/
	public static  native int 	WriteVideoFrame(long h, int eFT, byte[] szData, int nLen, int nWidth, int nHeight, int nIttID, int nHeadLen, int nDataLen);
	/**
	 * The encoded frame is passed with its header included.
	 */
	public static  native int 	WriteVideoFrameWithHead(long h, int eFT, byte[] Data, int nDataLen, int nWidth, int ingtID, int nReserved);
	/**
	 * nPort is a short, so ports above 32767 must be cast and arrive as negative Java values.
	 */
	public static  native int 	StartTalk(long h, String cszIVAIP, short nPort, String cszEPID);
	public static  native void 	StopTalk(long h);
	public static  native void 	EnableTalkSpeak(long h);
	public static  native void 	EnableTalkPlay(long h);
	public static  native void 	DisableTalkSpeak(long h);
	public static  native void 	DisableTalkPlay(long h);
	
	public static  native void	AddRes( long h, String szResType, String szResID, String szResName, int nResIndex );
	/**
	 * Releases the handle made by Create; the handle must not be used afterwards.
	 */
	public static  native void	Delete(long h);
	
	/*
		StartTeamTalk: 初始化组呼
		void* h: CFreePlayAgent类指针初始化
		const char *cszIVAIP : IVA IP
		unsigned short nPort: IVA 端口
		const char *cszEPID：终端ID
		返回值:           				0---成功
										-1---失败
	*/
	public static  native int 	StartTeamTalk(long h, String cszIVAIP, short nPort, String cszEPID);
	public static  native void 	StopTeamTalk(long h);
	public static  native void 	EnableTeamSpeak(long h);
	public static  native void 	EnableTeamSPlay(long h);
	public static  native void 	DisableTeamSpeak(long h);
	public static  native void 	DisableTeamPlay(long h);
	
	/*
		void SetVATransMode: 设置音视频传输码流的模式.
		void* h: CFreePlayAgent类指针初始化
		int mode: VATRANSMODE_*
	*/
	public static  native void SetVATransMode(long h, int mode);  //音视频传输码流的模式.

	/**
	 * Pushes one GPS fix to the native side.
	 */
	public static  native int   WriteGPSFrame(long h, double lat, double lon, double high, double speed, double direction, int status);
	public static  native void 	TeamTalkSectionEnd(long  h);
	public static  native void   StopVideo(long h, int nUserIndex);
	
	/*
		此回调函数代表向上层报告某些信息。
		nType 为信息类型，szSP，szDst为信息来源，
		szDesc为内容。
	*/
	public interface MPUCallback
	{
		int onControl( int nType, String szSP, int nRes, String szResID, int nParam, String szDesc, String[] szAnswer);
		void startAudio(int flag);
		void startVideo(int flag, int width, int height);
		void writeConfig(String str1, String str2);
		void talkDisconnect();
        void teamtalkDisconnect();
		void setBitrateFramerate(int bitrate, int framerate, int u32BitRateMode);
        void requestKeyframe(int u32GroupID);
        void startReadAudio();
        void startGPS();
		String readConfig(String str1, String str2);
	}

}
