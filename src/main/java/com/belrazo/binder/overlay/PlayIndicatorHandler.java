package com.belrazo.binder.overlay;

import android.os.Handler;
import android.os.Message;

/**
 * Message 1 blinks the play indicator: each delivery toggles it and queues the next one.
 */
class PlayIndicatorHandler extends Handler {
    final PlayIndicatorView view;

    PlayIndicatorHandler(PlayIndicatorView view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            view.updateIndicator();
        }
    }
}
