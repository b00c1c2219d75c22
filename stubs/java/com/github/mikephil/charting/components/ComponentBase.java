// Stand-in for MPAndroidChart's ComponentBase, written for this project.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
