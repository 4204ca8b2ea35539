/*
 * Wires the four @BindView fields of SendCookbookActivity to views found by id under the source
 * view. ButterKnife's findRequiredViewAsType throws, naming the field, when a view is missing or
 * has the wrong type.
 */
package com.melraro.android;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.kfkt.R;

public class SendCookbookActivity_ViewBinding implements Unbinder {
    @UiThread
    public SendCookbookActivity_ViewBinding(SendCookbookActivity target, View source) {
        target.mImgGrid = Utils.findRequiredViewAsType(source, R.id.cookbook_img_grid, "field 'mImgGrid'", ViewGroup.class);
        target.mDailyPicker = Utils.findRequiredViewAsType(source, R.id.sendcookbook_daily, "field 'mDailyPicker'", TextView.class);
        target.mCookType = Utils.findRequiredViewAsType(source, R.id.sendcookbook_type, "field 'mCookType'", TextView.class);
        target.mDescription = Utils.findRequiredViewAsType(source, android.R.id.edit, "field 'mDescription'", EditText.class);
    }

    /**
     * Nothing is released here, so the bound fields keep their views after unbinding.
     */
    @Override
    public void unbind() {
    }
}
