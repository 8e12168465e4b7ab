/*
 * Reacts to the chat list's scroll state: a finger drag hides the keyboard and closes the toolbar,
 * and coming to rest hides the unread badge once the placeholder row is on screen.
 */
package com.belrazo.binder.conversation;

import android.widget.AbsListView;

import com.belrazo.binder.chat.ChatListAdapter;

class MessageListScrollListener implements AbsListView.OnScrollListener {
    final ConversationFragment fragment;

    MessageListScrollListener(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // In AbsListView, state 1 is a touch scroll and 0 is idle.
        if (scrollState == 1) {
            this.fragment.hideKeyboard();
            if (this.fragment.toolbarToggle != null && this.fragment.toolbarToggle.isChecked()) {
                this.fragment.toolbarToggle.performClick();
            }
        } else if (scrollState == 0 && this.fragment.chatAdapter != null) {
            boolean shouldRemoveBadge = false;
            int pos = this.fragment.chatAdapter.positionOf(ChatListAdapter.placeholder);
            // With rows 10 to 20 visible, a placeholder at 15 hides the badge while one at 25
            // leaves it showing.
            if (!(this.fragment.chatList == null || pos < this.fragment.chatList.getFirstVisiblePosition() || pos > this.fragment.chatList.getLastVisiblePosition())) {
                shouldRemoveBadge = true;
            }
            if (this.fragment.unreadBadge != null && shouldRemoveBadge) {
                this.fragment.unreadBadge.setVisibility(8);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
