/*
 * Keeps a Socket.IO connection to the app server open from a background service and turns server
 * pushes into local database rows, in-app broadcasts and system notifications. scheduleService
 * starts the service with the user's identity and arms a repeating alarm that keeps re-delivering
 * that intent. onStartCommand stores the identity and calls refreshConnection, which builds the
 * socket in connectSocket. connectSocket registers one handler per push event; most handlers write
 * through BabyOnlineSQLiteOpenHelper and then broadcast locally, posting a system notification
 * only when no screen is listening. Outgoing events go through emitEvent, which tracks acks in
 * pendingAcks until they are answered, time out or are failed by disconnectSocket, and an "invalid
 * session" error runs tokenRefreshTask, which either reconnects or shuts the service down.
 */
package com.melraro.android.babyonline;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melraro.android.ChatHistoryActivity;
import com.melraro.android.NewsDetailsActivity;
import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Discuss;
import com.melraro.android.babyonline.data.ImMsg;
import com.melraro.android.babyonline.data.Like;
import com.melraro.android.babyonline.data.News;
import com.melraro.android.babyonline.data.Prize;
import com.melraro.android.babyonline.data.Publish;
import com.melraro.android.babyonline.data.Topic;
import com.melraro.android.babyonline.record.RecordItem;
import com.melraro.android.babyonline.tip.DatabaseTables;
import com.melraro.android.kfkt.R;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接服务器,接收相应的服务器通知.
 */
public class SocketIOService extends Service {
    /**
     * Current connection; null until connectSocket builds one, and null again after
     * disconnectSocket. A token refresh replaces it with a new socket rather than reconnecting the
     * old one.
     */
    private Socket socket;
    /**
     * Base server address taken from the start intent; connectSocket appends "/server" to it. A
     * changed value only takes effect when a new socket is built.
     */
    String socketUrl;
    /**
     * Current user's index from the start intent. 0 means no user, and connectSocket then refuses
     * to connect. Handlers compare sender fields against it to skip the user's own items.
     */
    private int userIndex;
    private String userName;
    /**
     * Classes the user belongs to. findTopicIndex checks all of them, but only the first is passed
     * to the topic screens. It is null when the start intent carried no class extra.
     */
    private int[] classIndexes;
    private int schoolIndex;
    private NetworkChangeReceiver networkReceiver;
    /**
     * Built in onCreate and cleared in onDestroy; the "error" handler posts it only while it is
     * non-null.
     */
    private Runnable tokenRefreshTask;
    /**
     * Wrappers of acks still waiting for an answer, guarded by the set's own monitor. An entry
     * leaves when its call runs or when disconnectSocket drains the set.
     */
    private Set pendingAcks = new HashSet();
    /**
     * Set by a bound client on the main thread and read from socket callback threads, hence
     * volatile. While it is set, chat messages are reported to it instead of being broadcast or
     * notified.
     */
    private volatile ResultReceiver resultReceiver;

    /**
     * Precondition: the last argument is an Ack, which emitEvent checks with getAckCallback first.
     * The wrapper replaces that argument in place, so socket.emit hands the wrapper to the library
     * instead of the caller's ack. The wrapper is also recorded in pendingAcks so that a
     * disconnect can fail it.
     */
    private Ack wrapAckCallback(Object[] args) {
        Ack ackFn = (Ack) args[args.length - 1];
        AckTimeoutWrapper timeoutWrapper = new AckTimeoutWrapper(ackFn);
        synchronized (pendingAcks) {
            pendingAcks.add(timeoutWrapper);
        }
        args[args.length - 1] = timeoutWrapper;
        return timeoutWrapper;
    }

    private void handleAttendance(JSONObject attendance) {

    }

    /**
     * Looks up the baby's name by its index in the local baby table; if no row matches, nothing is
     * shown. The notification id is the baby index, so a push for one baby replaces that baby's
     * earlier notification but leaves other babies' notifications alone. An empty url opens the
     * cake screen with the name, and any other url opens the web view under the birthday title.
     */
    private static void showBirthdayNotification(Context context, int babyIdx, String url) {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // babyIdx is an int formatted with %d, so the clause holds only digits. For example, 12
        // gives `my_index`=12.
        String selection = String.format("`%s`=%d", "my_index", babyIdx);
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(String.format("SELECT `%s` FROM %s WHERE %s", "name", "baby", selection), null);
        if (c.moveToFirst()) {
            final String name = c.getString(c.getColumnIndex("name"));
            Intent intent = null;
            if (TextUtils.isEmpty(url)) {
                intent = new Intent(context, BabyBirthdayCakeActivity.class);
                intent.putExtra("extra-baby-name", name);
            } else {
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("extra-title", context.getString(R.string.happy_birthday));
                intent.putExtra("extra-web-url", url);
            }
            // The activity is launched from a notification rather than from an activity, so
            // NEW_TASK is needed. CLEAR_TOP brings an existing instance of the screen forward by
            // closing the screens above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with UPDATE_CURRENT makes an existing pending intent for the same
            // screen get the new extras instead of a second one being created. ONE_SHOT lets it
            // fire only once.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                    0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_cake)
                    .setContentTitle(context.getString(R.string.happy_birthday_to_s, name))
                    .setSound(alarmSound)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .build();
            mNotifyMgr.notify(babyIdx, notification);
        }
        c.close();
    }

