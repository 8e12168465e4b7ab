/*
 * Applies the chat mode chosen in a popup menu. It pauses the board session only for mode 1 and
 * unpauses it for modes 0 and 2, records the mode on the owner, and then calls updateHint.
 */
package com.belrazo.binder.conversation;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.belrazo.binder.board.BinderSession;

class ViewModeMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    final ConversationFragment owner;

    ViewModeMenuItemListener(ConversationFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // With a null session, only the mode and hint change. Any other item id changes nothing
        // but still calls updateHint.
        BinderSession chatSession = owner.delegate.getBoardModel();
        // item id and chat option share the same value: 0 chat, 1 mute, 2 file only
        switch (item.getItemId()) {
            case 0:
                if (chatSession != null) {
                    chatSession.setPaused(false);
                }
                owner.chatOption = 0;
                break;
            case 1:
                if (chatSession != null) {
                    chatSession.setPaused(true);
                }
                owner.chatOption = 1;
                break;
            case 2:
                if (chatSession != null) {
                    chatSession.setPaused(false);
                }
                owner.chatOption = 2;
                break;
        }

        owner.updateHint();

        // Returning false leaves the click unconsumed.
        return false;
    }
}
