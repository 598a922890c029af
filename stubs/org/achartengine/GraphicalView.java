// Stand-in for AChartEngine's org.achartengine.GraphicalView. AChartEngine is served by no registry
// this project can reach, so this View takes its place under the same name. It draws the pie chart
// of a CategorySeries with a DefaultRenderer: the title on top, slice i in the colour of series
// renderer i (a highlighted slice is pulled out of the pie), labels beside the slices, values in
// the slices and the legend at the bottom, each as the renderer says. It keeps the point of the
// last touch, so getCurrentSeriesAndPoint() can tell which slice was tapped.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

import java.util.Locale;

public class GraphicalView extends View {
    private static final int BACKGROUND_COLOR = Color.WHITE;
    private static final int TEXT_COLOR = Color.rgb(51, 51, 51);
    private static final float START_ANGLE = -90f; // the first slice starts at 12 o'clock
    private static final float HIGHLIGHT_SHIFT = 0.08f; // of the radius

    private final CategorySeries series;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint();
    private final RectF oval = new RectF();

    // Pie geometry of the last draw, used for hit tests.
    private float centerX;
    private float centerY;
    private float radius;
    private float[] startAngles = new float[0];
    private float[] sweepAngles = new float[0];

    private boolean touched;
    private float touchX;
    private float touchY;

