package com.belrazo.binder.apps.browser;

/**
 * A failed thumbnail download; the message says why.
 */
public class ThumbnailException extends Exception {
    public ThumbnailException(String message) {
        super(message);
    }
}
