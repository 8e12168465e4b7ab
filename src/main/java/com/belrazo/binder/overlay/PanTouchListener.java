/*
 * Touch listener that resizes a TextInputView's input by dragging. It gives resizeInput the
 * screen-coordinate movement since the previous event, not since the touch went down.
 */
package com.belrazo.binder.overlay;

import android.view.MotionEvent;
import android.view.View;

class PanTouchListener implements View.OnTouchListener {
    final TextInputView target;

    PanTouchListener(TextInputView textInputView) {
        target = textInputView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        target.dragStartX = event.getRawX();
        target.dragStartY = event.getRawY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            target.boundsRight = event.getRawX();
            target.boundsBottom = event.getRawY();
        }
            break;
        case MotionEvent.ACTION_UP: {
            target.boundsRight = 0;
            target.boundsBottom = 0;
        }
            break;
        case MotionEvent.ACTION_MOVE: {
            final int deltaX = (int) (target.dragStartX - target.boundsRight);
            final int deltaY = (int) (target.dragStartY - target.boundsBottom);
            target.resizeInput(deltaX, deltaY);
            // Storing the current raw point makes the next delta incremental: after a down at
            // x=100, moves to x=120 and then x=135 give deltas of 20 and then 15.
            target.boundsRight = target.dragStartX;
            target.boundsBottom = target.dragStartY;
        }
            break;
        }
        return true;
    }
}
