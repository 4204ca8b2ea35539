/*
 * Created by UploadResultReceiver after a failed upload has set its row to read_state -1, and run
 * on the UI thread by queryCursorThen.
 */
package com.melraro.android.babyonline;

import android.database.Cursor;

/**
 * Redraws the uploaded row once the cursor reloads. A null loaded cursor, meaning no rows, redraws
 * the whole list instead.
 */
class UploadedItemCursorCallback extends ChatActivity.CursorUpdater {
    final ChatActivity.UploadResultReceiver receiver;
    final ChatActivity activity;

    UploadedItemCursorCallback(ChatActivity.UploadResultReceiver receiver, ChatActivity outer, ChatActivity activity) {
        outer.super();
        this.receiver = receiver;
        this.activity = activity;
    }

    @Override
    public void onCursorReady(Cursor loaded) {
        super.onCursorReady(loaded);
        if (loaded == null) {
            activity.recyclerView.getAdapter().notifyDataSetChanged();
            return;
        }
        // Searches forward from the first row and stops at the first _id equal to messageId; a row
        // that is not found is not redrawn.
        loaded.moveToFirst();
        int where = -1;
        while (!loaded.isAfterLast()) {
            if (loaded.getLong(loaded.getColumnIndex("_id")) == receiver.messageId) {
                where = loaded.getPosition();
                break;
            }

            loaded.moveToNext();
        }

        if (where != -1) {
            activity.recyclerView.getAdapter().notifyItemChanged(where);
        }
    }
}
