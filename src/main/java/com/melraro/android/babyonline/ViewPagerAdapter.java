/*
 * Pager adapter over a fixed list of views. Each page's key object is the view itself, so
 * isViewFromObject compares references. A null list yields zero pages.
 */
package com.melraro.android.babyonline;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> pages;

    public ViewPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size():0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView(pages.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager)container).addView(pages.get(position), 0);
        // The view was inserted at index 0 of the pager, and that same view is returned as the
        // page's key.
        return pages.get(position);
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // No state is saved, so nothing is restored after a configuration change.
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }
}
