package com.belrazo.binder.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Shows the stroke size popup of a PageDetailPanel above the color swatch that was clicked.
 */
class ColorClickRunnable implements Runnable {

    private final PageDetailPanel panel;
    private final View anchor;

    ColorClickRunnable(PageDetailPanel panel, View anchor) {
        this.panel = panel;
        this.anchor = anchor;
    }

    @Override
    public void run() {
        PopupWindow popup = panel.strokeSizePopup;
        if (popup == null || popup.isShowing() || anchor.getWindowToken() == null) {
            return;
        }
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = location[0];
        int y = location[1] - content.getMeasuredHeight();
        if (y < 0) {
            // no room above the swatch: below it
            y = location[1] + anchor.getHeight();
        }
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
