// Plain stand-in for MPAndroidChart 2.x, which no registry here serves: a y axis and its range.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    // NaN means not set: the real chart would then fit the range to the data.
    private float axisMinValue = Float.NaN;
    private float axisMaxValue = Float.NaN;
    private boolean startAtZero = true;
    private boolean drawZeroLine;

    public void setAxisMinValue(float min) {
        this.axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        this.axisMaxValue = max;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setDrawZeroLine(boolean enabled) {
        this.drawZeroLine = enabled;
    }
}
