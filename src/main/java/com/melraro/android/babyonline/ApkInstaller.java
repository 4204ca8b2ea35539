/*
 * Static helpers for installing a downloaded APK: they check whether the device lets this app
 * install from unknown sources, send the user to the settings screen when it does not, and decide
 * whether a recorded download is newer than the running app. observeDownloadedApk writes the APK
 * path under "download-apks" and its version under "download-apks_" plus the path in default
 * shared preferences, and isDownloadedApkNewer reads both keys back later. After recording, the
 * stream either launches the system installer at once or asks the user to install or delete the
 * file. It emits 1 when the download is recorded and -1 after a deletion.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.melraro.android.kfkt.R;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import timber.log.Timber;

import java.io.File;

public final class ApkInstaller {
    public static boolean isUnknownSourcesAllowed(Activity activity) {
        try {
            // From API 26 the per-app install permission is queried; older releases read the
            // global setting, where 1 means allowed.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    activity.getPackageManager().canRequestPackageInstalls()
                    : android.provider.Settings.Secure.getInt(activity.getContentResolver(),
                    android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
        } catch (Settings.SettingNotFoundException e) {
            // sneakyThrow never returns normally; the throw only satisfies the compiler, and
            // SettingNotFoundException reaches the caller unchecked.
            throw sneakyThrow(e);
        }
    }

    /**
     * True only when the stored APK path is non-empty, the file still exists, and the version
     * saved under "download-apks_" plus that path is newer than the installed version.
     */
    public static boolean isDownloadedApkNewer(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String apkPath = preferences.getString("download-apks", "");
        if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
            String downloadedVersion = preferences.getString("download-apks_" + apkPath, "");
            // Versions are compared part by part. An empty or missing saved version is never
            // newer.
            String installedVersion;
            try {
                // The installed version is the versionName of this app's own package; if that
                // package cannot be found, the method answers false.
                installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                return false;
            }
            if (com.melraro.android.update.CheckUpdateIntentService.isNewer(downloadedVersion, installedVersion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing runs until the Completable is subscribed, and each subscription launches the
     * installer again.
     */
    public static Completable installApk(final Context context, final String path) {
        return Completable.fromAction(new io.reactivex.functions.Action() {
            @Override
            public void run() {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is needed because the context may be an application or service context
                // rather than an activity.
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri data;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    data = FileProvider.getUriForFile(context, "com.melraro.android.kfkt.fileProvider",
                            new File(path));
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    data = Uri.fromFile(new File(path));
                }
                // This MIME type is what routes the view intent to the system package installer.
                installIntent.setDataAndType(data, "application/vnd.android.package-archive");
                context.startActivity(installIntent);
            }
        });
    }

    /**
     * The subscribe logic shows dialogs, so the Observable must be subscribed on the main thread.
     */
    public static Observable<Integer> observeDownloadedApk(final Activity activity, final String path, final String version, final boolean auto) {
        return Observable.create(new ApkDownloadSubscriber<Integer>(path, activity, version, auto));
    }

    static final class ApkDownloadSubscriber<T> implements ObservableOnSubscribe<T> {
        final Activity activity;
        final String path;
        final String versionName;
        final boolean autoInstall;

        ApkDownloadSubscriber(String path, Activity activity, String versionName, boolean autoInstall) {
            this.path = path;
            this.activity = activity;
            this.versionName = versionName;
            this.autoInstall = autoInstall;
        }

        @Override
        public void subscribe(final ObservableEmitter<T> emitter) {
            Timber.d("1 记下来下载文件路径：%s", this.path);
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
            preferences.edit().putString("download-apks", this.path).apply();
            // An empty versionName keeps the version already stored for this path. For example,
            // with "2.1" stored for /x.apk and "" passed, "2.1" is written back; with nothing
            // stored, "" is written.
            String version = TextUtils.isEmpty(this.versionName) ? preferences.getString("download-apks_" + this.path, "") : this.versionName;
            Timber.d("2 记下来下载文件版本：%s", version);
            preferences.edit().putString("download-apks_" + this.path, version).apply();

            // 1 is emitted once both preference entries are written, before any install or dialog.
            emitter.onNext((T) Integer.valueOf(1));

            if (this.autoInstall) {
                Timber.d("3 自动启动安装。。。");

                // The subscription is fire-and-forget, so a failure from startActivity goes to
                // RxJava's global error handler, not to this emitter.
                installApk(this.activity, this.path)
                        .subscribe();

                emitter.onComplete();

                // Returning here skips the choice dialog.
                return;
            }

            Timber.d("3 弹出框让用户选择操作。。。");

            final String[] actions = new String[]{this.activity.getString(R.string.install), this.activity.getString(R.string.delete_file)};
            // The emitter stays open until an item is chosen. Dismissing the dialog without a
            // choice leaves the stream without further events.
            new AlertDialog.Builder(this.activity)
                    .setTitle(this.activity.getString(R.string.apk_downloaded))
                    .setItems(actions, new DownloadChoiceListener(this, emitter))
                    .show();
        }

        final class DownloadChoiceListener implements DialogInterface.OnClickListener {
            final ApkDownloadSubscriber subscriber;
            final ObservableEmitter emitter;

            DownloadChoiceListener(ApkDownloadSubscriber subscriber, ObservableEmitter emitter) {
                this.subscriber = subscriber;
                this.emitter = emitter;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into actions: 0 installs and 1 deletes.
                switch (which) {
                    case 0:
                        Timber.d("4 用户手动启动安装。。。");

                        installApk(this.subscriber.activity, this.subscriber.path)
                                .subscribe();
                        this.emitter.onComplete();
                        break;
                    case 1:
                        Timber.d("5 用户选择删除。。。");
                        // Deletion needs a second confirmation; Cancel leaves the stream open.
                        new AlertDialog.Builder(this.subscriber.activity)
                                .setMessage(this.subscriber.activity.getString(R.string.sure_to_delete_file))
                                .setPositiveButton(android.R.string.ok, new DeleteFileListener(this))
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        break;
                    default:
                }
            }

            final class DeleteFileListener implements DialogInterface.OnClickListener {
                final DownloadChoiceListener choiceListener;

                DeleteFileListener(DownloadChoiceListener choiceListener) {
                    this.choiceListener = choiceListener;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The preference entries stay. Once the file is gone, isDownloadedApkNewer
                    // returns false because it checks that the file exists, and -1 is emitted
                    // whether or not the delete succeeded.
                    new File(this.choiceListener.subscriber.path)
                            .delete();

                    this.choiceListener.emitter.onNext(-1);
                    this.choiceListener.emitter.onComplete();
                    Timber.d("6 用户删除了文件%s。。。", this.choiceListener.subscriber.path);
                }
            }
        }
    }

    public static void showUnknownSourcesDialog(final Activity activity) {
        // The dialog is not cancelable, so the positive button, which also dismisses it, is the
        // only way out. It opens the per-app unknown-sources screen on O and later, and the
        // security settings screen before that.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.your_device_not_allow_install_from_internal_source))
                .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
                        } else {
                            activity.startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed. The
        // cast is erased, so any Throwable passes through unchanged.
        throw (T) thrown;
    }
}
