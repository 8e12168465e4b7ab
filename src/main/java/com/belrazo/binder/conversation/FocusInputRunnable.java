/*
 * Runnable that gives focus to the owning conversation's input field and then shows the soft
 * keyboard for that field.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.util.UiUtils;

class FocusInputRunnable implements Runnable {

    final ConversationFragment owner;

    FocusInputRunnable(ConversationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.inputText.requestFocus();
        UiUtils.showSoftKeyboard(owner.inputText.getContext(), owner.inputText);
    }
}
