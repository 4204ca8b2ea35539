/*
 * Serves as the application object and as a static toolbox. onCreate builds the shared
 * OkHttpClient, the database and the logging hooks, and the static helpers later reach them
 * through the fields instance, httpClient and database. User checks read AppHelper.userInfo and
 * load it on first use, while the preference helpers store per-baby and per-feed flags in the
 * default SharedPreferences. Chat text is classified against messagePatterns, whose indexes are
 * the message types, and is then either split into parameters or rendered as styled spans, with
 * baby names looked up in the local SQLite tables. The fetch helpers and loadBabyExtras rely on
 * onCreate having run, since they read the static client and instance.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tencent.bugly.crashreport.CrashReport;
import com.melraro.android.babyonline.cookie.PersistentCookieStore;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.db.AppDatabase;
import com.melraro.android.babyonline.db.schema.TableInfo;
import com.melraro.android.babyonline.sync.LockHolder;
import com.melraro.android.kfkt.R;
import com.melraro.android.library.xtimber.XLogTree;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;

import app.core.log.LogUtil;
import app.model.ChannelCommands;
import app.support.ErrorMessages;
import data.db.Database;
import io.reactivex.plugins.RxJavaPlugins;
import timber.log.Timber;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TheAppLike extends MultiDexApplication {

    /**
     * Set first in onCreate. Static helpers such as loadBabyExtras use it as their context, so
     * they must not run before the application is created.
     */
    public static Context instance;
    /**
     * Created in onCreate as an AppDatabase. It is distinct from the SQLiteDatabase returned by
     * getDatabase, which the query helpers in this class use.
     */
    public static Database database;
    /**
     * Built once in onCreate and stays null if any step of that setup throws; uploadUserLog and
     * the fetch tasks then fail when they use it.
     */
    public static OkHttpClient httpClient;
    /**
     * Despite the name, holds the CredentialAuthenticator that the client's authenticator
     * decorator wraps.
     */
    public static CredentialAuthenticator cookieJar;

    public static final boolean isChineseLocale() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if ("".equals(language)) {
            return true;
        } else if ("".equals(language)) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isEnabledByDefault() {
        return true;
    }

    /**
     * Loads user info if it is not loaded yet and returns false when none is stored. A missing or
     * non-integer "type" makes getInt throw, which is logged and also yields false. isTypeFour and
     * isTypeSix follow the same steps for 4 and 6.
     */
    public static boolean isTypeTwo(Context context) {
        if (AppHelper.userInfo == null) {
            AppHelper.loadUserInfo(context);
            if (AppHelper.userInfo == null) return false;
        }
        try {
            if (AppHelper.userInfo.getInt("type") == 2) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }
        return false;
    }

    public static boolean isTypeFour(Context context) {
        if (AppHelper.userInfo == null) {
            AppHelper.loadUserInfo(context);
            if (AppHelper.userInfo == null) return false;
        }
        try {
            if (AppHelper.userInfo.getInt("type") == 4) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }
        return false;
    }

    public static boolean isDevBuild() {
        return false;
    }

    public static boolean isTypeSix(Context context) {
        if (AppHelper.userInfo == null) {
            AppHelper.loadUserInfo(context);
            if (AppHelper.userInfo == null) return false;
        }
        try {
            if (AppHelper.userInfo.getInt("type") == 6) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }
        return false;
    }

    public static SQLiteDatabase getDatabase() {
        return BabyOnlineSQLiteOpenHelper.getDB();
    }

    /**
     * Shared callback for fire-and-forget requests. The body is closed so the connection is
     * released, and failures are dropped without logging.
     */
    public static final Callback closeBodyCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            response.body().close();
        }
    };

    /**
     * Resets per-account state when the logged-in phone changes. The history tables are cleared,
     * the stored token and the history-fetched flags are dropped so feeds reload, and the new
     * phone is saved as the login account.
     */
    public static void onPhoneChanged(Context activity, String phone, String oldPhone) {
        String fmt = "phone not same as old!new:%s,old:%s";

        Log.d("TheApp", String.format(fmt, phone, oldPhone));

        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        String emailOrPhone = phone;

        SharedPreferences.Editor editor = sPreferences.edit();

        // Local history is cleared at once, before any of the preference edits below are applied.
        BabyOnlineSQLiteOpenHelper.clearHistory(BabyOnlineSQLiteOpenHelper.getDB());

        // Writing a null string to SharedPreferences removes the key, the same as remove.
        editor.putString("key-access-token-json", null);

        editor.remove("has-gotten-history=topic")
                .remove("has-gotten-history=notify")
                .remove("has-gotten-history=im_msg");
        editor.remove("has-gotten-history=knowledge")
                .remove("has-gotten-history=cookbook")
                .remove("expiretime").remove("servertime");
        // Applied through its own editor, so the baby selection is reset to 0 apart from the edits
        // still pending on this one.
        saveBabyIndex(activity, 0);
        // None of the edits gathered on this editor take effect until this apply.
        editor.remove("im_msg")
                .remove("topic")
                .remove("notify")
                .remove("key_deletion_index")
                .putString("com.Lo.EMAIL", emailOrPhone)
                .apply();
    }

    /**
     * Sends the throwable both to the planted Timber trees and to Bugly as a caught exception. The
     * RxJava error handler and syncStaff use it.
     */
    public static void reportError(Throwable e) {
        Timber.e(e);

        CrashReport.postCatchedException(e);
    }

    /**
     * Joins arguments taken as key/value pairs into "k=v&k=v", skipping a pair when either side is
     * null; for ("a", 1, "b", null, "c", 2) the result is "a=1&c=2". Callers must pass an even
     * count of arguments, since each step reads index i + 1.
     */
    public static final String buildQueryString(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, l = objects.length; i < l; i += 2) {
            if (objects[i] == null) continue;
            if (objects[i + 1] == null) continue;
            String k = String.valueOf(objects[i]);
            String v = String.valueOf(objects[i + 1]);
            if (i > 0) sb.append('&');
            sb.append(k).append('=').append(v);
        }
        return sb.toString();
    }

    /**
     * Posts a JSON body of logTag and the formatted logValue to the /user_log path of the server
     * stored under key-nodejs-url. It returns silently when no server is stored and does not wait
     * for or inspect the reply.
     */
    public static void uploadUserLog(Context context, String tag, String format, Object... args) {
        OkHttpClient httpClient = TheAppLike.httpClient;
        try {
            String test = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("key-nodejs-url", null);

            if (TextUtils.isEmpty(test)) return;
            final MediaType mt = MediaType.parse("application/json; charset=utf-8");
            JSONObject json = new JSONObject();
            json.putOpt("logTag", tag);
            json.putOpt("logValue", String.format(format, args));
            RequestBody body = RequestBody.create(mt, String.valueOf(json));

            Request.Builder builder = new Request.Builder();
            builder.url(test + "/user_log");
            builder.post(body);
            Request request = builder.build();
            // Enqueued asynchronously; closeBodyCallback does nothing but close the response.
            httpClient.newCall(request).enqueue(closeBodyCallback);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Stored as a string, so getCurrentBabyIndex and queryCurrentBaby parse it back with
     * Integer.parseInt.
     */
    public static void saveBabyIndex(Context context, int currentIndex) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(context.getString(R.string.key_switch_baby), String.valueOf(currentIndex))
                .apply();
    }

    /**
     * Keeps one entry per baby index. A null object stores null, which removes the entry, so
     * getBabyCustomization returns null again.
     */
    public static void saveBabyCustomization(Context context, JSONObject obj, int index) {
        String value = obj == null ? null : String.valueOf(obj);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("baby_customization_" + index, value)
                .apply();
    }

    /**
     * Read back by hasGottenHistory with the same key prefix. onPhoneChanged removes the topic,
     * notify, im_msg, knowledge and cookbook flags.
     */
    public static void saveHistoryFlag(Context context, String flag, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("has-gotten-history=" + flag, value)
                .apply();
    }

    public static void saveShouldActivateBabyName(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("key-should-active-baby-name", value)
                .apply();
    }

    /**
     * Sets up the process in a fixed order. instance comes first so later steps can use it, and
     * error reporting and logging come before the HTTP client and database so that failures there
     * are recorded. initLogger must run before LogUtil.customPrinter is read below, because
     * initLogger is what fills AppHelper.cache.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // Routes RxJava errors that no subscriber handles to crash reporting instead of the
        // default handler.
        RxJavaPlugins.setErrorHandler(throwable -> {
            throwable.printStackTrace();
            reportError(throwable);
        });

        CrashReport.initCrashReport(this, "", true);

        Timber.plant(new XLogTree(this, false));

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int ver = Build.VERSION.SDK_INT;

                String userAgent = String.format(
                        "",
                        Build.VERSION.RELEASE,
                        packageInfo.versionName, packageInfo.versionCode,
                        69
                );

                //不接受第三方cookie
                CookieManager manager = new CookieManager(new PersistentCookieStore(this), CookiePolicy.ACCEPT_ORIGINAL_SERVER);

                {
                    // The same cookie manager backs both java.net connections, through the default
                    // CookieHandler, and OkHttp, through JavaNetCookieJar, so both share the
                    // persistent cookies. ACCEPT_ORIGINAL_SERVER rejects cookies set for other
                    // hosts.
                    CookieHandler.setDefault(manager);

                    builder.cookieJar(new JavaNetCookieJar(manager));
                    if (ver >= Build.VERSION_CODES.LOLLIPOP) {
                        // Disk cache of 100 * 1024 * 1024 = 104,857,600 bytes in the external
                        // cache directory. Like the User-Agent interceptor, it is added on
                        // Lollipop and later, so older devices get neither.
                        builder.cache(new Cache(getExternalCacheDir(), 100 * 1024 * 1024));
                        builder.addInterceptor(new UserAgentInterceptor(userAgent));
                    }
                }

                cookieJar = new CredentialAuthenticator(this);

                // The authenticator decorator and the interceptor share this map. Once a challenge
                // is answered, the cached authenticator is reused to add credentials to later
                // requests before the server asks.
                ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
                builder.authenticator(new CachingAuthenticatorDecorator(cookieJar, authCache));
                builder.addInterceptor(new AuthenticationCacheInterceptor(authCache));

                // Reached only when every step above succeeds; otherwise the exception is printed
                // and httpClient stays null.
                httpClient = builder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        initLogger(this);
        {
            database = new AppDatabase(this);

            // The trivial query touches the table right away, so opening or upgrading the database
            // happens during startup rather than on the first real query.
            database.query("SELECT 1 from "
                    + TableInfo.tableName() + " LIMIT 1;", null);

            ChannelCommands.release();
        }

        AppHelper.debugEnabled = false;

        {
            // With readAgain false, the defaults from pref_general are written only the first
            // time, and values the user has already set are kept.
            PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        }

        {
            // mkdirs does nothing for folders that already exist, and its result is ignored, so a
            // failure to create a folder shows up only when files are written there.
            new File(AppHelper.storageDir + "/Snap").mkdirs();
            new File(AppHelper.storageDir + "/Record").mkdirs();
            new File(AppHelper.storageDir + "/Preview").mkdirs();
            new File(AppHelper.storageDir + "/Download").mkdirs();
        }

        {
            // Loaded at startup so the user-type checks and getUserType usually find userInfo
            // already set.
            AppHelper.loadUserInfo(this);
        }

        LogUtil.enabled = false;

        // AppHelper.cache is filled by initLogger above, so LogUtil output goes through that
        // printer to Logcat and crash reporting.
        if (AppHelper.cache != null) {
            LogUtil.customPrinter = AppHelper.cache;
        }
        LogUtil.maxLevel = 5;

        try {
            // Loads the AsyncTask class on the thread running onCreate, which is the main thread,
            // before any background code can load it first. Any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // Ignored.
        }

        // Forwards Socket.IO client logging at every level from java.util.logging to Logcat
        // through one handler. flush and close have nothing to release.
        Logger logger = Logger.getLogger(io.socket.engineio.client.Socket.class.getName());
        logger.setLevel(Level.ALL);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName();
                Log.i(name, String.format("", record.getLevel(), record.getMessage()));
            }

            @Override
            public void flush() {

            }

            @Override
            public void close() throws SecurityException {

            }
        };
        logger.addHandler(handler);

        // The same handler is attached to the Socket.IO manager's logger.
        logger = Logger.getLogger(io.socket.client.Manager.class.getName());
        logger.setLevel(Level.ALL);
        logger.addHandler(handler);

        ErrorMessages.loadErrorFiles(this);
    }

    /**
     * Installs a LogUtil printer in AppHelper.cache. Its log method writes to Logcat at warning
     * level under the tag TheApp, and report posts the throwable to Bugly and prints it.
     */
    public static void initLogger(TheAppLike app) {
        AppHelper.cache = new LogUtil.Printer("") {
            @Override
            public void log(String msg) {
                Log.w("TheApp", msg);
            }

            @Override
            public void report(Throwable throwable) {
                CrashReport.postCatchedException(throwable);
                throwable.printStackTrace();
            }
        };
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops Glide's in-memory image cache when the system is low on memory. onTrimMemory below
        // passes the level so Glide trims in proportion.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTerminate() {
        ChannelCommands.init();

        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }

    /**
     * Carries the HTTP status only as its message; fetchJsonArray and fetchJsonObject throw it for
     * non-success replies. StatusCodeException below also keeps the status as a field.
     */
    public static class HttpErrorException extends IOException {
        public HttpErrorException(int code) {
            super(String.valueOf(code));
        }
    }

    public static class StatusCodeException extends IOException {
        public final int statusCode;

        public StatusCodeException(int statusCode) {
            super(String.valueOf(statusCode));
            this.statusCode = statusCode;
        }
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the application object.
     */
    public class UserAgentInterceptor implements Interceptor {
        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            try {
                Request originalRequest = chain.request();
                Request.Builder requestBuilder = originalRequest.newBuilder();

                // Removing before adding leaves exactly one User-Agent header, replacing any value
                // set by the caller or by OkHttp.
                requestBuilder.removeHeader("User-Agent");
                requestBuilder.addHeader("User-Agent", userAgent);
                Request compressedRequest = requestBuilder.build();

                return chain.proceed(compressedRequest);
            } catch (Exception e) {
                // Wraps any failure, runtime exceptions from the chain included, as an IOException
                // so OkHttp reports it through its normal failure path.
                throw new IOException(e);
            }
        }
    }

    public static boolean isStandalone(Context context) {

        return false;
    }

    /**
     * Shows the flower hint only when isChineseLocale holds, the screen is not landscape and the
     * user has not dismissed it. The flag defaults to true, and showFlowerHinter sets it to false.
     */
    public static boolean shouldShowFlowerHint(Activity activity) {
        boolean chineseLocale = isChineseLocale();
        if (!chineseLocale) return false;
        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("key-should-hint-flower", true)
                && activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean shouldShowProfileHint(Activity activity) {

        return false;
    }

    /**
     * Uses the same locale check. The flag it reads is cleared by the button in
     * showViewProfileHinter.
     */
    public static boolean shouldShowSenderProfileHint(Context activity) {
        boolean chineseLocale = isChineseLocale();
        if (!chineseLocale) return false;
        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("key-should-hint-view_sender_profile", true);
    }

    /**
     * Decodes a file into the image view off the main thread. The view and path arrive as execute
     * parameters and are kept in fields so onPostExecute can use them. A null result from a
     * cancelled, unreadable or failed decode shows the contents_text color instead. The returned
     * task lets callers cancel it.
     */
    public static AsyncTask loadImageAsync(ImageView imageView, String path, int reqHeight) {
        return new AsyncTask<Object, Integer, Bitmap>() {
            ImageView imageView;
            String url;

            @Override
            protected Bitmap doInBackground(Object... params) {
                imageView = (ImageView) params[0];

                url = (String) params[1];
                // Paths that pass this suffix test get a micro-size video thumbnail instead of a
                // scaled decode.
                if (url.endsWith("")) {
                    return ThumbnailUtils.createVideoThumbnail(url,
                            MediaStore.Images.Thumbnails.MICRO_KIND);
                } else {

                    // The first pass reads only the bounds, because inJustDecodeBounds allocates
                    // no pixels. outWidth is preset to -1 so that an unreadable file is caught
                    // when it stays -1.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = true;
                    options.outWidth = -1;
                    Bitmap bmp = BitmapFactory.decodeFile(url, options);
                    if (isCancelled() || options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                        return null;
                    }
                    // 重新计算缩放比例
                    options.inSampleSize = options.outHeight / reqHeight;
                    // The sample size set just above is the integer ratio of image height to
                    // requested height; for example, 1200 / 300 = 4 keeps every fourth pixel each
                    // way. BitmapFactory treats values below 1 as 1, so smaller images decode at
                    // full size, and reqHeight must be positive.
                    options.inJustDecodeBounds = false;
                    options.inDither = false;
                    // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and has no
                    // alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeFile(url, options);
                    return bmp;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                if (result != null) {
                    imageView.setImageBitmap(result);
                } else {
                    imageView.setImageResource(R.color.contents_text);
                }
            }
        }.execute(imageView, path);
    }

    /**
     * The index of each entry is the message type returned by matchMessageType and parseMessage,
     * and parseBracketMessage uses entry 5. Entry 0 is null, so it is skipped, and 0 means no
     * match.
     */
    public static final String[] messagePatterns = new String[]{
            null,
            "",
            "",
            "",
            "",
            "",
            "",
    };

    /**
     * Appends text and covers just the appended range with every given span, all under the same
     * flag; appendSpan below is the single-span form.
     */
    public static void appendSpans(SpannableStringBuilder ssb, String text, int flag, Object... spans) {
        int start = ssb.length();
        ssb.append(text);
        for (Object span : spans) {
            ssb.setSpan(span, start, ssb.length(), flag);
        }
    }

    public static void appendSpan(SpannableStringBuilder ssb, String text, Object span, int flag) {
        int start = ssb.length();
        ssb.append(text);
        ssb.setSpan(span, start, ssb.length(), flag);
    }

    /**
     * Finds the first pattern, in index order, that occurs in msg and puts that type's fields into
     * params in display order. It returns the type, or 0 when msg is empty or nothing matches.
     * Types 1, 2, 3, 4 and 6 fill params; other types return their index and leave params
     * unchanged.
     */
    public static int parseMessage(Context context, String msg, ArrayList<CharSequence> params) {
        if (TextUtils.isEmpty(msg)) return 0;
        Matcher matcher = null;
        int type = 0;
        // the message is split by the type reached, even when the pattern lookup throws
        try {
            // When no entry matches, the loop ends with type equal to messagePatterns.length, 7
            // here. That value falls through every branch below and is turned into 0 on return.
            for (type = 0; type < messagePatterns.length; type++) {

                String pattern;
                if (TextUtils.isEmpty(pattern = messagePatterns[type])) continue;

                matcher = Pattern.compile(pattern).matcher(msg);
                if (matcher.find()) break;
            }
        } finally {
            if (type == 1 || type == 2) {

                // Drops two wrapper characters at each end, then splits on "/". Field 2 is the
                // baby index, 3 the time as yyyy-MM-dd HH:mm:ss, 4 the extra text and an optional
                // 5 the comment. params receive the baby name, extra, comment and time, in that
                // order.
                msg = msg.substring(2, msg.length() - 2);
                String[] split = msg.split("/");
                int babyIndex = Integer.parseInt(split[2]);
                String formated;
                try {
                    // A time that does not parse is passed through unformatted rather than failing
                    // the message.
                    DateFormat format1 = new SimpleDateFormat(context.getResources().getString(R.string.time_formater));
                    DateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    formated = format1.format(srcFormat.parse(split[3]));
                } catch (ParseException e) {
                    e.printStackTrace();
                    formated = split[3];
                }
                String extra = split[4];
                String comment = split.length > 5 ? split[5] : "";

                String babyName;
                // The baby name comes from the local baby table by my_index, and an unknown index
                // shows the unknown string.
                Cursor cursor = getDatabase().query("baby", new String[]{"name"}, "my_index=?", new String[]{String.valueOf(babyIndex)}, null, null, null);
                if (cursor.moveToFirst()) {
                    babyName = cursor.getString(cursor.getColumnIndex("name"));
                } else {
                    babyName = context.getString(R.string.unknown);
                }
                cursor.close();
                params.add(babyName);
                params.add(extra);
                params.add(comment);
                params.add(formated);
            } else if (type == 3) {
                // Field 1 is the baby index, 2 the date as yyyy-MM-dd, 3 the day count and an
                // optional 4 the reason. params receive the name, date, count and reason. A
                // non-numeric index or count throws NumberFormatException.
                String[] split = msg.substring(2, msg.length() - 2).split("/");
                int babyIndex = Integer.parseInt(split[1]);

                String formated;
                try {
                    DateFormat format1 = new SimpleDateFormat(context.getResources().getString(R.string.date_formater));
                    DateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd");
                    formated = format1.format(srcFormat.parse(split[2]));
                } catch (ParseException e) {
                    e.printStackTrace();
                    formated = split[2];
                }

                int dayCnt = Integer.parseInt(split[3]);


                String reason = split.length > 4 ? split[4] : "";

                String babyName;
                Cursor cursor = getDatabase().query("baby", new String[]{"name"}, "my_index=?", new String[]{String.valueOf(babyIndex)}, null, null, null);
                if (cursor.moveToFirst()) {
                    babyName = cursor.getString(cursor.getColumnIndex("name"));
                } else {
                    babyName = context.getString(R.string.unknown);
                }
                cursor.close();
                params.add(babyName);
                params.add(formated);
                params.add(String.valueOf(dayCnt));
                params.add(reason);
            } else if (type == 4) {
                // The first match of the inner pattern is the bracketed title. The grade runs from
                // its third character up to the last "]/", and everything after the match is the
                // rest of the text.
                msg = msg.substring(2, msg.length() - 2);
                Pattern dfPattern = Pattern.compile("");
                Matcher dfm = dfPattern.matcher(msg);
                dfm.find();

                String gda = dfm.group();
                String grade = gda.substring(2, gda.lastIndexOf("]/"));
                String ads = msg.substring(dfm.end());

                params.add(grade);
                params.add(ads);
            } else if (type == 6) {
                // Reuses the matcher from the type loop, which sits on its first match. Text
                // between matches is added as plain pieces, and each match is added without its
                // two wrapper characters at each end, so params keeps literal and marker parts in
                // order.
                int prev = 0;
                do {
                    int si = matcher.start();
                    if (prev != si) {
                        String subSequence = msg.substring(prev, si);
                        params.add(subSequence);
                    }
                    {
                        prev = matcher.end();
                        String grouped = matcher.group();
                        String subSequence = grouped.substring(2, grouped.length() - 2);
                        params.add(subSequence);
                    }
                } while (matcher.find());

                // regionEnd is msg's length here, so any text after the last marker is added too.
                if (prev != matcher.regionEnd()) {
                    params.add(msg.substring(prev));
                }
            }
        }
        return type < messagePatterns.length ? type : 0;
    }

    /**
     * Does the same lookup as parseMessage without extracting anything: it returns the index of
     * the first pattern found anywhere in msg, or 0.
     */
    public static int matchMessageType(String msg) {
        int matchedType = 0;
        if (TextUtils.isEmpty(msg)) return 0;

        for (matchedType = 0; matchedType < messagePatterns.length; matchedType++) {
            Pattern pattern;

            String pt;
            if (TextUtils.isEmpty(pt = messagePatterns[matchedType])) continue;

            pattern = Pattern.compile(pt);
            Matcher matcher = pattern.matcher(msg);
            if (matcher.find()) return matchedType;
        }
        return 0;
    }

    /**
     * Unlike the type lookup, this requires pattern 5 to match the whole message. It then adds the
     * title and the content after it, as the type 4 branch of parseMessage does.
     */
    public static boolean parseBracketMessage(String msg, ArrayList<CharSequence> params) {
        if (TextUtils.isEmpty(msg)) return false;
        if (Pattern.compile(messagePatterns[5]).matcher(msg).matches()) {
            String body = msg.substring(2, msg.length() - 2);
            Matcher dfm = Pattern.compile("").matcher(body);
            dfm.find();

            String gda = dfm.group();
            String title = gda.substring(2, gda.lastIndexOf("]/"));
            String content = body.substring(dfm.end());

            params.add(title);
            params.add(content);
            return true;
        }
        return false;
    }

    /**
     * optInt returns 0 for a missing or non-numeric type, and 0 is also returned when no user info
     * is stored.
     */
    public static int getUserType(Context context) {
        if (AppHelper.userInfo == null) {
            AppHelper.loadUserInfo(context);
            if (AppHelper.userInfo == null) return 0;
        }
        return AppHelper.userInfo.optInt("type");
    }

    /**
     * Renders msg into a spannable appended to ssb, or to a new builder when ssb is null, and
     * returns that builder. Types 1 and 2 become a medicine schedule and type 3 a leave notice,
     * with a larger title and the values in dark green. Any other text is appended as is, with
     * face markers replaced by images.
     */
    public static SpannableStringBuilder appendFormattedMessage(Context context, TextView textView, String msg, SpannableStringBuilder ssb) {
        String text = msg == null ? "" : msg;
        SpannableStringBuilder result = ssb == null ? new SpannableStringBuilder() : ssb;
        int type = matchMessageType(text);
        if (type == 1 || type == 2) {
            // Uses the same field layout as parseMessage: the index at 2, the time at 3, the
            // medicine at 4 and an optional description at 5.
            String[] split = text.substring(2, text.length() - 2).split("/");
            int babyIndex = Integer.parseInt(split[2]);
            String formated;
            try {
                DateFormat format1 = new SimpleDateFormat(context.getString(R.string.time_formater));
                DateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formated = format1.format(srcFormat.parse(split[3]));
            } catch (ParseException e) {
                e.printStackTrace();
                formated = split[3];
            }
            String medicine = split[4];
            String desc = split.length > 5 ? split[5] : "";

            String babyName;
            Cursor cursor = getDatabase().query("baby", new String[]{"name"}, "my_index=?", new String[]{String.valueOf(babyIndex)}, null, null, null);
            if (cursor.moveToFirst()) {
                babyName = cursor.getString(cursor.getColumnIndex("name"));
            } else {
                babyName = context.getString(R.string.unknown);
            }
            cursor.close();

            // Flag 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE, so text inserted at a span's start
            // joins the span and text inserted at its end does not.
            appendSpan(result, context.getString(R.string.medicine_schedule), new RelativeSizeSpan(1.3f), 17);
            result.append(context.getString(R.string.baby));
            int color = context.getResources().getColor(R.color.my_dark_green);
            appendSpan(result, babyName, new ForegroundColorSpan(color), 17);
            result.append(context.getString(R.string.medication));
            appendSpan(result, medicine, new ForegroundColorSpan(color), 17);
            result.append(context.getString(R.string.medicine_desc));
            appendSpan(result, desc, new ForegroundColorSpan(color), 17);
            result.append(context.getString(R.string.medicine_taken_time_));
            appendSpan(result, formated, new ForegroundColorSpan(color), 17);
            // Type 1 adds the sentence saying the medicine was taken; type 2 stops after the time.
            if (type == 1) {
                result.append(context.getString(R.string.already_taken_medicine));
            }
            return result;
        } else if (type == 3) {
            // The index is at 1, the date at 2, the day count at 3 and an optional reason at 4, as
            // in the type 3 branch of parseMessage.
            String[] split = text.substring(2, text.length() - 2).split("/");
            int babyIndex = Integer.parseInt(split[1]);

            String formated;
            try {
                DateFormat format1 = new SimpleDateFormat(context.getString(R.string.date_formater));
                DateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd");
                formated = format1.format(srcFormat.parse(split[2]));
            } catch (ParseException e) {
                e.printStackTrace();
                formated = split[2];
            }

            int dayCnt = Integer.parseInt(split[3]);

            String reason = split.length > 4 ? split[4] : "";

            String babyName;
            Cursor cursor = getDatabase().query("baby", new String[]{"name"}, "my_index=?", new String[]{String.valueOf(babyIndex)}, null, null, null);
            if (cursor.moveToFirst()) {
                babyName = cursor.getString(cursor.getColumnIndex("name"));
            } else {
                babyName = context.getString(R.string.unknown);
            }
            cursor.close();

            appendSpan(result, context.getString(R.string.qingjia), new RelativeSizeSpan(1.3f), 17);
            result.append(context.getString(R.string.absent_baby));
            int color = context.getResources().getColor(R.color.my_dark_green);
            appendSpan(result, babyName, new ForegroundColorSpan(color), 17);
            result.append(context.getString(R.string.absent_date));
            appendSpan(result, formated, new ForegroundColorSpan(color), 17);
            result.append(context.getString(R.string.absent_days));
            // The day count is shown followed by the day unit, for example 3 and then the day
            // string.
            appendSpan(result, dayCnt + context.getString(R.string.day), new ForegroundColorSpan(color), 17);
            result.append(context.getString(R.string.absent_reason_));
            appendSpan(result, reason, new ForegroundColorSpan(color), 17);
            return result;
        }

        // replaces face markers with their asset images
        Matcher matcher = Pattern.compile("(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)").matcher(text);
        // Match offsets are relative to text, so start, the builder length before appending,
        // shifts them onto the appended copy.
        int start = result.length();
        result.append(text);
        while (matcher.find()) {
            String grouped = matcher.group();
            // Strips "#[" and "]#", so the marker for face 012 loads the asset
            // face/png/f_static_012.png.
            String asset = grouped.substring(2, grouped.length() - 2);
            try {
                InputStream is = context.getAssets().open(asset);
                Drawable drawable;
                try {
                    drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is));
                } finally {
                    is.close();
                }
                // Each face is scaled into a square as tall as one text line of textView.
                drawable.setBounds(0, 0, textView.getLineHeight(), textView.getLineHeight());
                // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, and the image takes the place of
                // the marker's characters on screen. A face asset that fails to open is skipped,
                // and its marker stays as text.
                result.setSpan(new ImageSpan(drawable), matcher.start() + start, matcher.end() + start, 33);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static CharSequence formatMessage(Context context, TextView textView, String msg) {
        return appendFormattedMessage(context, textView, msg, null);
    }

    public static final LockHolder sharedLock = new LockHolder();

    /**
     * Returns an unstarted task, so nothing is fetched until the caller runs it. get then yields
     * the parsed array or throws an ExecutionException that wraps the IO, HTTP or JSON failure. A
     * url not starting with "http" is treated as a path on the server stored under key-nodejs-url,
     * so "classes" becomes that base plus "/classes".
     */
    public static FutureTask<JSONArray> fetchJsonArray(final Context context, final String url) {
        final FutureTask<JSONArray> jsonArrayFutureTask = new FutureTask<>(new Callable<JSONArray>() {
            @Override
            public JSONArray call() throws IOException, JSONException {
                String testUrl = url;
                if (!testUrl.startsWith("http")) {
                    testUrl = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("key-nodejs-url", "") + "/" + testUrl;
                }
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(testUrl);
                Request request = requestBuilder.build();
                // Runs synchronously on whichever thread runs the task, so that must not be the
                // main thread.
                Response execute = httpClient.newCall(request).execute();
                ResponseBody body = execute.body();
                // The body is read before the status check so the error log can include it, and
                // string() also closes the body.
                String json = body.string();
                if (!execute.isSuccessful()) {

                    Log.w("TheApp", String.format("%s result :%d,detail:%s",
                            request.url(), execute.code(), json));
                    throw new HttpErrorException(execute.code());
                }

                return new JSONArray(json);
            }
        });

        return jsonArrayFutureTask;
    }

    /**
     * Works the same way as fetchJsonArray but parses a JSON object.
     */
    public static FutureTask<JSONObject> fetchJsonObject(final Context context, final String url) {
        final FutureTask<JSONObject> jsonObjectFutureTask = new FutureTask<>(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws IOException, JSONException {
                String testUrl = url;
                if (!testUrl.startsWith("http")) {
                    testUrl = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("key-nodejs-url", "") + "/" + testUrl;
                }
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(testUrl);
                Request request = requestBuilder.build();
                Response execute = httpClient.newCall(request).execute();
                String json = execute.body().string();
                if (!execute.isSuccessful()) {

                    Log.w("TheApp", String.format("%s result :%d,detail:%s",
                            request.url(), execute.code(), json));
                    throw new HttpErrorException(execute.code());
                }

                return new JSONObject(json);
            }
        });

        return jsonObjectFutureTask;
    }

    public static String getPushToken(Context context) {
        String regId = "";
        return regId;
    }

    /**
     * The arguments of the topic filter that getPushToken gives, which has no placeholders.
     */
    public static String[] getDefaultIds(Context context, int circleCount, int questionCount) {

        return new String[0];
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Looks up the name by my_index. The cursor is closed in finally, even when reading the row
     * throws. getGradeName does the same on the grade table.
     */
    public static String getSchoolName(int index) {
        Cursor cursor = TheAppLike.getDatabase().query(
                "school",
                new String[]{"name"},
                "my_index=?", new String[]{String.valueOf(index)},
                null, null, null);

        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("name"));
        } finally {
            cursor.close();
        }
    }

    public static String getGradeName(int index) {
        Cursor cursor = TheAppLike.getDatabase().query(
                "grade",
                new String[]{"name"},
                "my_index=?", new String[]{String.valueOf(index)},
                null, null, null);

        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("name"));
        } finally {
            cursor.close();
        }
    }

    /**
     * Appends the arguments as key=value pairs, starting with '?', or with '&' when oldPath
     * already has a query; "list?page=1" with ("size", 20) gives "list?page=1&size=20". Fewer than
     * two arguments return oldPath unchanged, and the count is expected to be even, since each
     * step reads two.
     */
    public static String appendQueryParams(String oldPath, Object... s) {
        if (s.length < 2) return oldPath;
        boolean contain = oldPath.contains("?");
        StringBuilder builder = new StringBuilder(oldPath);
        if (!contain) {
            builder.append('?');
        } else {
            builder.append('&');
        }
        for (int i = 0; i < s.length; ) {
            builder.append(s[i++]);
            builder.append('=');
            builder.append(s[i++]);
            if (i < s.length) builder.append('&');
        }
        return builder.toString();
    }

    /**
     * Returns all columns of the selected baby's row with the cursor already on it. The caller
     * must close the cursor and should check that it is not empty, since a missing baby gives an
     * empty cursor.
     */
    public static Cursor queryCurrentBaby(Context context) {
        Cursor cursor;

        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        int babyIndex = Integer.parseInt(sp.getString(context.getString(R.string.key_switch_baby), "0"));

        cursor = TheAppLike.getDatabase().rawQuery("SELECT * FROM baby WHERE `my_index` =?", new String[]{String.valueOf(babyIndex)});
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Defaults to 0 when no baby was saved; a non-numeric stored value throws
     * NumberFormatException.
     */
    public static int getCurrentBabyIndex(Context context) {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(sp.getString(context.getString(R.string.key_switch_baby), "0"));
    }

    /**
     * Returns null when nothing was saved for this index; malformed saved text throws
     * JSONException to the caller.
     */
    public static JSONObject getBabyCustomization(Context context, int babyIndex) throws JSONException {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        String value = sp.getString("baby_customization_" + babyIndex, null);
        if (value == null) return null;

        return new JSONObject(value);
    }

    /**
     * Builds "libraryName/versionName (Linux;Android release) ExoPlayerLib/1.5.8", using "?" when
     * the package info cannot be read.
     */
    public static String buildUserAgent(Context context, String libraryName) {
        String appName;
        String packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            appName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appName = "?";
        }
        return libraryName
                + "/" + appName
                + " (Linux;Android " + android.os.Build.VERSION.RELEASE
                + ") ExoPlayerLib/1.5.8";
    }

    public static boolean hasGottenHistory(Context context, String flag) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("has-gotten-history=" + flag, false);
    }

    /**
     * Lays a dismissable hint over the whole content area, with its image lined up with the home
     * banner. It waits for the first layout pass so that sizes and positions are known.
     */
    @SuppressWarnings("deprecation")
    public static void showFlowerHinter(final MainActivity activity) {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

        final View container = activity.findViewById(android.R.id.content);

        final View view = container;
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout so the popup is shown once. The
                // removal method was renamed in Jelly Bean, hence the two calls.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else{
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                final View popView = activity.getLayoutInflater().inflate(R.layout.flower_received_hinter, null);

                View bannerContainer = activity.findViewById(R.id.home_banner_container);

                int[] bannerLocation = new int[2];
                bannerContainer.getLocationInWindow(bannerLocation);
                int bannerLocationY = bannerLocation[1];
                View contentView = container;

                int[] coutainerLocation = new int[2];
                contentView.getLocationInWindow(coutainerLocation);
                // Gives the banner's position relative to the content view: a banner at window y
                // 400 under content starting at y 100 gives a top margin of 300, so the hint image
                // sits over the banner.
                int y = bannerLocationY - coutainerLocation[1];

                View content = popView.findViewById(R.id.flower_hinter_img);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();
                params.topMargin = y;

                final PopupWindow popupWindow = new PopupWindow(popView, contentView.getWidth(), contentView.getHeight());
                popupWindow.setAnimationStyle(R.style.popUpAnimation);
                popupWindow.setFocusable(true);

                // Anchored below the content view and moved up by its full height, so the popup
                // covers the content view exactly. Because it is focusable, it takes input until
                // it is dismissed.
                popupWindow.showAsDropDown(contentView, 0, -contentView.getHeight());
                View btn = popView.findViewById(android.R.id.button1);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing this flag makes shouldShowFlowerHint, and so
                        // shouldShowCakeHint, return false from then on.
                        pref.edit().putBoolean("key-should-hint-flower", false).apply();
                        popupWindow.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Shows the same full-screen popup as the flower hint after the first layout, but without
     * banner alignment. Its button clears key-should-hint-personal-profile.
     */
    @SuppressWarnings("deprecation")
    public static void showPersonalProfileHinter(final Activity activity) {
        final View contentView = activity.findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else{
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                final View popView = activity.getLayoutInflater().inflate(R.layout.personal_profile_hinter, null);

                final PopupWindow popupWindow = new PopupWindow(popView, contentView.getWidth(), contentView.getHeight());
                popupWindow.setAnimationStyle(R.style.popUpAnimation);
                popupWindow.setFocusable(true);

                popupWindow.showAsDropDown(contentView, 0, -contentView.getHeight());
                View btn = popView.findViewById(android.R.id.button1);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putBoolean("key-should-hint-personal-profile", false)
                                .apply();
                        popupWindow.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Shows at once without waiting for layout, so it relies on the content view already having
     * its size. Its button clears the flag read by shouldShowSenderProfileHint.
     */
    @SuppressWarnings("deprecation")
    public static void showViewProfileHinter(final Activity activity) {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

        final View container = activity.findViewById(android.R.id.content);

        final View popView = activity.getLayoutInflater().inflate(R.layout.view_profile_hinter, null);

        View contentView = container;
        final PopupWindow popupWindow = new PopupWindow(popView, contentView.getWidth(), contentView.getHeight());
        popupWindow.setAnimationStyle(R.style.popUpAnimation);
        popupWindow.setFocusable(true);

        popupWindow.showAsDropDown(contentView, 0, -contentView.getHeight());

        View btn = popView.findViewById(android.R.id.button1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putBoolean("key-should-hint-view_sender_profile", false).apply();
                popupWindow.dismiss();
            }
        });
    }

    public static boolean isKfktBuild() {
        return false;
    }

    public static boolean isStudentMode() {
        return false;
    }

    public static boolean isAskForLeaveEnabled() {
        return true;
    }

    /**
     * The cake hint is the same home hint as the flower's, dismissed under the same key.
     */
    public static boolean shouldShowCakeHint(Activity activity) {
        return shouldShowFlowerHint(activity);
    }

    /**
     * Reloads the user info (and with it the staff customization) from the saved preferences.
     */
    public static void refreshCustomization(Context context) {
        AppHelper.loadUserInfo(context);
    }

    /**
     * Staff members and prize types are synced at login; they are synced again when the user's
     * own person row is missing locally.
     */
    public static boolean shouldSyncStaff(Context context) {
        // With no stored user there is nothing to compare, so no sync is needed. Otherwise a sync
        // is needed when no person row has the user's index.
        if (AppHelper.userInfo == null) return false;
        Cursor cursor = getDatabase().query("person", new String[]{"_id"}, "my_index=?",
                new String[]{String.valueOf(AppHelper.userInfo.optInt("index"))}, null, null, null);
        try {
            return !cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs the login-time sync on a new thread using the application context, so no activity is
     * held, and the userInfo present at call time. Failures are reported, not thrown.
     */
    public static void syncStaff(Context context) {
        final Context appContext = context.getApplicationContext();
        final JSONObject user = AppHelper.userInfo;
        new Thread(() -> {
            try {
                LoginActivity.syncServerData(appContext, user);
            } catch (Exception e) {
                reportError(e);
            }
        }).start();
    }

    /**
     * Asks the server for the current baby's prizes and last attendance, which the header shows.
     */
    public static void loadBabyExtras() {
        // Uses instance, so onCreate must have run. Both requests are started through
        // KBBIntentService for the stored current baby.
        int babyIndex = getCurrentBabyIndex(instance);
        KBBIntentService.startPrizeSync(instance, babyIndex);
        KBBIntentService.startLastAttendanceQuery(instance, babyIndex);
    }
}
