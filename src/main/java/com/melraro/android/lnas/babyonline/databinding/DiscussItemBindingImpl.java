// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the binding the mapper makes for layout fragment_camera_discuss_item.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

public class DiscussItemBindingImpl extends DiscussItemBinding {

    public DiscussItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
