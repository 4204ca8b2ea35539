/*
 * Static helpers around the native MC connection calls, plus hex and MD5 helpers. llMC_Create
 * makes a connection handle to a local endpoint with a fixed account and the MD5 digest of an
 * empty string as its password. The other llMC_ methods forward that handle to MC, and MC_Delete
 * frees it.
 */
package com.melraro.android.library;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LiteIVAD {
	
	public static void MC_Delete(long h){
		com.melraro.android.library.MC.Delete(h); 
	}
	
	public static String byteArray2String(byte[] byte_array)
	{
		if(byte_array.length!=16){
			throw new RuntimeException("数组长度不为16"+byte_array.length);
		}

		// String.format takes Object varargs, so the bytes are boxed into a Byte[] that serves as
		// the argument array. %02X prints a negative byte as unsigned, so (byte)0xAB gives "AB".
		Byte[] Bwrapped = new Byte[16];
		for(int i=0; i<16; i++){
			Bwrapped[i] = byte_array[i];
		}
		String szRet;
		szRet = String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
						Bwrapped);
		return szRet;
	}
	public static byte[] string2ByteArray(String szKey)
	{
		int len = szKey.length();
		
		if(len!=32){
			throw new RuntimeException("字符串长度不不等于32?"+len);
		}
		byte[] key = new byte[16];
		String szTmp;
		// Each two-character slice gives one byte. For example, characters 2 and 3 being "7F" make
		// key[1] = 127. A non-hex pair throws NumberFormatException.
		for(int i=0; i<16; i++){
			szTmp = szKey.substring(i*2, i*2+2);
			// 按无符号解析，以接受 80-FF 的字节
			key[i] = (byte) Integer.parseInt(szTmp, 16);
		}
		return key;
	}
	public static final byte[] encrypt(byte[] source)
	{
        MessageDigest md = null;   
        try {   
            md = MessageDigest.getInstance("MD5");   
        } catch (NoSuchAlgorithmException e1) {   
            // If the platform has no MD5, this returns null instead of a digest, and llMC_Create
            // would pass that null on to MC.llCreate.
            return null;   
        }           
        md.update(source);   
		return md.digest(); 
	}

	public static int llMC_Create(long[] h)
	{
		String m_szUser = "admin";
		byte[] m_szPass = encrypt("".getBytes());
		String m_szIVAIP = "127.0.0.1";
		int     m_nPort = 8866;
		// The result code and the handle written into h[0] both come straight from MC.llCreate.
		int iRet = MC.llCreate(m_szIVAIP, m_nPort, m_szUser, m_szPass, "", "", "", "", 0, 0, "", h);
		return iRet;
	}
	/*
		llGetConnectStatus: 查询与IVAD连接状态接口

		void *h:				连接实例句柄
		

		返回值:      			-1---连接不可用
								0---正在连接
								1---已连接成功
								2---已断开
	*/
	public static int llMC_GetConnectStatus(long h)
	{
		return MC.llGetConnectStatus(h);
	}
	/*
		llRecvNotify: 取得一条通知消息
		char *szSrcID        : 消息发送方的编号。为空则不返回。
		char *szCiphertext   : 密文。
		char *szPlaintext    : 明文。
		
		返回值: 0---无消息
				1---有消息
				-1--断开连接
	*/
	public static int llMC_RecvNotify(long h, String[] szText)
	{
		// The notify type that MC.llRecvNotifyEx fills in is dropped, so callers only see the text
		// in szText.
		int[] type = new int[1];
		return MC.llRecvNotifyEx(h, type, szText);
	}
	/*
		llSendRequest: 发送一条请求消息
	*/
	public static int llMC_SendRequest(long h, int eMsgType, String szCMD, String szDescription, int[] nTransID)
	{
		// Narrows eMsgType to a byte, so values above 255 lose their high bits. It also passes 0
		// as the crypt flag.
		return MC.llSendRequestCrypt(h, (byte)eMsgType, szCMD, szDescription, nTransID,0);
	}
	/*
		llRecvResponse: 取得一条应答消息
		返回值: 0---无消息
				1---有消息
				-1--断开连接
	*/
	public static int llMC_RecvResponse(long h, int nTransID, String[] szText)
	{
		return MC.llRecvResponse(h, nTransID, szText);
	}

	/*
		llRun: 底层执行
	*/
	public static int llMC_Run(long h)
	{
		return MC.llRun(h);
	}
}
