/*
 * Downloads a URL into a local file. run opens the target path through LocalFileStore, has
 * HttpManager stream the GET response into it, then closes the stream. If the file can't be
 * opened, the callback gets onFailure with status 400 and no request is sent.
 */
package com.belrazo.binder.http;

import java.io.OutputStream;

import org.apache.http.client.methods.HttpGet;

import com.belrazo.binder.storage.LocalFileStore;

class DownloadTask implements Runnable {

    String url;
    String cookie;
    String path;
    HttpCallback listener;
    Object tag;
    HttpManager client;

    DownloadTask(HttpManager client, String url, String cookie, String path, HttpCallback listener, Object tag) {
        this.client = client;
        this.url = url;
        this.cookie = cookie;
        this.path = path;
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    public void run() {
        HttpManager.LOGGER.debug("url=" + url);
        HttpGet httpget = new HttpGet(url);
        // The Accept header is added only together with a cookie; without a cookie the GET goes
        // out with no extra headers.
        if (cookie != null) {
            httpget.addHeader("cookie", cookie);
            httpget.addHeader("Accept", "application/x-protobuf");
        }

        OutputStream os = LocalFileStore.openOutputStream(this.path);
        if (os != null) {
            client.executeGetToStream(httpget, os, listener, tag);
            // Closing happens after executeGetToStream returns; a failure to close is only logged
            // and never reaches the callback.
            try {
                os.close();
            } catch (Exception e) { // NOSONAR
                HttpManager.LOGGER.error(e.getMessage());
            }
        } else {
            HttpManager.LOGGER.error("local output stream is null");
            if (listener != null) {
                listener.onFailure(client, tag, null, 400);
            }
        }
    }
}
