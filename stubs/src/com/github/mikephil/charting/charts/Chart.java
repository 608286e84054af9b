// Plain stand-in for MPAndroidChart 2.x, which no registry here serves: a chart view that keeps
// its data and settings. It draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private T data;
    private String description = "";
    private boolean touchEnabled = true;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Nothing is computed from the data, so this only asks for a redraw. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** The text the real chart draws in a corner; not the View's content description. */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }
}
