/*
 * Intercepts changes to the topic receive range and, when a server URL is stored, posts the new
 * value and defers the change to TopicRangeSaveCallback.
 */
package com.melraro.android.babyonline;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

class TopicRangeChangeListener implements Preference.OnPreferenceChangeListener {
    final NotificationsSettingActivity.NotificationsFragment fragment;
    final SharedPreferences preferences;

    TopicRangeChangeListener(NotificationsSettingActivity.NotificationsFragment fragment,
                             SharedPreferences prefs) {
        this.fragment = fragment;
        this.preferences = prefs;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value must be an integer string, or parseInt throws NumberFormatException.
        Integer value = Integer.parseInt(String.valueOf(newValue));

        String nodejs_url = preferences.getString("key-nodejs-url", null);
        // Without a server URL the change is accepted locally as is.
        if (TextUtils.isEmpty(nodejs_url)) {
            return true;
        }

        OkHttpClient client = TheAppLike.httpClient;

        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            JSONObject jo = new JSONObject();
            jo.putOpt("value", value);
            // For a choice of 2 the body is {"value":2}.
            RequestBody body = RequestBody.create(JSON, String.valueOf(jo));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(nodejs_url + "/topic/receive_range");
            requestBuilder.post(body);
            Request request = requestBuilder.build();
            Call call = client.newCall(request);
            call.enqueue(new TopicRangeSaveCallback(this, newValue, preference));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning false keeps the old value; it is applied only once the server answers 200. A
        // JSONException also leaves the value unchanged.
        return false;
    }
}
