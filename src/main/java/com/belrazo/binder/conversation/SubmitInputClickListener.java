/*
 * Dialog confirm handler that hides the keyboard and then turns a board feed item into a to-do
 * using the text typed in the input.
 */
package com.belrazo.binder.conversation;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.UiUtils;

class SubmitInputClickListener implements DialogInterface.OnClickListener {

    final ConversationFragment owner;
    final EditText input;
    final com.belrazo.binder.board.FeedItem board;

    SubmitInputClickListener(ConversationFragment owner, EditText input, com.belrazo.binder.board.FeedItem board) {
        this.owner = owner;
        this.input = input;
        this.board = board;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(owner.getActivity(), input);
        String content = input.getText().toString();

        // With a pending page, the page is removed from the binder session and the resulting group
        // item is added as a to-do. If there is no session, nothing is added.
        BoardPage page = board.getPendingItem();
        BinderSession viewAdapter = owner.getBinderSession();
        if (page != null) {
            if (viewAdapter != null) {
                PageGroupItem convertedItem = viewAdapter.removeEntry(page);
                owner.addFeedToTodo(convertedItem, content);
            }
        } else {
            //copy feedItem to to-do
            PageItem feedItem = board.getFirstResourceItem();
            // Without a pending page, the item's first resource becomes the source of the to-do.
            owner.addTodoFromFeed(feedItem, content);
        }
    }
}
