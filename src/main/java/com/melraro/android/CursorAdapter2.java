/*
 * Backs a recycler list with one owned Cursor: each loader result replaces and closes the previous
 * cursor, the adapter is told to redraw, and the empty text follows the row count. Count, stable
 * ids and binding all read that same cursor, so it must stay open while it is shown.
 */
package com.melraro.android;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.melraro.android.kfkt.R;

public class CursorAdapter2 extends BaseRecyclerFragment {
    protected Cursor cursor;

    @Override
    protected int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    protected long getStableItemId(int pos) {
        // A missing or closed cursor gives -1; otherwise the id is the int in the row's my_index
        // column.
        if (cursor == null || cursor.isClosed())
            return -1;
        cursor.moveToPosition(pos);
        return cursor.getInt(cursor.getColumnIndex("my_index"));
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
        // Positions the cursor first so any read of it during the super call sees this row.
        cursor.moveToPosition(position);
        super.onBindItem(holder, position);
    }

    protected void swapCursor(Cursor newCursor) {
        // The old cursor is closed here, so nothing may keep using it after the swap.
        if (cursor != null)
            cursor.close();
        this.cursor = newCursor;
    }

    @Override
    public void onDestroy() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onProgress(Object result) {
        super.onProgress(result);
        Cursor tcursor = (Cursor) result;
        swapCursor(tcursor);
        // A partial result that is still empty shows please_waiting rather than no_content.
        setEmptyText(getItemCount() == 0 ? getString(R.string.please_waiting):null);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onDataLoaded(Object result) {
        // A null result keeps the current cursor and only updates the empty text.
        if (result == null) {
            if (getItemCount() == 0)
                setEmptyText(getString(R.string.no_content));
            else
                setEmptyText(null);
            return;
        }
        Cursor tcursor = (Cursor) result;
        swapCursor(tcursor);
        recyclerView.getAdapter().notifyDataSetChanged();
        if (getItemCount() == 0) {
            setEmptyText(getString(R.string.no_content));
        } else {
            setEmptyText(null);
        }
    }
}
