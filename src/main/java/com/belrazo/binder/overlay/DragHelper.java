package com.belrazo.binder.overlay;

import android.view.MotionEvent;

/**
 * Follows a two-finger drag and reports how far the line between the fingers turned since the
 * last move.
 */
public class DragHelper {

    public interface DragListener {
        void onPanDrag(DragHelper helper);
    }

    private final DragListener listener;
    private boolean tracking;
    private float lastAngle;
    private float angle;

    public DragHelper(DragListener listener) {
        this.listener = listener;
    }

    /**
     * The turn of the last move, in radians; positive is counter-clockwise on screen.
     */
    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    lastAngle = lineAngle(event);
                    angle = 0f;
                    tracking = true;
                }
                return tracking;
            case MotionEvent.ACTION_MOVE:
                if (!tracking || event.getPointerCount() < 2) {
                    return false;
                }
                float current = lineAngle(event);
                angle = normalize(lastAngle - current);
                lastAngle = current;
                if (listener != null) {
                    listener.onPanDrag(this);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasTracking = tracking;
                tracking = false;
                angle = 0f;
                return wasTracking;
            default:
                return false;
        }
    }

    private static float lineAngle(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.atan2(dy, dx);
    }

    private static float normalize(float radians) {
        while (radians > Math.PI) {
            radians -= 2 * Math.PI;
        }
        while (radians < -Math.PI) {
            radians += 2 * Math.PI;
        }
        return radians;
    }
}
