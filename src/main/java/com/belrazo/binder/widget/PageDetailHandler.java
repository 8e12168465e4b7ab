package com.belrazo.binder.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * The handler of a PageDetailPanel: message 1 hides the panel's controls (sent 2 s after the
 * panel is inflated).
 */
class PageDetailHandler extends Handler {

    private static final int MSG_HIDE_CONTROLS = 1;

    private final WeakReference<PageDetailPanel> panelRef;

    PageDetailHandler(PageDetailPanel panel) {
        super(Looper.getMainLooper());
        this.panelRef = new WeakReference<PageDetailPanel>(panel);
    }

    @Override
    public void handleMessage(Message msg) {
        PageDetailPanel panel = panelRef.get();
        if (panel == null) {
            return;
        }
        if (msg.what == MSG_HIDE_CONTROLS) {
            // the timed hide, as togglePanels does it
            panel.setPanelVisible(false);
        } else {
            super.handleMessage(msg);
        }
    }
}
