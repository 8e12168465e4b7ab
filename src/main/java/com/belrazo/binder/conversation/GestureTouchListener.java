/*
 * Forwards touches on the member grid to the fragment's gesture detector, which toggles select-all
 * on a double tap.
 */
package com.belrazo.binder.conversation;

import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {
    final MeetOptionFragment fragment;

    GestureTouchListener(MeetOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is returned, so the touch counts as consumed only when the
        // detector handles it.
        return fragment.gestureDetector.onTouchEvent(event);
    }
}
