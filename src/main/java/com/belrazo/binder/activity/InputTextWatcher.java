package com.belrazo.binder.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

/**
 * The positive button of the input dialog can be pressed only while the input holds text.
 */
class InputTextWatcher implements TextWatcher {
    final DialogStackActivity activity;

    InputTextWatcher(DialogStackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (activity.inputText == null) {
            return;
        }
        View positive = activity.inputText.getRootView().findViewById(android.R.id.button1);
        if (positive != null) {
            positive.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
        }
    }
}
