/*
 * Reuses SettingsActivity's layout, toolbar and result handling for the stream-parameter screen,
 * swapping in a fragment that shows a single fix_delay preference with its value as summary.
 */
package com.melraro.android.babyonline;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.melraro.android.kfkt.R;

/**
 *<pre>
 * 流参数设置界面
 *
 *</pre>
 */
public class StreamParamSettingsActivity extends SettingsActivity {

    @Override
    protected void addSettingsFragment() {
        getFragmentManager().beginTransaction().replace(R.id.setting_fragment, Fragment.instantiate(this, StreamParamPreferenceFragment.class.getName())).commit();
    }

    /**
     *<pre>
     * 流参数设置片段
     *
     *</pre>
     */
    public static class StreamParamPreferenceFragment extends PreferenceFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_stream_param);
            SharedPreferences defSp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Preference fixDelay = findPreference("fix_delay");
            bindPreferenceSummaryToValue(fixDelay);

            // bindPreferenceSummaryToValue only reacts to later edits, so the current value is
            // shown here, read as an int that defaults to 1000; later edits go through
            // summaryUpdateListener.
            fixDelay.setSummary(String.valueOf(defSp.getInt("fix_delay", 1000)));
        }
    }
}
