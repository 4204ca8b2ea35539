/*
 * Handles the socket server's acknowledgement of a notice. On result OK it stores the notice in
 * the local notify table, records the returned id on the activity and hands the UI work to
 * PreviewRunnable; on any other result it posts FailureRunnable. The progress dialog is dismissed
 * however the call ends.
 */
package com.melraro.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;

import io.socket.client.Ack;

import org.json.JSONObject;

class SendCallback implements Ack {
    final SendNotifyActivity activity;
    final String content;
    final boolean preview;
    final ProgressDialog dialog;

    SendCallback(SendNotifyActivity activity, String content, boolean preview, ProgressDialog dialog) {
        this.activity = activity;
        this.content = content;
        this.preview = preview;
        this.dialog = dialog;
    }

    @Override
    public void call(Object... args) {
        try {
            // Expects the first ack argument to be a JSONObject; a missing argument, another type
            // or a missing result key throws into the catch, and no toast is shown.
            JSONObject ret = (JSONObject) args[0];
            String result = ret.getString("result");
            if (!"OK".equals(result)) {
                activity.runOnUiThread(new FailureRunnable(this));
                return;
            }
            ContentValues cv = new ContentValues();
            int index = ret.getInt("id");
            cv.put("my_index", index);
            cv.put("sendtime", ret.getString("sendtime"));
            cv.put("summary", content);
            cv.put("title", "");
            cv.put("type", 0);
            String url = ret.optString("url", "");
            cv.put("url", url);
            cv.put("read_state", 1);

            // replace inserts the row or replaces it on a key conflict, returning the row id, or
            // -1 on error.
            int _id = (int) BabyOnlineSQLiteOpenHelper.getDB().replace("notify", null, cv);

            Intent intent = new Intent();
            intent.putExtra("_id", _id);
            // Kept so that a later real send after a preview carries this index.
            activity.notifyIndex = index;
            activity.setResult(Activity.RESULT_OK, intent);
            activity.runOnUiThread(new PreviewRunnable(this, url, index));

        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError(e);
        } finally {
            dialog.dismiss();
        }
    }
}