    /**
     * Builds one chat notification for a whole batch. The notification's tap target depends on how
     * many senders the batch holds: one sender opens that chat directly, and several open the chat
     * history list. The text shows a message count and the title shows the first message's sender
     * name.
     */
    private void showChatNotification(ArrayList<JSONObject> msgs) throws JSONException {
        // From KitKat on, the count is simply the list size, which lets the loop below stop at the
        // second sender. Older versions start at 0 and count inside the loop, which then runs to
        // the end.
        int count;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            count = msgs.size();
        } else {
            count = 0;
        }
        int firstSource = 0;
        boolean multipleSenders = false;
        for (int i = 0; i < msgs.size(); i++) {
            JSONObject item = msgs.get(i);
            if (item != null) {
                int source = item.getInt("source");
                // A source of 0 is read as "no sender seen yet". For example, sources 5, 5, 7 set
                // firstSource to 5 on the first message, and the third message sets
                // multipleSenders.
                if (firstSource == 0) {
                    firstSource = source;
                } else if (source != firstSource) {
                    multipleSenders = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        break;
                    }
                }
                // 低版本只统计非空消息数量
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    count++;
                }
            }
        }
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Title and target come from the first message; the only caller passes a non-empty list.
        JSONObject msg = msgs.get(0);
        Intent intent;
        if (multipleSenders) {
            intent = new Intent(this, ChatHistoryActivity.class);
        } else {
            int groupId = msg.getInt("g_id");
            intent = new Intent(this, ChatActivity.class);
            // A group message is keyed by its group id, and a direct one by its sender. For
            // example, g_id 0 from source 42 opens the chat with 42, while g_id 9 opens group 9 as
            // a group chat.
            intent.putExtra("sender_id", groupId != 0 ? groupId : msg.getInt("source"));
            intent.putExtra("extra_user_index", userIndex);
            intent.putExtra("extra-user-name", userName);
            intent.putExtra("extra_group_chat", groupId != 0);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_msg)
                .setContentTitle(msg.getString("source_name"))
                .setContentText(getString(R.string.send_d_msg, count))
                .setSound(alarmSound)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .build();
        // Id 0 is shared with the news, topic and discussion notifications, so a newer one of any
        // of these replaces the older one.
        mNotifyMgr.notify(0, n);
    }

    /**
     * Uses only the first notice of the batch. With no url, it shows the notice text in the
     * details screen. With a url, it opens that address in the web view after AppHelper.urlDecode,
     * titled by the notice or by the campus-info fallback.
     */
    private void showNewsNotification(ArrayList<JSONObject> matchedHomePageNotifys) throws JSONException {
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        JSONObject news = matchedHomePageNotifys.get(0);

        Intent intent;
        String url = news.optString("url");
        if (TextUtils.isEmpty(url)) {
            // A missing summary throws a JSONException to the caller, which logs it. The summary
            // may itself be a JSON object with a content field. If it parses, that field replaces
            // it, so {"content":"Hi"} becomes Hi; plain text is kept as it is.
            String content = news.getString("summary");
            try {
                JSONObject summaryJo = new JSONObject(content);
                content = summaryJo.getString("content");
            } catch (JSONException je) {
                // summary 不是 JSON 时直接使用原文
            }
            if (TextUtils.isEmpty(content)) { // 仍然未取到content, 不予通知...
                return;
            }
            intent = new Intent(this, NewsDetailsActivity.class);
            intent.putExtra("extra-news-content", content);
        } else {
            url = AppHelper.urlDecode(url);
            intent = new Intent(this, WebViewActivity.class);
            String title = news.optString("title");
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.campus_info);
            }
            intent.putExtra("extra-title", title);
            intent.putExtra("extra-web-url", url);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_msg)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.received_new_notification))
                .setSound(alarmSound)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .build();
        mNotifyMgr.notify(0, n);
    }

    /**
     * Handed to bound clients by onBind.
     */
    LocalBinder binder = new LocalBinder();
    /**
     * Created with the service on the main thread, so it runs work on the main looper. Socket
     * callbacks use it to move refreshConnection, ack timeouts, the token task and the message
     * sync onto that thread.
     */
    Handler handler = new Handler();

    /**
     * Drops the handlers for these event names so a socket being let go stops writing rows or
     * posting notifications. It is called right after a socket is created and before one is
     * disconnected.
     */
    private void removeSocketListeners() {
        socket.off("connect");
        socket.off("im_msg");
        socket.off("kicked");
        socket.off("user_deleted");
        socket.off("publish");
        socket.off("birthday");
        socket.off("attendance");
        socket.off("notify");
        socket.off("topic");
        socket.off("topic_discuss");
        socket.off("topic_support");

        socket.off("delection");
        socket.off("flower");

        socket.off("connect_error");
        socket.off("error");
        socket.off("reconnect_error");
        socket.off("disconnect");
    }

    /**
     * Reports a fresh OAuth token to the app server and returns the HTTP status. It returns -1
     * when no server url is stored or the request throws IOException. The call is synchronous, so
     * it has to run off the main thread; here it is called only from the token task's background
     * step. The body is read and logged but not otherwise used.
     */
    private int refreshAccessToken(String openid, String accessToken) {
        int ret = -1;

        OkHttpClient httpClient = TheAppLike.httpClient;
        SharedPreferences shaPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String nodejsUrl = shaPrefs.getString("key-nodejs-url", null);
        if (nodejsUrl == null) {
            return -1;
        }

        Request.Builder builder = new Request.Builder();

        String url = String.format("%s/refresh_token?openid=%s&access_token=%s&clientType=%s&version=%s&model=%s",
                nodejsUrl, openid, accessToken, "aCareBaby", "2.0.21.0222.483e95a", Build.MODEL);
        builder.url(url);
        Request request = builder.build();
        try {
            Response response = httpClient.newCall(request).execute();
            String bodyString = response.body().string();
            Timber.e("refresh token return body:%s", bodyString);
            ret = response.code();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * For each discussion, decides whether the user should be told. A reply addressed to the user
     * needs the reply setting and the topic present locally. Any other discussion needs the topic
     * to be the user's own and the discussion setting to be on. Every discussion is broadcast, but
     * a system notification follows only when no screen takes the broadcast and the decision was
     * yes. The first failure stops the rest of the batch and is logged.
     */
    private void notifyDiscussions(JSONArray discusses) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            for (int i = 0; i < discusses.length(); i++) {
                JSONObject discuss = discusses.getJSONObject(i);
                boolean notify = false;
                Cursor c;
                // Because userIndex 0 means no user, a receiver index of 0 never counts as
                // addressed to the user.
                if (discuss.getInt("discuss_receiver_index") == userIndex && userIndex != 0) {
                    notify = settings.getBoolean(getString(R.string.key_discuss_replied_notify), true);
                    if (notify) {
                        int topicIndex = discuss.getInt("topic_index");
                        c = BabyOnlineSQLiteOpenHelper.getDB()
                                .query("topic",
                                        new String[]{"sender_user_index"},
                                        "my_index=?",
                                        new String[]{String.valueOf(topicIndex)}, null, null, null);
                        notify = c.moveToFirst();
                        c.close();
                    }
                } else {
                    int topicIndex = discuss.getInt("topic_index");
                    c = BabyOnlineSQLiteOpenHelper.getDB()
                            .query("topic",
                                    new String[]{"sender_user_index"},
                                    "my_index=?",
                                    new String[]{String.valueOf(topicIndex)}, null, null, null);
                    // For example, topic 9 is sent by user 3, the current user is 3 and the
                    // setting is on, so the user is notified. If topic 9 is not stored locally,
                    // moveToFirst is false and the other checks are skipped.
                    notify = c.moveToFirst() &&
                            c.getInt(c.getColumnIndex("sender_user_index")) == userIndex &&
                            settings.getBoolean(getString(R.string.key_discuss_notify), true);
                    c.close();
                }
                Intent intent = new Intent("action-received-discuss");
                intent.putExtra("extra-received-discuss", discuss.toString());
                // LocalBroadcastManager.sendBroadcast returns false when no receiver is registered
                // for the action. Only then is a system notification considered.
                if (!LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent)) {
                    if (notify) {
                        NotificationManager mNotifyMgr =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Intent resultIntent = new Intent(this, TopicsActivity.class);
                        resultIntent.putExtra("extra-school-idx", schoolIndex);
                        // Only the first class goes to the topic screen.
                        resultIntent.putExtra("extra-class-idx", classIndexes[0]);
                        resultIntent.putExtra("extra_user_index", userIndex);
                        resultIntent.putExtra("displayed-location-index", discuss.getInt(Discuss.TOPIC_INDEX));
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_stat_msg)
                                .setContentTitle(getString(R.string.app_name))
                                .setSound(alarmSound)
                                .setAutoCancel(true)
                                .setContentIntent(resultPendingIntent);
                        // The same test as above picks the text: a direct reply names its sender,
                        // and otherwise the text says the user's topic got a new discussion.
                        if (discuss.getInt("discuss_receiver_index") == userIndex && userIndex != 0) {
                            builder.setContentText(getString(R.string.s_replied_your_discussion, discuss.getString(Discuss.SENDER_NAME)));
                        } else {
                            builder.setContentText(getString(R.string.your_topic_received_new_discussion));
                        }
                        Notification n = builder.build();
                        mNotifyMgr.notify(0, n);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError(e);
        }
    }

    private void notifyChatMessages(ArrayList<JSONObject> msgs) {
        // There are three outlets, tried in order. A registered result receiver gets code 100 and
        // nothing else happens. Otherwise the broadcast goes to any listening screen. Only when
        // none listens and the chat setting (default on) allows does the system notification
        // appear.
        ResultReceiver receiver = resultReceiver;
        if (receiver != null) {
            receiver.send(100, null);
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Intent intent = new Intent("action-received-message");
        if (!LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent)) {
            if (settings.getBoolean(getString(R.string.key_chat_notify), true)) {
                try {
                    showChatNotification(msgs);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
            }
        }
    }

    /**
     * Unlike the chat and topic paths, the broadcast result is ignored here. The system
     * notification is posted whenever the setting (default on) allows, even if a screen also got
     * the broadcast.
     */
    private void showNotificationMessages(ArrayList<JSONObject> msgs) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SocketIOService.this);

        Intent intent = new Intent("action-received-notification");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        if (settings.getBoolean(getString(R.string.key_notification_notify), true)) {// 尝试发送系统横幅通知，而不是应用内部通知。
            try {
                showNewsNotification(msgs);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Picks the first topic within the user's receive range; with no match or an empty array,
     * nothing is broadcast or shown. The broadcast carries that topic's index. The system
     * notification is posted only when no screen takes the broadcast and the topic setting allows,
     * and it opens the topic screen at that topic.
     */
    private void notifyTopics(JSONArray topics) {
        int index = findTopicIndex(topics);
        if (index < 0) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SocketIOService.this);
        Intent intent = new Intent("action-received-topics");
        intent.putExtra("my_index", topics.optJSONObject(index).optInt("index"));
        if (!LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent)) {
            if (settings.getBoolean(getString(R.string.key_topic_notify), true)) {// 尝试发送系统横幅通知，而不是应用内部通知。
                try {
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Intent resultIntent = new Intent(SocketIOService.this, TopicsActivity.class);
                    resultIntent.putExtra("extra-school-idx", schoolIndex);
                    resultIntent.putExtra("extra-class-idx", classIndexes[0]);
                    resultIntent.putExtra("extra_user_index", userIndex);
                    resultIntent.putExtra("displayed-location-index", topics.getJSONObject(index).getInt("index"));
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(SocketIOService.this,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification n = new NotificationCompat.Builder(SocketIOService.this)
                            .setSmallIcon(R.drawable.ic_stat_msg)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.received_new_topic))
                            .setSound(alarmSound)
                            .setAutoCancel(true)
                            .setContentIntent(resultPendingIntent)
                            .build();
                    mNotifyMgr.notify(0, n);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Stores a batch of chat messages in one transaction and then notifies only the ones that were
     * new.
     */
    final void saveImMessages(SQLiteDatabase db, JSONArray messages) throws JSONException {
        ContentValues values = new ContentValues();

        // This flag is false until the first batch has been stored. That first batch is stored as
        // read and raises no notification, and the flag is then set so that later batches do
        // notify.
        boolean shouldNotifyMessage = TheAppLike.hasGottenHistory(SocketIOService.this, "im_msg");

        ArrayList<JSONObject> msgs = new ArrayList<>();
        try {
            db.beginTransaction();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                msgs.add(msg);
            }
            // Sorting by ascending index writes older messages first; a missing index reads as 0.
            Collections.sort(msgs, (lhs, rhs) -> lhs.optInt("index") - rhs.optInt("index"));

            Iterator<JSONObject> iterator = msgs.iterator();
            while (iterator.hasNext()) {
                values.clear();
                JSONObject msg = iterator.next();

                BabyOnlineSQLiteOpenHelper.json2contentValue(msg, values);
                // For the user's own message, the conversation key is the receiver in a direct
                // chat (g_id 0) and the user's own index in a group chat, and own messages are
                // always marked read. For example, source 7 with userIndex 7, g_id 0 and
                // receiver_id 12 gives end_point 12. An incoming message is keyed by its sender.
                if (msg.optInt("source") == userIndex) {
                    values.put("end_point", msg.optInt("g_id") == 0 ? msg.optInt("receiver_id") : userIndex);
                    values.put("read_state", 1);
                } else {
                    values.put("end_point", msg.optInt("source"));
                    if (!shouldNotifyMessage) {
                        values.put("read_state", 1);
                    }
                }
                BabyOnlineSQLiteOpenHelper.fixCols(values, ImMsg.class);
                // Updating by index first separates new messages from repeats. One updated row
                // means the message was already stored, so it leaves the list and is not notified;
                // otherwise it is inserted.
                int rows = db.update("im_msg", values, "my_index=?", new String[]{String.valueOf(msg.optInt("index"))});
                if (rows == 1) { // 已有此消息
                    iterator.remove();
                } else {
                    db.insert("im_msg", null, values);
                }
            }
            // This is reached only after every message was written. An exception skips it, so
            // endTransaction rolls the whole batch back before the exception propagates.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Only newly inserted messages are notified, so a batch made only of repeats notifies
        // nothing.
        if (shouldNotifyMessage && !msgs.isEmpty()) {
            notifyChatMessages(msgs);
        } else if (!shouldNotifyMessage) {
            TheAppLike.saveHistoryFlag(SocketIOService.this, "im_msg", true);
        }
    }

    /**
     * Stores notices with the same flow as saveImMessages. The first batch ever is stored read and
     * silent; after that, newly inserted notices are shown. There is no sorting and no sender
     * keying.
     */
    final void saveNotifications(SQLiteDatabase db, JSONArray notifies) throws JSONException {
        ContentValues values = new ContentValues();
        boolean shouldNotifyMessage = TheAppLike.hasGottenHistory(SocketIOService.this, "notify");

        ArrayList<JSONObject> msgs = new ArrayList<>();
        try {
            db.beginTransaction();
            for (int i = 0; i < notifies.length(); i++) {
                JSONObject msg = notifies.getJSONObject(i);
                msgs.add(msg);
            }
            for (int i = 0; i < notifies.length(); i++) {
                values.clear();
                JSONObject msg = notifies.getJSONObject(i);
            }

            Iterator<JSONObject> iterator = msgs.iterator();
            while (iterator.hasNext()) {
                values.clear();
                JSONObject msg = iterator.next();
                BabyOnlineSQLiteOpenHelper.json2contentValue(msg, values);
                // Until the history flag is set, notices are stored as read.
                if (!shouldNotifyMessage) {
                    values.put("read_state", 1);
                }
                BabyOnlineSQLiteOpenHelper.fixCols(values, News.class);
                int rows = db.update("notify", values,
                        "my_index=?",
                        new String[]{String.valueOf(msg.optInt("index"))});
                // One updated row means the notice already existed, so it is not shown again.
                if (rows == 1) { // 已有此通知
                    iterator.remove();
                } else {
                    db.insert("notify", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (shouldNotifyMessage && !msgs.isEmpty()) {
            showNotificationMessages(msgs);
        } else if (!shouldNotifyMessage) {
            TheAppLike.saveHistoryFlag(SocketIOService.this, "notify", true);
        }
    }

    /**
     * Reads the whole response body as a JSON array of topics, each of which may carry discuss and
     * support arrays; the body can only be read once. Topics and their children are written with
     * replace in one transaction. Unlike the message paths, every topic in the array is passed to
     * notifyTopics, not only new ones, and notifyTopics chooses which one to announce.
     */
    final void saveTopicsResponse(SQLiteDatabase db, Response response) throws JSONException, IOException {
        String body = response.body().string();
        ContentValues values = new ContentValues();
        JSONArray array = new JSONArray(body);

        boolean shouldNotifyMessage = TheAppLike.hasGottenHistory(SocketIOService.this, "topic");

        try {
            db.beginTransaction();
            for (int i = 0; i < array.length(); i++) {
                values.clear();
                JSONObject topic = array.getJSONObject(i);
                BabyOnlineSQLiteOpenHelper.json2contentValue(topic, values);

                if (!shouldNotifyMessage) {
                    values.put("read_state", 1);
                }
                BabyOnlineSQLiteOpenHelper.fixCols(values, Topic.class);
                // SQLite's replace deletes any row that conflicts on a unique key and inserts the
                // new one, so a repeated topic overwrites its row.
                db.replace("topic", null, values);

                int topicIndex = topic.getInt("index");
                JSONArray discusses = topic.optJSONArray("discuss");
                for (int j = 0; discusses != null && j < discusses.length(); j++) {
                    values.clear();
                    JSONObject discuss = discusses.getJSONObject(j);
                    // Each child is tagged with its topic's index before it is written;
                    // handleDeletions relies on that column to remove a topic's children.
                    discuss.put(Discuss.TOPIC_INDEX, topicIndex);
                    BabyOnlineSQLiteOpenHelper.json2contentValue(discuss, values);
                    BabyOnlineSQLiteOpenHelper.fixCols(values, Discuss.class);
                    db.replace(Discuss.TABLE_NAME, null, values);
                }

                JSONArray supports = topic.optJSONArray("support");
                for (int j = 0; supports != null && j < supports.length(); j++) {
                    values.clear();
                    JSONObject like = supports.getJSONObject(j);
                    like.put(Like.TOPIC_INDEX, topicIndex);
                    BabyOnlineSQLiteOpenHelper.json2contentValue(like, values);
                    BabyOnlineSQLiteOpenHelper.fixCols(values, Like.class);
                    db.replace(Like.TABLE_NAME, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (shouldNotifyMessage && array.length() > 0) {
            notifyTopics(array);
        } else if (!shouldNotifyMessage) {
            TheAppLike.saveHistoryFlag(SocketIOService.this, "topic", true);
        }
    }

    /**
     * The topic push uses this static variant. It does the same writes as saveTopicsResponse but
     * leaves read state alone and needs no service instance. Any exception is printed and the
     * transaction is rolled back, so either all of the batch is stored or none of it is.
     */
    public static void saveTopics(JSONArray array) {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            for (int i = 0; i < array.length(); i++) {
                values.clear();
                JSONObject topic = array.getJSONObject(i);
                BabyOnlineSQLiteOpenHelper.json2contentValue(topic, values);
                BabyOnlineSQLiteOpenHelper.fixCols(values, Topic.class);
                db.replace("topic", null, values);

                int topicIndex = topic.getInt("index");
                JSONArray discusses = topic.optJSONArray("discuss");
                for (int j = 0; discusses != null && j < discusses.length(); j++) {
                    values.clear();
                    JSONObject discuss = discusses.getJSONObject(j);
                    discuss.put(Discuss.TOPIC_INDEX, topicIndex);
                    BabyOnlineSQLiteOpenHelper.json2contentValue(discuss, values);
                    BabyOnlineSQLiteOpenHelper.fixCols(values, Discuss.class);
                    db.replace(Discuss.TABLE_NAME, null, values);
                }

                JSONArray supports = topic.optJSONArray("support");
                for (int j = 0; supports != null && j < supports.length(); j++) {
                    values.clear();
                    JSONObject like = supports.getJSONObject(j);
                    like.put(Like.TOPIC_INDEX, topicIndex);
                    BabyOnlineSQLiteOpenHelper.json2contentValue(like, values);
                    BabyOnlineSQLiteOpenHelper.fixCols(values, Like.class);
                    db.replace(Like.TABLE_NAME, null, values);
                }

            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Builds the start intent from the logged-in user and the stored server url, starts the
     * service, and arms an alarm that resends the same intent. Class and school extras depend on
     * the user type: type six reads them from the current baby row, type four from the user's
     * single class, and type two from the user's class list. Other types get no class extra, and
     * connectSocket then declines to connect. A missing url or any exception stops before the
     * service starts, and the cause is logged.
     */
    public static void scheduleService(Context ctx) {
        Intent alarmIntent = new Intent(ctx, SocketIOService.class);
        try {
            JSONObject userInfo = AppHelper.userInfo;
            alarmIntent.putExtra("extra_user_index", userInfo.getInt("index"));
            alarmIntent.putExtra("extra-user-name", userInfo.getString("name"));
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
            String socketUrl = sp.getString("key-nodejs-url", null);
            if (TextUtils.isEmpty(socketUrl)) {
                Log.e("SocketIOService", String.format("socketio url is null!!!"));
                AppHelper.logInfo("socketio url is null!!!");
                return;
            }
            alarmIntent.putExtra("socket-io-connection-url", socketUrl);
            if (TheAppLike.isTypeSix(ctx)) {
                Cursor cursor = TheAppLike.queryCurrentBaby(ctx);
                alarmIntent.putExtra("extra-class-idxs", new int[]{cursor.getInt(cursor.getColumnIndex("class_index"))});
                alarmIntent.putExtra("extra-school-idx", cursor.getInt(cursor.getColumnIndex("school_index")));
                cursor.close();
            } else if (TheAppLike.isTypeFour(ctx)) {
                alarmIntent.putExtra("extra-class-idxs", new int[]{userInfo.getInt("class_index")});
                alarmIntent.putExtra("extra-school-idx", userInfo.getInt("school_index"));
            } else if (TheAppLike.isTypeTwo(ctx)) {
                JSONArray class_indexs = userInfo.getJSONArray("class_indexs");
                int size = class_indexs.length();
                int[] cls = new int[size];
                for (int i = 0; i < size; i++) {
                    cls[i] = class_indexs.getInt(i);
                }
                alarmIntent.putExtra("extra-school-idx", userInfo.getInt("school_index"));
                alarmIntent.putExtra("extra-class-idxs", cls);
            }

            ctx.startService(alarmIntent);
            // 设置一个 AlarmManager 每隔几分钟发送一个类似心跳的事件,用来判断 socket 仍然有效
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getService(ctx, 0,
                    alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME does not wake the device. The first trigger is 400000 ms after boot
            // on that clock and the interval is 400000 ms, which is 400 s or about 6.7 min; a
            // trigger already in the past fires at once. Each firing reaches onStartCommand, which
            // calls refreshConnection.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, 400000, 400000, pi);
        } catch (Exception e) {
            AppHelper.logError(e);
        }
    }

    /**
     * A PendingIntent match compares action, component and data but not extras, so this bare
     * intent finds the one armed by scheduleService. Stopping the service then runs onDestroy,
     * which closes the socket.
     */
    public static void cancelService(Context ctx) {
        Intent alarmIntent = new Intent(ctx, SocketIOService.class);
        // 取消心跳 AlarmManager 并停止服务
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(ctx, 0,
                alarmIntent, 0);
        am.cancel(pi);
        ctx.stopService(alarmIntent);
    }

    /**
     * Stands between the library and a caller's ack. It reaches the ack at most once, through
     * whichever comes first: the server's answer, the 10 s timeout posted by emitEvent, or the
     * error sent by disconnectSocket. Each of these paths removes the wrapper from pendingAcks.
     */
    class AckTimeoutWrapper implements Ack, Runnable {

        Ack ackRef;

        public AckTimeoutWrapper(Ack ack) {
            ackRef = ack;
        }

        @Override
        public synchronized void call(Object... args) {
            // Cancels the pending timeout so that a server answer is not followed later by a
            // TIMEOUT.
            handler.removeCallbacks(this);
            // Only the first answer (the server's, the timeout or the disconnect) reaches the ack.
            Ack ack = ackRef;
            ackRef = null;
            if (ack != null) {
                ack.call(args);
            } else {
                Log.w("SocketIOService", "Ack's ref released!");
            }

            synchronized (pendingAcks) {
                pendingAcks.remove(this);
            }
        }

        /**
         * The timeout posted on the main handler. It passes {"result":"TIMEOUT"} through call,
         * which clears the ref, so a server answer arriving later is only logged.
         */
        @Override
        public void run() {
            JSONObject json = new JSONObject();
            try {
                json.put("result", "TIMEOUT");
                call(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listeners are removed before disconnecting so the closing socket's own disconnect event runs
     * no handler. The field is then nulled so refreshConnection builds a new socket. Every pending
     * ack is answered with {"result":"ERROR"}.
     */
    private void disconnectSocket() {
        if (socket != null) {
            removeSocketListeners();
            socket.disconnect();
            socket = null;
        }

        // 把所有还未来得及返回的 ack 回调执行 fail 操作.
        // The acks are called on a copy, outside the lock: call() takes pendingAcks after its own lock.
        ArrayList<Object> acks;
        synchronized (pendingAcks) {
            acks = new ArrayList<Object>(pendingAcks);
            pendingAcks.clear();
        }
        // Each entry is a wrapper; its call tries to remove itself from the set, which is already
        // empty, and cancels its own timeout.
        for (Object obj : acks) {
            Ack ack = (Ack) obj;
            JSONObject json = new JSONObject();
            try {
                json.put("result", "ERROR");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ack.call(json);
        }
    }

    /**
     * Returns the position of the first topic within the user's receive range, or -1. Range 0
     * accepts any topic and so returns 0; range 1 needs the user's school; range 2 needs any of
     * the user's classes; any other value matches nothing. For example, with range 2, classIndexes
     * {4, 8} and topics of class 3 and then 8, it returns 1. A topic without school_index or
     * class_index is skipped.
     */
    private int findTopicIndex(JSONArray topics) {
        if (topics.length() < 1) {
            return -1;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SocketIOService.this);
        // The setting is stored as text and defaults to "1", which means same school.
        String rangeStr = preferences.getString(getString(R.string.key_topic_receive_range), "1");
        int range = Integer.parseInt(rangeStr);
        if (range == 0) {
            return 0;
        }
        for (int i = 0; i < topics.length(); i++) {
            try {
                JSONObject topic = topics.getJSONObject(i);
                int schoolIndex = topic.getInt("school_index");
                int classIndex = topic.getInt("class_index");
                if (range == 1) { //1: 只显示本学校
                    if (schoolIndex == this.schoolIndex)
                        return i;
                } else if (range == 2) { // 2: 只显示本班级
                    for (int ci : classIndexes) {
                        if (classIndex == ci) {
                            return i;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Lets bound clients in the same process reach the service itself, for example to call
     * emitEvent or setResultReceiver.
     */
    public class LocalBinder extends Binder {
        public SocketIOService getService() {
            return SocketIOService.this;
        }
    }

    /**
     * Socket.IO passes an acknowledgement as the last argument. This returns it when present, and
     * null for empty arguments or when the last argument is not an Ack.
     */
    private Ack getAckCallback(Object[] args) {
        if (args.length > 0 && args[args.length - 1] instanceof Ack) {
            return (Ack) args[args.length - 1];
        }
        return null;
    }

    /**
     * Applies a batch of server deletions and broadcasts one action-data-deleted per entry, with
     * its type and index, whether or not a row was found. Deleting a topic also removes its
     * discussions and likes. An unknown type changes nothing but is still broadcast.
     */
    final void handleDeletions(JSONArray deletions) throws JSONException {
        SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
        Cursor cursor;
        for (int i = 0; i < deletions.length(); i++) {
            JSONObject deletion = deletions.getJSONObject(i);
            String type = deletion.getString("type");
            int index = deletion.getInt("delete_index");

            Intent intent = new Intent("action-data-deleted");
            intent.putExtra("type", type);
            intent.putExtra("index", index);

            if ("topic".equals(type)) {
                db.delete("topic", "my_index=?", new String[]{String.valueOf(index)});
                db.delete(Discuss.TABLE_NAME, Discuss.TOPIC_INDEX + "=?", new String[]{String.valueOf(index)});
                db.delete(Like.TABLE_NAME, Like.TOPIC_INDEX + "=?", new String[]{String.valueOf(index)});
            } else if ("topic_discuss".equals(type)) {
                // The topic index is read before the delete, because it is gone afterwards; it is
                // added to the broadcast so screens can refresh that topic. When no row matches,
                // nothing is deleted and the broadcast has no topic index.
                cursor = db.rawQuery("SELECT `topic_index` FROM discuss WHERE my_index = ?", new String[]{String.valueOf(index)});
                if (cursor.moveToFirst()) {
                    intent.putExtra("topic_index", cursor.getInt(cursor.getColumnIndex("topic_index")));
                    db.delete(Discuss.TABLE_NAME, Discuss.INDEX + "=?", new String[]{String.valueOf(index)});
                }
                cursor.close();
            } else if ("topic_like".equals(type)) {
                cursor = db.rawQuery("SELECT `topic_index` FROM support WHERE my_index = ?", new String[]{String.valueOf(index)});
                if (cursor.moveToFirst()) {
                    intent.putExtra("topic_index", cursor.getInt(cursor.getColumnIndex("topic_index")));
                    db.delete(Like.TABLE_NAME, Like.INDEX + "=?", new String[]{String.valueOf(index)});
                }
                cursor.close();
            } else if ("notify".equals(type)) {
                db.delete("notify", "my_index=?", new String[]{String.valueOf(index)});
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Builds a fresh socket, attaches every push handler and starts connecting. It does nothing
     * when there is no network, and without a user and at least one class it stays socket-less, so
     * a later refreshConnection tries again.
     */
    private void connectSocket() {
        if (!isNetworkConnected()) {
            return;
        }
        IO.Options opts = new IO.Options();
        // The connection attempt times out after 10 s and reconnection attempts are 10 s apart.
        // forceNew gives the socket its own manager instead of one cached for the same url.
        opts.timeout = 10000L;
        opts.reconnectionDelay = 10000L;
        opts.forceNew = true;
        if (userIndex != 0 && classIndexes != null && classIndexes.length >= 1) {
            Log.i("SocketIOService", String.format("u_id:%d,g_ids:%s", userIndex, String.valueOf(classIndexes[0])));
        } else {
            return;
        }

        try {
            String socketUrl = this.socketUrl + "/server";
            Log.i("SocketIOService", String.format("socketio url : %s, option: forceNew->%s,query->%s", socketUrl, opts.forceNew, opts.query));
            socket = IO.socket(socketUrl, opts);
            // Removes any handlers registered under these names before attaching them below, so
            // each event has one handler.
            removeSocketListeners();

            // Runs on a socket thread on every connect. Without stored login credentials it stops
            // here. Otherwise it posts the message sync to the main thread and then tells screens
            // that the connection is up.
            Emitter socketEmitter = socket.on("connect", args -> {
                if (!AppHelper.loadLoginCredentials(SocketIOService.this, new String[2])) {
                    AppHelper.logInfo("event_connection occur! but token not valid!");
                    return;
                }

                final Runnable runnable = () -> {
                    MessageSyncTask messageSyncTask = new MessageSyncTask(SocketIOService.this);
                    messageSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                };
                handler.post(runnable);

                Intent intent = new Intent("action-connection-built");
                LocalBroadcastManager.getInstance(SocketIOService.this).sendBroadcast(intent);
            });
            // Each argument is one message, and all of them go to saveImMessages as a single
            // batch. Any failure is logged and the batch is dropped.
            socketEmitter.on("im_msg", args -> {
                try {
                    Log.i("SocketIOService", String.valueOf(args[0]));
                    JSONArray messages = new JSONArray();

                    for (int i = 0; i < args.length; i++) {
                        messages.put(args[i]);
                    }

                    saveImMessages(BabyOnlineSQLiteOpenHelper.getDB(), messages);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
            });

            // Clearing the token and cancelling the service ends the session here: onDestroy
            // closes the socket, and the broadcast lets a listening screen react.
            socketEmitter.on("kicked", args -> {
                Timber.i("KICKED");
                // Called when other mobile devices has logged in with the account.
                AppHelper.saveToken(SocketIOService.this, null);
                Intent intent = new Intent("action-logined-by-other-device");
                LocalBroadcastManager.getInstance(SocketIOService.this).sendBroadcast(intent);
                cancelService(SocketIOService.this);
            });

            // This is the same shutdown as for kicked, with its own action so screens can tell the
            // cause apart.
            socketEmitter.on("user_deleted", args -> {
                Timber.i("USER_DELETED");
                // executed when user is deleted in database.
                AppHelper.saveToken(SocketIOService.this, null);
                Intent intent = new Intent("action-invalid-user");
                LocalBroadcastManager.getInstance(SocketIOService.this).sendBroadcast(intent);
                cancelService(SocketIOService.this);
            });

            // The same shutdown again, with a ban-specific action.
            socketEmitter.on("user_banned", args -> {
                Timber.i("USER_BANNED");
                // executed when user is banned
                AppHelper.saveToken(SocketIOService.this, null);
                Intent intent = new Intent("action-banned");
                LocalBroadcastManager.getInstance(SocketIOService.this).sendBroadcast(intent);
                cancelService(SocketIOService.this);
            });

            // The pushed array is treated as the full current list: its rows are inserted, and
            // every stored publish row whose index is not in it is deleted. The broadcast goes out
            // only after both steps succeed.
            socketEmitter.on("publish", args -> {
                try {
                    SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                    final JSONArray messages = (JSONArray) args[0];

                    Intent intent = new Intent("action-content-published");
                    BabyOnlineSQLiteOpenHelper.insert(SocketIOService.this, Publish.class, messages);

                    // remove all old publish notifies
                    HashSet<Integer> set = new HashSet<>();
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        set.add(message.getInt("index"));
                    }
                    StringBuilder idBuilder = new StringBuilder();
                    boolean first = true;
                    for (Integer id : set) {
                        if (first) {
                            first = false;
                        } else {
                            idBuilder.append(',');
                        }

                        idBuilder.append(id);
                    }
                    // For example, indexes 3 and 5 give "delete from publish where my_index not
                    // in(3,5)". An empty array gives "not in()", which SQLite reads as true for
                    // every row, so all rows are deleted.
                    db.execSQL(String.format("delete from %s where %s not in(%s)", "publish",
                            "my_index", idBuilder.toString()));

                    LocalBroadcastManager.getInstance(SocketIOService.this).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
            });

            // Stamps the push with today's date and keeps it in preferences under "birthday-cake-"
            // plus the baby index, replacing any older push for that baby. A listening screen
            // takes the broadcast; when none listens, the system notification is shown instead.
            // Inside the lambda, this is still the service.
            socketEmitter.on("birthday", args -> {
                try {
                    JSONObject notify = (JSONObject) args[0];
                    int babyIdx = notify.getInt("baby");
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
                    notify.put("date", formater.format(new Date()));
                    String url = notify.optString("url");
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    settings.edit().putString("birthday-cake-" + babyIdx, notify.toString()).apply();

                    Intent intent = new Intent("action-received-birthday-cake");
                    intent.putExtra("extra-baby-idx", babyIdx);

                    if (!LocalBroadcastManager.getInstance(SocketIOService.this).sendBroadcast(intent)) {
                        // 后台收到生日蛋糕推送
                        showBirthdayNotification(SocketIOService.this, babyIdx, url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
            });

            // The setting defaults to on; when it is off, the push is dropped before it is read.
            socketEmitter.on("attendance", args -> {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SocketIOService.this);
                boolean notify = sp.getBoolean("key-notify-attendance", true);
                if (!notify) {
                    return;
                }
                try {
                    JSONObject attendance = (JSONObject) args[0];
                    handleAttendance(attendance);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
            });

            // Notices sent by the user are skipped, and the rest are stored with replace. Unlike
            // saveNotifications, this path does not consult the history flag, so every stored
            // notice reaches showNotificationMessages.
            socketEmitter.on("notify", args -> {
                try {
                    ArrayList<JSONObject> matchedHomePageNotifys = new ArrayList<>();
                    SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < args.length; i++) {
                        JSONObject news = (JSONObject) args[i];
                        int sender = news.optInt("sender");
                        if (sender != userIndex) { // 忽略自己发的消息
                            values.clear();
                            BabyOnlineSQLiteOpenHelper.json2contentValue(news, values);
                            BabyOnlineSQLiteOpenHelper.fixCols(values, News.class);
                            db.replace("notify", null, values);
                            matchedHomePageNotifys.add(news);
                        }
                    }

                    showNotificationMessages(matchedHomePageNotifys);

                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
            });

            // The user's own topics are dropped, with a missing sender read as 0. The rest are
            // saved and then offered to notifyTopics, which announces at most one.
            socketEmitter.on("topic", args -> {
                JSONArray topics = new JSONArray();

                for (int i = 0; i < args.length; i++) {
                    JSONObject topic = (JSONObject) args[i];
                    if (topic.optInt("sender_user_index", 0) == userIndex) { // 忽略自己发的topic.
                        continue;
                    }
                    topics.put(topic);
                }
                saveTopics(topics);

                notifyTopics(topics);
            });

            // The user's own discussions are skipped. Notifications follow only when the insert
            // helper reports more than zero rows.
            socketEmitter.on("topic_discuss", args -> {
                try {
                    JSONArray discusses = new JSONArray();

                    for (int i = 0; i < args.length; i++) {
                        JSONObject discuss = (JSONObject) args[i];
                        if (discuss.getInt(Discuss.DISCUSS_SENDUSER_INDEX) == userIndex) {
                            // 忽略自己发的消息
                            continue;
                        }
                        discusses.put(discuss);
                    }

                    if (BabyOnlineSQLiteOpenHelper.insert(getApplicationContext(), Discuss.class, discusses) > 0) {
                        notifyDiscussions(discusses);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }

            });

            // Each like from someone else is written with CONFLICT_REPLACE, so a repeated like
            // overwrites its row, and one broadcast per like names its topic. No system
            // notification is posted for likes.
            socketEmitter.on("topic_support", args -> {
                try {
                    int length = args.length;
                    for (int i = 0; i < length; i++) {
                        JSONObject like = (JSONObject) args[i];
                        if (like.getInt(Like.LIKE_USER_INDEX) == userIndex) {
                            // 忽略由自己发起的点赞
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        BabyOnlineSQLiteOpenHelper.json2contentValue(like, values);
                        BabyOnlineSQLiteOpenHelper.fixCols(values, Like.class);
                        BabyOnlineSQLiteOpenHelper.getDB().insertWithOnConflict(Like.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                        // 广播给点赞.
                        Intent intent = new Intent("action-received-topic-support");
                        intent.putExtra("extra-topic-index", like.optInt(Like.TOPIC_INDEX));
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }

            });

            // Each argument is one deletion record with a type and a delete_index.
            socketEmitter.on("delection", args -> {
                try {
                    JSONArray deletions = new JSONArray();
                    for (int i = 0; i < args.length; i++) {
                        Log.d("SocketIOService", String.valueOf(args[i]));
                        deletions.put(args[i]);
                    }
                    handleDeletions(deletions);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
            });

            // Each prize is inserted on its own so that a broadcast naming the baby goes out only
            // for records the helper reports as inserted. A failure stops the remaining records of
            // the event.
            socketEmitter.on("flower", args -> {
                try {
                    int n = args.length;
                    for (int i = 0; i < n; i++) {
                        JSONObject json = (JSONObject) args[i];
                        Log.d("SocketIOService", String.valueOf(args[i]));
                        JSONArray jArray = new JSONArray();
                        jArray.put(json);

                        int numberInserted = BabyOnlineSQLiteOpenHelper.insert(getApplicationContext(), Prize.class, jArray);

                        if (numberInserted > 0) {
                            Intent intent = new Intent("action-received-prize-from-server");
                            intent.putExtra("extra-baby-idx", json.getInt("baby_index"));
                            LocalBroadcastManager.getInstance(SocketIOService.this).sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.logError(e);
                }
            });

            // The arguments are type, title and optional content; the type is parsed from its text
            // form into an int. The tip is passed to the shared object rather than stored, and a
            // missing title argument throws.
            socketEmitter.on("maintip", args -> {
                int idxType = Integer.parseInt(String.valueOf(args[0]));
                String title = String.valueOf(args[1]);
                String content = null;
                if (args.length > 2) {
                    content = String.valueOf(args[2]);
                }
                DatabaseTables tipContent = new DatabaseTables();
                tipContent.setTitle(title);
                tipContent.setContent(content);
                tipContent.setType(idxType);

                TheAppLike.sharedLock.postMainTip(tipContent);
            });

            // Title plus optional content; here content defaults to an empty string, while in
            // maintip it stays null.
            socketEmitter.on("maintip_preview", args -> {
                String title = String.valueOf(args[0]);
                String content = "";
                if (args.length > 1) {
                    content = String.valueOf(args[1]);
                }
                DatabaseTables tipContent = new DatabaseTables();
                tipContent.setTitle(title);
                tipContent.setContent(content);

                TheAppLike.sharedLock.postMainTipPreview(tipContent);
            });

            // Takes three numeric arguments. A bad or missing one throws, and the event is dropped
            // with a stack trace.
            socketEmitter.on("record_fragment", args -> {
                try {
                    int nGid = Integer.parseInt(String.valueOf(args[0]));
                    int nPid = Integer.parseInt(String.valueOf(args[1]));
                    int nBabyIndex = Integer.parseInt(String.valueOf(args[2]));
                    RecordItem item = new RecordItem(nGid, nPid, nBabyIndex);
                    TheAppLike.sharedLock.postRecordFragment(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Only logged; reconnecting is left to the library and to refreshConnection calls from
            // the alarm and the network receiver.
            socketEmitter.on("disconnect", args -> {
                StringBuffer buffer = new StringBuffer();
                for (Object o : args) {
                    buffer.append(String.valueOf(o)).append(',');
                }
                Log.d("SocketIOService", String.format("disconnect received!!! %s", buffer));
            });

            socketEmitter.on("connect_error", args -> {
                StringBuffer buffer = new StringBuffer();
                for (Object o : args) {
                    buffer.append(String.valueOf(o)).append(',');
                }
                Log.d("SocketIOService", String.format("connect_error received!!!"));
            });

            // Only "invalid session" is acted on. The default cookie manager's cookies are cleared
            // and the token task is run one second later; removing it first means a burst of such
            // errors runs it once.
            socketEmitter.on("error", args -> {
                if (args.length > 0 && "invalid session".equals(args[0])) {
                    Timber.i("recv \"invalid session\". retry-login...");
                    CookieStore cookieStore = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
                    cookieStore.removeAll();

                    if (tokenRefreshTask != null) {
                        handler.removeCallbacks(tokenRefreshTask);
                        handler.postDelayed(tokenRefreshTask, 1000);
                    }
                }
            });

            socketEmitter.on("reconnect_error", args -> {
                Log.d("SocketIOService", String.format("reconnect_error received!!!"));
            });

            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing null restores the broadcast and notification path for chat messages.
     */
    public void setResultReceiver(ResultReceiver callback) {
        resultReceiver = callback;
    }

    /**
     * Can be called from any thread: off the main thread it re-posts itself, so socket creation
     * and connect happen on the main thread. With no socket it builds one; with a socket it asks
     * it to connect, but only while a network is up.
     */
    public void refreshConnection() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshConnection();
                }
            });
            return;
        }
        if (socket == null) {
            connectSocket();
        } else {
            if (isNetworkConnected()) {
                socket.connect();
            }
        }
    }

    /**
     * Sends an event while connected. If the last argument is an ack, it is wrapped and given a 10
     * s timeout, so the caller hears back exactly once: with the server's answer, with TIMEOUT, or
     * with ERROR on disconnect.
     */
    public void emitEvent(String eventName, Object... objects) {
        if (socket != null && socket.connected()) {
            if (getAckCallback(objects) != null) {
                AckTimeoutWrapper ackWrapper = (AckTimeoutWrapper) wrapAckCallback(objects);
                handler.postDelayed(ackWrapper, 10000); // 10 sec ACK timeout
            }
            socket.emit(eventName, objects);
        } else {
            // When not connected, a reconnect is requested and any ack is answered at once with
            // {"result":"ERROR"}, the same shape the wrapper uses. The event itself is not queued
            // or resent.
            String message = null;
            if (socket != null) {
                message = String.format("emit %s, but socket is not connected!", eventName);
            } else {
                message = String.format("emit %s, but socket is null!", eventName);
            }
            AppHelper.logInfo(message);
            refreshConnection();
            // if error
            Ack cb = getAckCallback(objects);
            if (cb != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("result", "ERROR");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                cb.call(json);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Registers the connectivity receiver for the service's lifetime and builds tokenRefreshTask,
     * which only the "error" handler posts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("SocketIOService", "SocketIOService onCreate!!!");
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, filter);

        // Renews the session on a worker thread, with 0 meaning success. With no stored OAuth
        // token json, it logs in again with the saved name and password. Otherwise it trades the
        // stored refresh token for a new token, saves it, and reports it to the app server, where
        // a 200 counts as success. Any other outcome, including exceptions that leave ret at -1,
        // clears the token, cancels the service and broadcasts a session timeout.
        tokenRefreshTask = new Runnable() {

            @Override
            public void run() {
                new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... params) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SocketIOService.this);
                        int ret = -1;
                        String tokenJson = sp.getString("key-access-token-json", null);
                        if (TextUtils.isEmpty(tokenJson)) {
                            String name = sp.getString("com.Lo.EMAIL", null);
                            String pwd = sp.getString("com.PASSWORD", "");
                            JSONObject[] userInfoHolder = new JSONObject[1];

                            ret = LoginActivity.doLogin(SocketIOService.this, userInfoHolder, name, pwd, null, null, false);
                        } else {
                            try {
                                JSONObject tokenObj = new JSONObject(tokenJson);

                                OkHttpClient httpClient = TheAppLike.httpClient;
                                Request.Builder builder = new Request.Builder();
                                String url = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s"
                                        , "YOUR_WECHAT_APP_ID", tokenObj.getString("refresh_token"));
                                builder.url(url);
                                Request request = builder.build();

                                Response response = httpClient.newCall(request).execute();

                                // On 200 the new token json replaces the stored one before the app
                                // server is told, so a later run refreshes from the newer token.
                                if (response.code() == 200) {
                                    String bodyStr = response.body().string();
                                    sp.edit().putString("key-access-token-json", bodyStr).apply();
                                    JSONObject tokenObjj = new JSONObject(bodyStr);
                                    ret = refreshAccessToken(tokenObjj.getString("openid"), tokenObjj.getString("access_token"));
                                    if (ret == 200) {
                                        ret = 0;
                                    }
                                } else {
                                    response.close();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // For example, a refresh answered with 401 leaves ret at -1 and ends the
                        // session here.
                        if (ret != 0) {
                            AppHelper.saveToken(SocketIOService.this, null);
                            cancelService(SocketIOService.this);
                            Intent intent = new Intent("action-session-timeout");
                            LocalBroadcastManager.getInstance(SocketIOService.this).sendBroadcast(intent);
                        }
                        return ret;
                    }

                    @Override
                    protected void onPostExecute(Integer ret) {
                        super.onPostExecute(ret);
                        // Runs back on the main thread. Only after a successful renewal is the
                        // socket replaced, so that the new connection carries the renewed session.
                        if (ret == 0) {
                            disconnectSocket();
                            connectSocket();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        };

    }

    /**
     * Closes the socket and fails pending acks before unregistering the receiver. Nulling the task
     * makes any later error check skip it.
     */
    @Override
    public void onDestroy() {
        disconnectSocket();

        unregisterReceiver(networkReceiver);
        tokenRefreshTask = null;
        Log.e("SocketIOService", "SocketIOService onDestroy!!!");
        super.onDestroy();
    }

    /**
     * Each start, including every alarm firing, overwrites the identity fields from the intent and
     * then refreshes the connection. START_NOT_STICKY keeps the system from recreating the service
     * on its own after a kill; the alarm starts it again. A null intent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("SocketIOService", "SocketIOService onStartCommand!!!");
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        socketUrl = intent.getStringExtra("socket-io-connection-url");
        int tmpUserIndex = intent.getIntExtra("extra_user_index", 0);
        int[] tmpClassIndexes = intent.getIntArrayExtra("extra-class-idxs");
        int tmpSchoolIndex = intent.getIntExtra("extra-school-idx", 0);
        userIndex = tmpUserIndex;
        classIndexes = tmpClassIndexes;
        schoolIndex = tmpSchoolIndex;
        userName = intent.getStringExtra("extra-user-name");

        refreshConnection();

        return Service.START_NOT_STICKY;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Receives connectivity changes while the service lives. Any active network triggers
     * refreshConnection, which checks the network again before connecting. With no active network,
     * the socket is closed and pending acks are failed.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                refreshConnection();
            } else {
                disconnectSocket();
            }
        }

    }
}
