// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout fragment_play.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

public class ReplayRenderBinding extends ViewDataBinding {

    public ReplayRenderBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
