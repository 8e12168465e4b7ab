/*
 * Builds the long-press menu for a chat row: Copy first, then Delete for the user's own message or
 * Reply for anyone else's; LiveChatFragment.onContextItemSelected handles the choice.
 */
package com.belrazo.binder.livemeet;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.jhk.R;

class ChatContextMenuListener implements View.OnCreateContextMenuListener {
    final LiveChatFragment fragment;

    ChatContextMenuListener(final LiveChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // The cast relies on the menu being opened from the fragment's list, whose AdapterView
        // supplies the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        CommentResource resource = (CommentResource) fragment.getListView()
                .getItemAtPosition(info.position);
        if (resource != null) {
            menu.add(0, 1, 0, BinderApplicationDelegate.getString(R.string.Copy));
            // Both second items use id 2 and order 1, so only the title tells them apart; a null
            // currentMember always yields Reply.
            if (fragment.currentMember != null && (fragment.currentMember.getOwnerName().equals(resource.getRosterId()))) {
                menu.add(0, 2, 1, BinderApplicationDelegate.getString(R.string.Delete));
            } else {
                menu.add(0, 2, 1, BinderApplicationDelegate.getString(R.string.Reply));
            }
        }
    }
}
