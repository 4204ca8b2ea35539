package com.melraro.android.library;

/**
 * Native bindings for searching devices on the network and configuring them.
 */
public class BCC {
    /**
     * Filled in by RecvSearchResult with one device per call.
     */
    public static class TBCCDevInfo
	{
		/*! 设备名称*/
        public String szName;
		/*! 型号*/
        public String szModel;
		/*! 
		MAC地址
		格式: xx-xx-xx-xx-xx-xx
		*/
        public String szMAC;
		/*! 
		IP地址
		格式: XXX.XXX.XXX.XXX
		*/
        public String szIP;
		/*! 
		子网掩码
		格式: XXX.XXX.XXX.XXX
		*/
        public String szMask;
		/*! 
		网关
		格式: XXX.XXX.XXX.XXX
		*/
        public String szGateway;
		/*! HTTP服务端口*/
        public int iPort;
		/*! 
		硬件版本号
		格式: DS-G-XX-XX-V1.0
		*/
        public String szHardVer;
		/*! 
		软件版本号
		格式: V2.0.1_131010
		*/
        public String szSoftVer;
		/*! 
		硬件类型
		格式: 01000010
		*/
        public String szHardType;
		/*! 
		授权类型
		I-----IMEI
		S-----SN
		*/
        public String szAuthType;
		/*! 授权状态 0------未授权 1------授权成功 2------授权失败*/
        public int iAuthStatus;
		/*! 机顶盒恢复出厂设置状态 0------正常 1------失败 2------成功*/
        public int iFactorySetting;
		/*! 服务器地址*/
        public String szID;
		/*! 机顶盒自定义数据*/
        public String szOEMData;
        /**
         * Integer flag for whether DHCP is enabled.
         */
        public int bDHCP;
        public String szPUID;
	}
    /*
                **********************************************
            * 
            1. 用于初始化BCC模块，与"Cleanup"成对使用。
             	     程序中可多次调用"Startup"，但仅第1次有效。
             		若返回失败，后续的BCC操作将不能进行，SDK使用者需额外处理。

            * 
            
            * 返回值：
            大于0: 	执行成功 
            等于0：	执行失败
            * 
            \ingroup appConfig
            */
     public static native int Startup();
    /*
        **********************************************
        * 
        1. 用于清理BCC模块。
        * 
        \ingroup appConfig
        */
    public static native void Cleanup();
    /*
        **********************************************
        * 
        1. 线程阻塞模式。
        2. 用于搜索终端，只需调用一次即可。
        *
        * 返回值：
        大于0: 	搜索到的终端个数 
        等于0：	执行失败
            
        \ingroup appConfig
        */
    public static native int SearchDev();
    /*
        **********************************************
        * 
        1. 线程阻塞模式。
        2. 用于接收搜索到的设备
        * 
        \param [out] pInfo		搜索到的终端信息
        
        * 返回值：
        大于0: 	接收到的终端个数 
        等于0：	执行失败或所有终端信息已被全部取完
        * 
        \ingroup appConfig
        */
    public static native int RecvSearchResult(TBCCDevInfo pInfo);
    /**
     * The device is addressed by szID in this and the following calls.
     */
    public static native int SetDevID(String szName, String szProxy, String szID);
    /**
     * Address strings use the dotted and dash formats given in TBCCDevInfo.
     */
    public static native int SetConfig(String szID, int iPort, String szMask, String szIP, String szGateway, String szMAC);

    /*
        * 进入恢复出厂模式
        */ 
    public static native int EnterNUMode(String szID);
    /**
     * Uses the same szID that identifies the device in SetDevID.
     */
    public static native int Restore(String szID);
    public static native int Reboot(String szID);

    // 授权
    public static native int SetAuthResult(String szID, String szAuthType, String szAuthResult, String szExtend0, String szExtend1, String szExtend2, String szExtend3, String szExtend4, String szExtend5, String szExtend6);
}
