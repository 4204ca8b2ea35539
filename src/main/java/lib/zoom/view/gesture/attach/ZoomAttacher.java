/*
 * Turns touches on a TextureView into one scale-and-translate Matrix. onTouch feeds each event to
 * the scale detector, and to the gesture detector only while no pinch is in progress. The gesture
 * detector's onScroll pans, and its tap callbacks forward to gestureCallback. Pinching and panning
 * both change the shared matrix and then call apply, which corrects the translation and pushes the
 * matrix to the view and the matrix listener. cleanup undoes the touch-listener registration made
 * in the constructor.
 */
package lib.zoom.view.gesture.attach;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

/**
 * Pinch zoom for a TextureView: two fingers scale the picture between 1x and the maximum scale,
 * one finger pans it, and taps go to the gesture callback. The zoom is a Matrix set as the view's
 * transform; the picture always covers the view.
 */
public class ZoomAttacher implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    public interface OnMatrixChangedListener {
        /**
         * Gets the view's bounds as the zoomed picture covers them, in view coordinates.
         */
        void onMatrixChanged(RectF rect);
    }

    public interface OnScaleChangeListener {
        void onScaleChange(View view, float previousScale, float currentScale);
    }

    public interface OnViewDragListener {
        void onDrag(View view, float dx, float dy);
    }

    private final TextureView view;
    private final Matrix matrix = new Matrix();
    /**
     * Scratch buffer reused by getScale, so reading the scale allocates nothing per call.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float maximumScale = 3.0f;
    private OnMatrixChangedListener matrixChangedListener;
    private OnScaleChangeListener scaleChangeListener;
    private OnViewDragListener viewDragListener;
    private GestureDetector.OnDoubleTapListener gestureCallback;

    /**
     * Registers itself as the view's touch listener, replacing any listener set before.
     */
    public ZoomAttacher(TextureView view) {
        this.view = view;
        this.scaleDetector = new ScaleGestureDetector(view.getContext(), this);
        this.gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At 1x the picture fills the view exactly, so any pan would be undone by apply;
                // returning false leaves the scroll unhandled.
                if (getScale() <= 1.0f) {
                    return false;
                }
                // distanceX and distanceY are old minus new position, so negating them makes the
                // picture follow the finger. The drag listener gets this requested delta, not the
                // amount left after apply's correction.
                matrix.postTranslate(-distanceX, -distanceY);
                apply();
                if (viewDragListener != null) {
                    viewDragListener.onDrag(ZoomAttacher.this.view, -distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return gestureCallback != null && gestureCallback.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return gestureCallback != null && gestureCallback.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return gestureCallback != null && gestureCallback.onDoubleTapEvent(e);
            }
        });
        view.setOnTouchListener(this);
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        this.matrixChangedListener = listener;
    }

    public void setOnScaleChangeListener(OnScaleChangeListener listener) {
        this.scaleChangeListener = listener;
    }

    public void setOnViewDragListener(OnViewDragListener listener) {
        this.viewDragListener = listener;
    }

    public void setGestureCallback(GestureDetector.OnDoubleTapListener callback) {
        this.gestureCallback = callback;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public float getScale() {
        matrix.getValues(values);
        // Scaling is always uniform about a point, so the X factor stands for both axes.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Goes back to 1x, e.g. after the view or the video changed size.
     */
    public void update() {
        matrix.reset();
        apply();
    }

    /**
     * Detaches from the view and drops the listeners.
     */
    public void cleanup() {
        view.setOnTouchListener(null);
        matrixChangedListener = null;
        scaleChangeListener = null;
        viewDragListener = null;
        gestureCallback = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While a pinch runs, one-finger gestures are skipped so a two-finger move does not also
        // pan.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Returning true consumes every event, including those neither detector acted on.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = getScale();
        // Example: at scale 2 with factor 1.8 the product 3.6 is clamped to the default maximum 3,
        // and postScale multiplies by 1.5 around the focus. The matrix starts as identity and this
        // clamp keeps the scale at 1 or more, so the division never sees zero.
        float target = Math.max(1.0f, Math.min(maximumScale, scale * detector.getScaleFactor()));
        matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
        apply();
        if (scaleChangeListener != null) {
            scaleChangeListener.onScaleChange(view, scale, target);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Accepts every pinch so that onScale calls follow.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Moves the picture back over any uncovered edge, then sets the transform.
     */
    private void apply() {
        int width = view.getWidth();
        int height = view.getHeight();
        RectF rect = new RectF(0, 0, width, height);
        // With the scale at 1 or more, the mapped rect is never smaller than the view, so at most
        // one edge per axis needs pulling back.
        matrix.mapRect(rect);
        // Example: a view 100 wide at 2x whose mapped left is 20 gets dx -20, moving the right
        // edge from 220 to 200.
        float dx = rect.left > 0 ? -rect.left : rect.right < width ? width - rect.right : 0;
        float dy = rect.top > 0 ? -rect.top : rect.bottom < height ? height - rect.bottom : 0;
        matrix.postTranslate(dx, dy);
        // Keeps the reported rect in step with the corrected matrix.
        rect.offset(dx, dy);
        view.setTransform(matrix);
        if (matrixChangedListener != null) {
            matrixChangedListener.onMatrixChanged(rect);
        }
    }
}
