/*
 * Shows a school's cookbook as a list with one item per date, newest first, backed by a local
 * SQLite table that network replies refill. The list cursor holds one row per date from
 * queryLocalCookbook. Each bind and each click runs a second query for all of that date's dishes,
 * ordered by type. loadInBackground replaces the school's rows with a first page of seven,
 * loadMoreData pages on from the date at a given position, and onActivityResult updates the list
 * after a dish is sent from SendCookbookActivity. Each successful reply is written to the table
 * first, and the list is then re-read from it.
 */
package com.melraro.android;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Cookbook;
import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.babyonline.fragment.ImageGalleryActivity;
import com.melraro.android.kfkt.R;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CookbookActivity extends CursorListFragment implements View.OnClickListener {

    private static final int green = Color.parseColor("#99CC00");
    private static final int blue = Color.parseColor("#33B5E5");
    private static final int orig = Color.parseColor("#FFBB33");
    private static final int red = Color.parseColor("#FF4444");
    private static final int pril = Color.parseColor("#AA66CC");

    /**
     * Holds one list item: a date header plus either a single cover image with its caption or a
     * grid of dish cells. bindCookbookItem decides which of the two is visible.
     */
    public class CookbookViewHolder extends RecyclerView.ViewHolder{
        public final TextView dateText;
        public final ViewGroup imageRef;
        public final ImageView coverImage;
        public final TextView descriptionText;
        public final ViewGroup contentContainer;
        public final GridLayout imageGrid;

        public CookbookViewHolder(View itemViewRoot) {
            super(itemViewRoot);

            contentContainer = (ViewGroup)itemViewRoot.findViewById(R.id.ckbk_item_content_container);
            dateText = (TextView)contentContainer.findViewById(android.R.id.text1);
            imageRef = (ViewGroup)contentContainer.findViewById(R.id.cookbook_img_ref);
            coverImage = (ImageView)imageRef.findViewById(android.R.id.icon);
            // The holder is stored on the cover image under click_tag, so onClick can get the
            // adapter position from the clicked view.
            coverImage.setTag(R.id.click_tag, this);
            descriptionText = (TextView)imageRef.findViewById(android.R.id.text1);

            imageGrid = (GridLayout)contentContainer.findViewById(R.id.cook_book_img_grid);
        }
    }

    /**
     * Weekday labels from R.array.weekday, indexed in onBindItem by Calendar.DAY_OF_WEEK minus
     * one, so entry 0 is Sunday.
     */
    private String[] weekdayNames;
    /**
     * School taken from the extra-school-idx extra. A missing extra reads as 0 and makes onCreate
     * finish the activity. It filters every query and is written into every stored row.
     */
    private int schoolIndex;
    /**
     * Server root from the key-nodejs-url preference; each request path is appended to it.
     */
    private String baseUrl;

    /**
     * Grouping by date and ordering date DESC yield one row per distinct date, newest first, which
     * is what list positions map to. Returns the open cursor, or null after closing it when the
     * school has no rows, so callers must check for null and close what they get.
     */
    private Object queryLocalCookbook() {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        Cursor cursor = db.query("cookbook", new String[]{"my_index","date"},
                "school_index=?", new String[]{String.valueOf(schoolIndex)}, "date",
                null,
                "date DESC");
        if(cursor.moveToFirst()){
            return cursor;
        }
        cursor.close();
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this).inflate(R.layout.fragment_cookbook_item, parent, false);
        CookbookViewHolder holder = new CookbookViewHolder(view);
        // Only the cover image gets the listener here; grid cells get theirs when bindCookbookItem
        // inflates them.
        holder.coverImage.setOnClickListener(this);
        return holder;
    }

    @Override
    protected void setupRecyclerView(Bundle savedInstanceState) {
        super.setupRecyclerView(savedInstanceState);
        // Takes the decoration field's item decoration off the list, so items show without it.
        recyclerView.removeItemDecoration(decoration);
    }

    @Override
    protected void setContentLayout() {
        // The isTypeTwo variant uses the list_activity_with_add layout; others keep the base
        // layout.
        if(TheAppLike.isTypeTwo(this)){
            setContentView(R.layout.list_activity_with_add);
        }
        else{
            super.setContentLayout();
        }
    }

    /**
     * The cursor holds every dish of one date, ordered by type, and must already be on its first
     * row for the single-dish branch. One row fills the cover image and caption. Any other count,
     * including zero, clears and refills the grid, so an empty cursor leaves an empty grid.
     */
    public void bindCookbookItem(CookbookViewHolder viewHolder, Cursor cursor){
        if(cursor.getCount() == 1){
            viewHolder.imageRef.setVisibility(View.VISIBLE);
            viewHolder.imageGrid.setVisibility(View.GONE);

            final String photoUrl = cursor.getString(cursor.getColumnIndex("photourl"));
            DrawableRequestBuilder<?> rb;
            // Without a photo URL, the loading drawable itself is shown as the image; with one, it
            // serves only as the placeholder.
            if(!TextUtils.isEmpty(photoUrl)) {
                rb = Glide.with(this)
                        .load(AppHelper.urlDecode(photoUrl));
                rb.centerCrop();
                rb.placeholder(R.drawable.image_loadding);
            }
            else{
                rb =  Glide.with(this)
                        .load(R.drawable.image_loadding);
                rb.centerCrop();
            }
            rb.into(viewHolder.coverImage);

            final String name = cursor.getString(cursor.getColumnIndex("name"));
            final int type = cursor.getInt(cursor.getColumnIndex("type"));

            if(TextUtils.isEmpty(name)) {
                viewHolder.descriptionText.setText(Cookbook.type2Desc(this, type));
            }
            else{
                // The caption is the type's description, followed by ':' and the name when a name
                // exists.
                viewHolder.descriptionText.setText(String.format("%s:%s", Cookbook.type2Desc(this, type), name));
            }
        }
        else{
            viewHolder.imageRef.setVisibility(View.GONE);
            viewHolder.imageGrid.setVisibility(View.VISIBLE);
            viewHolder.imageGrid.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(this);

            // Two dishes get two columns, and three or more get three; for example, five dishes
            // fill a 3-column grid as a row of three and a row of two.
            if(cursor.getCount() == 2){
                viewHolder.imageGrid.setColumnCount(2);
            }
            else {
                viewHolder.imageGrid.setColumnCount(3);
            }

            // Rewinding makes the loop independent of where the cursor was. Each pass inflates and
            // adds one cell, so a cell's index in the grid equals its row index in the cursor,
            // which onClick uses to open the gallery at the tapped dish.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                View view = inflater.inflate(R.layout.cookbook_item_cookbook, viewHolder.imageGrid, false);
                viewHolder.imageGrid.addView(view);

                String photoUrl = cursor.getString(cursor.getColumnIndex("photourl"));

                DrawableRequestBuilder<?> rb2;
                if(!TextUtils.isEmpty(photoUrl)) {
                    rb2 =  Glide.with(this).load(AppHelper.urlDecode(photoUrl));
                    rb2.centerCrop();
                    rb2.placeholder(R.drawable.image_loadding);
                }
                else{
                    rb2 =  Glide.with(this).load(R.drawable.image_loadding);
                    rb2.centerCrop();
                }
                rb2.into((ImageView) view.findViewById(android.R.id.icon));

                final int type = cursor.getInt(cursor.getColumnIndex("type"));

                final String name = cursor.getString(cursor.getColumnIndex("name"));

                TextView nameText = (TextView)view.findViewById(android.R.id.text1);
                if(TextUtils.isEmpty(name)) {
                    nameText.setText(Cookbook.type2Desc(this, type));
                }
                else{
                    nameText.setText(String.format("%s:%s", Cookbook.type2Desc(this, type), name));
                }
                view.setOnClickListener(this);
                // Cells carry the item's holder, like the cover image does, so onClick can find
                // the adapter position; every cell gets the same id.
                view.setTag(R.id.click_tag, viewHolder);
                view.setId(R.id.home_item_topic_img);
                cursor.moveToNext();
            }
        }
    }

    @Override
    protected Object getLoadingProgress() {
        // The cached date list from the database, or null when this school has no rows yet.
        return queryLocalCookbook();
    }

    /**
     * Fetches seven more dates next to the item at pos, sending 'to' when greater is true and
     * 'from' otherwise. Returns -1 on any failure, 0 when the server sends an empty array, or a
     * fresh date cursor after storing the rows; onMoreLoaded handles the three cases.
     */
    @Override
    protected Object loadMoreData(int pos, boolean greater) {
        OkHttpClient client = TheAppLike.httpClient;

        // The date is read through a separate cursor in the list's order, so the shared list
        // cursor is not moved from this thread.
        Cursor c = (Cursor) queryLocalCookbook();
        // Returns -1 when the cache is empty or pos is past its last date.
        if (c == null)
            return -1;
        String date;
        try {
            if (!c.moveToPosition(pos))
                return -1;
            date = c.getString(c.getColumnIndex("date"));
        } finally {
            c.close();
        }
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = fmt.parse(date);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date1);

            // The date one day before the item's is sent, with month and year rollover done by
            // Calendar. If parsing fails, the item's own date string is sent unchanged.
            calendar.add(Calendar.DATE, -1);
            date = fmt.format(calendar.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        final Request request = new Request.Builder().url(String.format("%s/cookbook2?%s=%s&count=7", baseUrl, greater ? "to" : "from", date)).build();
        try {
            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

                ContentValues values = new ContentValues();

                JSONArray jsonArray = new JSONArray(response.body().string());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String dateStr = jsonObject.getString("date");

                    JSONArray records = jsonObject.getJSONArray("records");
                    for (int j = 0; j < records.length(); j++) {
                        JSONObject record = records.getJSONObject(j);

                        // A single ContentValues is reused, so it is cleared for each record to
                        // keep columns from a previous dish out of this row.
                        values.clear();
                        values.put("my_index", record.getInt("index"));
                        values.put("date", dateStr);
                        values.put("school_index", schoolIndex);
                        BabyOnlineSQLiteOpenHelper.json2contentValue(record, values);
                        BabyOnlineSQLiteOpenHelper.fixCols(values, Cookbook.class);

                        // replace overwrites a row that conflicts on a unique constraint and keeps
                        // the others, so paging adds to the cache instead of resetting it.
                        db.replace("cookbook", null, values);
                    }
                }
                // An empty array means the server sent no dates; 0 makes onMoreLoaded show the
                // no-more-content toast.
                if(jsonArray.length() < 1){
                    return 0;
                }
                else {
                    return queryLocalCookbook();
                }
            }
            response.body().close();
        } catch (IOException e) {
            e.printStackTrace();
            AppHelper.logError(e);
        } catch (JSONException e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }
        return -1;
    }

    /**
     * Builds the first page. The isTypeTwo variant asks for seven dates with no bound; others ask
     * with to set to today's date. On success, the school's cached rows are swapped for the reply
     * and the date cursor is returned; any failure returns null.
     */
    @Override
    protected Object loadInBackground(Object[] params) {
        String url;
        if(TheAppLike.isTypeTwo(this)){
            url = String.format("%s/cookbook2?count=7", baseUrl);
        }
        else {
            final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            url = String.format("%s/cookbook2?to=%s&count=7", baseUrl, date);
        }

        OkHttpClient client = TheAppLike.httpClient;
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                String where = "school_index=?";

                JSONArray jsonArray = new JSONArray(response.body().string());

                // The school's rows are deleted only after a 200 reply whose body parses as a JSON
                // array, so a failed request leaves the cached list intact. A JSON error after this
                // point leaves the table partly filled.
                db.delete("cookbook", where,new String[]{String.valueOf(schoolIndex)});

                ContentValues values = new ContentValues();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String dateStr = jsonObject.getString("date");

                    JSONArray records = jsonObject.getJSONArray("records");
                    for (int j = 0; j < records.length(); j++) {
                        JSONObject record = records.getJSONObject(j);

                        values.clear();
                        values.put("my_index", record.getInt("index"));
                        values.put("date", dateStr);
                        values.put("school_index", schoolIndex);

                        BabyOnlineSQLiteOpenHelper.json2contentValue(record, values);
                        BabyOnlineSQLiteOpenHelper.fixCols(values, Cookbook.class);

                        // CONFLICT_REPLACE lets a record that repeats a unique key within the
                        // reply overwrite the earlier one instead of failing the insert.
                        db.insertWithOnConflict("cookbook", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                return queryLocalCookbook();
            }
            response.body().close();
        } catch (IOException e) {
            e.printStackTrace();
            AppHelper.logError(e);
        } catch (JSONException e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code onAdd uses to start SendCookbookActivity.
        if(requestCode == 1001){
            if(resultCode == RESULT_OK){
                // onPreExecute runs on the UI thread and finds where the returned date sits in the
                // current descending cursor. The background step re-queries only when needed, and
                // onPostExecute notifies the adapter.
                new AsyncTask<Void, Void, Object>(){
                    int insertPosition = -1;
                    int existingPosition = -1;
                    @Override
                    protected void onPreExecute() {
                        //如果本地已存在，则只更新不插入

                        String date = null;
                        if(data != null){
                            date = data.getStringExtra("date");
                        }
                        // Since yyyy-MM-dd strings sort like dates and the cursor is descending,
                        // the first smaller date marks the slot. With days 12, 10 and 8 listed and
                        // a new 11, the scan stops at position 1. No date, or one older than all,
                        // leaves both positions at -1.
                        if(!TextUtils.isEmpty(date) && cursor != null) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()){
                                String date1 = cursor.getString(cursor.getColumnIndex("date"));
                                if(date.equals(date1)){
                                    existingPosition = cursor.getPosition();
                                    break;
                                }
                                else if(date.compareTo(date1) > 0){
                                    insertPosition = cursor.getPosition();
                                    break;
                                }
                                cursor.moveToNext();
                            }
                        }
                    }

                    @Override
                    protected Object doInBackground(Void... params) {
                        // A date that is already listed needs no new cursor, only a rebind of that
                        // position.
                        if(existingPosition != -1){
                            return existingPosition;
                        }
                        Cursor cursor = (Cursor)getLoadingProgress();
                        if(cursor != null) {
                            // The new cursor is placed on the insert row; with -1 it sits before
                            // the first row.
                            cursor.moveToPosition(insertPosition);
                        }
                        return cursor;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);

                        // An Integer means the date was already listed, so only that item is
                        // rebound. Otherwise the fresh cursor replaces the old one, which is
                        // closed first.
                        if(o instanceof Integer){
                            recyclerView.getAdapter().notifyItemChanged((Integer)o);
                        }
                        else {
                            if(cursor != null){
                                cursor.close();
                            }
                            cursor = (Cursor) o;
                            // A known slot gets an insert notification; otherwise the whole list
                            // is refreshed.
                            if(insertPosition != -1) {
                                recyclerView.getAdapter().notifyItemInserted(insertPosition);
                            }
                            else{
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Opens SendCookbookActivity for this school; its result comes back to onActivityResult under
     * 1001.
     */
    public void onAdd(View view){
        Intent intent = new Intent(this, SendCookbookActivity.class);
        intent.putExtra("extra-school-idx", schoolIndex);
        startActivityForResult(intent, 1001);
    }

    /**
     * Opens the image gallery for every dish of the tapped item's date, starting at the tapped
     * dish.
     */
    @Override
    public void onClick(View view) {
        CookbookViewHolder viewHolder = (CookbookViewHolder)view.getTag(R.id.click_tag);
        int pos = viewHolder.getAdapterPosition();
        if(pos == RecyclerView.NO_POSITION){
            return;
        }

        // The shared list cursor is moved to the item's row only to read its date.
        cursor.moveToPosition(pos);
        String date = cursor.getString(cursor.getColumnIndex("date"));

        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        // Uses the same filter and type order as onBindItem, so gallery entry i matches grid cell
        // i.
        Cursor cursor = db.query("cookbook", null, "date=? AND school_index=?", new String[]{date, String.valueOf(schoolIndex)}, null, null, "type");
        if(!cursor.moveToFirst()){
            Log.i("CookBook", String.format("cookbook where date is :%s no exists!", date));
        }
        else{
            Uri[] imgUri = new Uri[cursor.getCount()];
            String[] titles = new String[cursor.getCount()];
            String[] descs = new String[cursor.getCount()];
            for (int i = 0; i < imgUri.length; i++){
                cursor.moveToPosition(i);

                imgUri[i] = Uri.parse(AppHelper.urlDecode(cursor.getString(cursor.getColumnIndex("photourl"))));
                String type = Cookbook.type2Desc(this, cursor.getInt(cursor.getColumnIndex("type")));
                String name = cursor.getString(cursor.getColumnIndex("name"));

                if(TextUtils.isEmpty(name)){
                    titles[i] = type;
                }
                else{
                    // Gallery titles put a tab after the colon, and add a second line with the
                    // nutrition label when the ingredients column has text.
                    titles[i] = String.format("%s:\t%s", type, name);
                }
                String nutrition = cursor.getString(cursor.getColumnIndex("ingredients"));
                if(!TextUtils.isEmpty(nutrition)){

                    titles[i] = String.format("%s\n%s:\t%s",
                            titles[i], getString(R.string.nutrition), nutrition);
                }
                descs[i] = cursor.getString(cursor.getColumnIndex("description"));
            }

            ViewGroup parent = (ViewGroup)view.getParent();
            int index = 0;
            // Grid cells sit in a GridLayout and supply their own index; the single cover image
            // sits in imageRef and opens at index 0.
            if(parent instanceof GridLayout){
                index = parent.indexOfChild(view);
            }


            // findViewById also matches the view it is called on, so for the cover image this
            // returns the tapped view itself.
            ImageView thumb = (ImageView)view.findViewById(android.R.id.icon);

            ImageGalleryActivity.start(this, thumb, imgUri, titles, descs, index);
        }
        cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        // A missing school index reads as 0 and clears autoLoad, and so does a missing server URL.
        // Both checks run before the base onCreate, and the activity finishes right after it when
        // either check failed.
        schoolIndex = intent.getIntExtra("extra-school-idx", 0);
        if(schoolIndex == 0){
            autoLoad = false;
        }

        baseUrl = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("key-nodejs-url", null);

        if(baseUrl == null){
            autoLoad = false;
        }

        super.onCreate(savedInstanceState);

        weekdayNames = getResources().getStringArray(R.array.weekday);

        if(!autoLoad){
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }
        else if(id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles loadMoreData's results. -1 does nothing, and 0 shows the no-more-content toast. A
     * cursor replaces the list cursor, closing the old one first, and refreshes every item.
     */
    @Override
    protected void onMoreLoaded(long result_, Object o) {
        super.onMoreLoaded(result_, o);

        if(Integer.valueOf(-1).equals(o)){

        }
        else if(Integer.valueOf(0).equals(o)){
            Toast.makeText(this, R.string.no_more_content, Toast.LENGTH_SHORT).show();
        }
        else if(o instanceof Cursor) {
            if(cursor != null) {
                cursor.close();
            }
            cursor = (Cursor) o;
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Returns true unconditionally; the end of the data is signalled instead by loadMoreData
     * returning 0.
     */
    @Override
    protected boolean hasLoadMore() {
        return true;
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindItem(viewHolder, position);

        // The date comes from the shared list cursor's current row.
        String date = cursor.getString(cursor.getColumnIndex("date"));

        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();

        String sql = "date=? AND school_index=?";

        // Fetches every dish of that date, ordered by type. moveToFirst also puts the cursor on
        // the row that bindCookbookItem's single-dish branch reads.
        Cursor cursor = db.query("cookbook", null, sql, new String[]{date, String.valueOf(schoolIndex)}, null, null, "type");
        if(!cursor.moveToFirst()){
            Log.i("CookBook", String.format("cookbook where date is :%s no exists!", date));
        }

        CookbookViewHolder viewHolder1 = (CookbookViewHolder)viewHolder;
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = fmt.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date1);

            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Wednesday gives 4 and label
            // index 3.
            viewHolder1.dateText.setText(String.format("%s(%s)", date, weekdayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]));
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable date is shown as it is, without a weekday.
            viewHolder1.dateText.setText(date);
        }

        bindCookbookItem(viewHolder1, cursor);
        // The per-date cursor is closed here; bindCookbookItem only reads from it.
        cursor.close();
    }
}
