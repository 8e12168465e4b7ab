/*
 * Runnable that moves the owner's chat list to the adapter position of one feed item. Unlike the
 * bottom scroll, it checks neither the list nor the adapter for null.
 */
package com.belrazo.binder.conversation;

class ScrollToItemRunnable implements Runnable {

    final ConversationFragment owner;
    final com.belrazo.binder.board.FeedItem item;

    ScrollToItemRunnable(ConversationFragment owner, com.belrazo.binder.board.FeedItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        int index = owner.chatAdapter.positionOf(item);
        owner.chatList.setSelection(index);
    }
}
