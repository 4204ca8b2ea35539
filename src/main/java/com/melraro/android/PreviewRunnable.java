/*
 * Runs on the UI thread after a successful send: a preview opens PreviewNotifyActivity for the
 * returned url, and anything else confirms the send and closes the activity.
 */
package com.melraro.android;

import android.content.Intent;
import android.widget.Toast;

import com.melraro.android.babyonline.PreviewNotifyActivity;
import com.melraro.android.kfkt.R;

class PreviewRunnable implements Runnable {
    final SendCallback callback;
    final String url;
    final int notifyId;

    PreviewRunnable(SendCallback callback, String url, int notifyId) {
        this.callback = callback;
        this.url = url;
        this.notifyId = notifyId;
    }

    @Override
    public void run() {
        if (callback.preview) {
            Intent intent = new Intent(callback.activity, PreviewNotifyActivity.class);
            intent.putExtra("extra-web-url", url);
            intent.putExtra("extra-notify-id", notifyId);
            // Request code 1001 is matched in SendNotifyActivity.onActivityResult, where an OK
            // result sends the notice for real.
            callback.activity.startActivityForResult(intent, 1001);
        } else {
            Toast.makeText(callback.activity, R.string.send_success, Toast.LENGTH_SHORT).show();
            callback.activity.finish();
        }
    }

}
