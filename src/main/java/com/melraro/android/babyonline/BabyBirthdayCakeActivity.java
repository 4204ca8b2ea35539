/*
 * Shows a birthday greeting built from the extra-baby-name intent extra and closes when onFinish
 * is called from the layout.
 */
package com.melraro.android.babyonline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.melraro.android.kfkt.R;

public class BabyBirthdayCakeActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_birthday_cake);
        final TextView blessings = (TextView) findViewById(android.R.id.text1);

        // The baby name is the format argument of birthday_blessings, and it is null when the
        // extra is missing.
        blessings.setText(getString(R.string.birthday_blessings, getIntent().getStringExtra("extra-baby-name")));
    }

    public void onFinish(View v) {
        finish();
    }
}
