/*
 * When the text tag popup closes, hides the movable icon layer that onElementSelected placed over
 * the selected group.
 */
package com.belrazo.binder.overlay;

import android.widget.PopupWindow;

class TextTagDismissListener implements PopupWindow.OnDismissListener {
    final AnnotationOverlayView overlayView;

    TextTagDismissListener(AnnotationOverlayView overlayView) {
        this.overlayView = overlayView;
    }

    @Override
    public void onDismiss() {
        if (overlayView.movableView != null) {
            overlayView.movableView.hide();
        }
    }
}
