/*
 * Touch listener that moves a TextInputView's input by dragging. On down it stores the touch point
 * within the view, on each move it passes the raw screen point minus that stored point to
 * moveInput, and on up it clears the stored point.
 */
package com.belrazo.binder.overlay;

import android.view.MotionEvent;
import android.view.View;

class MoveTouchListener implements View.OnTouchListener {
    final TextInputView target;

    MoveTouchListener(TextInputView textInputView) {
        target = textInputView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        target.scaleX = event.getRawX();
        target.scaleY = event.getRawY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            target.boundsLeft = event.getX();
            target.boundsTop = event.getY();
        }
            break;
        case MotionEvent.ACTION_UP: {
            target.boundsLeft = 0;
            target.boundsTop = 0;
        }
            break;
        case MotionEvent.ACTION_MOVE: {
            final int deltaX = (int) (target.scaleX - target.boundsLeft);
            final int deltaY = (int) (target.scaleY - target.boundsTop);
            target.moveInput(deltaX, deltaY);
        }
            break;
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
