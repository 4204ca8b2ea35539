/*
 * Shows the notification settings screen and fits its topic section to the user's role and to
 * server permissions stored as JSON. The activity swaps in NotificationsFragment, which loads the
 * preference XML, trims or hides the receive-range list, and hands edits of that list to
 * TopicRangeChangeListener, which asks the server before the value is kept. Discussion switches
 * are removed when the stored permissions forbid sending topics or discussing.
 */
package com.melraro.android.babyonline;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melraro.android.kfkt.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsSettingActivity extends SettingsActivity {

    @Override
    protected void addSettingsFragment() {
        // Replaces whatever sits in the setting_fragment container, so only one settings fragment
        // is shown there.
        getFragmentManager().beginTransaction()
                .replace(R.id.setting_fragment, Fragment.instantiate(
                        this, NotificationsFragment.class.getName()))
                .commit();
    }

    public static class NotificationsFragment extends PreferenceFragment {

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final ListPreference receiveRange = (ListPreference) findPreference(getString(R.string.key_topic_receive_range));

            // For the type-two role the list keeps only the first two labels and values of the
            // full arrays.
            if (TheAppLike.isTypeTwo(getActivity())) {
                String[] labels = getResources().getStringArray(R.array.topic_range);
                String[] values = getResources().getStringArray(R.array.topic_range_values);
                receiveRange.setEntries(new CharSequence[]{labels[0], labels[1]});
                receiveRange.setEntryValues(new CharSequence[]{values[0], values[1]});
            }
            bindPreferenceSummaryToValue(receiveRange);
            // The stored range is an index into the topic_range labels; with nothing stored it
            // defaults to "1", so the second label is shown.
            int value = Integer.parseInt(preferences.getString(getString(R.string.key_topic_receive_range), "1"));
            receiveRange.setSummary(getResources().getStringArray(R.array.topic_range)[value]);
            // A preference holds a single change listener, so this replaces any set while binding
            // the summary; from here on every change goes through the server request.
            receiveRange.setOnPreferenceChangeListener(new TopicRangeChangeListener(this, preferences));

            PreferenceGroup categoryTopic = (PreferenceGroup) findPreference(getString(R.string.pref_topic_category));

            try {
                String personPermission = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key-topic-extra", null);

                if (!TextUtils.isEmpty(personPermission)) {
                    JSONObject jo = new JSONObject(personPermission);
                    int receive_range = jo.getInt("receive_range");
                    // A range of 0 or more means the server fixes it: the list is hidden and that
                    // value is stored instead, e.g. 2 is saved as "2".
                    if (receive_range > -1) {
                        categoryTopic.removePreference(receiveRange);
                        preferences.edit()
                                .putString(getString(R.string.key_topic_receive_range), String.valueOf(receive_range))
                                .apply();
                    }
                    int allowToSend = 1;
                    // && binds tighter than ||, so each role is checked only against its own flag;
                    // a type-four user, for example, is barred only when teacher_allowed_to_send
                    // is 0.
                    if (TheAppLike.isTypeSix(getActivity()) && jo.getInt("parent_allowed_to_send") == 0
                            || TheAppLike.isTypeFour(getActivity()) && jo.getInt("teacher_allowed_to_send") == 0
                            || TheAppLike.isTypeTwo(getActivity()) && jo.getInt("master_allowed_to_send") == 0) {
                        allowToSend = 0;
                    }

                    Preference discussNotify = findPreference(getString(R.string.key_discuss_notify));
                    Preference discussRepliedNotify = findPreference(getString(R.string.key_discuss_replied_notify));

                    if (0 == allowToSend) {
                        //not allow to send topic
                        categoryTopic.removePreference(discussNotify);
                    }

                    // getInt throws when a key is missing, which jumps to the catch and leaves any
                    // earlier removals and the stored range in place.
                    if (0 == jo.getInt("allowed_to_discuss")) {
                        //not allow to discuss
                        categoryTopic.removePreference(discussNotify);
                        categoryTopic.removePreference(discussRepliedNotify);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
