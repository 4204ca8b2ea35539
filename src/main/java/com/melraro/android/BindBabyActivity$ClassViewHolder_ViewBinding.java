/*
 * Finds the class-name TextView inside a class row's view and assigns it to
 * ClassViewHolder.mClassName; unbind() is empty, so the holder keeps that reference afterwards.
 */
package com.melraro.android;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.kfkt.R;

public class BindBabyActivity$ClassViewHolder_ViewBinding implements Unbinder {
  @UiThread
  public BindBabyActivity$ClassViewHolder_ViewBinding(BindBabyActivity.ClassViewHolder target,
      View source) {
    target.mClassName = Utils.findRequiredViewAsType(source, R.id.bind_baby_class_item_name, "field 'mClassName'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
