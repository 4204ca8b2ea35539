/*
 * Draws the theme's list divider drawable after each child of a RecyclerView: below children in
 * vertical mode, to their right in horizontal mode. getItemOffsets reserves a gap of the
 * drawable's intrinsic size after every item, and the draw methods paint the divider into that
 * gap, so both depend on the same orientation and size.
 */
package com.melraro.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    /**
     * Only listDivider is requested, so index 0 of the styled attributes is that drawable.
     */
    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };

    public DividerItemDecoration(Context context, int orientationArg) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        // Releases the TypedArray once the drawable has been read; it must not be used after this.
        styledAttributes.recycle();
        setOrientation(orientationArg);
    }

    public void setOrientation(int orientationArg) {
        // Only the two LinearLayoutManager constants are accepted; any other value throws before
        // the field changes.
        if (orientationArg != LinearLayoutManager.HORIZONTAL &&
            orientationArg != LinearLayoutManager.VERTICAL) {

            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientationArg;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        // The divider spans the parent's width inside its left and right padding.
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for (int index = 0;index < childCount;++index) {
            final View child = parent.getChildAt(index);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starts below the child's bottom margin; e.g. bottom 100, margin 4 and intrinsic
            // height 2 give a strip from 104 to 106.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            // draw child bottom always
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();

        for (int index = 0;index < childCount;++index) {
            final View child = parent.getChildAt(index);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Mirror of the vertical case: a strip of intrinsic width after the child's right
            // margin, spanning the padded height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Space is reserved only after each item, so nothing is added above or before the
            // first one.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
