// Stand-in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer. AChartEngine is
// served by no registry this project can reach, so this small class takes its place under the same
// name. One renderer styles one pie slice: its colour and whether it is drawn highlighted.
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
    private int color = Color.BLUE;
    private boolean highlighted;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
