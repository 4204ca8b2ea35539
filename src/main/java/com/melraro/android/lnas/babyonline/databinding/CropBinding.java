// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout activity_crop_image; CropBindingImpl is the class the mapper makes.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.view.View;
import com.melraro.android.kfkt.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public abstract class CropBinding extends ViewDataBinding {
    public final CropImageView cropImageView;
    public final Toolbar toolbar;

    protected CropBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        this.cropImageView = (CropImageView) root.findViewById(R.id.cropImageView);
        this.toolbar = (Toolbar) root.findViewById(R.id.toolbar);
    }
}
