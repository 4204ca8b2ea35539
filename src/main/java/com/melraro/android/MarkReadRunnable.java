/*
 * Deletes a conversation on a background thread by setting read_state to 2 on its im_msg rows,
 * which the list query filters out, instead of removing the rows. It then reruns the list query
 * and posts the new cursor to the main thread through CursorRemovedRunnable.
 */
package com.melraro.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;

class MarkReadRunnable implements Runnable {
    final ConfirmDeleteListener confirmListener;

    MarkReadRunnable(ConfirmDeleteListener parent) {
        confirmListener = parent;
    }

    @Override
    public void run() {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("read_state", 2);
        // A group id of 0 marks a private chat, so its rows are matched on end_point among the
        // rows of g_id 0.
        if (confirmListener.deleteListener.groupId == 0) {
            db.update("im_msg", values, "end_point=? AND g_id=0",
                    new String[]{String
                            .valueOf(confirmListener.deleteListener.endPoint)});
        } else {
            // A group chat is matched on g_id alone, whoever sent each row: groupId 12 updates
            // every row whose g_id is 12.
            db.update("im_msg", values, "g_id=?",
                    new String[]{String
                            .valueOf(confirmListener.deleteListener.groupId)});
        }
        // The query runs here, off the main thread; the cursor passes to the activity when
        // CursorRemovedRunnable installs it.
        final Cursor cursor = (Cursor) confirmListener.deleteListener.activity.getLoadingProgress();
        confirmListener.deleteListener.activity.runOnUiThread(new CursorRemovedRunnable(this, cursor));
    }
}
