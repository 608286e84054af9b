// Plain stand-in for MPAndroidChart 2.x, which no registry here serves: the chart legend, which is
// only switched on or off.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
