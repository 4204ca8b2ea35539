/*
 * Handles the server's answer to a receive-range change: on success it stores the new range,
 * resets local topic data and updates the list's summary on the UI thread.
 */
package com.melraro.android.babyonline;

import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.view.View;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Discuss;
import com.melraro.android.babyonline.data.Like;
import com.melraro.android.kfkt.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class TopicRangeSaveCallback implements Callback {
    final TopicRangeChangeListener listener;
    final Object value;
    final Preference preference;

    TopicRangeSaveCallback(TopicRangeChangeListener listener, Object value, Preference preference) {
        this.listener = listener;
        this.value = value;
        this.preference = preference;
    }

    /**
     * Nothing happens on a failed request, so the preference keeps its old value.
     */
    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Closing first releases the body; the status code stays readable afterwards.
        response.close();
        if (response.code() == 200) {
            listener.preferences.edit().putInt("topic", 0)
                    .putString(preference.getContext().getString(R.string.key_topic_receive_range), String.valueOf(value))
                    .apply();
            TheAppLike.saveHistoryFlag(preference.getContext(), "topic", false);

            // Topics, discussions and likes cached under the old range are deleted so none of them
            // outlive the change.
            SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
            db.delete("topic", null, null);
            db.delete(Discuss.TABLE_NAME, null, null);
            db.delete(Like.TABLE_NAME, null, null);

            // OkHttp runs this callback off the UI thread, so the preference is updated through
            // the view's post; if the fragment has no view, the value is still saved but the
            // screen is not touched.
            View view = listener.fragment.getView();
            if (view != null) {
                view.post(new SummaryUpdateRunnable(this));
            }
        }
    }
}