    /**
     * Unlike AChartEngine, whose GraphicalView takes a chart object through a public constructor,
     * this stub takes the series and renderer directly, and only ChartFactory in this package can
     * build one.
     */
    GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
        super(context);
        this.series = series;
        this.renderer = renderer;
    }

    /** The slice under the last touch, or null when the touch hit no slice or there was none. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (!touched || radius <= 0) {
            return null;
        }
        for (int i = 0; i < sweepAngles.length; i++) {
            if (sweepAngles[i] <= 0) {
                continue;
            }
            float shift = isHighlighted(i) ? radius * HIGHLIGHT_SHIFT : 0;
            double mid = Math.toRadians(startAngles[i] + sweepAngles[i] / 2);
            float dx = touchX - (centerX + (float) (shift * Math.cos(mid)));
            float dy = touchY - (centerY + (float) (shift * Math.sin(mid)));
            if (Math.hypot(dx, dy) > radius) {
                continue;
            }
            double angle = Math.toDegrees(Math.atan2(dy, dx)) - startAngles[i];
            angle = ((angle % 360) + 360) % 360;
            if (angle < sweepAngles[i]) {
                return new SeriesSelection(i);
            }
        }
        return null;
    }

    /** Draws the chart again with the current series and renderer settings. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (renderer.isClickEnabled()) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                touchX = event.getX();
                touchY = event.getY();
                touched = true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int count = series.getItemCount();
        float pad = 8 * getResources().getDisplayMetrics().density;
        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());

        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(BACKGROUND_COLOR);
        }

        // Title
        float top = pad;
        String title = renderer.getChartTitle();
        if (title != null && !title.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(TEXT_COLOR);
            paint.setTextSize(renderer.getChartTitleTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = paint.getFontMetrics();
            top -= fm.ascent;
            canvas.drawText(title, width / 2f, top, paint);
            top += fm.descent + pad;
        }

        // Legend
        float bottom = height - pad;
        if (renderer.isShowLegend() && count > 0) {
            bottom = drawLegend(canvas, pad, width - pad, bottom) - pad;
        }

        // Slice angles
        double total = 0;
        for (int i = 0; i < count; i++) {
            total += Math.max(0, series.getValue(i));
        }
        startAngles = new float[count];
        sweepAngles = new float[count];
        float angle = START_ANGLE;
        for (int i = 0; i < count; i++) {
            startAngles[i] = angle;
            sweepAngles[i] = total > 0 ? (float) (Math.max(0, series.getValue(i)) / total * 360) : 0;
            angle += sweepAngles[i];
        }

        // Pie size: room is kept beside it for the labels and around it for a pulled-out slice.
        float areaWidth = width - 2 * pad;
        float areaHeight = bottom - top;
        float labelSize = renderer.getLabelsTextSize();
        float labelWidth = 0;
        if (renderer.isShowLabels()) {
            paint.setTextSize(labelSize);
            for (int i = 0; i < count; i++) {
                labelWidth = Math.max(labelWidth, paint.measureText(labelOf(i)));
            }
        }
        float r = Math.min(areaWidth / 2, areaHeight / 2);
        if (renderer.isShowLabels()) {
            r = Math.max(Math.min(areaWidth / 2 - labelWidth - labelSize, areaHeight / 2 - labelSize * 1.5f), r / 3);
        }
        radius = Math.max(0, r * renderer.getScale() / (1 + HIGHLIGHT_SHIFT));
        centerX = width / 2f;
        centerY = top + areaHeight / 2;
        if (radius <= 0 || total <= 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            if (sweepAngles[i] <= 0) {
                continue;
            }
            double mid = Math.toRadians(startAngles[i] + sweepAngles[i] / 2);
            float cos = (float) Math.cos(mid);
            float sin = (float) Math.sin(mid);
            float shift = isHighlighted(i) ? radius * HIGHLIGHT_SHIFT : 0;
            float cx = centerX + shift * cos;
            float cy = centerY + shift * sin;
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorOf(i));
            canvas.drawArc(oval, startAngles[i], sweepAngles[i], true, paint);
            if (count > 1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(pad / 4);
                paint.setColor(BACKGROUND_COLOR);
                canvas.drawArc(oval, startAngles[i], sweepAngles[i], true, paint);
            }

            if (renderer.isDisplayValues() && sweepAngles[i] >= 12) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(labelSize);
                paint.setTextAlign(Paint.Align.CENTER);
                int c = colorOf(i);
                boolean light = Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 > 150000;
                paint.setColor(light ? Color.BLACK : Color.WHITE);
                canvas.drawText(format(series.getValue(i)), cx + radius * 0.62f * cos,
                        cy + radius * 0.62f * sin + labelSize / 3, paint);
            }

            if (renderer.isShowLabels()) {
                float edgeX = cx + radius * cos;
                float edgeY = cy + radius * sin;
                float elbowX = cx + (radius + labelSize / 2) * cos;
                float elbowY = cy + (radius + labelSize / 2) * sin;
                float endX = elbowX + (cos >= 0 ? labelSize / 2 : -labelSize / 2);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(pad / 8);
                paint.setColor(TEXT_COLOR);
                canvas.drawLine(edgeX, edgeY, elbowX, elbowY, paint);
                canvas.drawLine(elbowX, elbowY, endX, elbowY, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(labelSize);
                paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(labelOf(i), endX + (cos >= 0 ? pad / 2 : -pad / 2), elbowY + labelSize / 3, paint);
            }
        }
    }

    /** Draws the legend rows upwards from bottom and returns the top of the legend. */
    private float drawLegend(Canvas canvas, float left, float right, float bottom) {
        int count = series.getItemCount();
        float size = renderer.getLegendTextSize();
        float box = size * 0.8f;
        float gap = size * 0.3f;
        float spacing = size;
        float lineHeight = size * 1.4f;
        paint.setTextSize(size);

        // Row of each item: items flow left to right and wrap to the next row.
        int[] rowOf = new int[count];
        int rows = 1;
        float x = 0;
        for (int i = 0; i < count; i++) {
            float itemWidth = box + gap + paint.measureText(series.getCategory(i));
            if (x > 0 && x + itemWidth > right - left) {
                rows++;
                x = 0;
            }
            rowOf[i] = rows - 1;
            x += itemWidth + spacing;
        }
        int shownRows = renderer.isFitLegend() ? rows : 1;
        float legendTop = bottom - shownRows * lineHeight;

        Paint.FontMetrics fm = paint.getFontMetrics();
        x = left;
        int row = 0;
        for (int i = 0; i < count && rowOf[i] < shownRows; i++) {
            if (rowOf[i] != row) {
                row = rowOf[i];
                x = left;
            }
            float rowTop = legendTop + row * lineHeight;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorOf(i));
            canvas.drawRect(x, rowTop + (lineHeight - box) / 2, x + box, rowTop + (lineHeight + box) / 2, paint);
            paint.setColor(TEXT_COLOR);
            paint.setTextAlign(Paint.Align.LEFT);
            String text = series.getCategory(i);
            canvas.drawText(text, x + box + gap, rowTop + (lineHeight - fm.descent - fm.ascent) / 2, paint);
            x += box + gap + paint.measureText(text) + spacing;
        }
        return legendTop;
    }

    private String labelOf(int index) {
        String label = series.getCategory(index);
        return label != null ? label : "";
    }

    private int colorOf(int index) {
        return index < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(index).getColor() : Color.GRAY;
    }

    private boolean isHighlighted(int index) {
        return index < renderer.getSeriesRendererCount() && renderer.getSeriesRendererAt(index).isHighlighted();
    }

    private static String format(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }
}
