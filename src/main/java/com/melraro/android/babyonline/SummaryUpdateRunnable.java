/*
 * Applies a server-confirmed topic range to the list preference on the UI thread, storing the
 * value and showing its label.
 */
package com.melraro.android.babyonline;

import android.preference.ListPreference;

import com.melraro.android.kfkt.R;

class SummaryUpdateRunnable implements Runnable {
    final TopicRangeSaveCallback callback;

    SummaryUpdateRunnable(TopicRangeSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        ListPreference listPreference = (ListPreference) callback.preference;
        // setValue saves the value without calling the change listener, so no second request is
        // sent.
        listPreference.setValue(String.valueOf(callback.value));
        int value = Integer.parseInt(String.valueOf(callback.value));
        // The value is an index into topic_range, e.g. 1 shows the second label.
        listPreference.setSummary(listPreference.getContext().getResources().getStringArray(R.array.topic_range)[value]);
    }
}
