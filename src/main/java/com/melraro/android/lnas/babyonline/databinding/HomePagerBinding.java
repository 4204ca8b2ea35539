// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout activity_camera_viewpager; HomePagerBindingImpl is the class the mapper makes.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import com.melraro.android.babyonline.view.PagerSlidingTabStrip;
import com.melraro.android.kfkt.R;

public abstract class HomePagerBinding extends ViewDataBinding {
    public final PagerSlidingTabStrip tabStrip;
    public final Toolbar toolbar;
    public final ViewPager viewPager;

    protected HomePagerBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        this.tabStrip = (PagerSlidingTabStrip) root.findViewById(R.id.tab_strip);
        this.toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        this.viewPager = (ViewPager) root.findViewById(R.id.view_pager);
    }
}
