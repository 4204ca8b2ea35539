package com.melraro.android;

import android.view.Gravity;

import com.melraro.android.kfkt.R;

import e.a.a.a.g_2;

/**
 * Runs when the tap-target sequence ends. It then shows two more targets in a row: the begin-point
 * hint first, and after it is dismissed, the fullscreen hint.
 */
class HistoryVideoSelectCallback implements g_2.k_2 {
    final HistoryVideoActivity activity;

    HistoryVideoSelectCallback(HistoryVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(g_2 tapTargetSequence) {

        activity.showTapTarget(activity.getString(R.string.select_begin_point), activity.binding.beginPointView, Gravity.BOTTOM, target -> {

            activity.showTapTarget(activity.getString(R.string.switch_to_fullscreen_mode), activity.binding.fullscreenButton, Gravity.BOTTOM, null);

        });
    }
}
