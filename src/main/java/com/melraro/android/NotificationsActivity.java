/*
 * Lists notifications from the local notify table, joined with grade and school names, and syncs
 * that table with a remote service. loadInBackground takes the latest twenty, upserts them,
 * deletes rows not returned and requeries. loadMoreData pages ten more around a row's index and
 * stores them as read. A click opens the row's URL or text, writes read_state 1 and records the
 * position in readStates, which overrides the cursor until the next result clears it. onAdd opens
 * the send screen, and a successful send reloads the list and scrolls to the new row.
 */
package com.melraro.android;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.News;
import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.kfkt.R;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends CursorListFragment implements View.OnClickListener {
    /**
     * Read from the launching intent, each defaulting to 0. Class and school are passed on to the
     * send screen, and userIndex is appended to opened URLs as u_id.
     */
    int classIndex,userIndex;
    int schoolIndex;
    protected String nodeJsUrl;
    // adapter positions marked as read since the cursor was loaded
    protected SparseArray<Boolean> readStates = new SparseArray<>();
    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new NotifyViewHolder(LayoutInflater.from(this).inflate(R.layout.notify_list_item,parent,false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        nodeJsUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "key-nodejs-url",
                null
        );
        if (TextUtils.isEmpty(nodeJsUrl))
            autoLoad = false;
        super.onCreate(savedInstanceState);
        if (!autoLoad) finish();
        else {
            classIndex = getIntent().getIntExtra("extra-class-idx",0);
            userIndex = getIntent().getIntExtra("extra_user_index",0);
            schoolIndex = getIntent().getIntExtra("extra-school-idx",0);
            recyclerView.setHasFixedSize(true);
        }
    }

    @Override
    protected void setContentLayout() {
        if (TheAppLike.isTypeTwo(this) || TheAppLike.isTypeFour(this)){
            setContentView(R.layout.list_activity_with_add);
        }else{
            super.setContentLayout();
        }
    }

    @Override
    protected Object getLoadingProgress() {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("SELECT n.*, c.`name` as `class_name`,s.`name` as `school_name` FROM notify n LEFT JOIN grade c ON c.`my_index` = n.`class_index` LEFT JOIN school s ON s.`my_index` = n.`school_index` ORDER BY `my_index` DESC");
        Cursor cursor = db.rawQuery(sbSQL.toString(),new String[]{});
        if (cursor.moveToFirst()){
            return cursor;
        }
        cursor.close();
        return null;
    }

    @Override
    protected Object loadMoreData(int from_pos, boolean isNews) {
        OkHttpClient httpClient = TheAppLike.httpClient;
        // The row at from_pos is read without moving the shared list cursor from this thread.
        Integer fromIndex = indexAt("notify", from_pos);
        if (fromIndex == null)
            return -1;
        final Request req = new Request.Builder()
                .url(String.format("%s/notifys?%s=%d&count=10",nodeJsUrl,isNews?"to_index":"from_index",
                        fromIndex))
                .build();
        try{
            Response resp = httpClient.newCall(req).execute();
            if (resp.code()==200){
                JSONArray arr = new JSONArray(resp.body().string());
                int length = arr.length();
                JSONObject obj;
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                ContentValues values = new ContentValues();
                for (int i = 0;i<length;i++){
                    obj = arr.getJSONObject(i);
                    values.clear();
                    BabyOnlineSQLiteOpenHelper.json2contentValue(obj,values);
                    BabyOnlineSQLiteOpenHelper.fixCols(values,News.class);
                    // Paged rows are stored as read; replace() deletes any row that conflicts on a
                    // unique constraint and inserts this one.
                    values.put("read_state",1);
                    db.replace("notify",null,values);
                }
                if (length > 0 && !isFinishing())
                    return getLoadingProgress();
                return 0;
            }
            resp.close();
        }catch (IOException e){
            e.printStackTrace();
            AppHelper.logError(e);
        }catch (JSONException e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }
        return -1;
    }

    @Override
    protected Object loadInBackground(Object[] args) {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        String url = String.format("%s/notifys?count=20", nodeJsUrl);
        OkHttpClient okHttpClient = TheAppLike.httpClient;
        Request req = new Request.Builder()
                .url(url)
                .build();
        try{
            Response resp = okHttpClient.newCall(req).execute();
            if (resp.code()==200){
                JSONArray arr = new JSONArray(resp.body().string());
                JSONObject obj;
                StringBuffer index_sb =  new StringBuffer();
                ContentValues values = new ContentValues();
                int length = arr.length();
                for (int i = 0;i<length;i++){
                    obj = arr.getJSONObject(i);
                    values.clear();
                    BabyOnlineSQLiteOpenHelper.json2contentValue(obj,values);
                    BabyOnlineSQLiteOpenHelper.fixCols(values,News.class);
                    if (db.update("notify",values,"my_index=?",new String[]{String.valueOf(obj.getInt("index"))})==0) {
                        db.insert("notify", null, values);
                    }
                    index_sb.append(obj.getInt("index"));
                    index_sb.append(',');
                }
                // drop local rows the server no longer lists
                db.execSQL(String.format("DELETE FROM notify WHERE my_index NOT IN (%s)", index_sb.append(0)));
                if (!isFinishing()){
                    return getLoadingProgress();
                }
            }
            resp.close();
        }catch (IOException e){
            e.printStackTrace();
            AppHelper.logError(e);
        }catch (JSONException e){
            e.printStackTrace();
            AppHelper.logError(e);
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101){
            if (resultCode == RESULT_OK){
                if (data!=null){
                    final int idx = data.getIntExtra("_id",0);
                    new AsyncTask<Void,Void,Object>(){

                        @Override
                        protected Object doInBackground(Void... params) {
                            return getLoadingProgress();
                        }

                        @Override
                        protected void onPostExecute(Object res) {
                            super.onPostExecute(res);
                            // The old cursor is null when the list was empty; the reloaded result is
                            // assumed non-null, though an empty table returns null from getLoadingProgress.
                            if (cursor != null) cursor.close();
                            cursor = (Cursor) res;
                            int pos = 0;
                            cursor.moveToFirst();
                            while (true){
                                if (cursor.isAfterLast()) break;
                                if (cursor.getInt(cursor.getColumnIndex("_id")) == idx){
                                    pos = cursor.getPosition();
                                    break;
                                }
                                cursor.moveToNext();
                            }
                            recyclerView.getAdapter().notifyItemInserted(pos);
                            recyclerView.scrollToPosition(pos);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Starts the send screen for request 101 with the current class and school indexes.
     */
    public void onAdd(View view){
        Intent intent = new Intent(this,SendNotifyActivity.class);
        intent.putExtra("extra-class-idx",classIndex);
        intent.putExtra("extra-school-idx",schoolIndex);
        startActivityForResult(intent,101);
    }

    @Override
    public void onClick(View v) {
        NotifyViewHolder holder = (NotifyViewHolder) v.getTag();
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION)
        {
            return;
        }
        cursor.moveToPosition(pos);
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        if (TextUtils.isEmpty(title)){
            title = getString(R.string.campus_info);
        }
        if (!TextUtils.isEmpty(url)){
            Intent intent = new Intent(this,WebViewActivity.class);
            intent.putExtra("extra-web-url", TheAppLike.appendQueryParams(AppHelper.urlDecode(url),"u_id",userIndex));
            intent.putExtra("extra-title",title);
            startActivity(intent);
        }else{
            String summary = cursor.getString(cursor.getColumnIndex("summary"));
            String content = summary;
            try{
                JSONObject obj = new JSONObject(summary);
                content = obj.getString("content");
            }catch(JSONException e){e.printStackTrace();}
            if (!TextUtils.isEmpty(content)){
                Intent intent = new Intent(this,NewsDetailsActivity.class);
                intent.putExtra("extra-news-content",content);
                startActivity(intent);
            }
        }
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        ContentValues values =  new ContentValues();
        values.put("read_state",1);
        // Only a row that was really updated gets the readStates overlay and a rebind, and
        // RESULT_OK then tells this screen's caller that something was read.
        if (db.update("notify",values,
                "_id=?",
                new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")))})>0){
            readStates.put(pos,true);
            recyclerView.getAdapter().notifyItemChanged(pos);
            setResult(RESULT_OK);
        }
    }
    public void onSchoolInfos(View view){
        Intent intent = new Intent(this,WebViewActivity.class);
        AppHelper.logInfo("onEvaluation, url is null..");
    }
    /**
     * Row views for one notification; the holder is stored as the item view's tag so onClick can
     * find it from the clicked view.
     */
    public class NotifyViewHolder extends RecyclerView.ViewHolder{

        public final ImageView thumbView;
        public final TextView titleView;
        public final TextView timeView;
        public final TextView contentView;
        public final ImageView unreadBadge;

        public NotifyViewHolder(View itemView) {
            super(itemView);
            this.thumbView = (ImageView) itemView.findViewById(android.R.id.icon);
            this.titleView = (TextView) itemView.findViewById(android.R.id.text1);
            this.timeView = (TextView) itemView.findViewById(android.R.id.text2);
            this.contentView = (TextView) itemView.findViewById(android.R.id.content);
            this.unreadBadge = (ImageView) itemView.findViewById(android.R.id.icon1);
            itemView.setTag(this);
            itemView.setOnClickListener(NotificationsActivity.this);
        }
    }

    @Override
    protected void onProgress(Object progress) {
        super.onProgress(progress);
        readStates.clear();
    }

    @Override
    protected void onMoreLoaded(long id, Object res) {
        super.onMoreLoaded(id, res);
        // -1 marks a failure and is ignored; 0 means no further rows and shows a toast; a Cursor
        // closes and replaces the current one.
        if (Integer.valueOf(-1).equals(res)){

        }else if (Integer.valueOf(0).equals(res)){
            Toast.makeText(this,R.string.no_more_content,Toast.LENGTH_SHORT).show();
        }else{
            if (res!=null && res instanceof Cursor){
                if (cursor!=null) cursor.close();
                cursor = (Cursor) res;
                readStates.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDataLoaded(Object res) {
        super.onDataLoaded(res);
        readStates.clear();
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int pos) {
        super.onBindItem(holder, pos);
        cursor.moveToPosition(pos);
        NotifyViewHolder notify = (NotifyViewHolder) holder;

        String title = cursor.getString(cursor.getColumnIndex("title"));
        String username = cursor.getString(cursor.getColumnIndex("class_name"));
        String schoolName = cursor.getString(cursor.getColumnIndex("school_name"));

        // The title is prefixed with class_name, or else with school_name: a title Meeting with
        // class_name Grade 1 shows Grade 1-Meeting, and an empty title shows just the name. With
        // all three empty, the title view is hidden but keeps its space.
        if (TextUtils.isEmpty(title)){
            if (!TextUtils.isEmpty(username)) title = username;
            else if (!TextUtils.isEmpty(schoolName)) title = schoolName;
        }else{
            if (!TextUtils.isEmpty(username)){
                title = username+"-"+title;
            }else if (!TextUtils.isEmpty(schoolName))
                title = schoolName+"-"+title;
        }
        if (TextUtils.isEmpty(title)){
            notify.titleView.setVisibility(View.INVISIBLE);
        }else{
            notify.titleView.setVisibility(View.VISIBLE);
            notify.titleView.setText(title);
        }
        // A position marked in readStates wins over the cursor's read_state, so a clicked row
        // shows as read before any reload; only state 1 hides the badge.
        int state;
        if (readStates.get(pos,false)) state = 1;
        else state = cursor.getInt(cursor.getColumnIndex("read_state"));

        String summary = cursor.getString(cursor.getColumnIndex("summary"));
        String imgurl = null;
        String content = summary;
        // summary may be JSON with an optional imgurl and a content string. If parsing fails, the
        // raw summary is shown and no image is used; if only content is missing, imgurl is kept
        // and the raw summary is shown.
        try {
            JSONObject obj = new JSONObject(summary);
            imgurl = obj.optString("imgurl", null);
            content = obj.getString("content");
        }catch(JSONException e){
        }
        notify.unreadBadge.setVisibility(state == 1 ? View.GONE : View.VISIBLE);
        notify.contentView.setText(content);

        String pubTime = cursor.getString(cursor.getColumnIndex("sendtime"));
        // A sendtime in yyyy-MM-dd HH:mm:ss form is shown as MM-dd HH:mm, dropping the year and
        // seconds; an unparsable value is shown unchanged.
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(pubTime);
            pubTime = new SimpleDateFormat("MM-dd HH:mm").format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        notify.timeView.setText(pubTime);
        DrawableTypeRequest<?> requestBuilder;
        // Without an image URL the default thumbnail itself is loaded; otherwise the decoded URL
        // is loaded with that thumbnail as placeholder. Both are center-cropped.
        if (TextUtils.isEmpty(imgurl)){
            requestBuilder = Glide.with(this).load(R.drawable.notify_item_default_thumb);
            requestBuilder.centerCrop();
        }else{
            requestBuilder = Glide.with(this).load(AppHelper.urlDecode(imgurl));
            requestBuilder.centerCrop();
            requestBuilder.placeholder(R.drawable.notify_item_default_thumb);
        }
        requestBuilder.into(notify.thumbView);
    }

    @Override
    protected boolean hasLoadMore() {
        return true;
    }
}
