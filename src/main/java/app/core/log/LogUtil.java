/*
 * Routes each message by a level from 1 to 4, dropping it when the level is above maxLevel. A kept
 * message goes to logcat while enabled is set, otherwise to customPrinter, and is dropped when
 * neither applies. The level methods all funnel into print, and log adds formatting on top of
 * debug.
 */
package app.core.log;

import android.util.Log;

/**
 * The app's one log switch. Messages up to maxLevel (1 error, 2 warn, 3 info, 4 debug) go to logcat while
 * enabled, else to customPrinter when one is set; e(Throwable) reports to that printer.
 */
public class LogUtil {

    public static boolean enabled = true;

    public static int maxLevel = 4;

    public static Printer customPrinter;

    public abstract static class Printer {

        /**
         * Put before tag + ": " + msg in print exactly as given, with no separator added.
         */
        private final String prefix;

        public Printer(String prefix) {
            this.prefix = prefix;
        }

        public abstract void log(String msg);

        public void report(Throwable throwable) {
            log(Log.getStackTraceString(throwable));
        }
    }

    public static void debug(String msg) {
        debug("LogUtil", msg);
    }

    public static void debug(String tag, String msg) {
        print(4, Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        print(3, Log.INFO, tag, msg);
    }

    public static void warn(String msg) {
        print(2, Log.WARN, "LogUtil", msg);
    }

    public static void error(String tag, String msg) {
        print(1, Log.ERROR, tag, msg);
    }

    /**
     * String.format runs only when args are given, so a fmt containing "%" and no args prints as
     * it is. The early check skips formatting when debug would print nothing.
     */
    public static void log(String tag, String fmt, Object... args) {
        if (maxLevel >= 4 && (enabled || customPrinter != null)) {
            debug(tag, args.length == 0 ? fmt : String.format(fmt, args));
        }
    }

    /**
     * Not filtered by maxLevel, unlike every other method here.
     */
    public static void e(Throwable throwable) {
        if (enabled) {
            Log.e("LogUtil", "", throwable);
        } else if (customPrinter != null) {
            customPrinter.report(throwable);
        }
    }

    private static void print(int level, int priority, String tag, String msg) {
        if (level > maxLevel) {
            return;
        }
        if (enabled) {
            Log.println(priority, tag, msg);
        } else if (customPrinter != null) {
            customPrinter.log(customPrinter.prefix + tag + ": " + msg);
        }
    }
}
