// Plain stand-in for MPAndroidChart 2.x, which no registry here serves: what every data set offers.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {

    void setValueTextColor(int color);
}
