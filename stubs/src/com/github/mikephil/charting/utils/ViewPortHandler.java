// Plain stand-in for MPAndroidChart 2.x, which no registry here serves: the chart's drawing area.
// Nothing is drawn here, so it holds no state; it only appears in ValueFormatter's signature.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
