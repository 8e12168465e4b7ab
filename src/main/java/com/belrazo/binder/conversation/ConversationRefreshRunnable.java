/*
 * Posted task that asks the fragment's board controller to update its listener with both flags
 * true, and skips the call when no controller exists yet.
 */
package com.belrazo.binder.conversation;

class ConversationRefreshRunnable implements Runnable {
    final AbsConversationFragment fragment;

    ConversationRefreshRunnable(AbsConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (this.fragment.boardController != null) {
            this.fragment.boardController.updateListener(true, true, null);
        }
    }
}
