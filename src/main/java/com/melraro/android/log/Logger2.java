/*
 * Writes each message to logcat and, if the file could be opened when the class loaded, to a text
 * file on external storage as well. The tagged debug and warn use the caller's tag. All other
 * methods go through print with a fixed tag and a chosen priority. The file receives only the
 * message text, without tag or level.
 */
package com.melraro.android.log;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.PrintStream;

public class Logger2 {
    private static PrintStream logStream;
    static {
        try {
            // This constructor creates or truncates the file, so each process start begins with an
            // empty log. If it fails, logStream stays null and only logcat is used.
            logStream = new PrintStream("/sdcard/log.txt");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void debug (String tag, String message) {
        Log.d(tag, message);
        if (logStream != null) {
            logStream.println(message);
        }
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
        if (logStream != null) {
            logStream.println(message);
        }
    }

    public static void debug(String message) {
        print(Log.DEBUG, message);
    }

    public static void verbose(String message) {
        print(Log.VERBOSE, message);
    }

    public static void info(String format, Object... args) {
        print(Log.INFO, args.length == 0 ? format : String.format(format, args));
    }

    public static void warn(String format, Object... args) {
        print(Log.WARN, args.length == 0 ? format : String.format(format, args));
    }

    public static void error(String message) {
        print(Log.ERROR, message);
    }

    public static void e(String message) {
        error(message);
    }

    public static void exception(Throwable throwable) {
        print(Log.ERROR, Log.getStackTraceString(throwable));
    }

    private static void print(int priority, String message) {
        Log.println(priority, "Logger2", message);
        if (logStream != null) {
            logStream.println(message);
        }
    }
}
