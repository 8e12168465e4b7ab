package com.belrazo.binder.webclip;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.belrazo.jhk.R;

/**
 * Reloading needs an address: the refresh button can be pressed only while the address field holds
 * one.
 */
class AddressTextWatcher implements TextWatcher {
    final WebClipFragment fragment;

    AddressTextWatcher(WebClipFragment fragment) {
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
        View root = fragment.getView();
        View refresh = root == null ? null : root.findViewById(R.id.btnRefresh);
        if (refresh != null) {
            refresh.setEnabled(s.toString().trim().length() > 0);
        }
    }
}
