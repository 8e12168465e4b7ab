/*
 * Callbacks through which HttpManager reports a request's outcome: body bytes and content type on
 * success, failure codes, progress counts, redirects, and the end of a streamed download.
 */
package com.belrazo.binder.http;

import org.apache.http.HttpResponse;

public interface HttpCallback {
    void onSuccess(HttpManager manager, Object target, String hostname, int statusCode, String contentType, byte[] response);
    void onFailure(HttpManager manager, Object target, String hostname, int rc);
    void onProgress(HttpManager manager, Object target, String hostname, long progress, long total);
    void onRedirect(HttpManager manager, Object target, String location, HttpResponse response);
    void onComplete(HttpManager manager, Object target, String hostname, int statusCode);
}
