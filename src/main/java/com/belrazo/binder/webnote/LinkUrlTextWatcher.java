package com.belrazo.binder.webnote;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Insert stays disabled until a link address is typed.
 */
class LinkUrlTextWatcher implements TextWatcher {
    final InsertLinkDialogFragment fragment;
    final Button insertButton;

    LinkUrlTextWatcher(InsertLinkDialogFragment fragment, Button insertButton) {
        this.fragment = fragment;
        this.insertButton = insertButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (insertButton != null) {
            insertButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
        }
    }
}
