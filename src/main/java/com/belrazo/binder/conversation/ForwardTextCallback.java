package com.belrazo.binder.conversation;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.NoOpListener;

/**
 * A message's Copy to: once the picked binder has loaded, the text is posted there as a message,
 * as the binder's own input posts it (AbsConversationFragment.postMessage); either outcome closes
 * the session.
 */
class ForwardTextCallback extends NoOpListener {
    final BinderSession target;
    final String text;

    ForwardTextCallback(BinderSession target, String text) {
        this.target = target;
        this.text = text;
    }

    @Override
    public void onEntryLoaded() {
        target.createEntry(null, text, 0L, null);
        target.close();
    }

    @Override
    public void onLoadFailed(int code, String error) {
        target.close();
    }
}
