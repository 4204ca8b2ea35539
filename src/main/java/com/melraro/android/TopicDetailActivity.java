package com.melraro.android;

import android.database.Cursor;
import android.os.Bundle;

import com.melraro.android.babyonline.ReplayActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;

/**
 * One topic with its pictures or video, discussions and likes, opened from the topic list or the
 * home banner with the topic row's "_id" (and "extra_user_index"). It is the reply screen opened
 * on that topic with no discussion chosen as reply target.
 */
public class TopicDetailActivity extends ReplayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int rowId = getIntent().getIntExtra("_id", 0);
        Cursor topic = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("select my_index from topic where _id=?",
                new String[]{String.valueOf(rowId)});
        int myIndex = topic.moveToFirst() ? topic.getInt(0) : 0;
        topic.close();
        // ReplayActivity reads the topic from "my_index" and a reply target from "_id".
        getIntent().putExtra("my_index", myIndex);
        getIntent().removeExtra("_id");
        super.onCreate(savedInstanceState);
    }
}
