package com.belrazo.binder.widget;

/**
 * Told by a PageDetailPanel when its controls are hidden or shown again.
 */
public interface PageDetailCallback {

    void setControlsHidden(boolean hidden);
}
