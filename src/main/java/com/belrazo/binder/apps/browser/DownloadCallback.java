package com.belrazo.binder.apps.browser;

/**
 * Progress of a download, in bytes.
 */
public interface DownloadCallback {
    void onProgress(long progress, long total);
}
