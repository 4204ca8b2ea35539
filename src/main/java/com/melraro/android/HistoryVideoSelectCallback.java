/*
 * Chains onboarding hints: when a tooltip is dismissed, it asks the activity to highlight the
 * begin point view, and the callback given for that hint then highlights the fullscreen button.
 */
package com.melraro.android;

import android.view.Gravity;

import com.melraro.android.kfkt.R;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

class HistoryVideoSelectCallback implements SimpleTooltip.OnDismissListener {
    final HistoryVideoActivity activity;

    HistoryVideoSelectCallback(HistoryVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(SimpleTooltip tapTargetSequence) {

        activity.showTapTarget(activity.getString(R.string.select_begin_point), activity.binding.beginPointView, Gravity.BOTTOM, target -> {

            // Passing null ends the chain after this last hint.
            activity.showTapTarget(activity.getString(R.string.switch_to_fullscreen_mode), activity.binding.fullscreenButton, Gravity.BOTTOM, null);

        });
    }
}
