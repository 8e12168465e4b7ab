/*
 * Runnable that shows a text tag popup when run, so the popup can be posted to a view's message
 * queue.
 */
package com.belrazo.binder.overlay;

import com.belrazo.binder.widget.TextTagPopup;

class ShowTagTask implements Runnable {
    final AnnotationOverlayView overlayView;
    final TextTagPopup popup;

    ShowTagTask(AnnotationOverlayView overlayView, TextTagPopup popup) {
        this.overlayView = overlayView;
        this.popup = popup;
    }

    @Override
    public void run() {
        popup.show();
    }
}
