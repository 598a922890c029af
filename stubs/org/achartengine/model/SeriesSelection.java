// Stand-in for AChartEngine's org.achartengine.model.SeriesSelection. AChartEngine is served by no
// registry this project can reach, so this small class takes its place under the same name. It
// names the slice (point) of the pie that the last touch hit.
package org.achartengine.model;

public class SeriesSelection {
    private final int pointIndex;

    public SeriesSelection(int pointIndex) {
        this.pointIndex = pointIndex;
    }

    public int getPointIndex() {
        return pointIndex;
    }
}
