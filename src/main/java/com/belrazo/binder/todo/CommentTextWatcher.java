package com.belrazo.binder.todo;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * The submit button of the comment box can be pressed only while the box holds text.
 */
class CommentTextWatcher implements TextWatcher {
    final TaskCommentsFragment fragment;
    final Button submitButton;

    CommentTextWatcher(TaskCommentsFragment fragment, Button submitButton) {
        this.fragment = fragment;
        this.submitButton = submitButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (submitButton != null) {
            submitButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
        }
    }
}
