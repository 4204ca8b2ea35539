/*
 * Displays a plain text notice. The toolbar serves as the action bar with an up button, the title
 * is a fixed string, and the text comes from the intent.
 */
package com.melraro.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.melraro.android.kfkt.R;

/**
 * Shows the text of a notice that has no web page, given in the "extra-news-content" extra.
 */
public class NewsDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.campus_info);
        TextView content = findViewById(android.R.id.text1);
        // A missing extra gives null, which leaves the text view empty.
        content.setText(getIntent().getStringExtra("extra-news-content"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up simply closes this screen and returns to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
