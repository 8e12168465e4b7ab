/*
 * Runnable that selects the last adapter row, moving the chat list to its end. It skips this while
 * the fragment is being removed or while the list or adapter is null.
 */
package com.belrazo.binder.conversation;

class ScrollToBottomRunnable implements Runnable {

    final ConversationFragment owner;

    ScrollToBottomRunnable(ConversationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!owner.isRemoving() && owner.chatList != null && owner.chatAdapter != null) {
            owner.chatList.setSelection(owner.chatAdapter.getCount() - 1);
        }
    }
}
