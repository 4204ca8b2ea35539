/*
 * Runs three network jobs on the IntentService worker thread, chosen by the intent action: posting
 * user feedback, pulling new prize rows for a baby, and storing the baby's latest attendance
 * record. The static start methods build each intent, and each job reads the server base URL from
 * default shared preferences under key-nodejs-url. Prize and attendance results go into the local
 * SQLite database through BabyOnlineSQLiteOpenHelper. The prize sync then announces new rows with
 * a local broadcast that reuses its own action string, and a feedback success is shown as a toast
 * posted to the main thread through the handler.
 */
package com.melraro.android.babyonline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.melraro.android.babyonline.data.Attendence;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Prize;
import com.melraro.android.kfkt.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KBBIntentService extends IntentService {

    /**
     * Queues a feedback job: PARAM1 carries the id and PARAM2 the text.
     */
    public static void startFeedback(Context context, String id, String content) {
        Intent intent = new Intent(context, KBBIntentService.class);
        intent.setAction("com.melraro.android.babyonline.action.BAZ");
        intent.putExtra("com.melraro.android.babyonline.extra.PARAM1", id);
        intent.putExtra("com.melraro.android.babyonline.extra.PARAM2", content);

        context.startService(intent);
    }

    /**
     * Created in onCreate, which runs on the main thread, so work posted to it runs off the worker
     * thread.
     */
    private Handler handler;

    public KBBIntentService() {
        super("KBBIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melraro.android.babyonline.action.BAZ".equals(action)) {
                final String param1 = intent.getStringExtra("com.melraro.android.babyonline.extra.PARAM1");
                final String param2 = intent.getStringExtra("com.melraro.android.babyonline.extra.PARAM2");
                // On any failure, including an unset URL or a non-success status, the feedback
                // survives only as a log line; id 7 with text hi is logged as "7 says hi".
                try {
                    sendFeedback(param1, param2);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    AppHelper.logInfo(String.format("%s says %s", param1, param2));
                }
            } else if ("action-received-prize-from-server".equals(action)) {
                int babyIndex = intent.getIntExtra("extra-baby-idx", 0);
                // An index of 0 is the getIntExtra default and is treated as missing; an unset URL
                // also ends the job.
                if (babyIndex == 0) return;
                String nodeUrl = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("key-nodejs-url", null);
                if (TextUtils.isEmpty(nodeUrl)) return;

                // Only my_index of the newest local row, the one with the highest _id, is needed.
                Cursor cursor = BabyOnlineSQLiteOpenHelper.getDB().query("prize",
                        new String[]{"my_index"}, "baby_index=?", new String[]{String.valueOf(babyIndex)}, null, null,
                        "_id DESC");
                /**
                 * 可能可能是第一次同步， 从服务器上拉取所有数据，
                 * 也可能有只是同步，从上次的索引==my_index更新
                 */
                int myIndex = -1;
                int cnt = 30;
                // With no local rows, from_index=-1&count=30 fetches an initial 30. Otherwise the
                // request starts from the newest my_index with count=-1; e.g. baby 12 whose newest
                // my_index is 57 requests /flowers/12?from_index=57&count=-1.
                if(cursor.moveToFirst()){
                    myIndex = cursor.getInt(cursor.getColumnIndex("my_index"));
                    cnt = -1;
                }
                cursor.close();
                OkHttpClient client = TheAppLike.httpClient;
                try {
                    String url = String.format("%s/flowers/%d?from_index=%d&count=%d",
                            nodeUrl, babyIndex, myIndex, cnt);
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    Request request = builder.build();
                    Response response = client.newCall(request).execute();
                    String ret = response.body().string();
                    // Non-200 responses are dropped without notice; the body has been read in full
                    // either way.
                    if (response.code() == 200) {
                        JSONArray array = new JSONArray(ret);
                       long r= BabyOnlineSQLiteOpenHelper.insert(this, Prize.class, array);
                        // A positive insert result broadcasts the baby index locally so that
                        // listeners can refresh.
                        if(r > 0){
                            Intent xx = new Intent("action-received-prize-from-server");
                            xx.putExtra("extra-baby-idx", babyIndex);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(xx);

                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
            }else if("start_query_last_attendance".equals(intent.getAction())){
                int babyIndex = intent.getIntExtra("extra-baby-idx", 0);
                // The same guards as the prize sync apply.
                if (babyIndex == 0) return;
                String nodeUrl = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("key-nodejs-url", null);
                if (TextUtils.isEmpty(nodeUrl)) return;
                OkHttpClient client = TheAppLike.httpClient;

                try {
                    String url = String.format("%s/last_attendance/%d",
                            nodeUrl, babyIndex);
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    Request request = builder.build();
                    Response response = client.newCall(request).execute();
                    String ret = response.body().string();
                    if (response.code() == 200) {
                        JSONObject object = new JSONObject(ret);
                        // A missing errcode reads as 0 and counts as success.
                        if(object.optInt("errcode")==0){
                            // baby_index is added before the conversion so that the stored row is
                            // tied to the requested baby.
                            object.put("baby_index", babyIndex);
                            ContentValues values = new ContentValues();
                            BabyOnlineSQLiteOpenHelper.json2contentValue(object, values);
                            BabyOnlineSQLiteOpenHelper.fixCols(values, Attendence.class);
                            // replace overwrites any existing row that conflicts with a unique
                            // constraint, instead of failing.
                            BabyOnlineSQLiteOpenHelper.getDB().replace("attendence", null, values);
                        }

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }

            }
        }
    }

    /**
     * Posts the feedback as a form body to /api/v2/feedback; every failure is thrown to
     * onHandleIntent rather than handled here.
     */
    private void sendFeedback(String param1, String param2) throws JSONException, IOException {
        String nodeUrl = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("key-nodejs-url", null);
        if (TextUtils.isEmpty(nodeUrl)) throw new IOException("Node server URL is not set");
        // The form body carries content set to the text and id set to the id.
        String data = TheAppLike.buildQueryString("content", param2, "id", param1);
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data);
        Request.Builder builder = new Request.Builder();
        builder.url(nodeUrl + "/api/v2/feedback");
        builder.post(body);
        Request request = builder.build();
        OkHttpClient client = TheAppLike.httpClient;

        // The success toast shows only for a successful HTTP status. Any other status is treated
        // as a send failure.
        Response response = client.newCall(request).execute();
        // The body is closed unread because only the status matters, which releases the connection
        // before the status check can throw.
        response.body().close();
        if (!response.isSuccessful()) throw new IOException("Unexpected HTTP status " + response.code());

        // The toast is posted through handler because this code runs on the worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.send_feedback_success, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Queues a fetch of one baby's latest attendance; an index of 0 makes the job return at once.
     */
    public static void startLastAttendanceQuery(Context context, int babyIndex) {
        Intent i = new Intent(context, KBBIntentService.class);
        i.setAction("start_query_last_attendance");
        i.putExtra("extra-baby-idx", babyIndex);
        context.startService(i);
    }

    /**
     * Queues a prize sync for one baby; its action string is the same as the broadcast sent when
     * new rows arrive.
     */
    public static void startPrizeSync(Context context, int babyIndex) {
        Intent i = new Intent(context, KBBIntentService.class);
        i.setAction("action-received-prize-from-server");
        i.putExtra("extra-baby-idx", babyIndex);
        context.startService(i);
    }
}
