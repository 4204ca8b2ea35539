package com.melraro.android;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.kfkt.R;

/**
 * Copies the views of one baby row into the holder. Utils.findRequiredViewAsType is given the field name, which it uses
 * when a view cannot be found.
 */
public class BindBabyActivity$BabyViewHolder_ViewBinding implements Unbinder {
  @UiThread
  public BindBabyActivity$BabyViewHolder_ViewBinding(BindBabyActivity.BabyViewHolder target,
      View source) {
    target.mBabyName = Utils.findRequiredViewAsType(source, R.id.bind_baby_item_name, "field 'mBabyName'", TextView.class);
    target.mBabyDesc = Utils.findRequiredViewAsType(source, R.id.bind_baby_item_desc, "field 'mBabyDesc'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
