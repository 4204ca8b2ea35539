/*
 * Installs the cursor reloaded after ImSendCallback marked a send failed, then searches it for
 * that row using the rowId kept by the callback.
 */
package com.melraro.android.babyonline;

import android.database.Cursor;

/**
 * Refreshes the row of a failed send, now marked read_state -1, or the whole list if the row is
 * not found.
 */
class SendFailureCursorCallback extends ChatActivity.CursorUpdater {
    final ImSendCallback callback;

    SendFailureCursorCallback(ImSendCallback callback) {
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

        // After super, the activity's cursor is loaded. The scan walks from the last row to the
        // first without stopping early and leaves the shared cursor before its first row, so later
        // readers must reposition it.
        int where = -1;
        callback.activity.cursor.moveToLast();
        while (!callback.activity.cursor.isBeforeFirst()) {
            long id = callback.activity.cursor.getInt(callback.activity.cursor.getColumnIndex("_id"));
            if (id == callback.rowId) {
                where = callback.activity.cursor.getPosition();
            }

            callback.activity.cursor.moveToPrevious();
        }

        if (where == -1) {
            callback.activity.recyclerView.getAdapter().notifyDataSetChanged();
        } else {
            callback.activity.recyclerView.getAdapter().notifyItemChanged(where);
        }
    }
}
