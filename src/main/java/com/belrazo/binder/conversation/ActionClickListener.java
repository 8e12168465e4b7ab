/*
 * Click handler that forwards any click to the conversation fragment's updateToolbar, whichever
 * view was clicked.
 */
package com.belrazo.binder.conversation;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final ConversationFragment fragment;

    ActionClickListener(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.updateToolbar();
    }
}
