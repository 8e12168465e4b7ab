/*
 * Handles the address field's editor action by loading the typed text in the fragment's web view
 * and hiding the soft keyboard.
 */
package com.belrazo.binder.webclip;

import android.view.KeyEvent;
import android.widget.TextView;

import com.belrazo.binder.util.AndroidUtils;

class AddressEditorListener implements TextView.OnEditorActionListener {

    final WebClipFragment fragment;

    AddressEditorListener(WebClipFragment frag) {
        fragment = frag;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String url = v.getText().toString();
        if (!url.toLowerCase().trim().startsWith("http")) {
            url = "http://" + url;
        }
        fragment.webView.loadUrl(url);
        AndroidUtils.hideSoftInput(v.getContext(), v);
        // Returning true marks the action as handled.
        return true;
    }
}
