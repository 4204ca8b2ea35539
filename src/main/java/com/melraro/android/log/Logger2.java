package com.melraro.android.log;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.PrintStream;

public class Logger2 {
    /**
     * Stays null when the file cannot be opened; every writer checks for that and then logs only
     * to logcat.
     */
    private static PrintStream logStream;
    static {
        try {
            logStream = new PrintStream("/sdcard/log.txt");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The tag goes only to logcat; the file gets the bare message.
     */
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
}
