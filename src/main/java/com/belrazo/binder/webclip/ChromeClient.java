/*
 * Shows a loading indicator on the fragment's host activity while a page loads, and dismisses it
 * when progress reaches 100.
 */
package com.belrazo.binder.webclip;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belrazo.binder.widget.ProgressHud;

class ChromeClient extends WebChromeClient {

    final WebClipFragment fragment;

    ChromeClient(WebClipFragment frag) {
        fragment = frag;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress == 100) {
            ProgressHud.dismissLocked();
        } else {
            // Below 100 the indicator is shown only if it is not already showing, so repeated
            // progress updates add no second one.
            if(!ProgressHud.isShowing()){
                ProgressHud.showLoading(fragment.getHostActivity());
            }
        }
        super.onProgressChanged(view, newProgress);
    }
}
