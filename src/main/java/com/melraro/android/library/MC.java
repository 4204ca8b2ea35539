package com.melraro.android.library;

/**
 * Native bindings for the connection instance; h and pc are the handle set by llCreate.
 */
public class MC {
	//初始化
	public  static native 	int		Startup();
	public  static native 	void	Cleanup();
	//创建
	public static 	native 	int 	llCreate(String szServer, int nPort, String szUser, byte[] MD5Password, String szCUID, String szCUPassword, String szEPID, String szEPPassword,int eClientType, int nClientVersion, String szPlatFormID, long[] h);
	//删除
	public static 	native 	void  Delete(long h);
	//运行
	public static 	native 	int   llRun(long h);
	//取得IVAD连接状态
	public static 	native 	int   llGetConnectStatus(long h);

	/*
		llSendRequest: 发送一条请求消息
		MsgType & LiteIVAD_MSGTYPE eMsgType: 消息大类
		char *szCMD        : 命令
		char *szCiphertext : 密文
		unsigned int * nTransID     : 本条请求信息的编号。
		返回值: 0
				-1---连接错误或已断开
				-2---消息发送队列已满
	*/
	public static 	native 	int   llSendRequest(long pc, byte MsgType, String ID, String data, int[] transactionId);
	/**
	 * Like llSendRequest, with needCrypt passed as an extra int.
	 */
	public static 	native 	int   llSendRequestCrypt(long pc, byte MsgType, String ID, String data, int[] transactionId, int needCrypt);
	/*
		llSendRequestNoResponse: 发送一条不需要进行应答的请求消息
		MsgType & LiteIVAD_MSGTYPE eMsgType: 消息大类
		char *szCMD        : 命令
		char *szCiphertext : 密文
		返回值: 0
				-1---连接错误或已断开
				-2---消息发送队列已满
	*/
	public static 	native 	int   llSendRequestNoResponse(long pc, byte MsgType, String ID, String data);
	/**
	 * Like llSendRequestNoResponse, with needCrypt passed as an extra int.
	 */
	public static 	native 	int   llSendRequestNoResponseCrypt(long pc, byte MsgType, String ID, String data, int needCrypt);
	
	/*
		llRecvResponse: 取得一条应答消息
		unsigned int nTransID          : 要取得应答的请求消息的编号
		char *szErrorCode  : 返回错误码，成功时返回0。
		char *szMessage    : 返回消息内容。错误时为错误信息，否则为事件描述信息。
		返回值: 0---无消息
				1---有消息
				-1--断开连接
	*/
	public static 	native 	int   llRecvResponse(long pc, int transactionId, String[] to);
	
	/*
		llRecvNotify: 取得一条消息
		char *szCMD          : 消息命令。为空则不返回。
		char *szCiphertext   : 密文。为空则不返回。
		char *szPlaintext    : 明文。为空则不返回。
		返回值: 0---无消息
				1---有消息
				-1--断开连接
	*/
	public static 	native 	int   llRecvNotify(long pc, String[] notification);
	
	/*
		llSetRequestTimeOut: 设置请求的超时时间
	*/
	public static 	native 	void  llSetRequestTimeOut(long pc, int nTimeOut);
	/*
		llCancelResponse: 取消获取指定消息的应答消息
		unsigned int nTransID     : 要取得应答的请求消息的编号。若有多个相同编号的消息，则全部删除。
	*/
	public static 	native 	void  llCancelResponse(long pc, int nTransID);
	/*
		llSetMaxSendListLen: 设置发送消息的队列的最大值。
		unsigned int nLen     : 队列最大值
	*/
	public static 	native 	void llSetMaxSendListLen(long pc, int nLen);

	/*
		llRecvResponseNoTransID: 取得一条应答消息，并返回其请求编号
	*/
	public static 	native 	int   llRecvResponseNoTransID(long pc, int[] transactionId, String[] to);

	/*
		llGetCUID: 查询本实例的用户帐号
		void *pc:				实例句柄
		char *szUser:			返回用户帐号
		int *nLen:				szUser有效字节长度

		返回值:      			1---获取成功
								0---未获取
								-1---参数错误
	*/
	public static 	native 	int   llGetCUID(long pc, String[] szUser);
	/*
		llGetEPID: 查询本实例的终端帐号
		void *pc:				实例句柄
		char *szEPID:			返回终端帐号
		int *nLen:				szEPID有效字节长度

		返回值:      			1---获取成功
								0---未获取
								-1---参数错误
	*/
	public static 	native 	int   llGetEPID(long pc, String[] szEPID);
	/*
		llGetIsPlatform: 查询本实例是否平台。
		void *pc:				实例句柄
		bool *pIsPlatform:		是否平台实例
		返回值:      			0---获取成功
								其它---参数错误
	*/
	public static 	native 	int   llGetIsPlatform(long pc, boolean[] IsPlatform);
	/*
		llGetUserIndex: 查询本实例的用户索引。
		void *pc:				实例句柄
		返回值:      			0---获取成功
								其它---参数错误
	*/
	public static 	native 	int   llGetUserIndex(long pc, int[] userIndex);
	/*
		llGetPriority: 查询本实例与IVA连接时被分配的优先级。
		void *pc:				实例句柄
		unsigned int *nPriority: 优先级
		返回值:      			0---获取成功
								其它---参数错误
	*/
	public static 	native 	int   llGetPriority(long pc, int[] userPriority);
	
	/*
		llRecvNotifyEx: 取得一条消息
		char *szNotifyType   : 消息类型,为1时，即平台发往UA的GPS.PU.UASta消息。
		char *szCiphertext   : 密文。为空则不返回。
		char *szPlaintext    : 明文。为空则不返回。
		返回值: 0---无消息
				1---有消息
				-1--断开连接
	*/
	public static 	native 	int	llRecvNotifyEx(long pc, int[] notifyType, String[] notification);
	// 取得dns解析状态
	// 返回值 : 0 暂未解析成功  1已经解析成功
	public static 	native 	int GetDNSStatus(long pc);
	
}
