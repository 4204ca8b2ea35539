/*
 * Static helpers for bitmap downsampling, URL decoding, login state kept in SharedPreferences, a
 * chat input that swaps the send icon, and Timber logging. Login state is split across two stores:
 * the private "token" preferences hold the auth token, and the default preferences hold the e-mail
 * and the serialized user info. saveToken writes the token, loadLoginCredentials checks that all
 * three values are present, and loadUserInfo parses the user info into the shared userInfo field.
 * Both token methods synchronize on the class, so a check never interleaves with a save.
 */
package com.melraro.android.babyonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.melraro.android.log.WebHelper;
import com.melraro.android.kfkt.R;

import app.core.log.LogUtil;
import timber.log.Timber;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {
    /**
     * Written by loadUserInfo and marked volatile so a newly parsed object is visible on other
     * threads; it stays null until a non-empty, parseable value has been loaded.
     */
    public static volatile JSONObject userInfo = null;
    public static LogUtil.Printer cache;

    public static final String[] testAccounts = {"11111111111", "22222222222"};
    public static final String[] testPasswords = {"111111", "222222"};
    public final static String storageDir = Environment.getExternalStorageDirectory().getPath() + "/iCareBaby";

    public static boolean debugEnabled = false;

    private static final int cpuCount;
    private static final int corePoolSize;
    private static final int maxPoolSize;

    static {
        cpuCount = Runtime.getRuntime().availableProcessors();
        // With 4 processors this gives 5 core threads and at most 9.
        corePoolSize = cpuCount + 1;
        maxPoolSize = cpuCount * 2 + 1;
    }

    /**
     * Names the image processing threads with an increasing number.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "PROCESS_IMAGE #" + threadCounter.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> workQueue =
            new LinkedBlockingQueue<Runnable>(128);

    static {
        // The queue holds 128 waiting tasks; under DiscardPolicy a task submitted while the queue
        // is full and all threads are busy is dropped without an error.
        new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS,
                workQueue, threadFactory, new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * options must already hold outWidth and outHeight. Example: a 4000x3000 image with a 1000x750
     * request gives halves of 2000x1500, so the loop doubles once to 2 and then stops because
     * 1500/2 = 750 is not above 750. The decoded size is then 2000x1500. An image no larger than
     * the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static String urlDecode(String str) {
        try {
            // A malformed escape such as a lone '%' raises IllegalArgumentException, which is not
            // caught here.
            return URLDecoder.decode(str, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when UTF-8 is reported unsupported (UnsupportedEncodingException is an
        // IOException), and then the input comes back undecoded.
        return str;
    }

    public static String getHost(Context context) {
        return "";
    }

    /**
     * Returns true only when the token, the e-mail and the user info are all non-empty, and the
     * first missing value is logged. A non-null args needs at least two slots, receiving the
     * e-mail at 0 and the token at 1. The user info is checked for presence only, not parsed.
     */
    public static synchronized boolean loadLoginCredentials(Context context, String[] args) {
        SharedPreferences pref = context.getSharedPreferences("token", Context.MODE_PRIVATE);
        SharedPreferences prefr = PreferenceManager.getDefaultSharedPreferences(context);
        String user = prefr.getString("com.Lo.EMAIL", null);
        String token = pref.getString("key-token", null);
        if (TextUtils.isEmpty(token)) {
            Timber.i("Token is empty..");
            return false;
        }
        if (TextUtils.isEmpty(user)) {
            Timber.i("user is empty..");
            return false;
        }
        String userInfo = prefr.getString("extra_user_info", null);
        if (TextUtils.isEmpty(userInfo)) {
            Timber.i("userInfo is empty..");
            return false;
        }
        if (null != args) {
            args[0] = user;
            args[1] = token;
            Timber.i("user:%s..", user);
        }

        return true;
    }

    public static int getLocalizedString(Context context, String parentCode){
        return WebHelper.updatePlatformInfo(context, parentCode);
    }

    public static void setupMessageInput(final View view) {
        EditText chat_et_message = (EditText) view.findViewById(R.id.chat_et_message);
        chat_et_message.requestFocus();

        chat_et_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field shows the normal icon and any text shows the pressed one.
                ImageButton btn_send = (ImageButton) view.findViewById(R.id.btn_send);
                boolean isPressed = s.length() > 0;
                int imgSource =
                        isPressed ? R.drawable.ic_action_action_send_pressed : R.drawable.ic_action_send;
                btn_send.setImageResource(imgSource);
            }
        });
    }

    /**
     * 加载登录用户信息......
     *
     * @param context
     */
    public static void loadUserInfo(Context context) {
        SharedPreferences prefr = PreferenceManager.getDefaultSharedPreferences(context);
        String userInfoString = prefr.getString("extra_user_info", null);
        // A missing or unparseable value leaves userInfo as it was, so an earlier object is not
        // cleared.
        if (!TextUtils.isEmpty(userInfoString)) {
            try {
                userInfo = new JSONObject(userInfoString);
            } catch (JSONException e) {
                e.printStackTrace();
                Timber.e(e);
            }
        }
    }

    /**
     * 统一日志记录.....
     *
     * @param message
     */
    public static void logInfo(String message) {
        Timber.i(message);
    }

    public static void logError(Throwable e) {
        Timber.e(e);
    }

    /**
     * 保存Token
     *
     * @param context
     * @param token
     */
    public static synchronized void saveToken(Context context, String token) {
        SharedPreferences pref = context.getSharedPreferences("token", Context.MODE_PRIVATE);
        //保存token到
        SharedPreferences.Editor editor = pref.edit();
        // A null or empty token removes the stored token and clears all cookies instead of saving.
        // The warning carries a new exception so the log shows the caller's stack.
        if (TextUtils.isEmpty(token)) {
            Timber.w(new RuntimeException("who delete token"));
            // The cast on the next line needs CookieHandler.getDefault() to be a
            // java.net.CookieManager; otherwise it throws.
            editor.remove("key-token").apply();
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
            return;
        }
        editor.putString("key-token", token).apply();
    }
}
