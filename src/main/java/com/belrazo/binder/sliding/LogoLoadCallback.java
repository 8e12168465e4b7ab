/*
 * Receives the logo download result from HttpManager. For status 200 only, it posts the body to
 * the fragment's handler as a LogoUpdateTask, so loadLogo runs on that handler's thread. Redirect,
 * progress, completion and failure callbacks do nothing, so a failed download leaves the cached
 * logo showing.
 */
package com.belrazo.binder.sliding;

import com.belrazo.binder.http.HttpCallback;
import com.belrazo.binder.http.HttpManager;

import org.apache.http.HttpResponse;

class LogoLoadCallback implements HttpCallback {
    final LeftSlidingFragment fragment;

    LogoLoadCallback(LeftSlidingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(HttpManager httpManager, Object tag, String url, int statusCode, String reason, byte[] bytes) {
        // Any other status, such as 404, drops the body.
        if (statusCode == 200) {
            fragment.handler.post(new LogoUpdateTask(this, bytes));
        }
    }

    @Override
    public void onRedirect(HttpManager httpManager, Object tag, String url, HttpResponse httpResponse) {

    }

    @Override
    public void onProgress(HttpManager httpManager, Object tag, String url, long current, long total) {

    }

    @Override
    public void onComplete(HttpManager httpManager, Object tag, String url, int code) {

    }

    @Override
    public void onFailure(HttpManager httpManager, Object tag, String url, int code) {

    }
}
