/*
 * Handles the server's reply to a topic_support emit from TopicsActivity.TopicClickListener. On
 * success it stores a local Like row, then posts SupportSuccessRunnable to redraw the likes and
 * SupportResetRunnable to re-enable the button, both on the UI thread.
 */
package com.melraro.android.babyonline;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Like;

import io.socket.client.Ack;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SupportCallback implements Ack {

    final TopicsActivity.TopicClickListener clickListener;
    final int topicIndex;
    final int position;
    final TopicsActivity.TopicViewHolder holder;

    SupportCallback(TopicsActivity.TopicClickListener clickListener, int topicIndex, int position, TopicsActivity.TopicViewHolder holder) {
        this.clickListener = clickListener;
        this.topicIndex = topicIndex;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void call(Object... args) {
        // The request is over whatever the outcome, so the listener drops its reference to this
        // ack.
        clickListener.ackCallback = null;

        // After release() nothing is stored or posted, not even the reset runnable.
        if (clickListener.released) {
            return;
        }

        try {
            String result = ((JSONObject) args[0]).getString("result");

            // ALREADY LIKED also stores the row, so renderLikes still finds this user's like and
            // checks the button.
            if (result.equals("OK") || result.equals("ALREADY LIKED")) {
                JSONObject json = new JSONObject();
                int supportIndex = ((JSONObject) args[0]).getInt("id");
                json.put(Like.INDEX, supportIndex);
                json.put(Like.LIKE_USER_INDEX, clickListener.userIndex);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                json.put(Like.SEND_DATE_TIME, sdf.format(new Date()));
                json.put(Like.TOPIC_INDEX, topicIndex);
                JSONArray ja = new JSONArray();
                ja.put(json);
                BabyOnlineSQLiteOpenHelper.insert(clickListener.activity, Like.class, ja);
            }

            clickListener.activity.runOnUiThread(new SupportSuccessRunnable(this, result));

        } catch (JSONException e) {
            e.printStackTrace();
            AppHelper.logError(e);

        } finally {
            // Posted after success, failure or a JSONException alike, so the button never stays
            // disabled because a reply was unreadable.
            clickListener.activity.runOnUiThread(new SupportResetRunnable(this));
        }
    }

}
