/*
 * Confirm handler for an alert about one board feed item. Confirming marks the item read when its
 * resource file name is non-empty and unread otherwise; the other action does nothing.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.util.MXAlertDialog;

class ChatAlertCallback implements MXAlertDialog.ConfirmCallback {

    final ConversationFragment owner;
    final com.belrazo.binder.board.FeedItem board;

    ChatAlertCallback(ConversationFragment owner, com.belrazo.binder.board.FeedItem board) {
        this.owner = owner;
        this.board = board;
    }

    @Override
    public void onConfirm() {
        // With a null item, confirm does nothing.
        if (board != null) {
            String currentIdentity = board.getResourceFileName();
            if (currentIdentity != null && currentIdentity.length() > 0) {
                board.markRead();
            } else {
                board.markUnread();
            }
        }
    }

    @Override
    public void onAction() {
        // do nothing
    }

}
