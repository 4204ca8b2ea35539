package com.tencent.mars.xlog;

import android.os.Build;

/**
 * Stand-in for Tencent Mars xlog's Log facade (no registry serves Mars): the members the app
 * calls, handing each line to the LogImp set (Xlog), or to logcat while none is set.
 */
public class Log {

    public interface LogImp {
        void logWrite(int level, String tag, String file, String func, int line, String msg);

        void appenderFlush(boolean isSync);
    }

    private static volatile LogImp logImp;

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    private static void write(int level, String tag, String file, String func, int line, String msg) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.logWrite(level, tag, file, func, line, msg);
        } else {
            android.util.Log.println(Math.min(android.util.Log.VERBOSE + level, android.util.Log.ASSERT), tag, msg);
        }
    }

    public static void v1(String tag, String file, String func, int line, String msg) {
        write(Xlog.LEVEL_VERBOSE, tag, file, func, line, msg);
    }

    public static void d1(String tag, String file, String func, int line, String msg) {
        write(Xlog.LEVEL_DEBUG, tag, file, func, line, msg);
    }

    public static void i1(String tag, String file, String func, int line, String msg) {
        write(Xlog.LEVEL_INFO, tag, file, func, line, msg);
    }

    public static void w1(String tag, String file, String func, int line, String msg) {
        write(Xlog.LEVEL_WARNING, tag, file, func, line, msg);
    }

    public static void e1(String tag, String file, String func, int line, String msg) {
        write(Xlog.LEVEL_ERROR, tag, file, func, line, msg);
    }

    public static void f1(String tag, String file, String func, int line, String msg) {
        write(Xlog.LEVEL_FATAL, tag, file, func, line, msg);
    }

    public static void i(String tag, String msg) {
        write(Xlog.LEVEL_INFO, tag, "", "", 0, msg);
    }

    public static void e(String tag, String msg) {
        write(Xlog.LEVEL_ERROR, tag, "", "", 0, msg);
    }

    public static void appenderFlush(boolean isSync) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.appenderFlush(isSync);
        }
    }

    public static String getSysInfo() {
        return String.format("VERSION.RELEASE:[%s] VERSION.CODENAME:[%s] VERSION.INCREMENTAL:[%s] BOARD:[%s] DEVICE:[%s] DISPLAY:[%s] FINGERPRINT:[%s] HOST:[%s] MANUFACTURER:[%s] MODEL:[%s] PRODUCT:[%s] TAGS:[%s] TYPE:[%s] USER:[%s]",
                Build.VERSION.RELEASE, Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL, Build.BOARD, Build.DEVICE,
                Build.DISPLAY, Build.FINGERPRINT, Build.HOST, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT,
                Build.TAGS, Build.TYPE, Build.USER);
    }
}
