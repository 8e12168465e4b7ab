/*
 * Long-press handler that brings up the soft keyboard for the fragment's input box.
 */
package com.belrazo.binder.conversation;

import android.view.View;

import com.belrazo.binder.util.UiUtils;

class InputLongClickListener implements View.OnLongClickListener {
    final ConversationFragment fragment;

    InputLongClickListener(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View v) {
        UiUtils.showSoftKeyboard(this.fragment.inputText.getContext(), this.fragment.inputText);
        // Returning false leaves the long press unconsumed, so the view's own long-press handling
        // still runs.
        return false;
    }
}
