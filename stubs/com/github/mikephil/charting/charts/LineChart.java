// Stand-in for MPAndroidChart's LineChart, the altitude profile of TrackCardFragment and
// ExpandedTrackMapFragment (set up by AppUtils.setupLineChart). A small View: it draws the data
// set's line (and gradient fill) scaled to its own size, or the no-data text, and on touch
// highlights the entry nearest in x and reports it to the OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class LineChart extends View {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private LineData data;
    private Description description;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;
    private boolean touchEnabled = true, scaleEnabled = true, drawGridBackground;
    private OnChartValueSelectedListener listener;
    private Entry highlighted;
    // current scale: [minX, maxX, minY, maxY] and the content rectangle [left, top, right, bottom]
    private final float[] range = new float[4], rect = new float[4];

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(LineData data) { this.data = data; highlighted = null; invalidate(); }
    public LineData getData() { return data; }
    /**
     * This stub never draws axes, axis labels or grid lines, and only the left axis's fixed
     * minimum and maximum are read; in MPAndroidChart, enabled axes draw their lines and labels.
     */
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public XAxis getXAxis() { return xAxis; }
    public void setDescription(Description description) { this.description = description; }
    public void setNoDataText(String text) { this.noDataText = text; invalidate(); }
    public void setNoDataTextColor(int color) { this.noDataTextColor = color; invalidate(); }
    public void setTouchEnabled(boolean enabled) { this.touchEnabled = enabled; }
    /**
     * The flag is stored but never read, so pinch and double-tap zoom never happen in this stub,
     * unlike MPAndroidChart, where scaling is on by default and this switches it.
     */
    public void setScaleEnabled(boolean enabled) { this.scaleEnabled = enabled; }
    public void setDrawGridBackground(boolean enabled) { this.drawGridBackground = enabled; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { this.listener = l; }

    private List<Entry> entries() {
        LineDataSet set = data == null ? null : data.getDataSet();
        return set == null || set.getEntries().isEmpty() ? null : set.getEntries();
    }

    /** Fills range and rect for the current data and size; false when there is nothing to plot. */
    private boolean layoutScale(List<Entry> es) {
        if (es == null) return false;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Entry e : es) {
            minX = Math.min(minX, e.getX()); maxX = Math.max(maxX, e.getX());
            minY = Math.min(minY, e.getY()); maxY = Math.max(maxY, e.getY());
        }
        if (axisLeft.getAxisMinimum() != null) minY = axisLeft.getAxisMinimum();
        if (axisLeft.getAxisMaximum() != null) maxY = axisLeft.getAxisMaximum();
        range[0] = minX; range[1] = maxX; range[2] = minY; range[3] = maxY;
        float inset = 4 * getResources().getDisplayMetrics().density;
        rect[0] = getPaddingLeft() + inset; rect[1] = getPaddingTop() + inset;
        rect[2] = getWidth() - getPaddingRight() - inset; rect[3] = getHeight() - getPaddingBottom() - inset;
        return rect[2] > rect[0] && rect[3] > rect[1];
    }

    private float px(float x) {
        return range[1] == range[0] ? (rect[0] + rect[2]) / 2
                : rect[0] + (x - range[0]) / (range[1] - range[0]) * (rect[2] - rect[0]);
    }

    private float py(float y) {
        return range[3] == range[2] ? (rect[1] + rect[3]) / 2
                : rect[3] - (y - range[2]) / (range[3] - range[2]) * (rect[3] - rect[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Entry> es = entries();
        if (!layoutScale(es)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(noDataTextColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
            if (noDataText != null) canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        LineDataSet set = data.getDataSet();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(rect[0], rect[1], rect[2], rect[3], paint);
        }
        path.reset();
        for (int i = 0; i < es.size(); i++) {
            float x = px(es.get(i).getX()), y = py(es.get(i).getY());
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(px(es.get(es.size() - 1).getX()), rect[3]);
            fill.lineTo(px(es.get(0).getX()), rect[3]);
            fill.close();
            canvas.save();
            canvas.clipPath(fill);
            if (set.getFillDrawable() != null) {
                set.getFillDrawable().setBounds((int) rect[0], (int) rect[1], (int) rect[2], (int) rect[3]);
                set.getFillDrawable().draw(canvas);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor((set.getFillAlpha() << 24) | (set.getColor() & 0xFFFFFF));
                canvas.drawRect(rect[0], rect[1], rect[2], rect[3], paint);
            }
            canvas.restore();
        }
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        // The line width is fixed at 1.5 dp because the stub data set has no line width, unlike
        // MPAndroidChart's LineDataSet, which has setLineWidth.
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        if (set.isDrawCirclesEnabled()) {
            paint.setColor(set.getCircleColor());
            for (Entry e : es) canvas.drawCircle(px(e.getX()), py(e.getY()), set.getCircleRadius() * density, paint);
        }
        if (highlighted != null) {
            // The highlight is always a fixed dark grey line and dot, not drawn in the data set's
            // highlight colour as in MPAndroidChart.
            paint.setColor(Color.DKGRAY);
            float hx = px(highlighted.getX());
            canvas.drawLine(hx, rect[1], hx, rect[3], paint);
            canvas.drawCircle(hx, py(highlighted.getY()), 3 * density, paint);
        }
    }

    /** The entry whose x lies nearest to the view x coordinate, or null without data. */
    private Entry nearest(float viewX) {
        List<Entry> es = entries();
        if (!layoutScale(es)) return null;
        Entry best = null;
        for (Entry e : es) {
            if (best == null || Math.abs(px(e.getX()) - viewX) < Math.abs(px(best.getX()) - viewX)) best = e;
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) return true;
        Entry e = nearest(event.getX());
        if (e == null) return true;
        if (action == MotionEvent.ACTION_DOWN && e == highlighted) {
            // tapping the highlighted value again clears the selection
            highlighted = null;
            if (listener != null) listener.onNothingSelected();
        } else if (e != highlighted) {
            highlighted = e;
            if (listener != null) listener.onValueSelected(e, new Highlight(e.getX(), e.getY(), 0));
        }
        invalidate();
        return true;
    }
}
