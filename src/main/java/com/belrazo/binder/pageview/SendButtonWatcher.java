/*
 * Shows the comment send button while the input field holds text and hides it while the field is
 * empty.
 */
package com.belrazo.binder.pageview;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

class SendButtonWatcher implements TextWatcher {
    final CommentFragment fragment;
    final Button sendButton;

    SendButtonWatcher(CommentFragment fragment, Button sendButton) {
        this.fragment = fragment;
        this.sendButton = sendButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only an empty field hides the button; whitespace counts as text.
        boolean shouldHideSend = TextUtils.isEmpty(s);
        if (sendButton != null) {
            sendButton.setVisibility(shouldHideSend ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
