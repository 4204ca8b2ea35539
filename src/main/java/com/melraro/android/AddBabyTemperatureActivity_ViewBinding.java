/*
 * Finds the activity's four views by id inside the given root view and assigns them to its public
 * fields. Each lookup fails if the view is missing or has the wrong type.
 */
package com.melraro.android;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.kfkt.R;

public class AddBabyTemperatureActivity_ViewBinding implements Unbinder {
  @UiThread
  public AddBabyTemperatureActivity_ViewBinding(AddBabyTemperatureActivity target, View source) {
    target.mNumberPicker1 = Utils.findRequiredViewAsType(source, R.id.number_picker_1, "field 'mNumberPicker1'", NumberPicker.class);
    target.mNumberPicker2 = Utils.findRequiredViewAsType(source, R.id.number_picker_2, "field 'mNumberPicker2'", NumberPicker.class);
    target.mCurrentTemperature = Utils.findRequiredViewAsType(source, R.id.temperature_value, "field 'mCurrentTemperature'", TextView.class);
    target.mCurrentBabyName = Utils.findRequiredViewAsType(source, R.id.temperature_baby_name, "field 'mCurrentBabyName'", TextView.class);
  }

  /**
   * Nothing is released here, so the activity keeps its view references after unbind.
   */
  @Override
  public void unbind() {
  }
}
