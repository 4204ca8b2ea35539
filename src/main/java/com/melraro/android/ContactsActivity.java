/*
 * Shows the contacts of one school class from a SQLite cursor held by the CursorListFragment base,
 * with a group-chat header pinned at position 0, so list position p maps to cursor row p - 1.
 * onCreate reads the class, school and user indexes from the launching intent and, when
 * TheAppLike.isTypeFour holds, creates a USER_DESC view. The base class's loading hooks are
 * overridden here: getLoadingProgress queries the local person table, loadInBackground rewrites
 * the local tables from the server's members response and then queries again, and onProgress
 * installs the cursor. A SearchView feeds buildQuery through a Filter that swaps in a new cursor
 * and highlights matched text. Taps are dispatched by view id to dial, SMS, chat, a profile screen
 * or a web profile.
 */
package com.melraro.android;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.ChatActivity;
import com.melraro.android.babyonline.LoginActivity;
import com.melraro.android.babyonline.SocketServiceBinder;
import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.UserProfileActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.kfkt.R;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends CursorListFragment
        implements View.OnClickListener {
    private static final String TAG = "ContactsActivity";
    /**
     * Built in onCreate; runs buildQuery on the Filter's worker thread and replaces cursor in
     * publishResults.
     */
    private Filter filter;
    /**
     * Bound in onCreate, then unbound and cleared in onDestroy.
     */
    protected SocketServiceBinder syncHelper;
    /**
     * Read from the intent; zero counts as missing and makes onCreate finish the activity.
     */
    int classIndex;
    int schoolIndex;
    /**
     * Index of the signed-in user; that user's row hides the more button, and the non-type-six
     * queries exclude it.
     */
    protected int userIndex;
    private String className;
    private String schoolName;
    /**
     * Last search text, used by bindContactRow for highlighting; reset to "" when the search field
     * collapses empty.
     */
    protected String queryText;
    protected String userName;
    /**
     * Yellow background span created in onCreate and set over the matched part of the name and
     * subtitle.
     */
    protected BackgroundColorSpan highlightSpan;
    /**
     * Base URL read from the default shared preferences; if it is null, onCreate finishes the
     * activity.
     */
    protected String serverUrl;
    private SearchView searchView;

    /**
     * With call true this opens the dialer on a tel: URI, where the user still confirms the call;
     * with false it opens an SMS composer on smsto:.
     */
    private void contactPhone(String phoneNumber, boolean call) {
        startActivity(call ? new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber))
                : new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber)));
    }

    private void openUserChat(int index) {
        openChat(index, false);
    }

    /**
     * targetIndex goes out as sender_id. It is a contact's my_index for one-to-one chat and
     * classIndex for the group chat, sent together with the current user's index and name.
     */
    private void openChat(int targetIndex, boolean isGroup) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("sender_id", targetIndex);
        intent.putExtra("extra_user_index", userIndex);
        intent.putExtra("extra-user-name", userName);
        intent.putExtra("extra_group_chat", isGroup);
        startActivity(intent);
    }

    /**
     * Adds one for the group-chat header at position 0, counted on top of the base's rows.
     */
    @Override
    protected int getItemCount() {
        return super.getItemCount() + 1;
    }

    /**
     * The header gets id -1 and every other position takes the id of the cursor row before it. For
     * example, position 3 takes the base id of row 2.
     */
    @Override
    protected long getStableItemId(int position) {
        if (position == 0)
            return -1;
        return super.getStableItemId(position - 1);
    }

    /**
     * Each holder is tagged under click_tag on three views, and this activity is their one
     * listener, so onClick can get the holder back from the tag and read its adapter position.
     */
    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this).inflate(
                R.layout.contact_list_item, parent, false);

        ContactViewHolder holder = new ContactViewHolder(view);
        holder.moreButton.setTag(R.id.click_tag, holder);
        holder.moreButton.setOnClickListener(this);

        holder.iconView.setTag(R.id.click_tag, holder);
        holder.iconView.setOnClickListener(this);
        holder.itemView.setTag(R.id.click_tag, holder);
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    /**
     * Holders are recycled, so the header path hides the subtitle and more button, and the contact
     * path has to show them again.
     */
    @Override
    protected void onBindItem(RecyclerView.ViewHolder viewHolder, int position) {
        ContactViewHolder holder = (ContactViewHolder) viewHolder;
        if (position == 0) {
            holder.nameView.setText(String.format("%s %s", schoolName, className));
            holder.subtitleView.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.ic_group)
                    .into(holder.iconView);
            return;
        }

        holder.subtitleView.setVisibility(View.VISIBLE);

        // Shift past the header: position 1 reads cursor row 0.
        cursor.moveToPosition(position - 1);
        bindContactRow(cursor, holder);

    }

    /**
     * Binds the cursor's current row. The first case-insensitive match of queryText is highlighted
     * in both the name and the subtitle. For example, name "Anna Lee" with query "lee" gives index
     * 5 and a span over 5..8.
     */
    protected void bindContactRow(Cursor cur, ContactViewHolder holder) {
        TextView tv = holder.nameView;
        String string = cur.getString(cur.getColumnIndex("name"));
        SpannableString spannableString = new SpannableString(string);
        int index;

        if (!TextUtils.isEmpty(queryText)) {
            index = string
                    .toLowerCase()
                    .indexOf(queryText.toLowerCase());

            if (index != -1) {
                spannableString.setSpan(highlightSpan, index, index + queryText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        tv.setText(spannableString);
        //My index
        if (cur.getInt(cur.getColumnIndex("my_index")) == userIndex) {
            holder.moreButton.setVisibility(View.GONE);

        } else {
            holder.moreButton.setVisibility(View.VISIBLE);
        }

        //subtitle
        tv = holder.subtitleView;
        // Rows of type 6 with both extra and relation use the one_s_family format for the
        // subtitle. All other rows fall back to the sex column.
        int type = cur.getInt(cur.getColumnIndex("type"));
        if (type == 6) {
            String baby = cur.getString(cur.getColumnIndex("extra"));
            String relation = cur.getString(cur.getColumnIndex("relation"));
            if (!TextUtils.isEmpty(baby) && !TextUtils.isEmpty(relation)) {
                string = String.format(getString(R.string.one_s_family), baby, relation);
            } else {
                string = cur.getString(cur.getColumnIndex("sex"));
            }
        } else {
            string = cur.getString(cur.getColumnIndex("sex"));
        }

        // An empty subtitle hides the view, so the name row stands alone.
        if (TextUtils.isEmpty(string)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            spannableString = new SpannableString(string);
            if (!TextUtils.isEmpty(queryText)) {
                index = string
                        .toLowerCase()
                        .indexOf(queryText.toLowerCase());

                if (index != -1) {
                    spannableString.setSpan(highlightSpan, index, index + queryText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            tv.setText(spannableString);
        }

        // icon_action
        ImageView iv = holder.iconView;
        String photo = cur.getString(cur.getColumnIndex("photourl"));
        DrawableTypeRequest<?> builder;
        // With no photourl, the ic_user drawable loads. Otherwise the URL-decoded address loads,
        // with ic_user as placeholder until it arrives.
        if (TextUtils.isEmpty(photo)) {
            builder = Glide.with(this).load(R.drawable.ic_user);

        } else {
            String str = AppHelper.urlDecode(photo);
            builder = Glide.with(this).load(str);
            builder.placeholder(R.drawable.ic_user);
        }
        builder.into(iv);

    }

    /**
     * There are two query shapes, chosen by TheAppLike.isTypeSix. The first selects person rows of
     * type 4 in this class or type 2 in this school, with sex aliased as extra. The second unions
     * persons joined to USER_DESC, where extra is the baby name, with type 4 or 2 persons, where
     * extra is sex. It drops the current user, groups by my_index and sorts by type descending. A
     * null or empty s means no text filter.
     */
    protected String buildQuery(CharSequence s) {
        String query;
        String tableName = "person";
        // Quotes in the search text are doubled so they stay inside the LIKE literal
        String keyword = TextUtils.isEmpty(s) ? null : s.toString().replace("'", "''");

        if (TheAppLike.isTypeSix(this)) {
            if (TextUtils.isEmpty(s)) {
                query = String.format("select *, %s AS extra from (%s) where (%s=%d AND %s=%d) OR (%s=%d AND %s=%d)",
                        "sex", tableName, "type", 4,
                        "class_index", classIndex, "type",
                        2, "school_index", schoolIndex);
            } else {
                query = String.format("select *, %s AS extra from (%s) where ((%s=%d AND %s=%d) OR (%s=%d AND %s=%d)) and (%s like '%%%s%%' or extra like '%%%s%%')",
                        "sex", tableName, "type", 4,
                        "class_index", classIndex, "type",
                        2, "school_index", schoolIndex,
                        "name", keyword, keyword);
            }
        } else {
            if (TextUtils.isEmpty(s)) {
                // Reads the USER_DESC view, which onCreate creates when isTypeFour holds.
                query = String.format("SELECT P.*, U.baby extra from person P, USER_DESC U " +
                                "where P.[my_index]=U.[index] AND P.[my_index] != %d\n" +
                                "UNION SELECT P.*, P.[sex] extra from person P where (P.[type]=4 OR P.[type]=2) " +
                                "AND P.[my_index] != %d\n" +
                                "GROUP BY P.[my_index] ORDER BY P.[type] DESC;",
                        userIndex, userIndex);
            } else {
                query = String.format("SELECT P.*, U.baby extra from person P, USER_DESC U " +
                                "where P.[my_index]=U.[index] AND P.[my_index] != %d AND (P.[name] like '%%%s%%' or extra like '%%%s%%')\n" +
                                "UNION SELECT P.*, P.[sex] extra from person P where (P.[type]=4 OR P.[type]=2) " +
                                "AND P.[my_index] != %d AND (P.[name] like '%%%s%%' or extra like '%%%s%%')\n" +
                                "GROUP BY P.[my_index] ORDER BY P.[type] DESC;",
                        userIndex, keyword, keyword, userIndex, keyword, keyword);
            }
        }

        return query;
    }

    /**
     * Queries person for the row whose my_index equals userIndex, moves to it if present and
     * closes the cursor.
     */
    protected void checkOwnRow() {
        String sql = String.format("SELECT * FROM %s WHERE %s=%d ", "person", "my_index", userIndex);
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, null);
        if (c.moveToFirst()) {
            c.getInt(c.getColumnIndex("_id"));

        }
        c.close();
    }

    /**
     * Intent extras are read and checked before super.onCreate, so autoLoad is already false when
     * the base initialises. After that the activity finishes without building the filter or
     * binding the service.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        classIndex = getIntent().getIntExtra("extra-class-idx", 0);
        schoolIndex = getIntent().getIntExtra("extra-school-idx", 0);

        schoolName = getIntent().getStringExtra("extra-school-name");
        className = getIntent().getStringExtra("extra-class-name");

        userIndex = getIntent().getIntExtra("extra_user_index", 0);
        userName = getIntent().getStringExtra("extra-user-name");
        getIntent().getIntExtra("extra-baby-idx", 0);
        serverUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("key-nodejs-url", null);
        try {
            // A zero index or a missing server URL throws, and the exception is caught right away
            // only to log it and turn off autoLoad.
            if (userIndex == 0 || classIndex == 0 || schoolIndex == 0 || serverUrl == null) {
                throw new AppRuntimeException(String.format("UserIndex:%d,ClassIndex:%d,SchoolIndex:%d", userIndex, classIndex, schoolIndex));
            }
        } catch (AppRuntimeException e) {
            e.printStackTrace();
            AppHelper.logError(e);
            autoLoad = false;
        }
        // The view is dropped and created again on every launch. It maps each u_index to one baby
        // name, with GROUP BY keeping a single row per user. onDestroy drops it again.
        if (TheAppLike.isTypeFour(this)) {
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            db.execSQL("drop view if exists USER_DESC");
            db.execSQL("create view USER_DESC AS " +
                    "SELECT R.u_index `index`,B.name baby from BabyUserRelation R,Baby B " +
                    "where B.[my_index] = R.[b_index] " +
                    "GROUP BY R.[u_index];");
        }
        // Runs before super.onCreate, which sets up the base screen.
        setChatTitle();
        super.onCreate(savedInstanceState);
        if (!autoLoad) {
            finish();
            return;
        }

        highlightSpan = new BackgroundColorSpan(Color.YELLOW);
        recyclerView.setHasFixedSize(true);

        checkOwnRow();

        // performFiltering runs off the UI thread, and moveToFirst makes the cursor run its query
        // there. publishResults runs on the UI thread.
        filter = new Filter() {


            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String sql = buildQuery(charSequence);
                Cursor cur = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, null);

                FilterResults results = new FilterResults();
                if (cur != null) {
                    cur.moveToFirst();
                    results.count = cur.getCount();
                    results.values = cur;
                } else {
                    results.count = 0;
                    results.values = null;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence,
                                          FilterResults filterResults) {
                // Null results keep the current list. The old cursor is closed only when a
                // different cursor replaces it.
                if (filterResults.values != null &&
                        filterResults.values != cursor) {

                    if (cursor != null)
                        cursor.close();
                    cursor = (Cursor) filterResults.values;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        };
        SocketServiceBinder binder = new SocketServiceBinder(this);
        binder.bind();

        syncHelper = binder;
    }

    /**
     * Only the type-four case sets a title; other cases keep the default.
     */
    protected void setChatTitle() {
        if (TheAppLike.isTypeFour(this)) {
            setTitle(R.string.study_communication);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_item_search);

        searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit is consumed with no further action, since filtering already runs on each
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // While searching, an empty result reads as "no target found" rather than the
                // loading text.
                setEmptyText(getString(R.string.no_target_found));

                // filter() returns at once, so queryText is set before the async results usually
                // arrive, and the rebind highlights the new text.
                filter.filter(s);
                queryText = s;
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When the field loses focus with an empty query, the item collapses and the list
                // returns to the unfiltered query.
                if (!hasFocus) {
                    if (TextUtils.isEmpty(searchView.getQuery())) {
                        searchItem.collapseActionView();
                        searchView.setQuery("", false);
                        filter.filter("");
                        queryText = "";
                    }
                }
            }
        });

        return true;
    }

    /**
     * Closes the list cursor and drops the type-four view before super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        if (cursor != null)
            cursor.close();

        if (TheAppLike.isTypeFour(this))
            BabyOnlineSQLiteOpenHelper.getDB().execSQL("drop view if exists USER_DESC");

        if (syncHelper != null) {
            syncHelper.unbind();
            syncHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Runs the unfiltered query. It returns the cursor at its first row, or null after closing it
     * when there are no rows, and onProgress treats null as still loading.
     */
    @Override
    protected Object getLoadingProgress() {
        String query = buildQuery(null);
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            return c;
        } else {
            c.close();
            return null;
        }

    }

    /**
     * Fetches serverUrl/members with the shared OkHttp client. On a 200 reply it wipes and refills
     * baby, person, grade and school in one transaction. Any exception before
     * setTransactionSuccessful makes endTransaction roll back, so the old rows stay. JSON and IO
     * errors are only printed. The method always ends by querying the local tables again, so the
     * list shows whatever is stored.
     */
    @Override
    protected Object loadInBackground(Object[] args) {
        String url = String.format("%s/members", serverUrl);
        Log.d(TAG, url);
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            Response response = TheAppLike.httpClient.newCall(request).execute();
            if (response.code() == 200) {
                JSONObject jsonResult = new JSONObject(response.body().string());
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                int i;
                JSONArray masters;

                try {
                    db.beginTransaction();
                    db.delete("baby", null, null);
                    db.delete("person", null, null);
                    db.delete("grade", null, null);
                    db.delete("school", null, null);
                    // For type six, the whole reply goes to saveUsersAndBabies, and then each
                    // entry of babies writes one grade row and one school row with replaceOrThrow.
                    if (TheAppLike.isTypeSix(this)) {
                        LoginActivity.saveUsersAndBabies(this, jsonResult);
                        JSONArray babies = jsonResult.getJSONArray("babies");
                        ContentValues values = new ContentValues();
                        for (i = 0; i < babies.length(); i++) {
                            values.clear();
                            JSONObject jo = babies.getJSONObject(i);
                            int idx = jo.getInt("class_index");
                            String cls = jo.getString("class_name");
                            values.put("my_index", idx);
                            values.put("name", cls);
                            db.replaceOrThrow("grade", null, values);
                            values.clear();

                            idx = jo.getInt("school_index");
                            cls = jo.getString("school_name");
                            values.put("my_index", idx);
                            values.put("name", cls);
                            db.replaceOrThrow("school", null, values);

                        }
                    } else {
                        // For other types, each entry of classes is saved separately, and the
                        // masters array is inserted as Person rows.
                        JSONArray classes = jsonResult.getJSONArray("classes");
                        for (i = 0; i < classes.length(); i++) {
                            JSONObject jo = classes.getJSONObject(i);
                            LoginActivity.saveUsersAndBabies(this, jo);
                        }
                        masters = jsonResult.getJSONArray("masters");
                        BabyOnlineSQLiteOpenHelper.insert(this, Person.class, masters);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            } else {
                // A non-200 reply is logged with its body, and the local tables are left
                // untouched.
                Log.w(TAG, String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getLoadingProgress();

    }

    /**
     * A null result shows the please_waiting text. A cursor clears the empty text and refreshes
     * the list.
     */
    @Override
    protected void onProgress(Object result) {
        String text = null;
        cursor = (Cursor) result;
        if (cursor != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        } else {
            text = getString(R.string.please_waiting);
        }
        setEmptyText(text);
    }

    /**
     * The holder comes from the click_tag set in createItemViewHolder, and the branch is chosen by
     * the view's id.
     */
    @TargetApi(14)
    @Override
    public void onClick(View v) {
        final ContactsActivity.ContactViewHolder holder = (ContactsActivity.ContactViewHolder) v.getTag(R.id.click_tag);
        if (v.getId() == R.id.camera_item_more) {

            PopupMenu popup = new PopupMenu(this, v);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The position is read when the menu item is clicked, not when the popup
                    // opens, so a row gone in the meantime gives NO_POSITION and is ignored.
                    final int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return true;
                    // Moves the cursor past the header to the chosen row. Call and message both
                    // use mobilephone, and chat uses my_index.
                    cursor.moveToPosition(position - 1);
                    int i = item.getItemId();
                    if (i == R.id.action_contact_call) {
                        String phone = cursor.getString(cursor.getColumnIndex("mobilephone"));
                        contactPhone(phone, true);

                    } else if (i == R.id.action_contact_send_message) {
                        String phone = cursor.getString(cursor.getColumnIndex("mobilephone"));
                        contactPhone(phone, false);

                    } else if (i == R.id.action_contact_chat) {
                        int idx = cursor.getInt(cursor.getColumnIndex("my_index"));
                        openUserChat(idx);

                    }
                    return true;
                }
            });
            popup.inflate(R.menu.contacts_item_menu);

            popup.show();

        } else if (v.getId() == android.R.id.content) {
            final int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
            } else if (position == 0) {
                // The header opens the class group chat unless the enable_group_chat preference is
                // 0; it defaults to 1. Other rows open UserProfileActivity with both indexes and
                // the row's extra as the baby name.
                if (PreferenceManager.getDefaultSharedPreferences(this).getInt("enable_group_chat", 1) != 0)
                    openChat(classIndex, true);
            } else {
                cursor.moveToPosition(position - 1);
                int index = cursor.getInt(cursor.getColumnIndex("my_index"));
                Intent intent = new Intent(this, UserProfileActivity.class);
                intent.putExtra("key-my-index", userIndex);
                intent.putExtra("extra_user_index", index);
                String baby = cursor.getString(cursor.getColumnIndex("extra"));
                intent.putExtra("extra-baby-name", baby);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.contact_user_icon) {
            try {
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                } else if (position == 0) {
                } else {
                    cursor.moveToPosition(position - 1);
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    // Only rows of type 4 or 2 open a web profile, at serverUrl/profile/idx; for
                    // example, idx 12 gives S/profile/12 for serverUrl S. Taps on the header or on
                    // NO_POSITION do nothing. Errors are logged, not thrown.
                    if (type == 4 || type == 2) {
                        int idx = cursor.getInt(cursor.getColumnIndex("my_index"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        Intent intent = new Intent(this, WebViewActivity.class);
                        intent.putExtra("extra-web-url", String.format("%s/%s/%d", serverUrl, "profile", idx));
                        intent.putExtra("extra-title", name);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppHelper.logError(e);
            }

        }
    }

    /**
     * Looks up the row's views once per holder, so binding does no view searches.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView subtitleView;
        public final ImageView iconView;
        public final View moreButton;

        public ContactViewHolder(View itemView) {
            super(itemView);
            TextView tv = (TextView) itemView.findViewById(android.R.id.text1);
            nameView = tv;
            tv = (TextView) itemView.findViewById(android.R.id.text2);
            subtitleView = tv;
            iconView = (ImageView) itemView.findViewById(R.id.contact_user_icon);
            ImageView iv = (ImageView) itemView.findViewById(android.R.id.icon1);
            moreButton = itemView.findViewById(R.id.camera_item_more);
        }
    }

}
