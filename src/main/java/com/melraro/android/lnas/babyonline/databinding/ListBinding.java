// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout fragment_camera_discuss; ListBindingImpl is the class the mapper makes.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.melraro.android.kfkt.R;

public abstract class ListBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;

    protected ListBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
    }
}
