/*
 * Swaps the input bar controls as the user types: while there is text only the send button shows,
 * and with an empty box the toolbar toggle and voice button show instead.
 */
package com.belrazo.binder.conversation;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

class InputTextWatcher implements TextWatcher {
    final ConversationFragment fragment;

    InputTextWatcher(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean hasText = !TextUtils.isEmpty(s);
        if (this.fragment.sendButton != null) {
            // Visibility 0 shows a view and 8 removes it from the layout; typing one letter shows
            // send and hides the other two.
            this.fragment.sendButton.setVisibility(hasText ? 0 : 8);
        }
        if (this.fragment.toolbarToggle != null) {
            this.fragment.toolbarToggle.setVisibility(hasText ? 8 : 0);
        }
        if (this.fragment.voiceButton != null) {
            this.fragment.voiceButton.setVisibility(hasText ? 8 : 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
