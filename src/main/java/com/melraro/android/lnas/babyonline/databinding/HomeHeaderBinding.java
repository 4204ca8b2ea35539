// Written by hand in the shape of the data binding compiler's output (no processor runs in this
// build): the views of layout one_day_attendance.
package com.melraro.android.lnas.babyonline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import com.melraro.android.babyonline.view.PagerSlidingTabStrip;
import com.melraro.android.kfkt.R;

/**
 * Concrete binding made directly through its public constructor, holding the date texts, tab
 * strip, toolbar and pager of the inflated root.
 */
public class HomeHeaderBinding extends ViewDataBinding {
    public final TextView dayInMonth;
    public final TextView dayInWeek;
    public final View headerArea;
    public final PagerSlidingTabStrip tabs;
    public final Toolbar toolbar;
    public final ViewPager viewPager;

    public HomeHeaderBinding(DataBindingComponent bindingComponent, View root) {
        // No local fields are tracked: the binding only caches view references and does not watch
        // data.
        super(bindingComponent, root, 0);
        this.dayInMonth = (TextView) root.findViewById(R.id.day_in_month);
        this.dayInWeek = (TextView) root.findViewById(R.id.day_in_week);
        // The View cast accepts any view under this id, so the layout may use any widget type for
        // the header area.
        this.headerArea = (View) root.findViewById(R.id.header_area);
        this.tabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
        this.toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        this.viewPager = (ViewPager) root.findViewById(R.id.view_pager);
    }
}
