/*
 * Keeps the chat send button visible only while the input holds text; GONE rather than INVISIBLE
 * frees the button's space when the input is empty.
 */
package com.belrazo.binder.livemeet;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

class ChatTextWatcher implements TextWatcher {
    final LiveChatFragment fragment;
    final Button sendButton;

    ChatTextWatcher(final LiveChatFragment fragment, final Button sendButton) {
        this.fragment = fragment;
        this.sendButton = sendButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean b = !TextUtils.isEmpty(s);
        // A null button makes each text change a no-op.
        if (sendButton != null) {
            sendButton.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
