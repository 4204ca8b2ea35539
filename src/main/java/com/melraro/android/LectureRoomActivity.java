/*
 * Shows knowledge articles from the local knowledge table, highest my_index first, and keeps that
 * table in step with a remote service. loadInBackground fetches the full list, upserts each
 * article by my_index, marks newly inserted rows unread and deletes rows the server did not
 * return. loadMoreData fetches ten articles ending at a row's index and stores them as read. Both
 * requery through getLoadingProgress, and the result replaces the shared cursor that binding and
 * clicks read from. Opening an unread article starts the viewer for a result, and its return marks
 * that row read and rebinds it.
 */
package com.melraro.android;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.babyonline.TheAppLike;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Knowledge;
import com.melraro.android.babyonline.AppHelper;
import com.melraro.android.kfkt.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LectureRoomActivity extends CursorListFragment implements View.OnClickListener {
    /**
     * Base URL from preferences, read here only so onCreate can decide whether the screen runs;
     * both loaders read the preference again themselves.
     */
    private String nodeJsUrl;
    // the row of the article opened unread; binding moves the shared cursor meanwhile
    private int openedPosition;
    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new KnowledgeViewHolder(LayoutInflater.from(this).inflate(R.layout.knowledge,parent,false));
    }
    /**
     * Holds the four views of one knowledge row; the holder is stored as the item view's tag so
     * onClick can recover it, and its adapter position, from the clicked view.
     */
    class KnowledgeViewHolder extends RecyclerView.ViewHolder{

        public final TextView titleView;
        public final TextView descView;
        public final ImageView iconView;
        public final ImageView unreadView;

        public KnowledgeViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(android.R.id.text1);
            this.descView = (TextView) itemView.findViewById(android.R.id.text2);
            this.iconView = (ImageView) itemView.findViewById(android.R.id.icon);
            this.unreadView = (ImageView) itemView.findViewById(android.R.id.icon1);
            itemView.setOnClickListener(LectureRoomActivity.this);
            itemView.setTag(this);
        }
    }
    /**
     * Maps the row's tag column to a category icon: values 1 to 4 each have a drawable, and any
     * other value returns 0.
     */
    private int getIconForTag(int tag){
        switch (tag){
            case 1:
                return R.drawable.scgf;
            case 2:
                return R.drawable.yeys;
            case 3:
                return R.drawable.yejk;
            case 4:
                return R.drawable.yebk;
        }
        return 0;
    }
    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, int pos) {
        super.onBindItem(holder, pos);
        KnowledgeViewHolder knowledgeViewHolder = (KnowledgeViewHolder) holder;
        knowledgeViewHolder.titleView.setText(cursor.getString(cursor.getColumnIndex("title")));
        knowledgeViewHolder.descView.setText(cursor.getString(cursor.getColumnIndex("desc")));
        knowledgeViewHolder.iconView.setImageResource(getIconForTag(cursor.getInt(cursor.getColumnIndex("tag"))));
        knowledgeViewHolder.unreadView.setVisibility(cursor.getInt(cursor.getColumnIndex("read_state"))==0?View.VISIBLE:View.GONE);
    }
    /**
     * Returns the open cursor already on its first row, or closes it and returns null when the
     * table is empty; whoever takes the cursor must close it when replacing it.
     */
    private Object queryCursor(){
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().query("knowledge",null,null,null,null,null,"my_index DESC");
        if (c.moveToFirst()){
            return c;
        }
        c.close();
        return null;
    }

    @Override
    protected Object getLoadingProgress() {
        return queryCursor();
    }

    @Override
    protected Object loadMoreData(int from_pos, boolean isNews) {
        OkHttpClient httpClient = TheAppLike.httpClient;
        // The request URL is built from the row at from_pos, read without moving the shared list
        // cursor from this thread.
        Integer toIndex = indexAt("knowledge", from_pos);
        if (toIndex == null)
            return -1;
        String nodeJSUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "key-nodejs-url",
                null
        );
        Request req = new Request.Builder()
                .url(String.format("%s/baby_knowledge?to_index=%d&count=10",nodeJSUrl,toIndex))
                .build();
        try{
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            Response resp = httpClient.newCall(req).execute();
            if (resp.code()==200){
                // body().string() reads the whole body and closes it, which is why only the
                // non-200 branch calls close().
                JSONArray arr = new JSONArray(resp.body().string());
                JSONObject obj;
                ContentValues values = new ContentValues();
                int length = arr.length();
                for (int i = 0;i<length;i++){
                    obj = arr.getJSONObject(i);
                    values.clear();
                    BabyOnlineSQLiteOpenHelper.json2contentValue(obj,values);
                    BabyOnlineSQLiteOpenHelper.fixCols(values,Knowledge.class);
                    // Rows reached by paging are stored as read, so older articles loaded this way
                    // never show the unread marker.
                    values.put("read_state",1);
                    // Upsert keyed on the server's index: update the row whose my_index matches,
                    // and insert only when no row was updated.
                    if (db.update("knowledge",values,"my_index=?",new String[]{String.valueOf(obj.optInt("index"))})==0){
                        db.insert("knowledge",null,values);
                    }
                }
                if (!isFinishing())
                    return getLoadingProgress();
            }else{
                resp.close();
            }
        }catch (IOException e){
            e.printStackTrace();
            AppHelper.logError(e);
        }catch (JSONException e){
            e.printStackTrace();
            AppHelper.logError(e);
        }
        return -1;
    }

    @Override
    protected Object loadInBackground(Object[] args) {
        OkHttpClient httpClient = TheAppLike.httpClient;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String nodejsUrl = pref.getString("key-nodejs-url", null);
        Request req = new Request.Builder()
                .url(String.format("%s/baby_knowledge",nodejsUrl))
                .build();
        try{
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            Response response = httpClient.newCall(req).execute();
            if (response.code()==200){
                JSONArray arr = new JSONArray(response.body().string());
                JSONObject knowledge;
                StringBuffer index_sb = new StringBuffer();
                ContentValues values = new ContentValues();
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    knowledge = arr.getJSONObject(i);
                    values.clear();
                    BabyOnlineSQLiteOpenHelper.json2contentValue(knowledge,values);
                    BabyOnlineSQLiteOpenHelper.fixCols(values,Knowledge.class);
                    // read_state 0 is added only on the insert path, so articles seen for the
                    // first time show as unread, while this step does not set it on updates.
                    if (db.update("knowledge",values,"my_index=?",new String[]{String.valueOf(knowledge.optInt("index"))})==0){
                        values.put("read_state",0);
                        db.insert("knowledge",null,values);
                    }
                    index_sb.append(knowledge.optInt("index"));
                    index_sb.append(',');
                }
                // drop local rows the server no longer lists
                db.execSQL(String.format("DELETE FROM knowledge WHERE my_index NOT IN (%s)", index_sb.append(0)));
                if (!isFinishing())
                    return getLoadingProgress();
            }else{
                response.close();
            }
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
        if (requestCode == 1000 && cursor!=null){
            final SQLiteDatabase database = BabyOnlineSQLiteOpenHelper.getDB();
            cursor.moveToPosition(openedPosition);
            final int openedId = cursor.getInt(cursor.getColumnIndex("_id"));
            new AsyncTask<Void,Void,Object>(){

                @Override
                protected Object doInBackground(Void... params) {
                    ContentValues values = new ContentValues();
                    values.put("read_state",1);
                    database.update(
                            "knowledge",
                            values,
                            "_id=?",
                            new String[]{String.valueOf(openedId)});
                    return getLoadingProgress();
                }

                @Override
                protected void onPostExecute(Object res) {
                    super.onPostExecute(res);
                    int pos = openedPosition;
                    cursor.close();
                    cursor = (Cursor)res;
                    recyclerView.getAdapter().notifyItemChanged(pos);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    @Override
    public void onClick(View v) {
        KnowledgeViewHolder knowledgeViewHolder = (KnowledgeViewHolder) v.getTag();
        Cursor c = cursor;
        int pos = knowledgeViewHolder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION)
        {
            return;
        }
        c.moveToPosition(pos);
        String url = c.getString(c.getColumnIndex("detail"));
        String title = c.getString(c.getColumnIndex("title"));
        if (!TextUtils.isEmpty(url)){
            Intent intent = new Intent(this,WebViewActivity.class);
            intent.putExtra("extra-web-url",AppHelper.urlDecode(url));
            intent.putExtra("extra-title",title);
            // openedPosition must be set before the start because the return handler reads it. A
            // read article is started without a result, so its return changes nothing.
            if (cursor.getInt(cursor.getColumnIndex("read_state"))==0){
                openedPosition = pos;
                startActivityForResult(intent,1000);
            }else{
                startActivity(intent);
            }
        }
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        nodeJsUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "key-nodejs-url",
                null
        );
        if (TextUtils.isEmpty(nodeJsUrl)) autoLoad = false;
        super.onCreate(savedInstanceState);
        if (!autoLoad) finish();
        else
            recyclerView.setHasFixedSize(true);
    }

    @Override
    protected void onMoreLoaded(long id, Object res) {
        if (res!=null && res instanceof Cursor){
            if (cursor!=null) cursor.close();
            cursor = (Cursor) res;
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected boolean hasLoadMore() {
        return true;
    }
}
