// Plain stand-in for MPAndroidChart 2.x, which no registry here serves: the x labels and data sets
// a chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public class ChartData<T extends IDataSet<? extends Entry>> {

    private final List<String> xVals;
    private final List<T> dataSets;

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals == null ? new ArrayList<>() : xVals;
        this.dataSets = dataSets == null ? new ArrayList<>() : dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    /** Returns null when the index is out of range. */
    public T getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** Sets the value-text colour of every data set. */
    public void setValueTextColor(int color) {
        for (T dataSet : dataSets) {
            dataSet.setValueTextColor(color);
        }
    }
}
