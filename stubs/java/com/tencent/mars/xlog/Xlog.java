package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for Tencent Mars xlog's appender (no registry serves Mars). It writes plain text lines
 * to logDir/prefix_yyyyMMdd.xlog, the file the app uploads, instead of Mars's compressed,
 * mmap-cached format. In the async mode lines are buffered until appenderFlush.
 */
public class Xlog implements Log.LogImp {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    public static final int LEVEL_NONE = 6;

    public static final int AppednerModeAsync = 0;
    public static final int AppednerModeSync = 1;

    private static final String LEVELS = "VDIWEF";

    private static int level = LEVEL_NONE;
    private static int mode;
    private static String logDir;
    private static String prefix;
    private static boolean consoleLogOpen;
    private static String day;
    private static Writer writer;

    public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir,
                                                 String nameprefix, String pubkey) {
        // The pubkey and cacheDir arguments are ignored in this stub, so lines stay unencrypted,
        // unlike Mars, which encrypts the log with the key.
        Xlog.level = level;
        Xlog.mode = mode;
        Xlog.logDir = logDir;
        Xlog.prefix = nameprefix;
        new File(logDir).mkdirs();
        // an appender opened again (a new start) writes to the file of its own folder
        try {
            if (writer != null) writer.close();
        } catch (IOException e) {
            android.util.Log.w("Xlog", "log file not closed", e);
        }
        writer = null;
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        consoleLogOpen = isOpen;
    }

    @Override
    public void logWrite(int level, String tag, String file, String func, int line, String msg) {
        if (consoleLogOpen) {
            android.util.Log.println(android.util.Log.VERBOSE + level, tag, msg);
        }
        if (level < Xlog.level) {
            return;
        }
        Date now = new Date();
        String text = String.format("[%c][%s][%d, %d][%s][%s:%d, %s][%s\n", LEVELS.charAt(level),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now), android.os.Process.myPid(),
                Thread.currentThread().getId(), tag, file, line, func, msg);
        synchronized (Xlog.class) {
            try {
                String today = new SimpleDateFormat("yyyyMMdd").format(now);
                if (writer == null || !today.equals(day)) {
                    if (writer != null) {
                        writer.close();
                    }
                    day = today;
                    writer = new FileWriter(new File(logDir, prefix + "_" + today + ".xlog"), true);
                }
                writer.write(text);
                if (mode == AppednerModeSync) {
                    writer.flush();
                }
            } catch (IOException e) {
                android.util.Log.w("Xlog", "log file not written", e);
            }
        }
    }

    @Override
    public void appenderFlush(boolean isSync) {
        synchronized (Xlog.class) {
            try {
                if (writer != null) {
                    writer.flush();
                }
            } catch (IOException e) {
                android.util.Log.w("Xlog", "log file not flushed", e);
            }
        }
    }
}
