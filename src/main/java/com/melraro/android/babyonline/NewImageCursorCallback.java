/*
 * After a local image row is inserted, installs the reloaded cursor, announces one new item at
 * position 0, the newest and lowest on screen in the reversed list, and scrolls there.
 */
package com.melraro.android.babyonline;

import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;

class NewImageCursorCallback extends ChatActivity.CursorUpdater {

    final ChatActivity activity;


    NewImageCursorCallback(ChatActivity outer) {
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
