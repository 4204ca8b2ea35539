/*
 * Shows one row per conversation, one for each group chat and one for each private chat, built
 * from the latest im_msg row of each. The rows come from a raw SQL cursor held in the inherited
 * cursor field, and onBindItem reads its columns at the adapter position. Tapping a row opens
 * ChatActivity for a result, and an OK result reruns the query off the main thread and swaps the
 * cursor. An "action-received-message" local broadcast also triggers a reload. A long press starts
 * the delete chain of DeleteItemListener, ConfirmDeleteListener, MarkReadRunnable and
 * CursorRemovedRunnable.
 */
package com.melraro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.databinding.FragmentChatHistoryItemBinding;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Also acts as the long-click listener that every row's holder registers.
 */
public class ChatHistoryActivity extends CursorListFragment implements
        View.OnLongClickListener {

    /**
     * Both are read from the launching intent in onCreate and forwarded unchanged to ChatActivity;
     * userIndex also decides in onBindItem whether a row was sent by this user.
     */
    private String userName;
    private int userIndex;
    /**
     * Registered in onCreate and unregistered in onDestroy, so new-message reloads happen only
     * while this screen exists.
     */
    private BroadcastReceiver messageReceiver;


    /**
     * Inflates the row with data binding; attachToRoot is false because RecyclerView adds the view
     * to its parent itself.
     */
    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(
            ViewGroup parent, int viewType) {
        FragmentChatHistoryItemBinding binding = DataBindingUtil.inflate(
                getLayoutInflater(), R.layout.fragment_chat_history_item, parent, false);
        return new ChatItemViewHolder(binding);
    }

    /**
     * Runs the conversation query and returns the open Cursor typed as Object; it is called on
     * worker threads here and in MarkReadRunnable, and each caller either stores the cursor in the
     * cursor field or closes it.
     */
    @Override
    protected Object getLoadingProgress() {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // Latest visible message per group chat and per private conversation
        final String sql = "select im1.*,c.[name] as group_name, p.name," +
                " p.type,p.photourl from im_msg im1 INNER JOIN(\n" +
                "                                              SELECT g_id, end_point, max(`my_index`) as m_id from im_msg where g_id != 0 group by g_id  union \n" +
                "                                              SELECT g_id, end_point, max(`my_index`) as m_id from im_msg where g_id = 0 group by end_point \n" +
                ") im2 ON im1.[my_index] = im2.[m_id] left join person p on p.[my_index] = im1.[end_point] LEFT join grade c ON c.[my_index] = im1.[g_id]" +
                " WHERE im1.[read_state] != 2 ORDER BY im1.[read_state], " +
                "im1.[send_time] desc;";

        // The union picks the highest my_index per g_id for group rows and per end_point for
        // private rows, and the join keeps just those rows; read_state 2 is filtered after that
        // choice, so a conversation whose newest row is 2 is left out, and rows sort by read_state
        // ascending, then newest send_time first.
        return db.rawQuery(sql, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4608 is the request code onChatHistoryItemClicked starts ChatActivity with; only an OK
        // result from that call reloads the list.
        if (4608 == requestCode && resultCode == RESULT_OK) {
            new AsyncTask<Void, Void, Object>() {

                @Override
                protected Object doInBackground(Void... voids) {
                    return getLoadingProgress();
                }

                @Override
                protected void onPostExecute(Object o) {
                    if (null == o) return;
                    // A screen that is closing has dropped its cursor already.
                    if (isFinishing()) {
                        ((Cursor) o).close();
                        return;
                    }
                    // The old cursor is closed before the field takes the new one so it is not
                    // left open.
                    Cursor oldCursor = cursor;
                    if (null != oldCursor) oldCursor.close();
                    cursor = (Cursor) o;
                    // Reading a chat can reorder the rows, so the whole list is refreshed.
                    recyclerView.getAdapter().notifyDataSetChanged();

                    // Reports OK to whatever started this screen once a chat was viewed and the
                    // list refreshed.
                    setResult(RESULT_OK);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    public void onChatHistoryItemClicked(View view) {
        // ChatItemViewHolder stores itself under click_tag, so the holder and its current position
        // come from the view; -1 is RecyclerView.NO_POSITION, when the holder has no position, and
        // the click is then ignored.
        int i = ((ChatItemViewHolder) view.getTag(R.id.click_tag)).getAdapterPosition();
        if (i == -1)
            return;
        // Cursor rows line up one to one with adapter positions.
        cursor.moveToPosition(i);
        Intent intent = new Intent(this, ChatActivity.class);
        int groupId = cursor.getInt(cursor.getColumnIndex("g_id"));
        boolean isGroupChat = groupId != 0;
        intent.putExtra("extra_group_chat", isGroupChat);
        // For a private chat sender_id carries the other party's end_point instead of the group
        // id: g_id 0 with end_point 57 gives extra_group_chat false and sender_id 57, while g_id
        // 12 gives true and 12.
        if (!isGroupChat)
            groupId = cursor.getInt(cursor.getColumnIndex("end_point"));
        intent.putExtra("sender_id", groupId);
        intent.putExtra("extra_user_index", userIndex);
        intent.putExtra("extra-user-name", userName);

        TextView textView = (TextView) view.findViewById(R.id.home_item_text);
        textView.setTextColor(getResources().getColor(R.color.textColorforItemTitle));
        // The result returns to onActivityResult under the same request code.
        startActivityForResult(intent, 4608);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate so they are already set for anything the base class does
        // during its own onCreate.
        userIndex = getIntent().getIntExtra("extra_user_index", 0);
        userName = getIntent().getStringExtra("extra-user-name");
        super.onCreate(savedInstanceState);

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action-received-message")) {
                    new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            // onPrepareLoad and the query run on a pool thread; if the screen is
                            // already finishing, nothing is queried and null is passed on.
                            if (!isFinishing()) {
                                onPrepareLoad();
                                return getLoadingProgress();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            // loaded is set even when finishing; a cursor that arrives after the
                            // screen started finishing is closed instead of handed to onProgress.
                            loaded = true;
                            if (!isFinishing()) {
                                onProgress(o);
                            } else if (o != null) {
                                ((Cursor) o).close();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("action-received-message");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);

        // Tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // Same holder lookup and -1 check as a click; true is returned in both cases so the long
        // press counts as handled.
        int position = ((ChatItemViewHolder) v.getTag(R.id.click_tag)).getAdapterPosition();
        if (position == -1)
            return true;
        cursor.moveToPosition(position);
        // g_id, end_point and position are read now and kept in DeleteItemListener, so the later
        // delete does not depend on where the cursor points once the dialogs are answered.
        int gid = cursor.getInt(cursor.getColumnIndex("g_id"));
        int epid = cursor.getInt(cursor.getColumnIndex("end_point"));
        new AlertDialog.Builder(this)
                .setItems(
                        new String[]{getString(R.string.delete)},
                        new DeleteItemListener(this, gid, epid, position))
                .show();
        return true;
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindItem(viewHolder, position);
        ChatItemViewHolder holder = (ChatItemViewHolder) viewHolder;
        Cursor cursor = this.cursor;

        // Null content becomes empty; empty text with a file_url gets the photo label below, and
        // with neither, formatMessage receives an empty string.
        String content = cursor.getString(cursor.getColumnIndex("content"));
        if (content == null)
            content = "";
        if (TextUtils.isEmpty(content)) {
            // 分析图片
            String file_url = cursor.getString(cursor.getColumnIndex("file_url"));
            if (!TextUtils.isEmpty(file_url)) {
                // The ## markers wrap the localized "photo" label. formatMessage is then given
                // this string.
                content = String.format("##%s##", getString(R.string.photo));
            }
        }

        TextView senderName = holder.senderName;
        ImageView avatar = holder.avatar;

        int indexOfSender = cursor.getInt(cursor.getColumnIndex("source"));
        int indexOfEnd = cursor.getInt(cursor.getColumnIndex("g_id"));
        // 发送的消息不是来自群组
        boolean s = indexOfSender == userIndex && indexOfEnd == 0;
        String name;
        // Used only when there is no icon URL; the Glide placeholder below follows the same user
        // or group rule.
        int iconResId = indexOfEnd == 0 ? R.drawable.ic_user : R.drawable.ic_group;
        String iconUrl;

        if (s) {
            name = cursor.getString(cursor.getColumnIndex("name"));
            iconUrl = cursor.getString(cursor.getColumnIndex("photourl"));
        } else {
            name = cursor.getString(cursor.getColumnIndex("source_name"));
            iconUrl = cursor.getString(cursor.getColumnIndex("source_photo"));
        }
        senderName.setText(name);
        if (!TextUtils.isEmpty(iconUrl)) {
            // The stored URL is decoded with AppHelper.urlDecode before Glide loads it into the
            // avatar.
            DrawableTypeRequest<String> builder = Glide.
                    with(ChatHistoryActivity.this)
                    .load(AppHelper.urlDecode(iconUrl));
            if (indexOfEnd == 0)
                builder.placeholder(R.drawable.ic_user);
            else
                builder.placeholder(R.drawable.ic_group);
            builder.into(avatar);
        } else
            avatar.setImageResource(iconResId);

        // type is null when the left join finds no person for end_point; the end drawable is then
        // cleared, which matters because holders are reused for other rows.
        if (cursor.isNull(cursor.getColumnIndex("type")))
            senderName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        else {
            int rightDrawable = Person.getIdentifyResource(cursor
                    .getInt(cursor.getColumnIndex("type")));
            senderName.setCompoundDrawablesWithIntrinsicBounds(0, 0, rightDrawable, 0);
        }
        TextView contentTextView = holder.contentText;

        CharSequence itemText = TheAppLike.formatMessage(this, contentTextView, content);
        contentTextView.setText(itemText);

        int readState = cursor.getInt(cursor.getColumnIndex("read_state"));
        boolean isNew = readState == 0;
        // Each visibility is set both ways because a recycled holder keeps the state of its
        // previous row.
        holder.unreadBadge.setVisibility(isNew ? View.VISIBLE : View.GONE);
        holder.groupIcon.setVisibility(indexOfEnd == 0 ? View.GONE : View.VISIBLE);
        holder.groupName.setVisibility(indexOfEnd == 0 ? View.GONE : View.VISIBLE);
        if (indexOfEnd != 0) {
            holder.groupName.setText(cursor.getString(cursor.getColumnIndex("group_name")));
        }

        TextView timeText = holder.timeText;
        // The raw send_time is shown first and stays if parsing fails; a value in yyyy-MM-dd
        // HH:mm:ss form is shortened to MM-dd HH:mm, dropping year and seconds.
        String sendTime = cursor.getString(cursor.getColumnIndex("send_time"));
        timeText.setText(sendTime);
        SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date oldDate;
        try {
            oldDate = oldFormat.parse(sendTime);
            SimpleDateFormat newFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            timeText.setText(newFormat.format(oldDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the row's bound views and stores itself in the row's click_tag so the click and
     * long-click handlers can find its adapter position.
     */
    class ChatItemViewHolder extends RecyclerView.ViewHolder {

        final ImageView avatar;
        final TextView senderName;
        final TextView contentText;
        final TextView timeText;
        final ImageView unreadBadge;
        final ImageView groupIcon;
        final TextView groupName;

        public ChatItemViewHolder(FragmentChatHistoryItemBinding binding) {
            super(binding.getRoot());
            itemView.setTag(R.id.click_tag, this);
            itemView.setOnLongClickListener(ChatHistoryActivity.this);
            avatar = binding.homeItemTopicUserIcon;
            senderName = binding.homeItemTopicUserName;
            contentText = binding.homeItemText;
            timeText = binding.homeItemSendtime;
            unreadBadge = binding.chatItemMessageNew;
            groupIcon = binding.chatItemMessageGroupTalk;
            groupName = binding.chatItemMessageGroupName;
        }
    }
}
