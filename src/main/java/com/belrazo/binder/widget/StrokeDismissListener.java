package com.belrazo.binder.widget;

import android.widget.PopupWindow;

/**
 * When the stroke size popup of a PageDetailPanel closes, the panel lets go of it, so the next
 * one is made for the tool selected then.
 */
class StrokeDismissListener implements PopupWindow.OnDismissListener {

    private final PageDetailPanel panel;

    StrokeDismissListener(PageDetailPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onDismiss() {
        panel.strokeSizePopup = null;
    }
}
