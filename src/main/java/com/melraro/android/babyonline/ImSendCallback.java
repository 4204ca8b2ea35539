/*
 * Socket.IO ack for one sent im_msg row, created by sendToServerWithFlag. When the server answers,
 * the row leaves pendingSends and is updated as sent or failed. When refreshList is set, the list
 * is then reloaded through queryCursorThen and redrawn by SendSuccessCursorCallback or
 * SendFailureCursorCallback.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import io.socket.client.Ack;

import org.json.JSONObject;

class ImSendCallback implements Ack {
    final ChatActivity activity;
    final long rowId;
    final SQLiteDatabase database;
    final boolean refreshList;

    ImSendCallback(ChatActivity activity, long _id, SQLiteDatabase database, boolean refreshList) {
        this.activity = activity;
        this.rowId = _id;
        this.database = database;
        this.refreshList = refreshList;
    }


    @Override
    public void call(Object... args) {

        // Removed first, so even a malformed answer frees the row for a later send.
        activity.pendingSends.remove((int) rowId);

        boolean sendFailure = false;
        try {

            JSONObject result = (JSONObject) args[0];

            // On OK, the row takes the server id as my_index and order_index, plus the server send
            // time. Anything else, including a parse error, marks the row as failed (read_state -1).
            if (result.getString("result").equals("OK")) {

                int index = result.getInt("id");
                String send_time = result.getString("send_time");


                ContentValues values = new ContentValues();
                values.put("my_index", index);
                values.put("order_index", index);
                values.put("read_state", 1);
                values.put("send_time", send_time);


                int total = database.update("im_msg", values, "_id=?"
                        , new String[]{String.valueOf(rowId)});
                boolean successful = total > 0;

                if (successful) {
                    // RESULT_OK is set on the activity only after the update matched the row.
                    activity.setResult(Activity.RESULT_OK);

                    if (refreshList) {
                        activity.queryCursorThen(new SendSuccessCursorCallback(this));
                    }
                }
            } else {
                sendFailure = true;
            }

        } catch (Exception e) {
            AppHelper.logError(e);

            sendFailure = true;
        }


        //如果遇到错误，标记该消息发送失败并刷新列表
        if (sendFailure) {
            ContentValues values = new ContentValues();
            values.put("read_state", -1);

            int total = database.update("im_msg", values
                    , "_id=?"
                    , new String[]{String.valueOf(rowId)});

            // The list is reloaded only when the update matched the row and refreshList is set.
            if (total > 0 && refreshList) {
                activity.queryCursorThen(new SendFailureCursorCallback(this));
            }
        }

    }
}
