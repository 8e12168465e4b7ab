/*
 * Posted task that calls the fragment's startRecording only if needsRefresh is still set at the
 * moment it runs.
 */
package com.belrazo.binder.conversation;

class DeferredRefreshRunnable implements Runnable {
    final ConversationFragment fragment;

    DeferredRefreshRunnable(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (this.fragment.needsRefresh) {
            this.fragment.startRecording();
        }
    }
}
