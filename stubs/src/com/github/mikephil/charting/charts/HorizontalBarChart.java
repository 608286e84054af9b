// Plain stand-in for MPAndroidChart 2.x, which no registry here serves: a bar chart whose bars
// would run sideways.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
