package com.belrazo.binder.apps.browser;

/**
 * A failed download; the message says why.
 */
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
