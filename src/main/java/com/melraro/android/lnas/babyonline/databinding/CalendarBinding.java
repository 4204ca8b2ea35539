// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout attendance_date_picker; CalendarBindingImpl is the class the mapper makes.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import com.melraro.android.kfkt.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public abstract class CalendarBinding extends ViewDataBinding {
    public final MaterialCalendarView calendarView;
    public final Button pickDateCancelButton;
    public final Button pickDateOkButton;

    protected CalendarBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        this.calendarView = (MaterialCalendarView) root.findViewById(R.id.calendar_view);
        this.pickDateCancelButton = (Button) root.findViewById(R.id.pick_date_cancel_button);
        this.pickDateOkButton = (Button) root.findViewById(R.id.pick_date_ok_button);
    }
}
