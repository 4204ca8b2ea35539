/*
 * Binds the six views of AskForLeaveActivity's form into its fields by id. Each lookup fails with
 * an exception naming the field when the id is missing or the view has another type. unbind has
 * nothing to release.
 */
package com.melraro.android.lnas.babyonline;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.kfkt.R;

public class AskForLeaveActivity_ViewBinding implements Unbinder {
  /**
   * Must run after the layout is set, because every view is looked up in source.
   */
  @UiThread
  public AskForLeaveActivity_ViewBinding(AskForLeaveActivity target, View source) {
    target.mReason = Utils.findRequiredViewAsType(source, R.id.askforleave_reason, "field 'mReason'", EditText.class);
    target.mDate = Utils.findRequiredViewAsType(source, R.id.askforleave_date, "field 'mDate'", TextView.class);
    target.mTime = Utils.findRequiredViewAsType(source, R.id.askforleave_time, "field 'mTime'", TextView.class);
    target.mDuration = Utils.findRequiredViewAsType(source, R.id.askforleave_duration, "field 'mDuration'", TextView.class);
    target.mBaby = Utils.findRequiredViewAsType(source, R.id.askforleave_baby, "field 'mBaby'", TextView.class);
    target.mToTeacher = Utils.findRequiredViewAsType(source, R.id.askforleave_to_teacher, "field 'mToTeacher'", TextView.class);
  }

  @Override
  public void unbind() {
    // The binding keeps no reference to the target, so there is nothing to release.
  }
}
