/*
 * After a local text row is inserted, swaps in the reloaded cursor, reports one item inserted at
 * position 0, the newest, and scrolls the reversed list to it so the sent text is in view.
 */
package com.melraro.android.babyonline;

import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;

class NewTextCursorCallback extends ChatActivity.CursorUpdater {
    final ChatActivity activity;

    NewTextCursorCallback(ChatActivity outer) {
        outer.super();
        this.activity = outer;
    }


    @Override
    public void onCursorReady(Cursor loaded) {

        super.onCursorReady(loaded);
        activity.recyclerView.getAdapter().notifyItemInserted(0);

        LinearLayoutManager layoutManager = (LinearLayoutManager) activity.recyclerView.getLayoutManager();
        layoutManager.scrollToPosition(0);

    }
}
