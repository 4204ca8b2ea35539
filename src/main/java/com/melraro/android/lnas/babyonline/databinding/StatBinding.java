// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout attendance_stat; StatBindingImpl is the class the mapper makes.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;
import com.melraro.android.kfkt.R;

public abstract class StatBinding extends ViewDataBinding {
    public final TextView arrivedStatText;
    public final TextView leftStatText;
    public final TextView notArrivedStatText;
    public final TextView notLeftStatText;

    protected StatBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        this.arrivedStatText = (TextView) root.findViewById(R.id.arrived_stat_text);
        this.leftStatText = (TextView) root.findViewById(R.id.left_stat_text);
        this.notArrivedStatText = (TextView) root.findViewById(R.id.not_arrived_stat_text);
        this.notLeftStatText = (TextView) root.findViewById(R.id.not_left_stat_text);
    }
}
