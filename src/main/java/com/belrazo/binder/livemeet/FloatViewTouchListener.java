/*
 * Forwards each touch on a view to the floating indicator as its action code plus raw screen
 * coordinates, and returns the indicator's result as whether the touch was consumed.
 */
package com.belrazo.binder.livemeet;

import android.view.MotionEvent;
import android.view.View;

class FloatViewTouchListener implements View.OnTouchListener {
    final MXMeetIndicatorFloatView floatView;

    FloatViewTouchListener(MXMeetIndicatorFloatView floatView) {
        this.floatView = floatView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
            return floatView.onTouchEvent(motionEvent.getAction(),
                    motionEvent.getRawX(), motionEvent.getRawY());
        }
}
