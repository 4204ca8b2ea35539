/*
 * Draws the ImageView's drawable through an alpha mask supplied by a subclass. On every layout
 * pass onLayout asks createMask() for a fresh bitmap and keeps it. onDraw renders the drawable
 * into an offscreen layer and composites the mask over it, so only pixels under opaque parts of
 * the mask survive. Until a layout has produced a non-null mask, drawing falls back to the plain
 * ImageView.
 */
package com.melraro.android.babyonline.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 遮罩图像显示: 以 DST_IN 模式用 createMask() 生成的位图裁剪 Drawable.
 */
public abstract class MaskedImageView extends ImageView{
    /**
     * DST_IN keeps the already drawn pixels scaled by the mask's alpha, so transparent areas of
     * the mask erase the image there.
     */
    private static final Xfermode maskXfermode;
    static {
        maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    }
    
    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called after every layout. The result is drawn unscaled at the view's top-left corner, so it
     * should match the view's size; returning null turns masking off.
     */
    public abstract Bitmap createMask();

    private static final Paint maskPaint;
    static {
        maskPaint = new Paint();
        maskPaint.setFilterBitmap(false);
        maskPaint.setXfermode(maskXfermode);
    }

    private Bitmap maskBitmap;


    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            super.onDraw(canvas);
            return;
        }

        Drawable drawable = getDrawable();
        if (drawable == null || maskBitmap == null) {
            super.onDraw(canvas);
            return;
        }
        try {
            // The offscreen layer confines DST_IN to the drawable. Without it, the mask would also
            // cut away whatever lies beneath the view.
            int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            drawable.setBounds(getPaddingLeft(),
                    getPaddingTop(), getWidth()
                            - getPaddingRight(), getHeight()
                            - getPaddingBottom());
            drawable.draw(canvas);
            canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            canvas.restoreToCount(sc);
        } catch (Exception e) {
            System.out.println(
                    "localStringBuilder==" + new StringBuilder()
                            .append("Attempting to draw with recycled bitmap. View ID = "));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        maskBitmap = createMask();
    }

}
