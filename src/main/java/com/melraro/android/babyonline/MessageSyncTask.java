/*
 * Background task that pulls instant messages, notifications, topics and deletions from the server
 * at service.socketUrl using the shared OkHttp client. Each result goes to SocketIOService, which
 * stores it in the app database. The steps run in sequence, each in its own try block, so a failed
 * or non-200 request is logged and the next step still runs. Notifications and topics resume from
 * the highest my_index stored locally; deletions resume from an index kept in the default
 * preferences.
 */
package com.melraro.android.babyonline;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class MessageSyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Shares the service's tag, so these lines appear with the service's logs.
     */
    private static final String TAG = "SocketIOService";

    final SocketIOService service;

    MessageSyncTask(SocketIOService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        String urlt = "%s/api/v2/instanceMessages";
        // No paging is used; the messages are read from the "records" array of the JSON reply.
        String url = String.format(urlt, service.socketUrl);
        Log.d(TAG, url);
        OkHttpClient httpClient = TheAppLike.httpClient;
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();
        try {
            Response response = httpClient.newCall(request).execute();
            // Only status 200 counts as success; any other code, other 2xx codes included, is
            // logged along with its body.
            if (response.code() == 200) {
                String json = response.body().string();
                JSONObject result = new JSONObject(json);
                // 插入消息......
                service.saveImMessages(db, result.getJSONArray("records"));
            } else {
                Log.w(TAG, String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }


        //region 通知……
        int notifyIndex = -1;
        url = "%s/notifys";
        // Sorting by my_index in descending order with a limit of 1 returns the highest stored
        // index, or no row when the table is empty.
        Cursor cursor = db.query("notify", new String[]{"my_index"}, null, null, null, null, "my_index" + " DESC", String.valueOf(1));
        if (cursor.moveToFirst()) {
            notifyIndex = cursor.getInt(cursor.getColumnIndex("my_index"));
            // %s takes socketUrl and %d the index, giving <socketUrl>/notifys?from_index=42 when
            // 42 is the highest stored. An empty table instead asks for the latest 10 with
            // ?count=10.
            url = String.format(url + "?from_index=%d", service.socketUrl, notifyIndex);
        } else {
            url = String.format(url + "?count=%d", service.socketUrl, 10);
        }
        cursor.close();
        Log.d(TAG, url);
        Request.Builder notifyBuilder = new Request.Builder();
        notifyBuilder.url(url);
        request = notifyBuilder.build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (response.code() == 200) {
                String json = response.body().string();
                JSONArray result = new JSONArray(json);
                service.saveNotifications(db, result);
            } else {
                Log.w(TAG, String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }

        //endregion

        //region 朋友圈信息......
        url = "%s/topics";
        cursor = db.query("topic", new String[]{"my_index"}, null, null, null, null, "my_index" + " DESC", String.valueOf(1));
        if (cursor.moveToFirst()) {
            // notifyIndex is reused here for the highest stored topic index.
            notifyIndex = cursor.getInt(cursor.getColumnIndex("my_index"));
            url = String.format(url + "?from_index=%d", service.socketUrl, notifyIndex);
        } else {
            url = String.format(url + "?count=%d", service.socketUrl, 10);
        }
        cursor.close();
        Log.d(TAG, url);
        Request.Builder topics = new Request.Builder();
        topics.url(url);
        request = topics.build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (response.code() == 200) {
                // The whole response is passed on, so saveTopicsResponse reads the body itself.
                service.saveTopicsResponse(db, response);
            } else {
                Log.w(TAG, String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }

        //endregion

        //region 删除......
        String table_deletion = "deletion";
        // Defaults to -1 when no index has been saved.
        int deletion_index = PreferenceManager.getDefaultSharedPreferences(service).getInt("key_deletion_index", -1);
        // With nothing saved this sends from_index=-1&count=30; with 57 saved it sends
        // from_index=57&count=-1.
        url = String.format("%s/%s?from_index=%d&count=%d", service.socketUrl, table_deletion, deletion_index, deletion_index == -1 ? 30 : -1);
        Log.d(TAG, url);
        Request.Builder deletionB = new Request.Builder();
        deletionB.url(url);
        request = deletionB.build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (response.code() == 200) {
                String json = response.body().string();
                JSONArray deletions = new JSONArray(json);
                // Starts from the saved index, so an empty array stores the same value again.
                // Example: with 3 saved and items indexed 5, 9 and 7, the value stored is 9.
                int max_index = deletion_index;
                for (int i = 0; i < deletions.length(); i++) {
                    JSONObject item = deletions.getJSONObject(i);
                    int index = item.getInt("index");
                    if (max_index < index) {
                        max_index = index;
                    }
                }
                PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("key_deletion_index", max_index).apply();
                service.handleDeletions(deletions);

            } else {
                Log.w(TAG, String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }
        //endregion



        return null;
    }
}
