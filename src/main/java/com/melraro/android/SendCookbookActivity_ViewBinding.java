package com.melraro.android;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.a;

import com.melraro.android.kfkt.R;

/**
 * Connects the activity's bound fields to their views in the given layout by resource id.
 */
public class SendCookbookActivity_ViewBinding implements Unbinder {
    @UiThread
    public SendCookbookActivity_ViewBinding(SendCookbookActivity target, View source) {
        target.mImgGrid = a.d(source, R.id.cookbook_img_grid, "field 'mImgGrid'", ViewGroup.class);
        target.mDailyPicker = a.d(source, R.id.sendcookbook_daily, "field 'mDailyPicker'", TextView.class);
        target.mCookType = a.d(source, R.id.sendcookbook_type, "field 'mCookType'", TextView.class);
        // The description field uses the platform's android.R.id.edit id, not an app id.
        target.mDescription = a.d(source, android.R.id.edit, "field 'mDescription'", EditText.class);
    }

    /**
     * Nothing to release here. The bound fields are left set.
     */
    @Override
    public void a() {
    }
}
