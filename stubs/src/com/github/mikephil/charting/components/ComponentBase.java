// Plain stand-in for MPAndroidChart 2.x, which no registry here serves: what the legend and the
// axes share.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
