package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.R;

/**
 * Editable EQ graph with one column per band. A vertical drag on a column changes that column's
 * value, a tap reports the column. The points are joined by straight lines over a dashed grid.
 */
public class EQGraph extends TouchGesturesView {

    private float[] values = new float[0];
    private float minValue = -15.0f;
    private float maxValue = 15.0f;

    private EQValueChangeListener listener;

    private boolean renderGraph = true;
    private boolean leftPointCentered;
    private boolean rightPointCentered;

    /**
     * Column being dragged, or -1. Values set from outside are ignored for it until the drag ends.
     */
    private int dragColumn = -1;

    private Rect clipBounds;
    private Paint paint;
    private Paint dashPaint;
    private Path path;
    private float pointRadius;

    public EQGraph(Context context) {
        super(context);
        initialize();
    }

    public EQGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public EQGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Allocates the columns, all at 0, and stores the listener.
     */
    public void initEQ(int columns, EQValueChangeListener listener) {
        this.values = new float[columns];
        this.listener = listener;
        postInvalidate();
    }

    /**
     * False leaves only the grid: no points, no curve and no dragging. Taps are still reported.
     */
    public void setRenderGraph(boolean renderGraph) {
        this.renderGraph = renderGraph;
        postInvalidate();
    }

    public void setValueBounds(float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;

        for (int i = 0; i < values.length; i++) {
            values[i] = Helpers.clamp(values[i], minValue, maxValue);
        }
        postInvalidate();
    }

    /**
     * Sets a column from the mixer state without telling the listener.
     */
    public void setValue(int column, float value) {
        if (column == dragColumn) {
            return;
        }
        values[column] = Helpers.clamp(value, minValue, maxValue);
        postInvalidate();
    }

    public float getValue(int column) {
        return values[column];
    }

    /**
     * True draws the first point at its column centre, false pins it to the left edge.
     */
    public void setLeftPointCentered(boolean leftPointCentered) {
        this.leftPointCentered = leftPointCentered;
        postInvalidate();
    }

    /**
     * True draws the last point at its column centre, false pins it to the right edge.
     */
    public void setRightPointCentered(boolean rightPointCentered) {
        this.rightPointCentered = rightPointCentered;
        postInvalidate();
    }

    private void initialize() {
        clipBounds = new Rect();
        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);

        float density = getResources().getDisplayMetrics().density;
        pointRadius = 6 * density;

        dashPaint = new Paint();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(density);
        dashPaint.setColor(getResources().getColor(R.color.faderDarkBorders));
        dashPaint.setPathEffect(new DashPathEffect(new float[] { 4 * density, 4 * density }, 0));
    }

    private int columnAtX(float x) {
        if (values.length == 0 || getWidth() == 0) {
            return 0;
        }
        return Helpers.clamp((int) (x * values.length / getWidth()), 0, values.length - 1);
    }

    private float yForValue(float value) {
        float top = clipBounds.top + pointRadius;
        float height = clipBounds.height() - 2 * pointRadius;
        return top + (maxValue - value) / (maxValue - minValue) * height;
    }

    private float xForColumn(int column) {
        float columnWidth = (float) clipBounds.width() / values.length;
        // Shelf bands sit on the graph's edges, bell bands at their column centre
        if (column == 0 && !leftPointCentered) {
            return clipBounds.left + pointRadius;
        }
        if (column == values.length - 1 && !rightPointCentered) {
            return clipBounds.right - pointRadius;
        }
        return clipBounds.left + columnWidth * (column + 0.5f);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.getClipBounds(clipBounds);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.faderDarkGrey));
        canvas.drawRect(clipBounds, paint);

        // Dashed horizontal lines, the middle one at the centre of the range
        for (int i = 0; i < Constants.EQGraphViewNumberOfDashes; i++) {
            float y = yForValue(maxValue - (maxValue - minValue) * i / (Constants.EQGraphViewNumberOfDashes - 1));
            path.reset();
            path.moveTo(clipBounds.left, y);
            path.lineTo(clipBounds.right, y);
            canvas.drawPath(path, dashPaint);
        }

        // Column separators
        paint.setColor(getResources().getColor(R.color.grey2));
        for (int i = 1; i < values.length; i++) {
            float x = clipBounds.left + (float) clipBounds.width() * i / values.length;
            canvas.drawRect(x - 1, clipBounds.top, x + 1, clipBounds.bottom, paint);
        }

        if (renderGraph && values.length > 0) {
            // Curve through the points, filled down to the middle line
            float zeroY = yForValue((maxValue + minValue) / 2f);
            path.reset();
            path.moveTo(xForColumn(0), zeroY);
            for (int i = 0; i < values.length; i++) {
                path.lineTo(xForColumn(i), yForValue(values[i]));
            }
            path.lineTo(xForColumn(values.length - 1), zeroY);
            path.close();
            paint.setColor(getResources().getColor(R.color.darkAmber));
            paint.setAlpha(110);
            canvas.drawPath(path, paint);
            paint.setAlpha(255);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(pointRadius / 3f);
            paint.setColor(getResources().getColor(R.color.amber));
            path.reset();
            for (int i = 0; i < values.length; i++) {
                if (i == 0) {
                    path.moveTo(xForColumn(i), yForValue(values[i]));
                } else {
                    path.lineTo(xForColumn(i), yForValue(values[i]));
                }
            }
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < values.length; i++) {
                paint.setColor(getResources().getColor(i == dragColumn ? R.color.white : R.color.amber));
                canvas.drawCircle(xForColumn(i), yForValue(values[i]), pointRadius, paint);
            }
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onPanGesture(int actionType, MotionEvent motionEvent, float distanceX, float distanceY) {
        super.onPanGesture(actionType, motionEvent, distanceX, distanceY);

        if (!renderGraph || !isEnabled() || values.length == 0) {
            return;
        }

        if (actionType == 0 && motionEvent != null) {
            dragColumn = columnAtX(motionEvent.getX());
        }
        if (dragColumn < 0) {
            return;
        }

        if (actionType == 1) {
            int column = dragColumn;
            dragColumn = -1;
            postInvalidate();
            if (listener != null) {
                listener.eqColumnStoppedDragging(column);
            }
            return;
        }

        // distanceY is positive when the finger moves up, which raises the value
        float change = distanceY / getHeight() * (maxValue - minValue);
        if (Helpers.getFinerSlider(getContext())) {
            change *= Constants.FinerSliderMultiplier;
        }
        float value = Helpers.clamp(values[dragColumn] + change, minValue, maxValue);
        if (value != values[dragColumn]) {
            values[dragColumn] = value;
            postInvalidate();
            if (listener != null) {
                listener.eqValueChanged(dragColumn, value);
            }
        }
    }

    @Override
    protected void onTapGesture(int actionType, MotionEvent motionEvent) {
        super.onTapGesture(actionType, motionEvent);

        if (listener != null && isEnabled() && values.length > 0) {
            listener.eqTappedAtColumn(columnAtX(motionEvent.getX()));
        }
    }

    /**
     * Columns are 0-based, left to right.
     */
    public interface EQValueChangeListener {
        void eqValueChanged(int column, float value);
        void eqColumnStoppedDragging(int column);
        void eqTappedAtColumn(int column);
    }
}
