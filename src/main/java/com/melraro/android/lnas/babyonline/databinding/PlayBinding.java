// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout activity_history_video; PlayBindingImpl is the class the mapper makes.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.melraro.android.kfkt.R;

public abstract class PlayBinding extends ViewDataBinding {
    public final TextView beginPointView;
    public final Button fullscreenButton;

    protected PlayBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        this.beginPointView = (TextView) root.findViewById(R.id.begin_point_view);
        this.fullscreenButton = (Button) root.findViewById(R.id.fullscreen_button);
    }
}
