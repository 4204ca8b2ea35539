/*
 * Lists classes from the local SQLite "grade" table and refreshes them from the server's "members"
 * endpoint in the background. loadInBackground fetches JSON, clears the baby, person, grade and
 * school tables, refills them in one transaction, then returns a cursor through
 * getLoadingProgress. Each bound row shows the class name, with the filter text highlighted, and a
 * teacher/baby count subtitle. The counts come from two queries and are cached in countCache by
 * class index; the cache is cleared when new data arrives or the detail screen returns RESULT_OK.
 * Tapping a row opens GradeDetailActivity for a result, passing the class, school and user extras.
 */
package com.melraro.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.babyonline.LoginActivity;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.kfkt.R;

import okhttp3.Request;
import okhttp3.Response;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GradeActivity extends CursorListFragment implements View.OnClickListener {
    /**
     * Matched case-insensitively against each title; nothing is highlighted when it is null or
     * empty.
     */
    protected String filterText;
    protected BackgroundColorSpan highlightSpan;

    // teacher and baby counts per class index
    private SparseArray<int[]> countCache = new SparseArray<>();
    /**
     * Copied from the launching intent in onCreate and forwarded unchanged to the detail screen in
     * onClick.
     */
    private int userIndex;
    private int schoolIndex;
    private String userName;

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this).inflate(R.layout.contact_list_item, parent, false);
        RecyclerView.ViewHolder holder = new GradeViewHolder(view);
        // The tag holds the holder so onClick can get the adapter position from the clicked view.
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    protected Object getLoadingProgress() {
        // Returns a cursor already on its first row, or closes it and returns null when the table
        // is empty, so callers never get an empty cursor.
        Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(String.format("select * from (%s)", "grade"), null);
        if (cursor.moveToFirst()) {
            return cursor;
        } else {
            cursor.close();
            return null;
        }
    }

    @Override
    protected Object loadInBackground(Object[] args) {

        try {
            String[] cachedCredentials = new String[2];
            // A false result stops the load with null before any network call is made.
            if (!AppHelper.loadLoginCredentials(this, cachedCredentials)) {
                AppHelper.logInfo("query grade, token not valid!");
                return null;
            }

            String node = PreferenceManager.getDefaultSharedPreferences(this).getString("key-nodejs-url", null);
            String api = String.format("%s/members", node);
            Request.Builder requestBuilder;
            Request request;
            requestBuilder = new Request.Builder();
            requestBuilder.url(api);
            request = requestBuilder.build();

            Response response = TheAppLike.httpClient.newCall(request).execute();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

                JSONObject jResult = new JSONObject(response.body().string());
                try {
                    // If anything throws before setTransactionSuccessful, endTransaction rolls
                    // back, so the deletes are undone and the old rows stay.
                    db.beginTransaction();
                    db.delete("baby", null, null);
                    db.delete("person", null, null);
                    db.delete("grade", null, null);
                    db.delete("school", null, null);
                    JSONArray jClasses = jResult.getJSONArray("classes");
                    for (int index = 0; index < jClasses.length(); ++index) {
                        LoginActivity.saveUsersAndBabies(this, jClasses.getJSONObject(index));
                    }

                    BabyOnlineSQLiteOpenHelper.insert(this, Person.class, jResult.getJSONArray("masters"));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Re-reads the refilled table, so the result is a cursor or null, as during
                // loading.
                return getLoadingProgress();

            } else {
                Log.w("GradeActivity", String.format("%s result :%d,detail:%s", api, response.code(), response.body().string()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }

        // A non-OK status or any exception falls through to the superclass result.
        return super.loadInBackground(args);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code used in onClick. The cursor is still on the row onClick moved
        // it to, so only that class's counts are dropped and only that item is rebound, which
        // forces a new count query.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            if (cursor != null) {
                int index = cursor.getInt(cursor.getColumnIndex("my_index"));
                countCache.remove(index);
                recyclerView.getAdapter().notifyItemChanged(cursor.getPosition());
            }
        }
    }


    @Override
    @TargetApi(14)
    public void onClick(View v) {
        GradeViewHolder tag = (GradeViewHolder) v.getTag();
        int position = tag.getAdapterPosition();

        // A holder that is being removed or laid out reports NO_POSITION; returning here keeps the
        // cursor from moving to -1.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        cursor.moveToPosition(position);

        Intent intent = new Intent(this, GradeDetailActivity.class);
        intent.putExtra("extra-class-idx", cursor.getInt(cursor.getColumnIndex("my_index")));
        intent.putExtra("extra-school-idx", schoolIndex);
        intent.putExtra("extra_user_index", userIndex);
        intent.putExtra("extra-user-name", userName);
        intent.putExtra("label", cursor.getString(cursor.getColumnIndex("name")));
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userIndex = getIntent().getIntExtra("extra_user_index", 0);
        schoolIndex = getIntent().getIntExtra("extra-school-idx", 0);
        userName = getIntent().getStringExtra("extra-user-name");
    }

    @Override
    protected void onDestroy() {
        // The cache is keyed by class index and holds nothing that must outlive the screen.
        countCache.clear();
        super.onDestroy();
    }

    @Override
    protected void onProgress(Object data) {
        super.onProgress(data);
        // New rows may change the counts, so cached values from the previous data are discarded.
        countCache.clear();
    }

    @Override
    protected void onDataLoaded(Object data) {
        super.onDataLoaded(data);
        countCache.clear();
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int position) {
        super.onBindItem(holder, position);
        GradeViewHolder viewHolder = (GradeViewHolder) holder;
        TextView textView = viewHolder.titleView;
        int index = cursor.getInt(cursor.getColumnIndex("my_index"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        SpannableString spannableString = new SpannableString(name);
        if (!TextUtils.isEmpty(filterText)) {
            // Example: name "Sun Class" and filter "sun" give spanIndex 0, so the span covers
            // characters 0 to 3.
            int spanIndex = name.toLowerCase().indexOf(filterText.toLowerCase());
            if (spanIndex != -1) {
                spannableString.setSpan(highlightSpan, spanIndex, spanIndex + filterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(spannableString);

        textView = viewHolder.subtitleView;

        // The key is the class's my_index rather than the list position, so cached counts still
        // match their class if the order of rows changes.
        int[] count = countCache.get(index);
        if (count == null) {
            // Counts grade_teacher link rows for this class whose person has type 4; only the
            // number of rows is used.
            Cursor cursorCount =
                    BabyOnlineSQLiteOpenHelper.getDB().rawQuery(String.format("SELECT uc.`_id` FROM %s uc INNER JOIN %s p ON uc.`user_index` = p.`%s` WHERE uc.`%s`=%d AND p.`type`=%d",
                            "grade_teacher",
                            "person",
                            "my_index",
                            "class_index",
                            index,
                            4), null);
            Cursor babyCursor = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(String.format("SELECT _id FROM %s WHERE %s=%d", "baby", "class_index", index), null);
            // count[0] is the teacher count and count[1] the baby count, e.g. {2, 25}; both fill
            // the two slots of teacher_student_stat.
            count = new int[]{cursorCount.getCount(), babyCursor.getCount()};
            countCache.put(index, count);
            cursorCount.close();
            babyCursor.close();
        }
        textView.setText(String.format(getString(R.string.teacher_student_stat), count[0], count[1]));
        viewHolder.iconView.setImageResource(R.drawable.ic_group);
    }

    /**
     * Holds the row's views so binding skips repeated lookups; the "more" icon of the shared
     * contact layout is always hidden here.
     */
    public static class GradeViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView iconView;
        public final ImageView moreView;

        public GradeViewHolder(View root) {
            super(root);
            titleView = (TextView) root.findViewById(android.R.id.text1);
            subtitleView = (TextView) root.findViewById(android.R.id.text2);
            iconView = (ImageView) root.findViewById(R.id.contact_user_icon);
            moreView = (ImageView) root.findViewById(R.id.camera_item_more);
            moreView.setVisibility(View.GONE);
        }
    }
}
