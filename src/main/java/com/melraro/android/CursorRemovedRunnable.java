/*
 * Runs on the main thread after MarkReadRunnable has re-queried, reaching ChatHistoryActivity
 * through the chain of parent listeners to install the fresh cursor and report only the deleted
 * row's position as removed.
 */
package com.melraro.android;

import android.database.Cursor;

class CursorRemovedRunnable implements Runnable {
    final MarkReadRunnable markReadRunnable;
    final Cursor cursor;

    CursorRemovedRunnable(MarkReadRunnable parent, Cursor cursor) {
        markReadRunnable = parent;
        this.cursor = cursor;
    }

    @Override
    public void run() {
        Cursor oldCursor = markReadRunnable.confirmListener.deleteListener.activity.cursor;
        // The activity's previous cursor is closed before the new one replaces it.
        if (oldCursor != null)
            oldCursor.close();
        markReadRunnable.confirmListener.deleteListener.activity.cursor = cursor;
        markReadRunnable.confirmListener.deleteListener.activity
                .recyclerView

                .getAdapter()
                .notifyItemRemoved(markReadRunnable.confirmListener.deleteListener.position);

    }
}
