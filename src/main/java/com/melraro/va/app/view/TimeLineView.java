/*
 * Draws a horizontal time ruler and coloured segment bars above its line. The ruler spans either
 * 24 hours with a label per hour, or one hour with a tick per minute and a label every five.
 * onMeasure picks pixels per unit and widens the view to the screen width plus the ruler length.
 * onLayout then places the line half a screen width in from each edge at mid-height, and onDraw
 * needs both results. setShowOneHour switches mode and requests measure, layout and draw again.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class TimeLineView extends View {

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pixelsPerUnit;
    private boolean showOneHour = false;
    private float secondsPerPixel = 0,textHeight ;
    private float [] timeLineCoords;
    private int offsetSecond = 0;
    private ArrayList<Segment>segments;
    private Paint segmentPaint;

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public TimeLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        textPaint.setColor(Color.GRAY);

        int textSize = (int) ((10)
                * getResources().getDisplayMetrics().density + 0.5f);

        textPaint.setTextSize(textSize);

        // Ascent is negative, so this is the full line height used to place labels below the line.
        textHeight = textPaint.getFontMetrics().descent-textPaint.getFontMetrics().ascent;

        segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        segmentPaint.setStyle(Paint.Style.FILL);
    }

    public long getEndSecond(){
        // Example: offset 0 in day mode gives 86400.
        return offsetSecond+(showOneHour?3600:86400);
    }

    public int getLeftOffset(){
        return (int)(getResources().getDisplayMetrics().widthPixels*0.5+0.5);
    }

    public int getRightOffset(){
        return (int)(getResources().getDisplayMetrics().widthPixels*0.5+0.5);
    }

    public float getLengthPerSecond(){
        // Pixels per second: at density 2 in day mode pixelsPerUnit is 120, giving about 0.033,
        // the inverse of secondsPerPixel's 30.
        return showOneHour? (1.0f*pixelsPerUnit)/60:(1.0f*pixelsPerUnit)/3600;
    }

    public int getOffsetSecond() {
        return offsetSecond;
    }

    public float getSecondsPerPixel() {
        return secondsPerPixel;
    }

    public void setOffsetSecond(int offsetSecond) {
        this.offsetSecond = offsetSecond;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawLines(timeLineCoords,textPaint);

        float x = timeLineCoords[0],y = (timeLineCoords[1] + textHeight);

        int tickHeight = (int) (2*getResources().getDisplayMetrics().density+0.5f);

        int bottomTextY = (int)(y+tickHeight*1.5+0.5);

        // Day mode draws 25 ticks for hours 0 to 24, each labelled; hour mode draws 61 ticks for
        // minutes 0 to 60.
        int lineCount = 0,interval = 0;
        if (!showOneHour){
            lineCount = 25;
            interval = 1;
        }
        else {
            lineCount = 61;
            interval = 5;
        }

        String suffix = ":00";
        if (showOneHour) suffix = ":%02d";

        float allWidth = 0;

        // Both label forms have five characters, as in "01:00", and every i drawn has two digits,
        // so widths fits each label.
        int textCount = String.format("%02d"+suffix,1,0).length();

        float [] widths = new float[textCount];

        if (!showOneHour){
            for (int i = 0;i < lineCount;i++){
                float offset = x+pixelsPerUnit*i;
                canvas.drawLine(offset,timeLineCoords[1],offset,timeLineCoords[1]+tickHeight,textPaint);
                String text = String.format("%02d:00",i);
                textPaint.getTextWidths(text,widths);

                allWidth = 0;
                for (int n = 0;n < textCount;n++)
                    allWidth += widths[n];
                // Shifting left by half the summed glyph widths centres the label under its tick.
                canvas.drawText(text,offset-allWidth/2,bottomTextY,textPaint);
            }
        }
        else {
            for (int i = 0;i < lineCount;i++){
                float offset = x+pixelsPerUnit*i;
                canvas.drawLine(offset,timeLineCoords[1],offset,timeLineCoords[1]+tickHeight,textPaint);
                if (i%interval == 0) {
                    // The minute goes in the first field, so minute 5 reads "05:00".
                    String text = String.format("%02d:%02d",i,0);
                    textPaint.getTextWidths(text,widths);

                    allWidth = 0;
                    for (int n = 0;n < textCount;n++)
                        allWidth += widths[n];
                    canvas.drawText(text,offset-allWidth/2,bottomTextY,textPaint);
                }
            }
        }

        if (segments != null){
            int segmentHeight = (int) (getResources().getDisplayMetrics().
                    density*20+0.5f);

            for (Segment segment : segments){
                segmentPaint.setColor(segment.color);
                // Bars are 20dp tall and end one pixel above the line.
                float segmentX1 = getLeftOffset()+segment.startX,
                        segmentX2 = getLeftOffset()+segment.endX;
                canvas.drawRect(segmentX1,timeLineCoords[1]-segmentHeight
                        ,segmentX2,timeLineCoords[1]-1,segmentPaint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        float x = getLeftOffset(),y = (bottom-top)/2;
        // Measured width is the screen width plus the ruler length, so the line is exactly that
        // length. Example: screen 1080 at density 2 in day mode gives width 3960 and a line from
        // 540 to 3420.
        timeLineCoords = new float[]{x,y,(right-left)-x,y};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = 0;
        if (showOneHour){
            pixelsPerUnit = (int) (24*getResources().getDisplayMetrics().density+0.5f);
            measuredWidth = getResources().getDisplayMetrics().widthPixels+pixelsPerUnit*60;
            secondsPerPixel = 60.0f/pixelsPerUnit;
        }
        else {
            pixelsPerUnit = (int) (60*getResources().getDisplayMetrics().density+0.5f);
            measuredWidth = getResources().getDisplayMetrics().widthPixels+pixelsPerUnit*24;
            secondsPerPixel = 3600.0f/pixelsPerUnit;
        }

        setMeasuredDimension(measuredWidth,getMeasuredHeight());
    }

    public void setShowOneHour(boolean showOneHour){
        this.showOneHour = showOneHour;
        // requestLayout makes onMeasure recompute pixelsPerUnit and the width before the next
        // draw.
        requestLayout();
        invalidate();
    }

    /**
     * startX and endX are pixel offsets from the line's left end; color is the ARGB value given to
     * segmentPaint.
     */
    class Segment{
        int startX,endX,color;
    }
}
