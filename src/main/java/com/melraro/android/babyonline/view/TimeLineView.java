/*
 * Draws a horizontally scrollable time ruler covering one hour or one day from a base second, with
 * coloured marker ranges, tick labels, a red centre pointer and an optional draggable selection.
 * The pointer's time is always derived from scrollX, the on-screen x of the ruler origin, and
 * pixelsPerSecond, which updateScale recomputes from hour mode, zoom level and screen density.
 * Touches go through a gesture detector that either drags the ruler, flings it with an
 * OverScroller, or moves one selection handle. computeScroll advances flings frame by frame. The
 * scroll listener gets onTimeBegin when a drag starts, onTimeChanged while the pointer moves, and
 * onTimeFinish once it settles, either at touch-up or at the end of a fling.
 */
package com.melraro.android.babyonline.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.melraro.android.kfkt.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TimeLineView extends View {
    /**
     * Height in pixels of the ruler band at the bottom of the view: 60dp, rounded to the nearest
     * pixel.
     */
    private final int rulerHeight;
    private final OverScroller scroller;
    private final GestureDetectorCompat gestureDetector;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float textHeight;
    /**
     * Horizontal scale of the ruler; updateScale overwrites this placeholder in the constructor,
     * before any drawing.
     */
    private float pixelsPerSecond = 1;
    /**
     * Screen x of the ruler origin, the point for second `offset`. Scrolling moves this value and
     * leaves the view's own scroll position alone.
     */
    private float scrollX = 0;
    private ArrayList<Marker> markers = new ArrayList<>();
    private Paint markerPaint;
    Paint tickPaint;

    /**
     * Selection bounds in seconds, on the same scale as offset and the markers; -1 means no
     * selection.
     */
    private long selectionLeft = -1;
    private long selectionRight = -1;


    private boolean selectionEnabled = false;
    private Bitmap rightHandle;
    private Bitmap leftHandle;
    /**
     * Zoom factor, one of 1, 2, 4 or 8, multiplied into pixelsPerSecond.
     */
    private int zoomLevel = 1;
    private boolean hourMode;
    /**
     * Absolute second shown at the ruler origin; setTimeRange sets it.
     */
    private long offset;
    /**
     * True from the start of a fling until computeScroll sees the scroller stop; while it is set,
     * onTimeFinish is left to computeScroll and setPointerPos is ignored.
     */
    private boolean flinging;
    private boolean touchingRightHandle;
    private boolean touchingLeftHandle;
    private boolean touchDown;


    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {

                    // Saves the selection at touch-down so that onScroll can offset it by the
                    // total finger movement since the down event, not by per-event steps.
                    selectionLeftAtDown = selectionLeft;
                    selectionRightAtDown = selectionRight;


                    // A new touch stops any running fling and clears edge glows and overscroll
                    // flags, so the ruler stops where it is under the finger.
                    releaseEdges();
                    scroller.forceFinished(true);
                    ViewCompat.postInvalidateOnAnimation(TimeLineView.this);

                    float touchX = e.getX();

                    if (selectionEnabled) {
                        touchingLeftHandle = isLeftHandleHit(touchX, e.getY());
                        touchingRightHandle = isRightHandleHit(touchX, e.getY());

                        // When the enlarged hit boxes overlap, the handle whose centre is nearer
                        // the finger wins. Example: left handle at x=100, right at x=130, touch at
                        // x=120 gives distances 20 and 10, so only the right handle is kept; on a
                        // tie the left handle is kept.
                        if (touchingLeftHandle && touchingRightHandle) {
                            float touchXToLeft = (selectionLeftAtDown - offset) * pixelsPerSecond + scrollX;
                            float touchXToRight = (selectionRightAtDown - offset) * pixelsPerSecond + scrollX;

                            if (Math.abs(touchX - touchXToLeft) > Math.abs(touchX - touchXToRight)) {
                                touchingLeftHandle = false;
                            } else {
                                touchingRightHandle = false;
                            }
                        }
                    } else {
                        touchingLeftHandle = touchingRightHandle = false;
                    }

                    touchDown = true;
                    // A touch that interrupts a fling sends no new onTimeBegin, because no
                    // onTimeFinish was sent for the gesture that started the fling; that session
                    // stays open until this touch ends.
                    if (flinging) {
                        Log.d("TimeLineView2", String.format("onDown,but fling. wait to call TimeBegin"));
                    } else {

                        // Handle drags never report begin or finish; only ruler movement does.
                        if (!touchingRightHandle && !touchingLeftHandle) {
                            Log.d("TimeLineView2", String.format("onDown, call TimeBegin"));
                            if (scrollListener != null)
                                scrollListener.onTimeBegin();
                        }
                    }


                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Flinging is ignored while a handle is held, so only the ruler itself can be
                    // flung.
                    if (!touchingLeftHandle && !touchingRightHandle) {
                        fling((int) velocityX);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Double tap cycles zoom 1, 2, 4, 8, 1 and keeps the time under the centre
                    // line.
                    long second = getSecond();
                    if (zoomLevel == 8) {
                        zoomLevel = 1;
                    } else {
                        zoomLevel *= 2;
                    }

                    updateScale();
                    // Puts the saved second back under the centre line at the new scale; without
                    // this the pointer time would jump, because scrollX is in pixels.
                    scrollX = getWidth() * 0.5f - (second - offset) * pixelsPerSecond;
                    invalidate();
                    return true;
                }

                long selectionLeftAtDown;
                long selectionRightAtDown;

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (touchingLeftHandle || touchingRightHandle) {

                        float secondsPerPixel = getSecondPerPixel();

                        // The drag only applies while the finger is still inside the handle's hit
                        // box. The box is measured at the handle's current position, which follows
                        // the finger, so a fast move past the box leaves the handle where it was.
                        if (touchingLeftHandle && isLeftHandleHit(e2.getX(), e2.getY())) {

                            float pixelsDelta = (e2.getX() - e1.getX());

                            float secondsDelta = pixelsDelta * secondsPerPixel;

                            Log.i("TimeLineView2", String.format("%.05f*(%.05f-%.05f) + %d = %.05f", secondsPerPixel, e2.getX(), e1.getX(), selectionLeftAtDown, secondsDelta));

                            Log.d("TimeLineView2", String.format("mSelectionBeginSecondUTC move to :%.1f", secondsDelta));

                            // The seconds delta is truncated toward zero. The clamp then keeps the
                            // left edge at least 5 minutes (300 s) before the right edge.
                            selectionLeft = selectionLeftAtDown + (int) secondsDelta;

                            if (selectionLeft >= selectionRight - 5 * 60) {
                                selectionLeft = selectionRight - 5 * 60;
                            }

                        }

                        if (touchingRightHandle && isRightHandleHit(e2.getX(), e2.getY())) {

                            float pixelsDelta = (e2.getX() - e1.getX());

                            float secondsDelta = pixelsDelta * secondsPerPixel;

                            // Symmetric to the left handle. If the clamp applies, it returns
                            // before the invalidate at the end, so the clamped position shows on
                            // the next redraw.
                            selectionRight = (long) ((double) secondsDelta + selectionRightAtDown);

                            if (selectionRight <= selectionLeft + 5 * 60) {
                                selectionRight = selectionLeft + 5 * 60;
                                return true;
                            }

                        }

                    } else {
                        // Moves the ruler with the finger and clamps scrollX to [width/2 - ruler
                        // length, width/2]. This keeps the centre pointer between the ruler's
                        // first and last second and pulls the matching edge glow at either limit.
                        scrollX -= distanceX;

                        if (scrollX >= getWidth() / 2) {
                            scrollX = getWidth() / 2;
                            rightEdge.onPull(Math.abs(distanceX / getWidth()));
                            rightOverscroll = true;
                        } else if (scrollX <= getWidth() / 2 - getRulerLengthPixel()) {
                            scrollX = getWidth() / 2 - getRulerLengthPixel();
                            leftEdge.onPull(Math.abs(distanceX / getWidth()));
                            leftOverscroll = true;
                        }
                        if (scrollListener != null) {
                            scrollListener.onTimeChanged(getSecond());
                        }
                    }

                    ViewCompat.postInvalidateOnAnimation(TimeLineView.this);
                    return true;
                }
            };

    /**
     * Starts an OverScroller fling of scrollX, with the same bounds as the drag clamp in onScroll
     * and no vertical movement. computeScroll then copies the scroller's position into scrollX on
     * each frame.
     */
    private void fling(int velocityX) {
        releaseEdges();
        scroller.forceFinished(true);

        float rulerLenPix = getRulerLengthPixel();

        scroller.fling(Math.round(scrollX), 0, velocityX, 0,
                (int) (Math.round(getWidth() * 0.5 - rulerLenPix)), getWidth() / 2, 0, 0, 0, 0);

        ViewCompat.postInvalidateOnAnimation(this);

        flinging = true;
    }

    private EdgeEffectCompat leftEdge;
    private EdgeEffectCompat topEdge;
    private EdgeEffectCompat rightEdge;
    private EdgeEffectCompat bottomEdge;
    private boolean rightOverscroll;
    private boolean leftOverscroll;

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        textPaint.setColor(Color.GRAY);
        // Label text size: 10dp, rounded to the nearest pixel. textHeight is the full
        // ascent-to-descent height, used to place handles above the ruler.
        textPaint.setTextSize((int) (10 * getResources().getDisplayMetrics().density + 0.5f));
        textHeight = textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent;

        rulerHeight = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStyle(Paint.Style.FILL);

        tickPaint = new Paint(textPaint);
        tickPaint.setColor(Color.WHITE);

        // Must run after rulerHeight and textHeight are set, because the handle bitmaps are scaled
        // to their sum.
        loadHandleBitmaps();

        leftEdge = new EdgeEffectCompat(context);
        topEdge = new EdgeEffectCompat(context);
        rightEdge = new EdgeEffectCompat(context);
        bottomEdge = new EdgeEffectCompat(context);

        scroller = new OverScroller(context);

        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        setClickable(true);
    }

    /**
     * Hit test for the handle drawn at selectionLeft, which uses the rightHandle bitmap. The
     * bitmap rectangle is centred on that second and widened by 25dp and heightened by 10dp on
     * each side, to make it easier to touch.
     */
    private boolean isLeftHandleHit(float x, float y) {

        if (!selectionEnabled)
            return false;

        double a = (selectionLeft - offset) * pixelsPerSecond;
        double b = rightHandle.getWidth();
        b = b * 0.5;

        float selectionLeftX = (float) (a - b + scrollX);

        float top = getHeight() - rulerHeight - textHeight;
        float right = selectionLeftX + rightHandle.getWidth();
        float bottom = top + rightHandle.getHeight();

        RectF rect = new RectF(selectionLeftX, top, right, bottom);

        rect.inset(-25 * getResources().getDisplayMetrics().density, -10 * getResources().getDisplayMetrics().density);

        if (rect.contains(x, y)) {
            return true;
        }

        return false;
    }

    /**
     * Hit test for the handle drawn at selectionRight, which uses the leftHandle bitmap. Its
     * rectangle is widened by 16dp on each side only, with no vertical margin.
     */
    private boolean isRightHandleHit(float x, float y) {

        if (!selectionEnabled)
            return false;

        double a = (selectionRight - offset) * pixelsPerSecond;
        double b = leftHandle.getWidth();
        b = b * 0.5;

        float selectionRightX = (float) (a - b) + scrollX;

        float top = getHeight() - rulerHeight - textHeight;
        float right = selectionRightX + leftHandle.getWidth();
        float bottom = top + leftHandle.getHeight();

        RectF rect = new RectF(selectionRightX, top, right, bottom);

        rect.inset(-16 * getResources().getDisplayMetrics().density, 0f);

        if (rect.contains(x, y)) {
            return true;
        }

        return false;
    }

    private void loadHandleBitmaps() {
        updateScale();
        // Both bitmaps are scaled to the ruler plus label height while keeping their aspect ratio;
        // integer division truncates the width.
        int h = (int) ((rulerHeight + textHeight));

        rightHandle = BitmapFactory.decodeResource(getResources(), R.drawable.time_selection_right);
        rightHandle = Bitmap.createScaledBitmap(rightHandle, h * rightHandle.getWidth() / rightHandle.getHeight(), h, false);

        leftHandle = BitmapFactory.decodeResource(getResources(), R.drawable.time_selection_left);
        leftHandle = Bitmap.createScaledBitmap(leftHandle, h * leftHandle.getWidth() / leftHandle.getHeight(), h, false);

    }

    /**
     * Computes pixels per second from pixels per hour. Day mode uses 120dp per hour times zoom;
     * hour mode uses 24 times that, so a full hour ruler is about as long as a full day ruler.
     * Example: density 2, zoom 1, day mode gives (240 + 0.5) / 3600 ≈ 0.0668 px/s, so an hour is
     * 240.5 px and the day about 5772 px.
     */
    private void updateScale() {
        final float pixelDp;

        if (hourMode) {
            pixelDp = 120 * getResources().getDisplayMetrics().density;
            pixelsPerSecond = 24 * pixelDp * zoomLevel + 0.5f;

        } else {
            pixelDp = 1 * getResources().getDisplayMetrics().density;
            pixelsPerSecond = 120 * pixelDp * zoomLevel + 0.5f;
        }

        pixelsPerSecond /= 3600f;
    }

    private void releaseEdges() {
        rightOverscroll = leftOverscroll = false;
        leftEdge.onRelease();
        topEdge.onRelease();
        rightEdge.onRelease();
        bottomEdge.onRelease();
    }

    private float getSecondPerPixel() {
        return 1f / pixelsPerSecond;
    }

    public void clearMarkers() {
        if (markers != null) {
            markers.clear();
            invalidate();
        }
    }

    public Marker findMarker(boolean near) {
        return findMarkerAt(-1, near);
    }

    /**
     * Passing -1 looks up the second under the centre pointer. A marker contains a second if start
     * <= second < end, and the first such marker in list order is returned. Otherwise, if near is
     * set, the marker with the smallest gap to the second is returned, and the earliest one wins a
     * tie. Example: markers [100,200) and [260,300), second 230, gives gaps 30 and 30, so the
     * first marker is returned. Without near it returns null.
     */
    public Marker findMarkerAt(long second, boolean near) {
        if (second == -1) {
            second = getSecond();
        }

        long nearMin = Long.MAX_VALUE;
        long diff;
        Marker nearMarker = null;

        for (Marker m : markers) {
            long s = m.start;
            long e = m.end;

            if (s <= second && e > second) {
                return m;
            }

            if (near) {
                if (e <= second) {
                    diff = (second - e);
                    if (diff < nearMin) {
                        nearMin = diff;
                        nearMarker = m;
                    }
                } else if (s > second) {
                    diff = (s - second);
                    if (diff < nearMin) {
                        nearMin = diff;
                        nearMarker = m;
                    }
                }
            }
        }

        return nearMarker;
    }

    /**
     * Appends a marker with a fixed colour. Markers are not sorted or merged, so overlapping or
     * duplicate ranges are kept as given.
     */
    public Marker addMarker(int begin, int end, boolean update) {
        Marker m = null;
        try {
            m = new Marker();
            m.start = begin;
            m.end = end;
            m.color = 0xFF12B0F9;

            markers.add(m);
        } finally {
            if (update)
                invalidate();
        }
        return m;
    }

    /**
     * Returns false and changes nothing when there are no markers. Enabling keeps an existing
     * selection. Otherwise it picks, from a copy of the markers sorted by how far their start is
     * from the pointer, the nearest one that is at least partly on screen. It selects 15 minutes
     * (900 s) from that marker's start. Disabling clears both bounds to -1.
     */
    public boolean setSelectionEnabled(boolean enabled) {

        if (enabled) {
            if (markers == null || markers.isEmpty()) {
                return false;
            }

            final long second = getSecond();

            List<Marker> marks;
            marks = new ArrayList<>(markers);
            Collections.sort(marks, new Comparator<Marker>() {
                @Override
                public int compare(Marker marker, Marker t1) {
                    return (int) (Math.abs(second - marker.start) - Math.abs(second - t1.start));
                }
            });

            if (selectionLeft == -1) {
                for (Marker m : marks) {
                    long s = m.start - offset;
                    long e = m.end - offset;

                    if (s * pixelsPerSecond + scrollX > getWidth()
                            || e * pixelsPerSecond + scrollX < 0) {
                        continue;
                    }

                    selectionLeft = m.start;
                    selectionRight = selectionLeft + 5 * 60 * 3;


                    break;
                }

                // No marker is visible: it uses the nearest one anyway and scrolls the ruler so
                // that its start sits under the centre pointer.
                if (selectionLeft == -1) {
                    Marker m = marks.get(0);
                    long s = m.start - offset;

                    selectionLeft = m.start;
                    selectionRight = selectionLeft + 5 * 60 * 3;


                    scrollX = (int) (getWidth() * 0.5 - s * pixelsPerSecond);
                }
            }
        } else {
            selectionLeft = selectionRight = -1;
        }
        this.selectionEnabled = enabled;
        invalidate();
        return true;
    }

    public void setTimeRange(boolean hour, long offset) {
        // Reads the pointer second before the scale and offset change, so the same absolute time
        // stays under the pointer afterwards. A reading of 0 falls back to the new offset, the
        // ruler start.
        long pointer = getSecond();

        this.hourMode = hour;
        this.offset = offset;

        updateScale();
        setPointerPos(pointer != 0 ? pointer : offset);

        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        if (scroller.computeScrollOffset()) {

            int curX = scroller.getCurrX();

            float len = getRulerLengthPixel();

            // Overscroll is only tracked while scrollX lies strictly inside its drag range.
            boolean overscroll = scrollX < getWidth() / 2 && scrollX > getWidth() / 2 - len;

            // Absorb the fling velocity into each edge effect at most once.
            if (overscroll && curX < 0 && leftEdge.isFinished() && !leftOverscroll) {
                leftEdge.onAbsorb((int) scroller.getCurrVelocity());
                leftOverscroll = true;
            } else if (overscroll && curX > len - getWidth() && rightEdge.isFinished() && !rightOverscroll) {
                rightEdge.onAbsorb((int) scroller.getCurrVelocity());
                rightOverscroll = true;
            }
            scrollX = curX;

            if (scrollListener != null) {
                scrollListener.onTimeChanged(getSecond());
            }

            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // The scroller has stopped. If a fling was running and no finger is down, the fling's
            // end is the end of the gesture, so onTimeFinish is sent here instead of at touch-up.
            if (!touchDown) {
                Log.d("TimeLineView2", String.format("call onTimeFinish!"));
                if (flinging) {
                    if (scrollListener != null) {
                        scrollListener.onTimeFinish(getSecond());
                    }
                }
            }
            flinging = false;
        }
    }

    public List<Marker> getAllMarker() {
        return markers;
    }

    public long getLength() {
        // Ruler span in seconds: one hour or one day.
        return hourMode ? 3600 : 86400;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Full ruler width in pixels at the current scale. It uses the same span as getLength.
     */
    public float getRulerLengthPixel() {

        float len;
        if (hourMode) {
            len = pixelsPerSecond * 3600;
        } else {
            len = pixelsPerSecond * 3600 * 24;
        }

        return len;
    }

    /**
     * Converts the centre x to seconds and rounds to the nearest second. Example: width 1080,
     * scrollX 540 - 3600 × pps puts the pointer one hour after offset, so it returns offset +
     * 3600.
     */
    public long getSecond() {
        double a = getWidth();
        a = a * 0.5;

        double b = scrollX;

        return (long) ((a - b) * getSecondPerPixel() + 0.5) + offset;
    }

    public long getSelectionLeft() {
        return selectionLeft;
    }

    public long getSelectionRight() {
        return selectionRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.GRAY);

        int top = getHeight() - rulerHeight;
        float len = getRulerLengthPixel();

        // Outlines the whole ruler, including parts scrolled off screen; the canvas clips whatever
        // lies outside the view.
        canvas.drawRect(scrollX, top, scrollX + len, getHeight(), textPaint);

        for (
                Iterator<Marker> iterator = markers.iterator();
                iterator.hasNext(); ) {

            Marker m = iterator.next();

            long markerStart = m.start;
            long markerEnd = m.end;

            long start = offset;
            long end = (hourMode ? 3600 : 24 * 3600) + start;

            // Markers that stick out of the visible range are clipped for drawing only; the Marker
            // itself keeps its start and end. Markers that lie wholly outside are
            // skipped but left as they are.
            if (markerStart < start) {

                if (markerEnd <= start) {
                    continue;
                }

                markerStart = start;
            }

            if (markerEnd > end) {
                if (markerStart >= end) {
                    continue;
                }
                markerEnd = end;
            }

            markerPaint.setColor(m.color);

            canvas.drawRect(scrollX + (markerStart - offset) * pixelsPerSecond, top,
                    scrollX + (markerEnd - offset) * pixelsPerSecond, getHeight(), markerPaint);
        }

        // Major ticks are 10dp tall (twice the 5dp padding) and minor ticks are half that. Labels
        // sit just above the ruler band.
        int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
        int y = (int) (top - textPaint.getFontMetrics().descent - 0.5f);
        int label = padding * 2;
        if (hourMode) {
            // Labels are two digits, so the width buffer holds one entry per character. Summing
            // those widths centres each label on its tick.
            int count = String.format("%02d", 0).length();
            float[] widths = new float[count];
            float width;
            // Hour mode: 61 major ticks, one per minute labelled 00 to 60, with a minor tick at
            // each half minute between them.
            for (int i = 0; i < 61; ++i) {

                float offsetX = scrollX + pixelsPerSecond * 60f * i;

                canvas.drawLine(offsetX, top, offsetX, top + label, tickPaint);
                if (i > 0)
                    canvas.drawLine(offsetX - pixelsPerSecond * 30f, top, offsetX - pixelsPerSecond * 30f, top + label / 2, tickPaint);

                String str = String.format("%02d", i);

                textPaint.getTextWidths(str, widths);

                width = 0f;
                for (int c = 0; c < count; ++c) {
                    width += widths[c];
                }

                canvas.drawText(str, offsetX - width / 2.0f, y, textPaint);
            }
        } else {
            int count = String.format("%02d:%02d", 1, 0).length();
            float[] widths = new float[count];
            float width;
            // Day mode: 25 major ticks, one per hour labelled 00:00 to 24:00, with a minor tick at
            // each half hour.
            for (int i = 0; i < 24 + 1; ++i) {
                float offsetX = scrollX + i * pixelsPerSecond * 3600;
                canvas.drawLine(offsetX, top, offsetX, top + label, tickPaint);
                if (i > 0)
                    canvas.drawLine(offsetX - pixelsPerSecond * 3600 / 2, top, offsetX - pixelsPerSecond * 3600 / 2, top + label / 2, tickPaint);

                String str = String.format("%02d:%02d", i, 0);

                textPaint.getTextWidths(str, widths);

                width = 0f;
                for (int c = 0; c < count; ++c) {
                    width += widths[c];
                }

                canvas.drawText(str, offsetX - width / 2.0f, y, textPaint);
            }
        }

        textPaint.setColor(0xffff0000);
        textPaint.setStyle(Paint.Style.FILL);
        // Centre pointer, about one density unit wide (truncated to a whole pixel), running from
        // the label baseline to the bottom. Its x is the position getSecond reads.
        int webcast = (int) getResources().getDisplayMetrics().density;
        canvas.drawRect((getWidth() - webcast) / 2, y,
                (getWidth() + webcast) / 2, getHeight(), textPaint);


        if (selectionEnabled && selectionLeft != -1) {
            // Nothing of the selection is drawn if its bounds are not in ascending order.
            if (selectionRight <= selectionLeft) {
                return;
            }
            double a = (selectionLeft - offset) * pixelsPerSecond;
            double b = rightHandle.getWidth();
            b = b * 0.5;

            // The rightHandle bitmap is centred on selectionLeft and leftHandle on selectionRight,
            // matching the hit tests above.
            canvas.drawBitmap(rightHandle, (float) (a - b) + scrollX, top - textHeight, textPaint);

            a = (selectionRight - offset) * pixelsPerSecond;
            b = leftHandle.getWidth();
            b = b * 0.5;

            canvas.drawBitmap(leftHandle, (float) (a - b) + scrollX, top - textHeight, textPaint);

            // A translucent fill over the ruler band marks the selected range, drawn after the
            // markers so they show through it.
            textPaint.setColor(Color.parseColor("#66f26a24"));

            canvas.drawRect(scrollX + (selectionLeft - offset) * pixelsPerSecond, top,
                    scrollX + (selectionRight - offset) * pixelsPerSecond, getHeight(), textPaint);

        }


    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // On the first layout, the ruler origin is placed under the centre pointer, so the pointer
        // starts at offset. A scrollX of 0 is read as not yet placed.
        if (scrollX == 0) {
            double a = (right - left);
            a = a * 0.5;
            a += 0.5;

            scrollX = (int) a;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both the gesture detector and the base View see every event; the base handles the
        // pressed state that setPointerPos checks.
        boolean retVal = gestureDetector.onTouchEvent(event);
        retVal = super.onTouchEvent(event) || retVal;

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touchDown = false;
            // On touch-up without a fling, the ruler gesture ends here. After a fling, onFling has
            // already set flinging during this same event, so computeScroll reports the finish
            // instead.
            if (!flinging) {
                if (scrollListener != null && !touchingLeftHandle && !touchingRightHandle) {
                    scrollListener.onTimeFinish(getSecond());
                }
            }
            touchingRightHandle = touchingLeftHandle = false;
        }

        return retVal;
    }

    OnTimeLineScrollListener scrollListener;

    public void setOnTimeLineScrollChangeListener(OnTimeLineScrollListener scrollChangeListener) {
        scrollListener = scrollChangeListener;
    }

    /**
     * Moves the ruler so that the given second sits under the centre pointer. The call is ignored
     * while the user is pressing the view or a fling is running, so outside updates cannot jump
     * the ruler under the finger.
     */
    public void setPointerPos(long second) {
        if (isPressed() || flinging)
            return;

        double a = getWidth();
        a = a * 0.5;

        a = Math.round(a);
        scrollX = (int) a;

        scrollX -= (second - offset) * pixelsPerSecond;

        invalidate();
    }

    /**
     * Callbacks are made on the thread that delivers touch events and runs computeScroll.
     */
    public interface OnTimeLineScrollListener {

        void onTimeBegin();

        void onTimeFinish(long second);

        void onTimeChanged(long second);
    }

    /**
     * A time range in the same seconds as offset, with start inclusive and end exclusive for
     * lookups, plus a colour and an optional tag.
     */
    public class Marker {
        public long start;
        public long end;
        int color;

        /**
         * The tag is held through a weak reference, so getTag can return null once the tagged
         * object has been collected.
         */
        WeakReference<Object> tagRef;

        public Object getTag() {
            return tagRef != null ? tagRef.get() : null;
        }

        public void setTag(Object tag) {
            tagRef = new WeakReference<Object>(tag);
        }

        @Override
        public String toString() {
            Object tag = getTag();
            String ttag;
            if (tag != null) {
                ttag = tag.toString();
                ttag = String.format("%s [%d,%d]", ttag, start, end);
            } else {
                ttag = String.format("[%d,%d]", start, end);
            }

            return ttag;
        }
    }
}
