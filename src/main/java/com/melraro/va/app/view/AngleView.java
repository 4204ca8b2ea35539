/*
 * Draws a stroked arc from startAngle spanning sweepAngle degrees, a needle from the centre of the
 * arc's square bounds toward startAngle plus currentSweepAngle, a filled centre dot, and a tick
 * across each arc end. The constructor reads colour, angles and stroke width from XML attributes
 * once. onLayout must build arcBounds before onDraw reads it. Both setters change only
 * currentSweepAngle and invalidate, so the arc and ticks stay fixed while the needle moves.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melraro.android.kfkt.R;

/**
 * Draws an arc with tick marks at both ends and a needle pointing at the current angle.
 */
public class AngleView extends View {
    private int arcColor = Color.WHITE;
    private int startAngle = 30,sweepAngle = 150;
    private float arcWidth = 0;
    private Paint arcPaint,centerPaint;
    private RectF arcBounds;
    /**
     * Needle angle measured from startAngle, not from 0; with the defaults the needle points at
     * 30+45 = 75 degrees.
     */
    private int currentSweepAngle = 45;

    public AngleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.AngleView, defStyle, 0);

        arcColor = a.getColor(R.styleable.AngleView_arcColor,arcColor);
        startAngle = a.getInteger(R.styleable.AngleView_startAngle,startAngle);
        sweepAngle = a.getInteger(R.styleable.AngleView_sweepAngle,sweepAngle);
        currentSweepAngle = a.getInteger(R.styleable.AngleView_currentSweepAngle,currentSweepAngle);
        // The fallback here is 1 pixel, not the field's initial 0.
        arcWidth = a.getDimensionPixelSize(R.styleable.AngleView_arcWidth,1);
        a.recycle();

        // Set up the stroke paint for the arc, ticks and needle
        arcPaint = new Paint();
        arcPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(arcWidth);
        arcPaint.setColor(arcColor);

        // Copies arcPaint's anti-aliasing, colour and stroke width, then switches to FILL so the
        // centre dot is solid.
        centerPaint = new Paint(arcPaint);
        centerPaint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawArc(arcBounds,startAngle,sweepAngle,false,arcPaint);
        float r = arcBounds.width()*0.5f;
        // Canvas arcs run clockwise from 3 o'clock with y pointing down; using 360 minus the angle
        // and subtracting y below gives that same screen angle. Example: start 30, current 45
        // gives 285 degrees, cos 0.26 and sin -0.97, so the tip lands right of and below the
        // centre, at 75 degrees clockwise.
        double a = 360-(startAngle+currentSweepAngle);
        double rad = (float)(a*Math.PI/180);

        // The needle reaches 3dp past the arc's radius.
        double fr = r + 3*getResources().getDisplayMetrics().density;
        double x = (float)(fr*Math.cos(rad));
        double y = (float)(fr*Math.sin(rad));
        // arcBounds is square, so half its width is the radius and this is its centre.
        float cx = arcBounds.left + r,cy = arcBounds.top+r;

        canvas.drawLine(cx,cy,(float)x+cx,cy-(float)y,arcPaint);
        canvas.drawCircle(cx,cy,5,centerPaint);

        drawTick(canvas,r,cx,cy,true);
        drawTick(canvas,r,cx,cy,false);
    }

    // Draws a tick across the arc at its start or end angle, from 0.8 to 1.2 of the radius
    private void drawTick(Canvas canvas,float full_r,float cx,float cy,boolean start){
        // Same angle flip as the needle in onDraw, so each tick crosses the arc exactly at its
        // end.
        float a = 360-(start?startAngle:startAngle+sweepAngle);
        double rad = (float)(a*Math.PI/180);
        double startX = (float)(Math.cos(rad)*full_r*0.8);
        double startY = (float)(Math.sin(rad)*full_r*0.8);


        double endX = (float)(Math.cos(rad)*full_r*1.2);
        double endY = (float)(Math.sin(rad)*full_r*1.2);

        canvas.drawLine((float)startX+cx,cy-(float)startY,
                (float)endX+cx,cy-(float)endY,arcPaint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float left = getPaddingLeft(),top = getPaddingTop();
        float right = getWidth()-getPaddingRight(),bottom = getHeight()-getPaddingBottom();

        // The bottom is top+(right-left), so the bounds are square with side equal to the padded
        // width; the view's height does not limit the arc.
        arcBounds = new RectF(left,top, right,top+(right-left));
    }

    public void setCurrentProgress(int progress){
        // Maps progress linearly with 0 at the arc's middle. With sweep 150, progress -50 gives 0
        // (the start), 0 gives 75 and 50 gives 150 (the end). Multiplying before the integer
        // division truncates: progress 1 adds 1, not 1.5.
        int p = sweepAngle/2+(progress*sweepAngle/100);
        this.currentSweepAngle = p;
        invalidate();
    }

    public void setCurrentSweepAngle(int angle){
        // Java's remainder keeps the sign, so with sweep 150 an angle of 200 becomes 50 and -20
        // stays -20; sweepAngle must be nonzero.
        angle %= sweepAngle;
        currentSweepAngle = angle;
        invalidate();
    }
}
