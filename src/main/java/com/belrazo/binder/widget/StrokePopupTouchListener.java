package com.belrazo.binder.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the stroke size popup of a PageDetailPanel: a touch outside the popup closes it;
 * touches inside go on to the popup's views.
 */
class StrokePopupTouchListener implements View.OnTouchListener {

    private final PageDetailPanel panel;

    StrokePopupTouchListener(PageDetailPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (panel.strokeSizePopup != null && panel.strokeSizePopup.isShowing()) {
                panel.strokeSizePopup.dismiss();
            }
            return true;
        }
        return false;
    }
}
