// Stand-in for AChartEngine's org.achartengine.renderer.DefaultRenderer. AChartEngine is served by
// no registry this project can reach, so this class takes its place under the same name. It holds
// the per-slice renderers and the chart-wide settings ChartActivity makes; the stand-in pie view
// (org.achartengine.GraphicalView) reads them back through the getters. Text sizes are in pixels.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private String chartTitle = "";
    private float chartTitleTextSize = 15;
    private boolean showLabels = true;
    private float labelsTextSize = 10;
    private boolean showLegend = true;
    private float legendTextSize = 12;
    private boolean fitLegend;
    private float scale = 1;
    private boolean antialiasing = true;
    private boolean clickEnabled;
    private boolean displayValues;
    private boolean applyBackgroundColor;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setShowLabels(boolean show) {
        showLabels = show;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    /** When true the legend takes as many rows as its items need; otherwise it keeps one row. */
    public void setFitLegend(boolean fit) {
        fitLegend = fit;
    }

    public boolean isFitLegend() {
        return fitLegend;
    }

    /** Multiplies the pie radius. */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    /** When false the view keeps no touch point, so no slice is ever reported as selected. */
    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    /** When true each slice label also shows the slice's value. */
    public void setDisplayValues(boolean display) {
        displayValues = display;
    }

    public boolean isDisplayValues() {
        return displayValues;
    }

    /** When true the view fills its background before drawing; otherwise it stays transparent. */
    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }
}
