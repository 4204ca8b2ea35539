/*
 * Scales an ImageView's drawable through its image matrix so it fills the view's height and is at
 * least one and a half times its width, and centers it vertically. A 40-second animator then
 * ping-pongs between offsets 0 and minus half the view width, with the end listener starting each
 * next leg. Detaching the view cancels the loop.
 */
package com.melraro.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class ImagePanAnimator {
    private static final String TAG = "d1";
    private final ImageView imageView;
    private final Matrix matrix;
    private ValueAnimator animator;
    final int imageWidth;
    final int imageHeight;
    private RectF bounds;
    private final float scale;
    private final float translateY;

    /**
     * Needs a laid-out view that already holds a drawable, since it reads the view's size and
     * divides by the drawable's; the matrix only takes effect with the MATRIX scale type.
     */
    public ImagePanAnimator(ImageView imageView) {
        this.matrix = new Matrix();
        this.bounds = new RectF();

        this.imageView = imageView;
        imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                cancelAnimation();
            }
        });
        Drawable d = imageView.getDrawable();
        // E.g. view 400x300 and image 800x600: max(600/800, 300/600) is 0.75, so the image is
        // drawn 600 by 450 and translateY is -(450-300)/2 = -75.
        this.scale = Math.max(imageView.getWidth() * 1.5f / d.getIntrinsicWidth(), imageView.getHeight() / (float) d.getIntrinsicHeight());
        this.translateY = -(d.getIntrinsicHeight() * scale - imageView.getHeight()) * 0.5f;
        matrix.postScale(scale, scale);
        matrix.postTranslate(0, translateY);
        imageView.setImageMatrix(matrix);
        imageWidth = imageView.getDrawable().getIntrinsicWidth();
        imageHeight = imageView.getDrawable().getIntrinsicHeight();
        updateBounds();
    }

    private void animateTranslate(float from, float to) {
        Log.i(TAG, String.format("animate from:%.02f to :%.02f", from, to));
        animator = ObjectAnimator.ofFloat(new MatrixTarget(imageView, scale), "matrixTranslateX", from, to);
        animator.setDuration(40 * 1000);
        animator.addListener(loopListener);
        animator.start();
    }

    private void updateBounds() {
        bounds.set(0, 0, imageWidth, imageHeight);
        matrix.mapRect(bounds);
    }

    private boolean movingRight;

    AnimatorListenerAdapter loopListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            movingRight = !movingRight;
            updateBounds();
            // The flag flip reverses each leg's direction; because the scaled width is at least
            // 1.5 times the view, a shift of half the view width still keeps the view covered.
            if (!movingRight)
                animateTranslate(0, -imageView.getWidth() * 0.5f);
            else {
                animateTranslate(-imageView.getWidth() * 0.5f, 0);
            }
        }
    };

    public void cancelAnimation() {
        if (animator != null) {
            // Listeners are removed first because cancel also fires onAnimationEnd, which would
            // otherwise start a new leg.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    class MatrixTarget {
        public MatrixTarget(ImageView imageView, float scale) {
            Matrix mat = new Matrix();
        }
    }
}
