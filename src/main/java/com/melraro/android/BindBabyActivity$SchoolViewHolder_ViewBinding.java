/*
 * Finds the school-name TextView inside a school row's view and assigns it to
 * SchoolViewHolder.mSchoolName; unbind() is empty, so the holder keeps that reference afterwards.
 */
package com.melraro.android;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.kfkt.R;

public class BindBabyActivity$SchoolViewHolder_ViewBinding implements Unbinder {
  @UiThread
  public BindBabyActivity$SchoolViewHolder_ViewBinding(BindBabyActivity.SchoolViewHolder target,
      View source) {
    target.mSchoolName = Utils.findRequiredViewAsType(source, R.id.bind_baby_school_item_name, "field 'mSchoolName'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
