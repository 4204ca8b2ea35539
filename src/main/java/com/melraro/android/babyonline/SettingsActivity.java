/*
 * Hosts the general settings screen: the activity inflates its layout, installs a preference
 * fragment through the overridable addSettingsFragment, and watches the default SharedPreferences
 * so that a change of selected baby or topic range becomes a result code for the caller. The
 * nested fragment loads the preference tree from XML, wires click handlers that open other screens
 * or web pages, and removes entries whose prerequisites are missing (stored URLs, flags,
 * TheAppLike checks, database rows). The static summaryUpdateListener keeps summaries in step with
 * new values and is shared with subclasses through bindPreferenceSummaryToValue. The fragment also
 * refreshes the video-package expiry summary when the purchase screen returns.
 */
package com.melraro.android.babyonline;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.melraro.android.BuyPackageActivity;
import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *<pre>
 * 系统设置界面
 *
 *</pre>
 */
public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * 监听 Preference 的数据改变，更新 summary
     */
    public static Preference.OnPreferenceChangeListener summaryUpdateListener = (preference, value) -> {
        // The value must be non-null, since toString is called on it directly; every branch below
        // works from this string form.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 when the value is not among the entry values, which
            // clears the summary; for example, a stored baby index missing from the current list
            // shows no summary.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        } else if (preference instanceof RingtonePreference) {
            // For ringtone preferences, look up the correct display value
            // using RingtoneManager.
            if (TextUtils.isEmpty(stringValue)) {
                // Empty values correspond to 'silent' (no ringtone).
                preference.setSummary(R.string.pref_ringtone_silent);

            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(
                        preference.getContext(), Uri.parse(stringValue));

                // A null ringtone means the URI could not be resolved on this device.
                if (ringtone == null) {
                    // Clear the summary if there was a lookup error.
                    preference.setSummary(null);
                } else {
                    // Set the summary to reflect the new ringtone display
                    // name.
                    String name = ringtone.getTitle(preference.getContext());
                    preference.setSummary(name);
                }
            }

        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true lets the preference store the new value; returning false would reject the
        // change.
        return true;
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryUpdateListener
     */
    public static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryUpdateListener);
    }

    /**
     * Subclasses override this to install a different fragment in the same container; replace
     * swaps out any fragment already there instead of stacking another.
     */
    protected void addSettingsFragment() {
        getFragmentManager().beginTransaction().replace(R.id.setting_fragment, Fragment.instantiate(this, GeneralPreferenceFragment.class.getName())).commit();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must run after setContentView, because the fragment container is part of that layout.
        addSettingsFragment();

        // Paired with the unregister call in onDestroy so the preferences never keep calling back
        // into a destroyed activity.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }



    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each matching change overwrites the pending result, so the last one wins: switching baby
        // and then changing the topic range returns 4.
        if (key.equals(getString(R.string.key_switch_baby))) {
            //选择了其它宝贝
            setResult(3);
        } else if (key.equals(getString(R.string.key_topic_receive_range))) {
            setResult(4);
        }
    }

    /**
     *<pre>
     * 系统设置片段
     *
     *</pre>
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Must run before any findPreference call, which would otherwise return null.
            addPreferencesFromResource(R.xml.pref_general);

            findPreference("setting_about").setOnPreferenceClickListener(preference -> {
                //关于
                startActivity(new Intent(getActivity(), AboutActivity.class));
                return true;
            });

            //视频过期时间显示
            Preference buyVideoPref = findPreference(getString(R.string.key_buy_video_package));
            // The expiry is read once here; onActivityResult writes a fresh value after a purchase
            // and updates the summary itself.
            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String endTime = mSharedPreferences.getString("expiretime", null);
            if (!TextUtils.isEmpty(endTime)) {
                try {
                    SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    // The stored text is parsed with the full date-time pattern and shown as date
                    // only; a parse failure is printed and the summary from XML stays.
                    Date timeDate = mSimpleDateFormat.parse(endTime);
                    String timeStr = new SimpleDateFormat("yyyy-MM-dd").format(timeDate);
                    buyVideoPref.setSummary(getResources().getString(R.string.video_expiration_date_s, timeStr));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //意见反馈
            Preference feedbackPref = findPreference("setting_send_advise");
            // The entry opens the feedback screen (SendAdviseActivity), which sends the text
            // through KBBIntentService; setIntent makes a click launch it without a listener.
            Intent intent = new Intent(getActivity(), SendAdviseActivity.class);
            feedbackPref.setIntent(intent);

            //给分
            findPreference("setting_add_score").setOnPreferenceClickListener(preference -> {
                try {
                    Uri uri = Uri.parse("market://details?id=com.melraro.android.kfkt");
                    Intent sIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // The catch below covers devices with no app that can handle the store URI,
                    // showing a toast instead of crashing.
                    sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(sIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.no_appstore_installed, Toast.LENGTH_SHORT).show();
                }
                return true;
            });

            //购买流量
            Preference packagePref = findPreference(getString(R.string.buy_package));
            packagePref.setOnPreferenceClickListener(preference -> {
                // The purchase URL is read at click time; returning false when it is empty leaves
                // the click unhandled.
                String llgm = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("llgm", "");
                if (TextUtils.isEmpty(llgm)) return false;

                Intent wIntent = new Intent(getActivity(), WebViewActivity.class);
                wIntent.putExtra("extra-title", getResources().getString(R.string.buy_data_package));
                // The u_id parameter comes from the extra_user_index extra of the intent that
                // launched the activity, 0 when absent.
                wIntent.putExtra("extra-web-url", TheAppLike.appendQueryParams(llgm, "u_id", getActivity().getIntent().getIntExtra("extra_user_index", 0)));
                startActivity(wIntent);
                return true;
            });
            String llgm = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("llgm", "");
            // The entry stays only when TheAppLike.isTypeSix is true and a purchase URL is stored.
            if (!TheAppLike.isTypeSix(getActivity()) || TextUtils.isEmpty(llgm)) getPreferenceScreen().removePreference(packagePref);

            //流参数设置
            findPreference("setting_stream_param").setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), StreamParamSettingsActivity.class));
                return true;
            });

            //通知消息设置
            findPreference(getString(R.string.key_msg_notification)).setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), NotificationsSettingActivity.class));
                return true;
            });

            //积分兑换
            Preference creditsPref = findPreference(getString(R.string.user_credits));
            creditsPref.setOnPreferenceClickListener(preference -> {
                // The value is stored under the key jfdu; the removal check below reads the same
                // key.
                String jfdh = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("jfdu", "");
                if (TextUtils.isEmpty(jfdh)) return false;

                Intent wIntent = new Intent(getActivity(), WebViewActivity.class);
                wIntent.putExtra("extra-title", getResources().getString(R.string.exchange_integration));
                wIntent.putExtra("extra-web-url", TheAppLike.appendQueryParams(jfdh, "u_id", getActivity().getIntent().getIntExtra("extra_user_index", 0)));
                startActivity(wIntent);
                return true;
            });
            String jfduVal = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("jfdu", "");
            // Removed when TheAppLike.isTypeTwo is true or no URL is stored under jfdu.
            if (TheAppLike.isTypeTwo(getActivity()) || TextUtils.isEmpty(jfduVal)) getPreferenceScreen().removePreference(creditsPref);

            //购买视频套餐
            Preference buyVideoPackagePref = findPreference(getString(R.string.key_buy_video_package));
            buyVideoPackagePref.setOnPreferenceClickListener(preference -> {//购买视频
                // Request code 1000 is the one onActivityResult checks to refresh the expiry
                // summary.
                startActivityForResult(new Intent(getActivity(), BuyPackageActivity.class), 1000);
                return true;
            });

            // Kept only when the enable_buy_package flag is true and TheAppLike.isTypeSix is true.
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("enable_buy_package", false)
                    || !TheAppLike.isTypeSix(getActivity())) getPreferenceScreen().removePreference(buyVideoPackagePref);

            //切换宝贝
            ListPreference pref = (ListPreference) findPreference(getString(R.string.key_switch_baby));
            if (!TheAppLike.isTypeSix(getActivity())) {
                getPreferenceScreen().removePreference(pref);
            } else {
                // Lists the name and my_index of every baby linked to the current user through
                // BabyUserRelation.
                @SuppressLint("Recycle") Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(String.format("SELECT b.`name`,b.`my_index` FROM baby b INNER JOIN BabyUserRelation ub ON ub.b_index = b.my_index WHERE ub.u_index = %d"
                        , getActivity().getIntent().getIntExtra("extra_user_index", 0)), null);
                // moveToFirst fails on an empty result, so zero or one row both remove the switch
                // entry.
                if (!cursor.moveToFirst() || cursor.getCount() < 2) { //说明只有一个宝贝，因此，把宝贝选择窗口去掉
                    getPreferenceScreen().removePreference(pref);
                } else {
                    // Two parallel arrays: position i holds the display name and the matching
                    // index as text, which ListPreference uses as entries and stored values.
                    final CharSequence[] letters = new CharSequence[cursor.getCount()];
                    final CharSequence[] index = new CharSequence[cursor.getCount()];
                    for (int i = 0, len = letters.length; i < len; i++) {
                        cursor.moveToPosition(i);
                        letters[i] = cursor.getString(cursor.getColumnIndex("name"));
                        index[i] = cursor.getString(cursor.getColumnIndex("my_index"));
                    }
                    pref.setEntries(letters);
                    pref.setEntryValues(index);
                    // The listener only reacts to later changes, so the summary for the value
                    // already stored is set by hand with the same lookup.
                    bindPreferenceSummaryToValue(pref);

                    //更新列表值
                    int summaryIndex = pref.findIndexOfValue(pref.getValue());
                    pref.setSummary(summaryIndex >= 0 ? pref.getEntries()[summaryIndex] : null);
                }
                // Closed in both branches once the arrays have been copied out.
                cursor.close();
            }

            //退出登录
            findPreference("setting_logout").setOnPreferenceClickListener(preference -> {//登出
                new AlertDialog.Builder(getActivity())
                        .setItems(new CharSequence[]{"退出登录", "注销账号"}, (dialog, which) -> {
                            // Item 0 yields result code 2 and item 1 yields result code 5, read by
                            // the caller after finish.
                            getActivity().setResult((which == 0 ? 1 : 4) + 1);
                            getActivity().finish();
                        }).show();
                return true;
            });
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only handles a completed purchase started with request code 1000; data is expected
            // to carry an expiretime extra.
            if (requestCode == 1000 && resultCode == RESULT_OK) {
                //更新套餐过期时间显示
                String endTime = data.getStringExtra("expiretime");
                // Saving the value lets the next onActivityCreated show the same expiry.
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit().putString("expiretime", endTime).apply();
                Preference buyVideoPref = findPreference(getString(R.string.key_buy_video_package));
                if (!TextUtils.isEmpty(endTime)) {
                    try {
                        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        Date timeDate = mSimpleDateFormat.parse(endTime);
                        String timeStr = new SimpleDateFormat("yyyy-MM-dd").format(timeDate);
                        buyVideoPref.setSummary(getResources().getString(R.string.video_expiration_date_s, timeStr));
                        // Returning here keeps the formatted summary; an empty or unparsable value
                        // falls through and blanks the summary.
                        return;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                buyVideoPref.setSummary("");
            }
        }

    }


}
