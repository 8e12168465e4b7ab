/*
 * Click handler that calls the owning conversation's sendMessage on each click and ignores the
 * clicked view.
 */
package com.belrazo.binder.conversation;

import android.view.View;

class LoadMoreClickListener implements View.OnClickListener {

    final ConversationFragment owner;

    LoadMoreClickListener(ConversationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.sendMessage();
    }
}
