/*
 * Contract for the screen that hosts a conversation: it supplies the board session, hears of chat
 * items being added, removed and updated, sends text and messages, and reports on and stops the
 * live meeting.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardItem;

public interface ConversationHost {
    BinderSession getBoardModel();

    boolean isLiveMeetActive();

    void onChatItemAdded(BoardItem boardItem);

    void onChatItemRemoved(BoardItem boardItem);

    void onChatItemUpdated(BoardItem boardItem);

    void sendText(String str);

    void postMessage(String text);

    void stopLiveMeet();
}
