/*
 * Values map linearly onto the width between points one thumb radius in from each edge. toX turns
 * a value into a pixel for drawing and hit testing, and toValue turns a touch x back into a
 * clamped, rounded value. A touch that starts near a thumb picks that thumb for the whole gesture.
 * Each move updates its value and calls the listener at once, not on release.
 */
package com.ralviria.foldergallery.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range within [rangeMin, rangeMax]. Dragging a thumb moves
 * its value, never past the other thumb, and tells the listener.
 */
public class RangeSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    /**
     * The setters store these as given, without checking them against each other or calling the
     * listener.
     */
    private Integer rangeMin = 0, rangeMax = 100, selectedMin = 0, selectedMax = 100;
    private boolean draggingMin, draggingMax;
    private OnRangeSeekBarChangeListener listener;

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, Number minValue, Number maxValue);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 dp in pixels; the height, the insets and the touch reach all derive from it.
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public void setRangeValues(Integer min, Integer max) {
        rangeMin = min;
        rangeMax = max;
        invalidate();
    }

    public void setSelectedMinValue(Integer value) {
        selectedMin = value;
        invalidate();
    }

    public void setSelectedMaxValue(Integer value) {
        selectedMax = value;
        invalidate();
    }

    public Integer getSelectedMinValue() {
        return selectedMin;
    }

    public Integer getSelectedMaxValue() {
        return selectedMax;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is four thumb radii, which is 48 dp, whatever the parent offers.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) (4 * thumbRadius));
    }

    private float toX(int value) {
        int span = rangeMax - rangeMin;
        // With width 424 px, radius 12 and range 0..100, value 50 lands at 12 + 400 * 50 / 100 =
        // 212. An empty range puts both thumbs at the left inset.
        return thumbRadius + (span == 0 ? 0 : (getWidth() - 2 * thumbRadius) * (value - rangeMin) / span);
    }

    private int toValue(float x) {
        float fraction = (x - thumbRadius) / (getWidth() - 2 * thumbRadius);
        // The inverse of toX: with the same numbers, x = 112 gives fraction 0.25 and value 25. An
        // x past either end gives rangeMin or rangeMax.
        return rangeMin + Math.round(Math.max(0, Math.min(1, fraction)) * (rangeMax - rangeMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
        canvas.drawCircle(toX(selectedMin), y, thumbRadius, paint);
        canvas.drawCircle(toX(selectedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - toX(selectedMin)), toMax = Math.abs(x - toX(selectedMax));
                // A touch farther than two radii from both thumbs is refused. Returning false on
                // ACTION_DOWN means this view gets no further events of that gesture.
                if (Math.min(toMin, toMax) > 2 * thumbRadius) {
                    return false;
                }
                // The nearer thumb is taken; where both thumbs meet, the one that can still move.
                draggingMin = toMin < toMax || (toMin == toMax && selectedMin > rangeMin);
                draggingMax = !draggingMin;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingMin) {
                    // Clamping against the other thumb keeps selectedMin no greater than
                    // selectedMax.
                    selectedMin = Math.min(toValue(x), selectedMax);
                } else if (draggingMax) {
                    selectedMax = Math.max(toValue(x), selectedMin);
                } else {
                    return false;
                }
                invalidate();
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax);
                }
                return true;
            default:
                // Up, cancel and any other action end the drag, so a later move without a new down
                // does nothing.
                draggingMin = draggingMax = false;
                return true;
        }
    }
}
