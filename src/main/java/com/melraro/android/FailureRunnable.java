/*
 * Shows the send_failed toast on the callback's activity; SendCallback posts it to the UI thread
 * when the answer is not OK.
 */
package com.melraro.android;

import android.widget.Toast;

import com.melraro.android.kfkt.R;

class FailureRunnable implements Runnable {
    final SendCallback callback;

    FailureRunnable(SendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, R.string.send_failed, Toast.LENGTH_SHORT).show();
    }
}
