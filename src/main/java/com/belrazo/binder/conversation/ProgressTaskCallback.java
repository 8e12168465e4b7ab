/*
 * Load listener that, whether the entry loads or fails, closes the session it was given and
 * dismisses the progress HUD, so the spinner ends along with the load.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.NoOpListener;
import com.belrazo.binder.widget.ProgressHud;

class ProgressTaskCallback extends NoOpListener {
    final AbsConversationFragment fragment;
    final BinderSession task;

    ProgressTaskCallback(AbsConversationFragment fragment, BinderSession binderSession) {
        this.fragment = fragment;
        this.task = binderSession;
    }

    @Override
    public void onEntryLoaded() {
        this.task.close();
        ProgressHud.dismissLocked();
    }

    @Override
    public void onLoadFailed(int code, String error) {
        this.task.close();
        ProgressHud.dismissLocked();
    }
}
