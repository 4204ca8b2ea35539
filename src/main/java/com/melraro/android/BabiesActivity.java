/*
 * Shows the class's babies as a searchable list below a header row. Each row has the name
 * highlighted for the search text, a photo loaded through Glide, and a red flower count taken from
 * the local prize table. Adapter position 0 is the header, so the row handlers read the shared
 * cursor field at position - 1. Before the list loads, a background step replaces the prize and
 * attendance tables with server data. Opening a profile (request 1000) or adding a baby (request
 * 1001) ends in onActivityResult, which reloads the cursor and tells the adapter which row
 * changed, vanished or appeared.
 */
package com.melraro.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.BabyProfileActivity;
import com.melraro.android.babyonline.SocketIOService;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.Attendence;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Prize;
import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.AddBabyActivity;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import io.socket.client.Ack;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的宝贝页面
 */
public class BabiesActivity extends ContactsActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Maps a checked baby's cursor row (adapter position minus one) to that baby's my_index.
     * onCheckedChanged adds an entry when a box is checked and removes it when the box is
     * unchecked.
     */
    SparseArray<Integer> checkedPositions = new SparseArray<>();

    /**
     * Each clickable view carries its holder under R.id.click_tag, so the activity, acting as one
     * shared listener, can recover the holder and ask for its current adapter position at click
     * time. A position captured here would go stale when rows move.
     */
    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this).inflate(R.layout.baby_list_item, parent, false);

        BabyHolder holder = new BabyHolder(view);

        holder.itemView.setTag(R.id.click_tag, holder);
        holder.itemView.setOnClickListener(this);

        holder.checkBox.setOnCheckedChangeListener(this);
        holder.checkBox.setTag(R.id.click_tag, holder);

        holder.moreButton.setTag(R.id.click_tag, holder);
        return holder;
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.list_activity_with_add);
    }

    /**
     * Fills one baby row from the cursor, which is already placed on that row: the name with
     * search highlight, the flower count and the photo.
     */
    @Override
    protected void bindContactRow(Cursor cursor, ContactViewHolder holderBase) {
        TextView view = holderBase.nameView;

        String name = cursor.getString(cursor.getColumnIndex("name"));
        SpannableString spannableString = new SpannableString(name);

        // The match ignores case. For the name "Lily" and the query "li", indexOf finds 0 and the
        // span covers characters 0 to 2; a name without the query gets no span.
        if (!TextUtils.isEmpty(queryText)) {
            int index = name.toLowerCase().indexOf(queryText.toLowerCase());
            if (index != -1) {
                spannableString.setSpan(highlightSpan, index, index + queryText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        view.setText(spannableString);

        BabyHolder holder = (BabyHolder) holderBase;

        // my_index, not _id, is the value the prize table stores in baby_index, so it is the key
        // the count query needs.
        int index = cursor.getInt(cursor.getColumnIndex("my_index"));

        updatePrizeCount(holder, index);

        ImageView imageView = holderBase.iconView;
        String url = cursor.getString(cursor.getColumnIndex("photourl"));
        // A null or empty photourl shows the default icon. Otherwise the stored URL is decoded
        // first, and the same icon serves as Glide's placeholder while the image loads.
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.default_baby_icon);
        } else {
            url = AppHelper.urlDecode(url);
            DrawableTypeRequest<String> request = Glide.with(this).load(url);
            request.placeholder(R.drawable.default_baby_icon);
            request.into(imageView);
        }
    }

    /**
     * In the format string %% emits a literal %, so the query "Ann" gives like '%Ann%', a
     * contains-match, and O'Neil becomes '%O''Neil%'. An empty or null query lists every baby.
     */
    @Override
    protected String buildQuery(CharSequence query) {
        if (TextUtils.isEmpty(query))
            return String.format("select * from %s", "baby");
        else
            // 转义单引号，避免搜索文本破坏 SQL 语句
            return String.format("select * from %s WHERE (%s like '%%%s%%')", "baby", "name", query.toString().replace("'", "''"));
    }

    /**
     * Counts the prize rows whose baby_index equals the given index and writes that count into the
     * subtitle. For example, 3 rows give red text formatted from has_gotton_d_flowers with 3. With
     * 0 rows the text turns black and is cleared, so a reused holder does not keep another baby's
     * count.
     */
    private void updatePrizeCount(BabyHolder holder, int index) {
        SQLiteDatabase db = TheAppLike.getDatabase();

        Cursor cursor = db.rawQuery(String.format("SELECT _id FROM %s WHERE %s = %d", "prize", "baby_index",
                index), null);

        int count = cursor.getCount();

        if (count > 0) {
            holder.subtitleView.setTextColor(0xFFFF0000);
            holder.subtitleView.setText(String.format(getString(R.string.has_gotton_d_flowers), count));
        } else {
            holder.subtitleView.setTextColor(0xFF000000);
            holder.subtitleView.setText(null);
        }

        cursor.close();
    }

    protected void onCancelAction() {
    }

    @Override
    protected void setChatTitle() {
    }

    /**
     * Row holder that adds the row's check box to the name, subtitle, icon and more-button views
     * read from ContactViewHolder.
     */
    public static class BabyHolder extends ContactViewHolder {

        private final CheckBox checkBox;

        public BabyHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(android.R.id.checkbox);
        }
    }

    /**
     * Runs the parent's load, then refreshes two local tables from the server, and returns the
     * parent's result unchanged, so bindContactRow later counts flowers from fresh prize rows.
     * Each table is replaced inside a transaction: all rows are deleted, then each JSON object
     * becomes one row. If parsing fails midway, endTransaction runs without
     * setTransactionSuccessful, so the deletion rolls back and the old rows stay. An IOException
     * or JSONException is printed and ends the refresh early, but the parent data is still
     * returned.
     */
    @Override
    protected Object loadInBackground(Object[] params) {
        Object data = super.loadInBackground(params);

        //GetPrizeCount 请服务器读取当前鲜花
        Request.Builder builder = new Request.Builder();
        builder.url(String.format("%s/prize_count", serverUrl));
        Request request = builder.build();

        OkHttpClient httpClient = TheAppLike.httpClient;
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        ContentValues cv = new ContentValues();

        try {
            Response response = httpClient.newCall(request).execute();
            if (response.code() != 200) {
                Log.w("BabiesActivity", String.format("%s result :%d,detail:%s", request.url(), response.code(), response
                        .body().string()));
            } else {
                // The body must be a JSON array with one object per prize row; any other shape
                // throws JSONException before the transaction starts.
                JSONArray array = new JSONArray(response.body().string());
                try {
                    db.beginTransaction();
                    db.delete("prize", null, null);
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        // cv is shared by every row and both tables. Without clearing it, a key
                        // present in an earlier object but missing from this one would be written
                        // again.
                        cv.clear();
                        BabyOnlineSQLiteOpenHelper.json2contentValue(jsonObject, cv);
                        BabyOnlineSQLiteOpenHelper.fixCols(cv, Prize.class);
                        db.replaceOrThrow("prize", null, cv);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            //GetAttendence 请服务器读取当天到校情况
            builder = new Request.Builder();
            // This request runs even when the prize request got a non-200 code, because that
            // branch only logs. The path carries classIndex.
            builder.url(String.format("%s/attendance_today/%d", serverUrl, classIndex));
            request = builder.build();
            response = httpClient.newCall(request).execute();

            if (response.code() == 200) {
                JSONArray array = new JSONArray(response.body().string());
                try {
                    db.beginTransaction();
                    db.delete("attendence", null, null);
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        cv.clear();
                        BabyOnlineSQLiteOpenHelper.json2contentValue(jsonObject, cv);
                        BabyOnlineSQLiteOpenHelper.fixCols(cv, Attendence.class);
                        db.replaceOrThrow("attendence", null, cv);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                Log.w("BabiesActivity", String.format("%s result :%d,detail:%s", request.url(),  response.code(),
                        response.body().string()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The profile screen returned. The whole baby list is reloaded, and the row the user
        // opened is reported as changed, or as removed when the profile set
        // EXTRA_DELETE_FAMILY_INFO to true.
        if (requestCode == 1000 && resultCode == RESULT_OK) {

            int position = -1;
            Cursor oldCursor = this.cursor;
            if (oldCursor != null) {
                // The old cursor's current position is the row the last onClick moved it to, a
                // cursor row; the adapter position is one more, after the header row.
                position = oldCursor.getPosition() + 1;
                oldCursor.close();
                this.cursor = null;
            }

            // buildQuery(null) drops any search filter, so the reloaded list holds every baby.
            Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(buildQuery(null),
                    null);
            // If moveToFirst is false, no babies remain. The empty cursor is closed, this.cursor
            // stays null, and a deletion is still announced so the adapter drops the last row.
            if (cursor.moveToFirst()) {
                this.cursor = cursor;
                if (position != -1) {
                    boolean needDelete = false;
                    if (data != null) {
                        needDelete = data.getBooleanExtra("EXTRA_DELETE_FAMILY_INFO", false);
                    }

                    if (needDelete) {
                        recyclerView.getAdapter().notifyItemRemoved(position);
                    } else {
                        recyclerView.getAdapter().notifyItemChanged(position);
                    }
                }
            } else {
                cursor.close();
                if (position != -1 && data != null
                        && data.getBooleanExtra("EXTRA_DELETE_FAMILY_INFO", false)) {
                    recyclerView.getAdapter().notifyItemRemoved(position);
                }
            }
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {

            // Records the row count before the reload (the header alone when the class had no
            // babies), so the new baby is announced as inserted at the old end of the list.
            int position = getItemCount();
            Cursor oldCursor = this.cursor;
            if (oldCursor != null) {
                oldCursor.close();
                this.cursor = null;
            }

            // The add screen returned. The new baby is announced as one insertion at the old end
            // of the list; if the reload is still empty, nothing is notified.
            Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(buildQuery(null),
                    null);
            if (cursor.moveToFirst()) {
                this.cursor = cursor;
                recyclerView.getAdapter().notifyItemInserted(position);
            } else {
                cursor.close();
            }
        }
    }

    /**
     * Opens the add screen for this class with request code 1001, which onActivityResult matches
     * to announce the inserted row.
     */
    public void onAdd(View button) {
        Intent intent = new Intent(this, AddBabyActivity.class);

        intent.putExtra("extra-class-idx", classIndex);
        startActivityForResult(intent, 1001);
    }

    /**
     * Records or forgets the baby behind the toggled box. The cursor moves to position - 1 because
     * adapter position 0 is the header. For a box at adapter position 2, the key is 1 and the
     * value is the my_index of cursor row 1.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BabyHolder holder = (BabyHolder) buttonView.getTag(R.id.click_tag);
        int position = holder.getAdapterPosition();
        if (isChecked) {
            cursor.moveToPosition(position - 1);
            checkedPositions.put(position - 1, cursor.getInt(cursor.getColumnIndex
                    ("my_index")));
        }else {
            checkedPositions.remove(position - 1);
        }
    }

    @Override
    public void onClick(View view) {
        // 获得点击项目的 cursor 中的位置
        BabyHolder holder = (BabyHolder) view.getTag(R.id.click_tag);
        int position = holder.getAdapterPosition();
        // NO_POSITION means the holder has been removed or is not yet laid out, so there is no row
        // to open.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        if(position == 0){
            super.onClick(view);
            return;
        }

        // Only a click on the view whose id is android.R.id.content opens the profile. The row's
        // _id comes from the list cursor, and the baby is queried again by _id so every extra
        // comes from one fresh row; if that row no longer exists, nothing is started.
        if (view.getId() == android.R.id.content) {

            cursor.moveToPosition(position - 1);
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            SQLiteDatabase db = TheAppLike.getDatabase();
            Cursor c = db.query("baby", null, "_id=?", new String[]{String.valueOf
                    (id)}, null, null, null);

            if (c.moveToFirst()) {
                int index = c.getInt(c.getColumnIndex("my_index"));
                Intent intent = new Intent(this, BabyProfileActivity.class);
                intent.putExtra("extra-baby-idx", index);
                intent.putExtra("extra-baby-name", c.getString(c.getColumnIndex("name")));
                intent.putExtra("extra_age", c.getString(c.getColumnIndex("birthdate")));
                intent.putExtra("extra_sex", c.getString(c.getColumnIndex("sex")));
                intent.putExtra("extra_hobby", c.getString(c.getColumnIndex("hobby")));
                intent.putExtra("extra-photo-url", c.getString(c.getColumnIndex("photourl")));

                intent.putExtra("extra_user_index", userIndex).putExtra
                        ("extra-user-name", userName);

                // Request code 1000 is the one onActivityResult handles to refresh or remove this
                // row.
                startActivityForResult(intent, 1000);
            }
            c.close();
        }
    }

    /**
     * Shows the row menu for the holder tagged on the pressed view. The adapter position is read
     * when an item is chosen, not when the menu opens, so a list change in between still points at
     * the right row. A row that is gone by then (NO_POSITION) just closes the menu.
     */
    public void onMoreOption(View view) {
        final ContactViewHolder holder = (ContactViewHolder) view.getTag(R.id.click_tag);

        PopupMenu popupMenu = new PopupMenu(this, view);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return true;
                }

                // Places the shared list cursor on the row before either action reads my_index or
                // name from it.
                cursor.moveToPosition(position - 1);

                int id = item.getItemId();
                if (id == R.id.action_baby_measure_temperature) {
                    int index = cursor.getInt(cursor.getColumnIndex("my_index"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));

                    Intent intent = new Intent(BabiesActivity.this, AddBabyTemperatureActivity.class);

                    intent.putExtra("extra-baby-idx", index);
                    intent.putExtra("extra-baby-name", name);

                    startActivity(intent);
                } else if (R.id.action_baby_send_flower == id) {
                    // Sending needs the socket service from syncHelper. With no helper or no
                    // service, a connection-error toast is shown and nothing is sent.
                    SocketIOService socket = (syncHelper != null) ? syncHelper.service : null;
                    if (socket == null) {
                        Toast.makeText(BabiesActivity.this, R.string.connection_error_, Toast.LENGTH_SHORT)
                                .show();
                        return true;
                    }

                    // Read from the list cursor now, because the local cursor declared next hides
                    // that field for the rest of this branch.
                    int index = cursor.getInt(cursor.getColumnIndex("my_index"));

                    // Every row of prize_type becomes one choice in the dialog.
                    Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB().query("prize_type",
                            null, null, null, null, null, null);

                    if (cursor.moveToFirst()) {
                        final int babyIndex = index;
                        // pcursor backs the dialog's adapter, so it stays open while the dialog
                        // shows and is closed only in onDismiss. When prize_type is empty, the
                        // else branch closes it at once and no dialog appears.
                        final Cursor pcursor = cursor;
                        final SocketIOService socket1 = socket;
                        CursorAdapter baseAdapterAdapter = new CursorAdapter(BabiesActivity.this, cursor,
                                false) {
                            @Override
                            public void bindView(View view, Context context, Cursor cursor) {
                                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                                textView.setText(cursor.getString(cursor.getColumnIndex
                                        ("name")));
                            }

                            @Override
                            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                                LayoutInflater inflater = LayoutInflater.from(context);
                                View child = inflater.inflate(android.R.layout.simple_list_item_1, parent,
                                        false);
                                return child;
                            }
                        };
                        // setSingleChoiceItems with -1 preselects nothing. A tap sends at once
                        // rather than waiting for a confirm button; Cancel only dismisses.
                        new android.support.v7.app.AlertDialog.Builder(BabiesActivity.this)
                                .setTitle(getString(R.string.prize_type)).setSingleChoiceItems(baseAdapterAdapter,
                                -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the tapped adapter row, and it equals the
                                        // pcursor row because the adapter lists pcursor in order.
                                        pcursor.moveToPosition(which);
                                        final String prizeType = pcursor.getString(pcursor.getColumnIndex
                                                ("name"));

                                        try {
                                            // The payload carries the chosen prize type's name and
                                            // the baby's my_index captured before the dialog
                                            // opened.
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("flower", prizeType);
                                            jsonObject.put("baby", babyIndex);
                                            socket1.emitEvent("flower", jsonObject, new Ack() {
                                                @Override
                                                public void call(Object... p1) {
                                                    try {
                                                        // The acknowledgement's first argument must be a
                                                        // JSON object with result. On "OK" the same object
                                                        // supplies the prize's index and prizetime, which
                                                        // are stored so the local count includes this flower
                                                        // before the next server refresh. A missing or
                                                        // non-object argument throws, and the exception is
                                                        // only logged, with no toast.
                                                        JSONObject jsonObject = (JSONObject) p1[0];
                                                        final String result = jsonObject.getString("result");
                                                        if ("OK".equals(result)) {
                                                            //添加到prize表。
                                                            SQLiteDatabase db = TheAppLike.getDatabase();
                                                            ContentValues cv = new ContentValues();
                                                            cv.put("baby_index",
                                                                    babyIndex);
                                                            cv.put("prizename",
                                                                    prizeType);
                                                            cv.put("my_index", jsonObject.getInt
                                                                    ("index"));
                                                            cv.put("prizetime", jsonObject
                                                                    .getString("prizetime"));
                                                            db.insert("prize", null,
                                                                    cv);
                                                        }

                                                        // The ack callback is not tied to the main thread,
                                                        // so the toast and adapter update are posted to it.
                                                        // notifyItemChanged on the captured position rebinds
                                                        // the row, and updatePrizeCount then shows the new
                                                        // count.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if ("OK".equals(result)) {
                                                                    Toast.makeText(BabiesActivity.this, R.string
                                                                                    .thanks_for_the_flower, Toast.LENGTH_SHORT)
                                                                            .show();
                                                                    recyclerView.getAdapter().notifyItemChanged
                                                                            (position);
                                                                } else {
                                                                    Toast.makeText(BabiesActivity.this, R.string
                                                                            .send_flower_failed, Toast.LENGTH_SHORT)
                                                                            .show();
                                                                }
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        AppHelper.logError(e);
                                                    }
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            AppHelper.logError(e);
                                        }
                                        // Dismissed right after emitting, before any ack arrives.
                                        // This closes pcursor through onDismiss, which is harmless
                                        // because prizeType was already copied out.
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.cancel, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        pcursor.close();
                                    }
                                }).show();
                    } else {
                        cursor.close();
                    }
                }

                return true;
            }
        });
        popupMenu.inflate(R.menu.babies_item_menu);
        popupMenu.show();
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
        super.onBindItem(holder, position);

        BabyHolder babyHolder = (BabyHolder) holder;
        // The header row at position 0 has no baby, so its check box and more button are hidden.
        if(position == 0){
            babyHolder.checkBox.setVisibility(View.GONE);
            babyHolder.moreButton.setVisibility(View.GONE);
        }else {
            babyHolder.checkBox.setVisibility(View.VISIBLE);
            // The more button opens the row's menu (temperature, send a flower).
            babyHolder.moreButton.setVisibility(View.VISIBLE);

            babyHolder.checkBox.setVisibility(View.GONE);
        }
    }
}
