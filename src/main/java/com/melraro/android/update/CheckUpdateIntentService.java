/*
 * Checks a server for a newer app version on the service's worker thread, caches the answer in the
 * default shared preferences, and offers two ways to fetch the APK. checkUpdate tries
 * UpdateChecker.serverUrl and then a fixed fallback endpoint, stores cached_version,
 * cached_request_version, cached_url and the update log, and reports through a ResultReceiver with
 * code 4871. showDownloadDialog and isUpdateAvailable only read those cached keys, so they find
 * nothing until a check has stored a version. Intents with ACTION_START_DOWNLOAD hand the URL to
 * DownloadManager, and the receiver registered in onCreate opens the installer when that download
 * succeeds.
 */
package com.melraro.android.update;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Check requests reach onHandleIntent on the IntentService worker thread, while download and
 * cancel actions are handled earlier in onStart on the main thread.
 */
public class CheckUpdateIntentService extends IntentService {

    /**
     * Handled directly in onStart, which reads EXTRA_DOWNLOAD_URL and EXTRA_NEWEST_VERSION from
     * the intent.
     */
    public static final String ACTION_START_DOWNLOAD  = "com.melraro.android.update.ACTION_START_DOWNLOAD";
    /**
     * Only cancels the notification with id 4870.
     */
    public static final String ACTION_CANCEL_NOTIFY  = "com.melraro.android.update.ACTION_CANCEL_NOTIFY";

    /**
     * The only action onHandleIntent processes; requestUpdateCheck builds intents with it.
     */
    public static final String ACTION_CHECK_UPDATE = "com.melraro.android.update.ACTION_CHECK_UPDATE";
    public static final String EXTRA_NEWEST_VERSION  = "com.melraro.android.update.extra.NEWEST_VERSION";
    public static final String EXTRA_DOWNLOAD_URL  = "com.melraro.android.update.extra.DOWNLOAD_URL";
    /**
     * Also used as the shared preferences key for the cached update log, not only as a Bundle key.
     */
    public static final String EXTRA_UPDATE_LOG  = "com.melraro.android.update.extra.UPDATE_LOG";

    public static final String EXTRA_NEW_VERSION_VERSIONNAME = "com.melraro.android.update.extra.NEW_VERSION_VERSIONNAME";

    /**
     * Optional; when missing or empty, onHandleIntent uses the package name instead.
     */
    public static final String EXTRA_APP_ID = "extra_app_id";

    /**
     * Created in onCreate and unregistered in onDestroy, so it lives as long as the service
     * instance.
     */
    private BroadcastReceiver updateReceiver;

    public CheckUpdateIntentService() {
        super("CheckUpdateIntentService");
    }

