/*
 * Touch handler for a hold-to-record control. Pressing starts recording through the owner, and
 * lifting or cancelling ends it; where the finger is decides how recording ends.
 */
package com.belrazo.binder.conversation;

import android.view.MotionEvent;
import android.view.View;

class RecordTouchListener implements View.OnTouchListener {

    final ConversationFragment owner;

    RecordTouchListener(ConversationFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();

        // A press while already recording is ignored, so recording does not start twice.
        if (action == MotionEvent.ACTION_DOWN && !owner.recording) {
            owner.needsRefresh = true;
            owner.startRecording();
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            if (owner.recording) {
                owner.needsRefresh = false;

                // A negative y means the finger went up above the view's top edge, which calls
                // resetRecordingState; any other position calls cancelRecording.
                if (motionEvent.getY() < 0) {
                    owner.resetRecordingState();
                } else {
                    owner.cancelRecording();
                }
            }
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
