// Stand-in for com.allenliu.badgeview.BadgeView (allenliu BadgeView, not served): a red round
// badge drawn over the top right corner of the view it is bound to, shown while its count is
// above zero.
package com.allenliu.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class BadgeView extends View implements View.OnLayoutChangeListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private int count;
    private View target;

    BadgeView(Context context, int sizeDp) {
        super(context);
        size = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.parseColor("#E53935"));
    }

    public BadgeView setBadgeCount(int count) {
        this.count = count;
        setVisibility(count > 0 ? VISIBLE : INVISIBLE);
        invalidate();
        return this;
    }

    /** Draws the badge over the view, in the overlay of the view's parent. */
    public BadgeView bind(View view) {
        unbind();
        target = view;
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.getOverlay().add(this);
        view.addOnLayoutChangeListener(this);
        place();
        return this;
    }

    public void unbind() {
        if (target != null) {
            target.removeOnLayoutChangeListener(this);
            ViewGroup parent = (ViewGroup) target.getParent();
            if (parent != null) {
                parent.getOverlay().remove(this);
            }
            target = null;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        place();
    }

    private void place() {
        int right = target.getRight();
        int top = target.getTop();
        layout(right - size, top, right, top + size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count > 0) {
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
    }
}