    /**
     * Each attempt passes ret and url for UpdateChecker.checkUpdate to fill. A return of 0 with a
     * non-empty ret[0] counts as success: the four values are cached and code 4871 is sent with a
     * bundle. Any other outcome clears the cached keys. If the configured server does not succeed,
     * the fallback endpoint is tried, and if that fails too, 4871 is sent with a null bundle, so
     * receivers must handle a null bundle.
     */
    private void checkUpdate(String appid, ResultReceiver resultReceiver){
        // Filled by the callee: index 0 is cached as the version, 1 as the requested version, 2 as
        // the update log.
        String[] ret = {null, null, null};
        // One-element array so the callee can hand back the download URL.
        String url[] = {null};
        boolean ok = false;
        // Without a caller-supplied receiver a plain ResultReceiver is made, so the send calls
        // below need no null checks; its default onReceiveResult ignores the result.
        if (resultReceiver == null){
            resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper()));
        }

        try {
            // An empty configured URL becomes an exception, so control jumps past the catch with
            // ok still false and the fallback endpoint is tried.
            if (TextUtils.isEmpty(UpdateChecker.serverUrl))
                throw new IllegalArgumentException("URL1 ignore..");
            if (0 == UpdateChecker.checkUpdate(UpdateChecker.serverUrl, appid, ret, url)) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // A successful call with no version means nothing is offered, so the cache is
                // wiped rather than left stale, and ok stays false so the fallback is still asked.
                if (!TextUtils.isEmpty(ret[0])) {
                    ok = true;

                    // commit writes synchronously, so the values are stored before the receiver is
                    // notified and can be read by showDownloadDialog right away.
                    sp.edit().putString("cached_version", ret[0])
                            .putString("cached_request_version", ret[1])
                            .putString("cached_url", url[0])
                            .putString(EXTRA_UPDATE_LOG, ret[2])
                            .commit();

                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_NEW_VERSION_VERSIONNAME, ret[0]);
                    bundle.putString(EXTRA_DOWNLOAD_URL, url[0]);
                    bundle.putString(EXTRA_UPDATE_LOG, ret[2]);

                    resultReceiver.send(4871, bundle);
                } else {
                    sp.edit().putString("cached_version", null)
                            .putString("cached_request_version", null)
                            .putString("cached_url", null)
                            .putString(EXTRA_UPDATE_LOG, null)
                            .commit();
                }
            } else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                sp.edit().putString("cached_version", null)
                        .putString("cached_request_version", null)
                        .putString("cached_url", null)
                        .putString(EXTRA_UPDATE_LOG, null)
                        .commit();
            }
        }catch (Exception e){
        }

        // Reached when the configured URL was empty, the call failed or threw, or it reported no
        // version.
        if (!ok) {

            try {
                // Fixed fallback endpoint; its results are cached exactly like the first
                // attempt's.
                String default_url = "http://updates.example:9580/appver/service/qx_appver_service.php?wsd";
                if (0 == UpdateChecker.checkUpdate(default_url, appid, ret, url)) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    if (!TextUtils.isEmpty(ret[0])) {
                        sp.edit().putString("cached_version", ret[0])
                                .putString("cached_request_version", ret[1])
                                .putString("cached_url", url[0])
                                .putString(EXTRA_UPDATE_LOG, ret[2])
                                .commit();

                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRA_NEW_VERSION_VERSIONNAME, ret[0]);
                        bundle.putString(EXTRA_DOWNLOAD_URL, url[0]);
                        bundle.putString(EXTRA_UPDATE_LOG, ret[2]);
                        resultReceiver.send(4871, bundle);
                        // Returning here skips the null-bundle send that follows.
                        return;
                    }else{
                        sp.edit().putString("cached_version", null)
                                .putString("cached_request_version", null)
                                .putString("cached_url", null)
                                .putString(EXTRA_UPDATE_LOG, null)
                                .commit();
                    }
                }else{
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    sp.edit().putString("cached_version", null)
                            .putString("cached_request_version", null)
                            .putString("cached_url", null)
                            .putString(EXTRA_UPDATE_LOG, null)
                            .commit();
                }
            }catch (Exception e){
            }

            // Both attempts failed or found nothing; the receiver gets the same code 4871 as on
            // success, but with no bundle.
            resultReceiver.send(4871, null);
        }

    }

    /**
     * Lets a caller take over the downloaded file; without one, showDownloadDialog opens the
     * installer itself.
     */
    public interface DownloadCallback{
        public void onDownloaded(File file);
    }

    /**
     * Call from the UI thread, since it shows a dialog and starts an AsyncTask. Uses the version
     * and URL cached by checkUpdate, shows a non-cancelable dialog, streams the file to external
     * storage in the background, then dismisses the dialog and installs, calls back or reports the
     * error.
     */
    public static void showDownloadDialog(final Activity activity, final DownloadCallback downloadCallback){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        final String version = sp.getString("cached_version", null);
        final String url = sp.getString("cached_url", null);

        View updatingView = LayoutInflater.from(activity).inflate(LayoutRes.download_dlg_view, null, false);
        // text1 shows the percentage and text2 the kilobyte counts once progress arrives.
        final TextView title = (TextView) updatingView.findViewById(android.R.id.text1);
        final TextView subTitle = (TextView) updatingView.findViewById(android.R.id.text2);

        final AlertDialog dlg = new AlertDialog.Builder(activity).setView(updatingView).setCancelable(false)
                .show();

        // Result codes: 0 finished, -1 no usable storage folder, -2 HTTP, URL, file or network
        // failure with the reason in msg.
        AsyncTask<Object, Long, Integer> at = new AsyncTask<Object, Long, Integer>() {
            // Stays -1 if the server sends no length; then no progress is published and the final
            // size check is skipped.
            int totalLength = -1;
            // Target APK, handed on by onPostExecute when the result is 0.
            File file;
            String msg;

            @Override
            protected Integer doInBackground(Object... params) {

                HttpURLConnection conn = null;
                InputStream ins = null;
                OutputStream ous = null;
                try {
                    URL urlObj = new URL(url);
                    conn = (HttpURLConnection) urlObj.openConnection();
                    conn.connect();

                    // Any status other than 200 is reported as -2 with the status code in msg.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        msg = "HTTP " + conn.getResponseCode();
                        return -2;
                    }

                    totalLength = conn.getContentLength();
                    ins = conn.getInputStream();

                    //优先保存到Download文件夹，不存在时保存到以应用名命名的文件夹
                    File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
                    dir.mkdirs();
                    if (dir != null && dir.exists()) {

                    } else {
                        dir = new File(Environment.getExternalStorageDirectory(), activity.getString(StringRes.app_name));
                        dir.mkdirs();
                    }
                    // If neither folder exists, -1 makes onPostExecute show the storage error
                    // toast.
                    if (dir != null && dir.exists()) {

                    } else {
                        return -1;
                    }

                    // App name plus cached version, e.g. Foo and 2.1 give Foo_2.1.apk; an existing
                    // file of that name is overwritten.
                    String filename = String.format("%s_%s.apk", activity.getString(StringRes.app_name), version);
                    file = new File(dir, filename);
                    ous = new FileOutputStream(file);

                    byte[] bvar = new byte[1024 * 4];
                    long current = 0;
                    int count;
                    long lastProgressTime = SystemClock.uptimeMillis();
                    // Reads 4 KB at a time until end of stream.
                    while ((count = ins.read(bvar)) != -1){
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so this
                        // 0 never triggers the installer.
                        if (isCancelled()){
                            return 0;//cancelled
                        }
                        current += count;
                        // At most one progress update per second, and only when the length is
                        // known, since onProgressUpdate divides by totalLength.
                        if (totalLength > 0 && (SystemClock.uptimeMillis() - lastProgressTime) >= 1000) {
                            publishProgress(current);
                            lastProgressTime = SystemClock.uptimeMillis();
                        }
                        ous.write(bvar, 0, count);
                    }
                    ous.flush();
                    ous.close();
                    // Catches a short body: a Content-Length of 5,000,000 with 4,096,000 bytes
                    // written throws, which the IOException branch turns into -2 with "Network
                    // error".
                    if (totalLength > 0 && file.length() != totalLength){
                        throw new IOException("file length not equal to total length.");
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    msg = "" + e.getMessage();
                    return -2;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    msg = "" + e.getMessage();
                    return -2;
                } catch (IOException e) {
                    e.printStackTrace();
                    msg = "Network error";
                    return -2;
                } finally {
                    try {
                        if (ous != null) ous.close();
                        if (ins != null) ins.close();
                    } catch (IOException e) {

                    }
                    if (conn != null) conn.disconnect();
                }
                return 0;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                // Whole percent, e.g. 1,572,864 of 3,145,728 bytes gives 50; %02d pads single
                // digits, so 5 shows as 05%.
                long progress = values[0] * 100 / totalLength;

                title.setText(String.format("%02d%%", progress));

                subTitle.setVisibility(View.VISIBLE);

                // Kilobytes rounded down: 1,572,864 over 3,145,728 bytes shows 1536KB/3072KB.
                subTitle.setText(String.format("%dKB/%dKB", values[0]/1024, totalLength/1024));

            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                // dlg is not cancelable, so this is the only place it closes.
                if (dlg.isShowing()) dlg.dismiss();

                if (integer == 0) {
                    // Without a callback the file is opened through a file Uri.
                    if (downloadCallback == null)
                        openInstaller(activity, Uri.fromFile(file));
                    else
                        downloadCallback.onDownloaded(file);
                }
                else if (integer == -1){
                    Toast.makeText(activity, StringRes.download_file_err_storage_err, Toast.LENGTH_SHORT).show();
                } else if (integer == -2){
                    (new android.app.AlertDialog.Builder(activity))
                            .setMessage(String.format("下载文件未成功（%s）", msg))
                            .show();
                }
            }

        };
        // From Honeycomb on, execute runs AsyncTasks one after another, so the thread pool
        // executor is chosen to avoid waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            at.execute();
    }

    /**
     * Answers only from the cache: true when the stored version is newer than the installed
     * versionName, false when nothing is cached or the package lookup fails.
     */
    public static boolean isUpdateAvailable(Activity activity){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        final String version = sp.getString("cached_version", null);
        if (TextUtils.isEmpty(version)) return false;
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (isNewer(version, pi.versionName)){
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

    }


    /**
     * True when version is newer than installed, comparing the dot-separated parts as numbers where
     * both are digits ("1.10" is newer than "1.9") and as text otherwise; an empty version is never
     * newer.
     */
    public static boolean isNewer(String version, String installed) {
        String[] a = version.split("\\."), b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
            // BigInteger handles numeric parts of any length; text parts compare
            // case-insensitively, e.g. 2b beats 2a.
            int c = x.matches("\\d+") && y.matches("\\d+") ? new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y)) : x.compareToIgnoreCase(y);
            if (c != 0) return c > 0;
        }
        // Every part equal means not newer.
        return false;
    }

    /**
     * NEW_TASK allows starting from a service or any other context; the read grant covers content
     * Uris such as the one DownloadManager returns.
     */
    private static void openInstaller(Context context, Uri uri){
        Intent it = new Intent();
        it.setAction(Intent.ACTION_VIEW);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.setDataAndType(uri, "application/vnd.android.package-archive");
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(it);
    }

    /**
     * Entry point for a check; the receiver travels as a Parcelable extra and may be null, in
     * which case checkUpdate uses its own.
     */
    public static void requestUpdateCheck(Context mContext, String appid, ResultReceiver resultReceiver){
        Intent it = new Intent(mContext, CheckUpdateIntentService.class);
        it.setAction(ACTION_CHECK_UPDATE);
        it.putExtra(EXTRA_APP_ID, appid);
        it.putExtra("extra-result-receiver", resultReceiver);
        mContext.startService(it);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        updateReceiver = new BroadcastReceiver() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onReceive(Context context, Intent intent) {
                // View-downloads and download-complete broadcasts are both resolved by the
                // download id they carry.
                if (intent.getAction().equals(DownloadManager.ACTION_VIEW_DOWNLOADS) ||
                        intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                    DownloadManager mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    long updateAppId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                    DownloadManager.Query mQuery = new DownloadManager.Query();
                    mQuery.setFilterById(updateAppId);

                    Cursor mCursor = mDownloadManager.query(mQuery);
                    // Only the first row is used; statuses other than failed and successful, such
                    // as running or paused, get no action.
                    if (mCursor.moveToFirst()) {
                        int mStatus = mCursor.getInt(mCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        switch (mStatus) {

                            case DownloadManager.STATUS_FAILED:
                                Toast.makeText(CheckUpdateIntentService.this, "下载文件失败", Toast.LENGTH_SHORT).show();

                                // On failure the system downloads list is opened; NEW_TASK is
                                // needed to start an activity from a service.
                                Intent viewDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                                viewDownloads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(viewDownloads);
                                break;

                            case DownloadManager.STATUS_SUCCESSFUL:

                                Uri filepath = null;
                                // getUriForDownloadedFile exists from API 11; older releases parse
                                // the local Uri column instead.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    filepath = mDownloadManager.getUriForDownloadedFile(updateAppId);
                                } else {
                                    String fpath = mCursor.getString(mCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                    filepath = Uri.parse(fpath);
                                }

                                openInstaller(CheckUpdateIntentService.this, filepath);
                                break;
                        }

                    }
                    // Closed whatever the status, including when the cursor is empty.
                    mCursor.close();
                    Log.w("Main", intent.getAction() + " received!");
                } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                    Log.w("Main", "ACTION_NOTIFICATION_CLICKED received!");
                }
            }
        };
        // DOWNLOAD_COMPLETE is the broadcast the system sends when an enqueued download ends.
        IntentFilter idf = new IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS);
        idf.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        idf.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(updateReceiver, idf);
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted IntentService can receive a null intent; only check actions are processed.
        if (intent != null && ACTION_CHECK_UPDATE.equals(intent.getAction())){
            String appid = intent.getStringExtra(EXTRA_APP_ID);
            ResultReceiver resultReceiver = intent.getParcelableExtra("extra-result-receiver");
            checkUpdate(TextUtils.isEmpty(appid)? getPackageName() : appid, resultReceiver);
        }
    }

    /**
     * Runs on the main thread for each start; only intents passed to super.onStart are queued for
     * onHandleIntent.
     */
    @Override
    public void onStart(Intent intent, int startId) {

        String action = intent.getAction();

        if (ACTION_START_DOWNLOAD.equals(action)) {

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the notification with id 4870 before the download starts.
            nm.cancel(4870);

            String urlstr = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
            String newestVersion = intent.getStringExtra(EXTRA_NEWEST_VERSION);
            Uri uri = Uri.parse(urlstr);
            DownloadManager.Request req = new DownloadManager.Request(uri);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeString = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(urlstr));

            // The MIME type is always APK, whatever the URL's extension.
            req.setMimeType("application/vnd.android.package-archive");
            // setNotificationVisibility exists from API 11; older releases use
            // setShowRunningNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            else
                req.setShowRunningNotification(true);

            req.setVisibleInDownloadsUi(true);
            req.setTitle(getResources().getString(StringRes.app_name));

            // Same naming as showDownloadDialog, e.g. Foo_2.1.apk, in the public Downloads folder.
            String filename = String.format("%s_%s.apk", getString(StringRes.app_name), newestVersion);
            File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) dir.mkdirs();
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dlmgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            try {
                // enqueue returns the new download id; on success completion is left to the
                // receiver registered in onCreate.
                if (dlmgr.enqueue(req) != -1) {
                    return;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // fall back to opening the URL directly
            try {
                // Reached when enqueue threw or returned -1; the Uri goes to whichever app handles
                // viewing it, such as a browser.
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri.parse(urlstr));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }catch (Exception e1){
                e1.printStackTrace();
                // Shown only when no activity could be started for the URL.
                Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
            }

        } else if (ACTION_CANCEL_NOTIFY.equals(action)) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4870);
        } else {
            // Every other action, including ACTION_CHECK_UPDATE, goes through the IntentService
            // queue to onHandleIntent.
            super.onStart(intent, startId);
        }
    }

}
