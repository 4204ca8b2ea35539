/*
 * Routes Timber log calls into mars xlog and stamps each entry with the caller's class, file,
 * method and line, which it finds by walking the stack. The constructor fixes the file-name prefix
 * and the cache and log directories, then runs a Runnable that reposts itself on a Handler. That
 * Runnable's first pass opens the xlog appender and installs Xlog as the backend of the static
 * mars Log, and every pass flushes. log calls getLogInfo, which fills a per-thread LogInfo, then
 * forwards to the Log method for the priority.
 */
package com.melraro.android.library.xtimber;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import timber.log.Timber;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XLogTree extends Timber.Tree {
    private static final int MAX_LOG_LENGTH = 4000;
    /**
     * createStackElementTag cuts longer tags to this many characters, but only below API 24.
     */
    private static final int MAX_TAG_LENGTH = 23;
    /**
     * getLogInfo falls back to this frame when no Timber frame is followed by a caller frame, and
     * reads it only when the trace has more than seven frames.
     */
    private static final int CALL_STACK_INDEX = 7;

    // Native libraries required by mars xlog.
    static {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("marsxlog");
    }

    /**
     * Matches a run of trailing $digits groups, so "Foo$1$2" loses "$1$2" and becomes "Foo".
     */
    private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");
    public static final String TIMBER_JAVA = "Timber.java";
    public static final String TIMBER_KT = "Timber.kt";
    /**
     * Static and mutable: the first constructor that finds it empty fills it from the app's
     * versionName, and XLogUploader uses it to build the file name it reads.
     */
    public static String XLOG_NAME_PREFIX = "";
    private final String logPath;
    private final String cachePath;
    private final boolean debug;
    private final Context context;
    /**
     * Per instance, so each XLogTree opens the appender on its own first refresh pass.
     */
    private boolean appenderOpened = false;
    private long window = 800L;

    /**
     * Each thread reuses one LogInfo, so getLogInfo returns the same object every time, and its
     * fields must be read before that thread logs again.
     */
    private static final ThreadLocal<LogInfo> logInfos = new ThreadLocal<LogInfo>() {
        @Override
        protected LogInfo initialValue() {
            return new LogInfo();
        }
    };

    static class LogInfo {
        String tag = "";
        String filename = "";
        String funcname = "";
        int line = 0;
    }

    public XLogTree(Context context, boolean debug) {
        this(context, null, debug, 10000);
    }

    public XLogTree(Context context, boolean debug, long refreshTime) {
        this(context, null, debug, refreshTime);
    }

    /**
     * Must run on a thread with a Looper, since the Handler created below binds to the current
     * thread's looper.
     */
    public XLogTree(Context context, String logPath, boolean debug, final long refreshTime) {

        // If the package lookup throws, the prefix stays empty and every later construction tries
        // again.
        if (TextUtils.isEmpty(XLOG_NAME_PREFIX)) {
            try {
                XLOG_NAME_PREFIX = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cachePath = context.getFilesDir() + "/xlog";
        // Directory fallback is the external files dir, then the internal files dir; if both are
        // null, logPath stays null and debug is forced on so console output is enabled.
        if (logPath == null) {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                externalFilesDir = context.getFilesDir();
            }
            if (externalFilesDir == null) {
                logPath = null;
                debug = true;
            } else {
                logPath = externalFilesDir + "/xlog/";
            }
        }

        this.logPath = logPath;
        this.debug = debug;
        this.context = context.getApplicationContext();

        // run() is called directly, so the first pass, including opening the appender, happens
        // inside the constructor; later passes run on this Handler's looper every refreshTime ms.
        final Handler handler = new Handler();
        new Runnable() {
            @Override
            public void run() {
                if (!appenderOpened) {
                    // Debug opens at LEVEL_DEBUG with console echo; otherwise LEVEL_INFO without
                    // it.
                    if (XLogTree.this.debug) {
                        Xlog.appenderOpen(Xlog.LEVEL_DEBUG, Xlog.AppednerModeAsync, cachePath, XLogTree.this.logPath, XLOG_NAME_PREFIX, "");
                        Xlog.setConsoleLogOpen(true);
                    } else {
                        Xlog.appenderOpen(Xlog.LEVEL_INFO, Xlog.AppednerModeAsync, cachePath, XLogTree.this.logPath, XLOG_NAME_PREFIX, "");
                        Xlog.setConsoleLogOpen(false);
                    }
                    com.tencent.mars.xlog.Log.setLogImp(new Xlog());
                    appenderOpened = true;
                    com.tencent.mars.xlog.Log.i("SYSINFO", com.tencent.mars.xlog.Log.getSysInfo());
                }
                com.tencent.mars.xlog.Log.appenderFlush(false);
                // Reposting after every pass keeps flushing going for as long as the looper runs.
                handler.postDelayed(this, refreshTime);
            }
        }.run();
    }

    private LogInfo getLogInfo() {

        // State 0 scans for the first Timber.java or Timber.kt frame; state 1 skips any further
        // Timber frames and takes the next frame as the caller. E.g. frames getLogInfo, log,
        // Timber.java, Timber.java, MainActivity.java yield the MainActivity frame.
        LogInfo info = logInfos.get();

        // Use the first stack frame that follows the Timber frames.
        int state = 0;
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            String fileName = stackTrace[i].getFileName();
            boolean ok = TIMBER_JAVA.equals(fileName);
            switch (state) {
                case 0:
                    state = (ok || TIMBER_KT.equals(fileName)) ? 1 : 0;
                    break;
                case 1:
                    if (ok || TIMBER_KT.equals(fileName)) {
                        continue;
                    }
                    info.tag = createStackElementTag(stackTrace[i]);
                    info.filename = stackTrace[i].getFileName();
                    info.funcname = stackTrace[i].getMethodName();
                    info.line = stackTrace[i].getLineNumber();
                    return info;
            }
        }

        // When there is no Timber frame, or nothing after one, the fixed index is used if it
        // exists; otherwise the fields are blanked so values from this thread's previous call
        // don't carry into the entry.
        if (stackTrace.length > 7) {
            info.tag = createStackElementTag(stackTrace[CALL_STACK_INDEX]);
            info.filename = stackTrace[CALL_STACK_INDEX].getFileName();
            info.funcname = stackTrace[CALL_STACK_INDEX].getMethodName();
            info.line = stackTrace[CALL_STACK_INDEX].getLineNumber();
        } else {
            info.tag = "";
            info.filename = "";
            info.funcname = "";
            info.line = 0;
        }

        return info;
    }

    /**
     * Extract the tag which should be used for the message from the {@code element}. By default
     * this will use the class name without any anonymous class suffixes (e.g., {@code Foo$1}
     * becomes {@code Foo}).
     */
    protected String createStackElementTag(StackTraceElement element) {
        String tag = element.getClassName();
        Matcher m = ANONYMOUS_CLASS.matcher(tag);
        if (m.find()) {
            tag = m.replaceAll("");
        }
        // lastIndexOf returns -1 for a name without a package, so substring(0) keeps the whole
        // name; "com.a.Foo" becomes "Foo".
        tag = tag.substring(tag.lastIndexOf('.') + 1);

        // Tags are only truncated below API 24.
        if (tag.length() > MAX_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return tag.substring(0, MAX_TAG_LENGTH);
        }

        return tag;
    }

    @Override
    protected String formatMessage(String message, Object[] args) {
        // Fall back to the raw message and arguments when formatting fails.
        try {
            return super.formatMessage(message, args);
        } catch (Throwable err) {
            // E.g. message "%d" with the single arg "x" fails to format and returns format
            // err...msg:[%d], args:[[x]].
            return "format err...msg:[" + message + "], args:[" + Arrays.toString(args) + "]";
        }
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        // Ignores the tag and lets the priority-only overload of Timber.Tree decide.
        return isLoggable(priority);
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // The tag, file, method and line that get written come from the stack walk, not from the
        // tag argument.
        LogInfo logInfo = getLogInfo();
        int line = logInfo.line;

        // A priority outside VERBOSE to ASSERT matches no case and writes nothing.
        switch (priority) {
            case android.util.Log.VERBOSE:
                Log.v1(logInfo.tag, logInfo.filename, logInfo.funcname, line, message);
                break;
            case android.util.Log.DEBUG:
                Log.d1(logInfo.tag, logInfo.filename, logInfo.funcname, line, message);
                break;
            case android.util.Log.INFO:
                Log.i1(logInfo.tag, logInfo.filename, logInfo.funcname, line, message);
                break;
            case android.util.Log.WARN:
                Log.w1(logInfo.tag, logInfo.filename, logInfo.funcname, line, message);
                break;
            case android.util.Log.ERROR:
                Log.e1(logInfo.tag, logInfo.filename, logInfo.funcname, line, message);
                break;
            case android.util.Log.ASSERT:
                Log.f1(logInfo.tag, logInfo.filename, logInfo.funcname, line, message);
                break;
        }
    }

    public void setFilterWindow(long window) {
        this.window = window;
    }
}
