/*
 * Runnable that requests a new layout of a ZoomFrameLayout when it later runs from the view's
 * message queue.
 */
package com.belrazo.binder.overlay;

class RelayoutTask implements Runnable {
    final ZoomFrameLayout target;

    RelayoutTask(ZoomFrameLayout zoomFrameLayout) {
        target = zoomFrameLayout;
    }

    @Override
    public void run() {
        target.requestLayout();
    }
}
