/*
 * Routes a choice from a message's action menu to the conversation fragment, where each action id
 * maps to one fragment or session call on the selected chat item. Most handlers take the item's
 * underlying feed, while share, emailFile and emailNote take the chat item itself. The pin and
 * board-meta toggles go through the fragment's BinderSession and do nothing when there is none.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.chat.ChatListViewAdapter;

/**
 * Action ids are single bit values. An id with no case, or a null item, does nothing. An item that
 * is not a com.belrazo.binder.chat.FeedItem throws.
 */
class ChatEventListener implements MessageActionMenu.ActionCallback {
    final ConversationFragment fragment;

    ChatEventListener(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(int id, Object item) {
        // The cast comes before the null check; a null item casts without error and then runs no
        // action.
        com.belrazo.binder.chat.FeedItem feedItem = (com.belrazo.binder.chat.FeedItem) item;
        if (feedItem != null) {
            switch (id) {
                // Each case returns at once, so one id runs one handler, and a combined value such
                // as 3 matches no case.
                case 1:
                    this.fragment.share(feedItem);
                    return;
                case 2:
                    this.fragment.copyToBinder(feedItem.getFeed());
                    return;
                case 4:
                    this.fragment.deleteFeed(feedItem.getFeed());
                    return;
                case 8:
                    this.fragment.editText(feedItem.getFeed());
                    return;
                case 16:
                    this.fragment.recordQuestion(feedItem.getFeed());
                    return;
                case 32:
                    this.fragment.recordPage(feedItem.getFeed());
                    return;
                case 64:
                    this.fragment.meet(feedItem.getFeed());
                    return;
                case 128:
                    this.fragment.addTodo(feedItem.getFeed());
                    return;
                case 512:
                    this.fragment.emailFile(feedItem);
                    return;
                case 1024:
                    this.fragment.sendFax(feedItem.getFeed());
                    return;
                case 2048:
                    this.fragment.emailNote(feedItem);
                    return;
                case 4096:
                    // Chooses by current state: a pinned feed goes to sizeOfNode and an unpinned
                    // one to indexOfNode.
                    BinderSession session = this.fragment.getBinderSession();
                    if (session != null) {
                        if (feedItem.getFeed().isPinned()) {
                            session.sizeOfNode(feedItem.getFeed());
                            return;
                        } else {
                            session.indexOfNode(feedItem.getFeed());
                            return;
                        }
                    }
                    return;
                case 8192:
                    // Reuses the session variable declared in the 4096 case, since all cases of a
                    // switch share one scope. Feeds with board meta go to countNodes, the rest to
                    // removeNode.
                    session = this.fragment.getBinderSession();
                    if (session != null) {
                        if (feedItem.getFeed().hasBoardMeta()) {
                            session.countNodes(feedItem.getFeed());
                            return;
                        } else {
                            session.removeNode(feedItem.getFeed());
                            return;
                        }
                    }
                    return;
                // An item of type 5 is played as video and any other type as audio.
                case 16384:
                    // Play, as a tap on the row's play button
                    this.fragment.onAction(feedItem.getType() == 5 ? ChatListViewAdapter.ChatAction.VIDEO : ChatListViewAdapter.ChatAction.AUDIO, feedItem, null, null);
                    return;
                default:
                    return;
            }
        }
    }
}
