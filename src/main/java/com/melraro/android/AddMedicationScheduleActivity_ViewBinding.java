/*
 * Binds the five TextView fields of AddMedicationScheduleActivity to their views by id within the
 * given root view.
 */
package com.melraro.android;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.kfkt.R;

public class AddMedicationScheduleActivity_ViewBinding implements Unbinder {
    /**
     * Each lookup throws if the id is missing from source or the view is not a TextView. A layout
     * that drops one of these ids therefore fails at bind time rather than later.
     */
    @UiThread
    public AddMedicationScheduleActivity_ViewBinding(AddMedicationScheduleActivity target, View source) {
        target.mBabyTV = Utils.findRequiredViewAsType(source, R.id.medication_baby, "field 'mBabyTV'", TextView.class);
        target.mMedicationTV = Utils.findRequiredViewAsType(source, R.id.medication_name, "field 'mMedicationTV'", TextView.class);
        target.mMedicationDescTV = Utils.findRequiredViewAsType(source, R.id.medication_description, "field 'mMedicationDescTV'", TextView.class);
        target.mMedicationTakingTimeTV = Utils.findRequiredViewAsType(source, R.id.medication_take_time, "field 'mMedicationTakingTimeTV'", TextView.class);
        target.mToTeacher = Utils.findRequiredViewAsType(source, R.id.medication_to_teacher, "field 'mToTeacher'", TextView.class);
    }

    /**
     * Nothing is released here, so the target's fields keep their view references after unbind.
     */
    @Override
    public void unbind() {
    }
}
