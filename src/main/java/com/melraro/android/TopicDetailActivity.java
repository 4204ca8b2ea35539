/*
 * Reuses the topic list screen for one stored topic. The loading step returns a cursor over the
 * topic table's rows with the intent's _id, and no network load or paging runs. Each progress
 * update rebuilds the menu, so the delete item follows whether the loaded topic's sender is the
 * intent's user. Each deletion is confirmed in a dialog, sent to the server, and applied to the
 * local tables only after the server succeeds.
 */
package com.melraro.android;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melraro.android.babyonline.TopicsActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Discuss;
import com.melraro.android.babyonline.data.Like;
import com.melraro.android.kfkt.R;
import com.melraro.android.log.WebHelper;

import io.reactivex.disposables.CompositeDisposable;

/**
 * One topic, opened from the topic list or the home banner with the topic row's "_id" (and
 * "extra_user_index"): the list's item with its pictures or video, likes, replies, like, reply and
 * share. The sender may delete the topic (result 111) or one of his replies; a like or a reply
 * gives result 112, so the opener redraws the topic.
 */
public class TopicDetailActivity extends TopicsActivity {

    /**
     * Holds the pending delete requests. They are disposed in onDestroy, so an answer that arrives
     * after the screen closes runs no callback.
     */
    private final CompositeDisposable deletions = new CompositeDisposable();

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.recycler_activity);
    }

    @Override
    protected Object getLoadingProgress() {
        // Selects the topic row or rows whose _id is the intent's "_id", or 0 when the extra is
        // absent.
        return BabyOnlineSQLiteOpenHelper.getDB().query("topic", null, "_id=?",
                new String[]{String.valueOf(getIntent().getIntExtra("_id", 0))}, null, null, null);
    }

    /** The topic is shown as stored; the list keeps it in step with the server. */
    @Override
    protected Object loadInBackground(Object[] params) {
        return null;
    }

    @Override
    protected boolean hasLoadMore() {
        return false;
    }

    @Override
    protected void onProgress(Object values) {
        super.onProgress(values);
        // isOwnTopic reads the cursor, so the menu is rebuilt once the data has arrived.
        invalidateOptionsMenu();
    }

    /** The item opens no detail page of itself; one's own replies, which take no answer, offer deletion. */
    @Override
    public void onBindItem(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindItem(viewHolder, position);
        // Removes the item click listener that the parent set.
        viewHolder.itemView.setOnClickListener(null);
        ViewGroup discusses = ((TopicViewHolder) viewHolder).discussContainer;
        for (int i = 0; i < discusses.getChildCount(); i++) {
            View line = discusses.getChildAt(i);
            // Only lines without a listener get one. The discuss id is read from the DiscussTag
            // stored under click_tag.
            if (!line.hasOnClickListeners()) {
                final int discussId = ((DiscussTag) line.getTag(R.id.click_tag)).discussId;
                line.setOnClickListener(v -> confirmDelete(R.string.sure_to_delete_discuss, () -> deleteDiscuss(discussId)));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from request 1111 becomes this screen's result 112.
        if (requestCode == 1111 && resultCode == RESULT_OK) {
            setResult(112);
        }
    }

    private boolean isOwnTopic() {
        // Also moves the cursor to its first row, which later reads rely on. It is false when the
        // cursor is missing, closed or empty, and a missing extra_user_index is compared as 0.
        return cursor != null && !cursor.isClosed() && cursor.moveToFirst()
                && cursor.getInt(cursor.getColumnIndex("sender_user_index")) == getIntent().getIntExtra("extra_user_index", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is always added; onPrepareOptionsMenu hides it unless the topic is the user's
        // own.
        menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, R.string.delete);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_delete).setVisible(isOwnTopic());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ownership is checked again here; isOwnTopic also puts the cursor on the first row for
        // the read below.
        if (item.getItemId() == R.id.action_delete && isOwnTopic()) {
            final int topicIndex = cursor.getInt(cursor.getColumnIndex("my_index"));
            confirmDelete(R.string.sure_to_delete_topic, () -> deleteTopic(topicIndex));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void confirmDelete(int message, final Runnable delete) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete.run();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void failed(Throwable error) {
        Toast.makeText(this, getString(R.string.delete_error_and_code_is) + error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /** As a deletion pushed by the server: the topic goes with its replies and likes. */
    private void deleteTopic(final int topicIndex) {
        // Local rows are removed only after the server request completes. On an error a toast
        // shows the message and nothing local changes.
        deletions.add(WebHelper.requestCompletable("/topic/" + topicIndex).subscribe(() -> {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            String[] args = {String.valueOf(topicIndex)};
            // The reply and like rows are matched by the topic's my_index, not by its row _id.
            db.delete("topic", "my_index=?", args);
            db.delete(Discuss.TABLE_NAME, Discuss.TOPIC_INDEX + "=?", args);
            db.delete(Like.TABLE_NAME, Like.TOPIC_INDEX + "=?", args);
            Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
            setResult(111);
            finish();
        }, this::failed));
    }

    private void deleteDiscuss(int discussId) {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // The server request uses the reply's Discuss.INDEX, which is looked up from its local
        // _id; an unknown id does nothing.
        Cursor discuss = db.query(Discuss.TABLE_NAME, new String[]{Discuss.INDEX}, "_id=?",
                new String[]{String.valueOf(discussId)}, null, null, null);
        if (!discuss.moveToFirst()) {
            discuss.close();
            return;
        }
        final int discussIndex = discuss.getInt(0);
        discuss.close();
        deletions.add(WebHelper.requestCompletable("/topic_discuss/" + discussIndex).subscribe(() -> {
            db.delete(Discuss.TABLE_NAME, Discuss.INDEX + "=?", new String[]{String.valueOf(discussIndex)});
            // The whole topic is item 0, so redrawing that item drops the deleted reply.
            recyclerView.getAdapter().notifyItemChanged(0);
            setResult(112);
        }, this::failed));
    }

    @Override
    protected void onDestroy() {
        deletions.dispose();
        super.onDestroy();
    }
}
