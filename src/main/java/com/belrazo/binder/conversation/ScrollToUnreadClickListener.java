/*
 * Click handler that smoothly scrolls the chat list to the adapter's unread placeholder row,
 * leaving that row 50px below the top of the list, and then hides the unread badge.
 */
package com.belrazo.binder.conversation;

import android.view.View;

import com.belrazo.binder.chat.ChatListAdapter;

class ScrollToUnreadClickListener implements View.OnClickListener {

    final ConversationFragment owner;

    ScrollToUnreadClickListener(ConversationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.chatAdapter != null) {
            int unreadMark = owner.chatAdapter.positionOf(ChatListAdapter.placeholder);
            // A value of -1 means the placeholder is not in the adapter, so there is no scroll.
            // The badge is hidden in every case.
            if (unreadMark != -1) {
                owner.chatList.smoothScrollToPositionFromTop(unreadMark, 50);
            }
        }

        owner.unreadBadge.setVisibility(View.GONE);
    }
}
