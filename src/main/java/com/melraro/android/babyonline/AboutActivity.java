/*
 * About screen that shows the app version, shows or hides company info by build type, and offers
 * update, user-guide and hidden log-upload actions as click handlers taking a View. The update
 * action first installs an already downloaded newer APK. Otherwise it asks
 * CheckUpdateIntentService for a check and handles the reply in a ResultReceiver, which may show a
 * change-log dialog leading to download and install. Both install paths first require unknown
 * sources to be allowed. Every sixth tap on the version uploads today's log on an I/O thread, and
 * that subscription is disposed when the activity is destroyed.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.WebViewActivity;
import com.melraro.android.kfkt.R;
import com.melraro.android.library.xtimber.XLogUploader;
import com.melraro.android.update.CheckUpdateIntentService;

import io.reactivex.disposables.Disposable;

import timber.log.Timber;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView version = findViewById(R.id.about_version);

            // The label is versionName with a V prefix, e.g. 1.4.2 becomes V1.4.2.
            String name = "V" + packageInfo.versionName;
            version.setText(name);
        } catch (PackageManager.NameNotFoundException e) {
            //this is impossible
            e.printStackTrace();
        }

        View companyContainer = findViewById(R.id.about_company_info_container);
        // Dev builds hide the whole company block.
        if (TheAppLike.isDevBuild()) {
            companyContainer.setVisibility(View.GONE);
        } else {
            TextView company = companyContainer.findViewById(R.id.about_company_info_name);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String companyInfoName = preferences.getString("about_company_name", null);

            company.setText(companyInfoName);
            // Set after the preference value, so this resource string is what the view shows.
            company.setText(R.string.company_name);
        }


    }

    public void onDownloadNewVersion(View view) {
        if (ApkInstaller.isDownloadedApkNewer(this)) {
            // Without permission the dialog is shown and the method stops; nothing is installed
            // until the user taps again.
            if (!ApkInstaller.isUnknownSourcesAllowed(this)) {
                ApkInstaller.showUnknownSourcesDialog(this);
                return;
            }

            Timber.d("已有新版本已经下载，直接启动");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Path of the downloaded APK, or empty when none was stored.
            String apkPath = preferences.getString("download-apks", "");

            ApkInstaller.observeDownloadedApk(this, apkPath, "", false)
                    .subscribe(integer -> {
                    });

            return;
        }

        // The check key is kfkt_ followed by the package name, e.g. package x.y gives kfkt_x.y.
        String version = "kfkt_" + getPackageName();
        Timber.d("尝试检查更新");

        // new Handler() binds to the calling thread's looper, so the reply is handled on that
        // thread.
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                final Activity activity = AboutActivity.this;
                // A reply that arrives after the activity started finishing is dropped, so no
                // dialog or toast is shown for a closing screen.
                if (activity.isFinishing()) {
                    return;
                }

                // Only this result code is handled; any other reply is ignored.
                if (resultCode == 4871) {
                    // Availability comes from CheckUpdateIntentService.isUpdateAvailable, not from
                    // resultData, which supplies only the log and the version name.
                    if (CheckUpdateIntentService.isUpdateAvailable(activity)) {
                        if (!ApkInstaller.isUnknownSourcesAllowed(activity)) {
                            ApkInstaller.showUnknownSourcesDialog(activity);
                            return;
                        }

                        // A missing log stays null, and String.format then prints it as the text
                        // null.
                        String changeLog = resultData.getString("com.melraro.android.update.extra.UPDATE_LOG", null);
                        final String versionName = resultData.getString("com.melraro.android.update.extra.NEW_VERSION_VERSIONNAME", "");

                        Timber.d("检查更新结束，有新版本 %s, 日志：\r\n%s", versionName, changeLog);
                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.update_available_desc))
                                .setMessage(String.format(getString(R.string.change_log), changeLog))
                                .setPositiveButton(R.string.download_update, (di, i) -> {
                                    // The download dialog comes first; its callback gets the
                                    // downloaded file, whose path is passed on with the new
                                    // version name.
                                    CheckUpdateIntentService.showDownloadDialog(activity, downloadedApk -> {
                                        ApkInstaller.observeDownloadedApk(activity, downloadedApk.getPath(), versionName, true)
                                                .subscribe(integer -> {
                                                });
                                    });
                                })
                                .setNegativeButton(getString(R.string.cancel_update), null)
                                .show();
                    } else {
                        Timber.d("检查更新结束，没发现新版本");

                        Toast.makeText(activity, "没有发现新版本可升级", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        CheckUpdateIntentService.requestUpdateCheck(getApplicationContext(), version, receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onUserGuide(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        if (TheAppLike.isEnabledByDefault()) {
            intent.putExtra("extra-web-url", "https://help.example/docs/guide_app.html");
        } else {
            intent.putExtra("extra-web-url", "https://help.example/docs/guide.html");
        }

        startActivityForResult(intent, 0x1001);
    }

    /**
     * Counts taps on the version label since the last trigger. It is a plain field, so it restarts
     * at 0 when the activity is recreated.
     */
    int clickCount = 0;

    public void onVersion(View view) {
        // Post-increment compares the old value: taps one to five see 0 to 4, and the sixth sees
        // 5, triggers the upload and resets the count.
        if (clickCount++ == 5) {
            clickCount = 0;

            Context context = getApplicationContext();
            // The upload runs on the io scheduler and the toast on the main thread.
            Disposable disposable = io.reactivex.Completable.fromAction(() -> XLogUploader.uploadTodyLog(context, TheAppLike.getAndroidId(context)))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        Toast.makeText(AboutActivity.this, "log uploaded.", Toast.LENGTH_SHORT).show();
                    });

            // Each trigger adds its own observer, which disposes that upload's subscription on
            // destroy so its toast is not shown afterwards.
            getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                public void destroy() {
                    disposable.dispose();
                }
            });
        }
    }

}
