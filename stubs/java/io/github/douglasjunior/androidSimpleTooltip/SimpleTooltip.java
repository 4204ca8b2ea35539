// Stand-in for io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip (android-simple-tooltip,
// not served): a bubble with a text and an arrow, shown in a popup window beside an anchor view
// (above, below, left or right of it by gravity), and dismissed by a touch outside it or, unless
// told otherwise, on it. Built through SimpleTooltip.Builder.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Builds a bubble from a text view and an arrow in a popup window, placed beside the anchor by
 * showAsDropDown offsets, and reports showing and a single dismissal to the builder's listeners.
 * This stub has fewer options than the library: no custom content view, margins, maximum width or
 * arrow size. It also works out the placement once when show is called, while the library
 * positions the tooltip after it has been laid out.
 */
public class SimpleTooltip implements PopupWindow.OnDismissListener {

    private final Builder builder;
    private final PopupWindow popup;
    private boolean dismissed;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);

        TextView text = new TextView(context);
        text.setText(builder.text);
        text.setTextColor(builder.textColor);
        text.setBackgroundColor(builder.backgroundColor);
        text.setPadding(padding, padding, padding, padding);

        TextView arrow = new TextView(context);
        arrow.setTextColor(builder.arrowColor);
        arrow.setGravity(Gravity.CENTER);

        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        boolean vertical = builder.gravity == Gravity.TOP || builder.gravity == Gravity.BOTTOM;
        content.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // the arrow sits on the side of the bubble that faces the anchor
        boolean arrowFirst = builder.gravity == Gravity.BOTTOM || builder.gravity == Gravity.END
                || builder.gravity == Gravity.RIGHT;
        // The arrow here is a text glyph pointing toward the anchor, while the library draws its
        // arrow as a drawable.
        arrow.setText(builder.gravity == Gravity.TOP ? "\u25BC" : builder.gravity == Gravity.BOTTOM ? "\u25B2"
                : arrowFirst ? "\u25C0" : "\u25B6");
        if (arrowFirst) {
            content.addView(arrow);
            content.addView(text);
        } else {
            content.addView(text);
            content.addView(arrow);
        }
        if (builder.dismissOnInsideTouch) {
            content.setOnClickListener(v -> dismiss());
        }

        popup = new PopupWindow(content, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, builder.modal);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            }
            return false;
        });
        if (!builder.animated) {
            popup.setAnimationStyle(0);
        }
        popup.setOnDismissListener(this);
    }

    public void show() {
        View anchor = builder.anchorView;
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int x;
        int y;
        switch (builder.gravity) {
            case Gravity.TOP:
                x = (anchor.getWidth() - width) / 2;
                y = -anchor.getHeight() - height;
                break;
            case Gravity.START:
            case Gravity.LEFT:
                x = -width;
                y = -(anchor.getHeight() + height) / 2;
                break;
            case Gravity.END:
            case Gravity.RIGHT:
                x = anchor.getWidth();
                y = -(anchor.getHeight() + height) / 2;
                break;
            default:
                x = (anchor.getWidth() - width) / 2;
                y = 0;
                break;
        }
        popup.showAsDropDown(anchor, x, y);
        View window = content.getRootView();
        if (!builder.transparentOverlay && window.getLayoutParams() instanceof WindowManager.LayoutParams) {
            // without a transparent overlay the screen behind the tooltip is dimmed
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // The library draws its own overlay view for this and can leave a highlighted hole
            // over the anchor. This stub instead sets the window flag, which dims everything
            // behind the popup, anchor included, at a fixed 0.4.
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.4f;
            ((WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(window, params);
        }
        if (builder.onShowListener != null) {
            builder.onShowListener.onShow(this);
        }
    }

    public void dismiss() {
        popup.dismiss();
    }

    @Override
    public void onDismiss() {
        if (!dismissed) {
            dismissed = true;
            if (builder.onDismissListener != null) {
                builder.onDismissListener.onDismiss(this);
            }
        }
    }

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    public interface OnShowListener {
        void onShow(SimpleTooltip tooltip);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private int backgroundColor = Color.DKGRAY;
        private int arrowColor = Color.DKGRAY;
        private int textColor = Color.WHITE;
        private boolean animated = true;
        private boolean modal;
        private boolean dismissOnInsideTouch = true;
        private boolean transparentOverlay = true;
        private OnDismissListener onDismissListener;
        private OnShowListener onShowListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder text(int textRes) {
            this.text = context.getString(textRes);
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /** A modal tooltip takes the focus, so touches do not reach the screen behind it. */
        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            this.transparentOverlay = transparentOverlay;
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public Builder onShowListener(OnShowListener onShowListener) {
            this.onShowListener = onShowListener;
            return this;
        }

        public SimpleTooltip build() {
            if (anchorView == null) {
                throw new IllegalArgumentException("the tooltip needs an anchor view");
            }
            return new SimpleTooltip(this);
        }
    }
}
