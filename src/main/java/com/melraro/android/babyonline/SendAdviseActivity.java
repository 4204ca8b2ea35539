/*
 * Feedback screen: the view about subscribing on WeChat is shown only for a Chinese locale. onSend
 * refuses empty text; otherwise it hands a subject and the typed message to
 * KBBIntentService.startFeedback and closes the screen without waiting for a result.
 */
package com.melraro.android.babyonline;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.melraro.android.kfkt.R;

import java.util.Locale;

public class SendAdviseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_advise);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String language = Locale.getDefault().getLanguage();
        // TheAppLike.isChineseLocale alone decides whether the subscribe view is shown.
        if (TheAppLike.isChineseLocale()) {
            View subWx = findViewById(R.id.feed_back_subscribe_to_wx);
            subWx.setVisibility(View.VISIBLE);
        } else {
            View subWx = findViewById(R.id.feed_back_subscribe_to_wx);
            subWx.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty text keeps the screen open and moves focus to the box.
     */
    public void onSend(View v) {
        EditText edit = (EditText) findViewById(android.R.id.edit);
        if (TextUtils.isEmpty(edit.getText())) {
            edit.requestFocus();
            return;
        }
        // The subject is the app name, a colon, then the saved "com.Lo.EMAIL" value, such as
        // "AppName:user".
        String username = PreferenceManager.getDefaultSharedPreferences(this).getString("com.Lo.EMAIL", null);
        KBBIntentService.startFeedback(this, String.format("%s:%s", this.getString(R.string.app_name), username), edit.getText().toString());
        // The screen closes as soon as the service is started; it does not wait for delivery.
        finish();
    }
}
