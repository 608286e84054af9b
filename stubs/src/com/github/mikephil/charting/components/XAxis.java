// Plain stand-in for MPAndroidChart 2.x, which no registry here serves: the x axis and how its
// labels are placed.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private int spaceBetweenLabels = 4;
    private int labelsToSkip;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setSpaceBetweenLabels(int characters) {
        this.spaceBetweenLabels = characters;
    }

    /** How many labels are left out between two drawn ones; 0 draws every label. */
    public void setLabelsToSkip(int count) {
        this.labelsToSkip = Math.max(count, 0);
    }
}
