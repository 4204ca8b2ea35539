/*
 * Loads the native FTD library on first use of the class and exposes its static native start and
 * stop calls.
 */
package com.melraro.android.library;

public class FTD {

    static{
        System.loadLibrary("FTD");
	}
 
    /*
        **********************************************
        * 
        1. 应用程序诊断工具初始化

        * 
        \ingroup PLAY
        */
    public static native void start(Object context, String AppName);
    public static native void stop();
	
}
