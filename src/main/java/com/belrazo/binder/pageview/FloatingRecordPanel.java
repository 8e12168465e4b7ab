package com.belrazo.binder.pageview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.widget.RecordPanel;

/**
 * A single process-wide record panel, shown in its own window rather than inside an activity
 * layout.
 */
public class FloatingRecordPanel extends RecordPanel {
    /**
     * volatile, so the double-checked getInstance publishes only a fully built panel.
     */
    private static volatile FloatingRecordPanel instance = null;
    private boolean attached = false;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private FloatingRecordPanel(Context context) {
        super(context);
        super.setDraggable(false);
        initWindowParams();
    }

    /**
     * The context matters only on the first call. Later calls return the existing panel whatever
     * context they pass.
     */
    public static FloatingRecordPanel getInstance(Context context) {

        if (instance == null) { // Single Checked
            synchronized (FloatingRecordPanel.class) {
                if (instance == null) { // Double checked
                    instance = new FloatingRecordPanel(context);
                }
            }
        }
        return instance;
    }

    /**
     * Removes the panel from the window manager and resets it only while attached. Otherwise it
     * does nothing.
     */
    public void initViews() {
        if (attached) {
            windowManager.removeView(this);
            super.reset();
            attached = false;
        }

    }

    /**
     * Adds the panel to the window manager when shown and removes it when hidden. Showing an
     * attached panel or hiding a detached one does nothing; unlike initViews, hiding keeps the
     * panel's state.
     */
    public void setVisible(boolean visible) {
        if (visible && !attached) {
            windowManager.addView(this, layoutParams);
            attached = true;
        } else if (!visible && attached) {
            windowManager.removeView(this);
            attached = false;
        }
    }

    /**
     * Takes the panel off the window, resets it and drops its listener, so that a closed viewer is
     * told of no more clicks.
     */
    public void release() {
        initViews();
        setOnRecordPanelListener(null);
    }

    public void initWindowParams() {
        // Uses the application context, so the window manager does not depend on any one activity.
        windowManager = (WindowManager) BinderApplicationDelegate.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT windows draw above other apps and need the overlay permission.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal, so keys and outside touches go to the windows behind.
        // Outside touches are still reported to the panel.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
    }
}
