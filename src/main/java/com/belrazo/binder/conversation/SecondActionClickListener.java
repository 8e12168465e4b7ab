/*
 * Click handler that forwards any click to the fragment's updateTextOrVoice, whichever view was
 * clicked.
 */
package com.belrazo.binder.conversation;

import android.view.View;

class SecondActionClickListener implements View.OnClickListener {
    final ConversationFragment fragment;

    SecondActionClickListener(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.updateTextOrVoice();
    }
}
