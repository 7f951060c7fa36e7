// Stand-in for com.appyvet.rangebar.CustomRangeBar, the two-pin range slider of the route search
// form (SearchRouteActivity: distance, duration, ascent, trail percentage). Inflated from XML;
// its values run from tickStart to tickEnd in steps of tickInterval (app attrs of
// R.styleable.CustomRangeBar). Dragging a pin, or setRangePinsByValue, moves the pins and reports
// both indices and values to the OnRangeBarChangeListener.
package com.appyvet.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sylerio.caminossobrarbe.R;

public class CustomRangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(CustomRangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                String leftPinValue, String rightPinValue);
    }

    private float tickStart = 0, tickEnd = 100, tickInterval = 1;
    private int barColor = Color.LTGRAY, connectingLineColor = Color.DKGRAY;
    private int pinColor = Color.DKGRAY, tickColor = Color.BLACK;
    private float pinRadius;
    private boolean drawTicks = true;
    private int leftIndex, rightIndex;
    private int draggedPin = -1; // 0 = left, 1 = right
    private OnRangeBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public CustomRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        pinRadius = 12 * density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRangeBar);
            try {
                tickStart = a.getFloat(R.styleable.CustomRangeBar_tickStart, tickStart);
                tickEnd = a.getFloat(R.styleable.CustomRangeBar_tickEnd, tickEnd);
                tickInterval = a.getFloat(R.styleable.CustomRangeBar_tickInterval, tickInterval);
                barColor = a.getColor(R.styleable.CustomRangeBar_rangeBarColor, barColor);
                connectingLineColor = a.getColor(R.styleable.CustomRangeBar_connectingLineColor, connectingLineColor);
                pinColor = a.getColor(R.styleable.CustomRangeBar_pinColor, pinColor);
                tickColor = a.getColor(R.styleable.CustomRangeBar_tickColor, tickColor);
            } finally {
                a.recycle();
            }
        }
        if (tickInterval <= 0 || tickEnd <= tickStart) {
            throw new IllegalArgumentException("CustomRangeBar needs tickStart < tickEnd and tickInterval > 0");
        }
        rightIndex = getTickCount() - 1;
    }

    public int getTickCount() { return Math.round((tickEnd - tickStart) / tickInterval) + 1; }

    public void setPinRadius(float radius) { pinRadius = radius; invalidate(); }
    public void setDrawTicks(boolean draw) { drawTicks = draw; invalidate(); }
    public void setOnRangeBarChangeListener(OnRangeBarChangeListener l) { listener = l; }

    /**
     * Puts both pins on the ticks nearest to the given values (clamped to the bar, swapped if
     * left &gt; right) and notifies the listener, e.g. (5, 40) on a 0..50 bar of step 1 gives
     * indices 5 and 40.
     */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int l = indexOf(leftPinValue), r = indexOf(rightPinValue);
        setIndices(Math.min(l, r), Math.max(l, r));
    }

    private int indexOf(float value) {
        int i = Math.round((value - tickStart) / tickInterval);
        return Math.max(0, Math.min(getTickCount() - 1, i));
    }

    private String valueAt(int index) {
        float v = tickStart + index * tickInterval;
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private void setIndices(int l, int r) {
        leftIndex = l;
        rightIndex = r;
        invalidate();
        if (listener != null) listener.onRangeChangeListener(this, l, r, valueAt(l), valueAt(r));
    }

    private float barLeft() { return getPaddingLeft() + Math.max(pinRadius, 8 * density); }
    private float barRight() { return getWidth() - getPaddingRight() - Math.max(pinRadius, 8 * density); }

    private float xOf(int index) {
        int n = getTickCount() - 1;
        return barLeft() + (barRight() - barLeft()) * index / n;
    }

    private int indexAtX(float x) {
        float w = barRight() - barLeft();
        int i = w <= 0 ? 0 : Math.round((x - barLeft()) / w * (getTickCount() - 1));
        return Math.max(0, Math.min(getTickCount() - 1, i));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * Math.max(pinRadius, 8 * density) + 24 * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - Math.max(pinRadius, 8 * density) - 4 * density;
        paint.setStrokeWidth(2 * density);
        paint.setColor(barColor);
        canvas.drawLine(barLeft(), y, barRight(), y, paint);
        if (drawTicks) {
            paint.setColor(tickColor);
            for (int i = 0; i < getTickCount(); i++) canvas.drawCircle(xOf(i), y, 1.5f * density, paint);
        }
        paint.setStrokeWidth(4 * density);
        paint.setColor(connectingLineColor);
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(10 * density);
        for (int i : new int[] {leftIndex, rightIndex}) {
            paint.setColor(pinColor);
            canvas.drawCircle(xOf(i), y, 6 * density, paint); // selector on the bar
            if (pinRadius > 0) { // value bubble above the selector
                float cy = y - 6 * density - pinRadius;
                canvas.drawCircle(xOf(i), cy, pinRadius, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(valueAt(i), xOf(i), cy + 4 * density, paint);
            }
        }
    }

    private void moveDraggedPin(int index) {
        if (draggedPin == 0 && index != leftIndex) setIndices(Math.min(index, rightIndex), rightIndex);
        else if (draggedPin == 1 && index != rightIndex) setIndices(leftIndex, Math.max(index, leftIndex));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int index = indexAtX(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // grab the nearer pin; between equal pins, the side the touch is on
                float dl = Math.abs(event.getX() - xOf(leftIndex)), dr = Math.abs(event.getX() - xOf(rightIndex));
                draggedPin = dl < dr || (dl == dr && index < leftIndex) ? 0 : 1;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                moveDraggedPin(index); // the touch itself moves the pin
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDraggedPin(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedPin = -1;
                return true;
            default:
                return true;
        }
    }
}
