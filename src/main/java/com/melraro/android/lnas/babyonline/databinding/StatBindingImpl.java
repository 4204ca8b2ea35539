// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the binding the mapper makes for layout attendance_stat.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

public class StatBindingImpl extends StatBinding {

    public StatBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
