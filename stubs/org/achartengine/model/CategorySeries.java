// Stand-in for AChartEngine's org.achartengine.model.CategorySeries. AChartEngine is served by no
// registry this project can reach, so this small class takes its place under the same name. It
// holds only what ChartActivity uses: a title and an ordered list of (category, value) items.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final String title;
    private final List<String> categories = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    public CategorySeries(String title) {
        this.title = title;
    }

    public void add(String category, double value) {
        categories.add(category);
        values.add(value);
    }

    public int getItemCount() {
        return categories.size();
    }

    // Read by the stand-in pie view.
    public String getTitle() {
        return title;
    }

    public String getCategory(int index) {
        return categories.get(index);
    }

    public double getValue(int index) {
        return values.get(index);
    }
}
