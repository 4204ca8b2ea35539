/*
 * Base list screen that backs a RecyclerView with one database cursor. Progress and final load
 * results arrive as cursors; each one is swapped in, closing the previous one, and the adapter is
 * told to redraw. Item count and stable ids come from that cursor, the ids from its my_index
 * column. The empty text shows the waiting message until loading ends with no rows, when it
 * becomes the no-content message.
 */
package com.melraro.android;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.kfkt.R;

public class CursorListFragment extends BaseRecyclerActivity {
    /**
     * Owned by this class: swapCursor and onDestroy close it, so other code must not close it or
     * hold on to it after a swap.
     */
    public Cursor cursor;

    @Override
    protected void onLoadStart() {
        super.onLoadStart();
        // Closing the old cursor here makes getItemCount report 0 while the load runs, so the list
        // shows only the waiting text.
        swapCursor(null);
        setEmptyText(getString(R.string.please_waiting));
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The my_index of the row at position in table, newest first as the lists show them, read
     * through its own cursor so that the shared list cursor is not moved; null past the end.
     */
    protected static Integer indexAt(String table, int position) {
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().query(table,new String[]{"my_index"},null,null,null,null,"my_index DESC",position+",1");
        try{
            return c.moveToFirst() ? c.getInt(0) : null;
        }finally{
            c.close();
        }
    }

    /**
     * Closes whatever was held before storing the new one. Passing the held cursor itself closes
     * it, and getItemCount then reports 0.
     */
    protected void swapCursor(Cursor newCursor) {
        if (cursor != null) {
            cursor.close();
        }
        cursor = newCursor;
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onProgress(Object data) {
        super.onProgress(data);
        swapCursor((Cursor) data);

        String emptyText = null;
        // An empty progress result still shows the waiting text, because more rows may follow. Any
        // rows clear the text.
        if (getItemCount() == 0) {
            emptyText = getString(R.string.please_waiting);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        setEmptyText(emptyText);
    }

    @Override
    protected void onDataLoaded(Object data) {
        super.onDataLoaded(data);
        // A null result keeps the cursor from the last progress call and only settles the empty
        // text.
        if (data == null) {
            if (getItemCount() == 0) {
                setEmptyText(getString(R.string.no_content));
            } else {
                setEmptyText(null);
            }
            return;
        }
        swapCursor((Cursor) data);
        recyclerView.getAdapter().notifyDataSetChanged();
        if (getItemCount() == 0) {
            setEmptyText(getString(R.string.no_content));
        } else {
            setEmptyText(null);
        }
    }

    @Override
    protected int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    protected long getStableItemId(int position) {
        if (cursor == null || cursor.isClosed()) {
            return -1;
        }
        cursor.moveToPosition(position);
        return cursor.getInt(cursor.getColumnIndex("my_index"));
    }

    @Override
    protected boolean hasStableIds() {
        return true;
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
        super.onBindItem(holder, position);
        cursor.moveToPosition(position);
    }
}
