/*
 * Keeps the fragment's address field in step with the web view's URL when a page starts and when
 * it finishes loading.
 */
package com.belrazo.binder.webclip;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.preference.AppPreferences;
import com.belrazo.binder.util.AndroidUtils;

class PageClient extends WebViewClient {

    final WebClipFragment fragment;

    PageClient(WebClipFragment frag) {
        fragment = frag;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // On finish it also hides the keyboard and stores the loaded URL under WEBCLIP_LAST_URL.
        // WebClipFragment.onCreateView reads that key back to reopen the last page.
        fragment.addressField.setText(fragment.webView.getUrl());
        AndroidUtils.hideSoftInput(fragment.addressField.getContext(), fragment.addressField);
        // Save the latest URL
        AppPreferences.putString("WEBCLIP_LAST_URL", url);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        fragment.addressField.setText(fragment.webView.getUrl());
        super.onPageStarted(view, url, favicon);
    }
}
