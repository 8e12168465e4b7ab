package com.belrazo.binder.todo;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * The send button of the to-do input can be pressed only while the input holds text.
 */
class InputTextWatcher implements TextWatcher {
    final TodoListFragment fragment;

    InputTextWatcher(TodoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (fragment.sendButton != null) {
            fragment.sendButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
        }
    }
}
