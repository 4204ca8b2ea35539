/*
 * Installs the cursor reloaded after a successful send, whose row now carries the server my_index
 * and send time. It then redraws that row, or the whole list when the cursor is null or the row is
 * not in it.
 */
package com.melraro.android.babyonline;

import android.database.Cursor;

class SendSuccessCursorCallback extends ChatActivity.CursorUpdater {
    final ImSendCallback callback;

    SendSuccessCursorCallback(ImSendCallback callback) {
        callback.activity.super();
        this.callback = callback;
    }


    @Override
    public void onCursorReady(Cursor loaded) {
        super.onCursorReady(loaded);
        if (loaded == null) {
            callback.activity.recyclerView.getAdapter().notifyDataSetChanged();
            return;
        }
        int where = -1;
        // Walks from the last row to the first and leaves the shared cursor before its first row.
        callback.activity.cursor.moveToLast();
        while (!callback.activity.cursor.isBeforeFirst()) {
            long id = callback.activity.cursor.getInt(callback.activity.cursor.getColumnIndex("_id"));
            if (id == callback.rowId) {
                where = callback.activity.cursor.getPosition();
            }

            callback.activity.cursor.moveToPrevious();
        }

        if (where != -1) {
            callback.activity.recyclerView.getAdapter().notifyItemChanged(where);
        } else {
            callback.activity.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
