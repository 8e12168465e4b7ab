/*
 * Click handler that passes the clicked view to the owner's showPopupMenu.
 */
package com.belrazo.binder.conversation;

import android.view.View;

class ViewClickListener implements View.OnClickListener {

    final ConversationFragment owner;

    ViewClickListener(ConversationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.showPopupMenu(v);
    }
}
