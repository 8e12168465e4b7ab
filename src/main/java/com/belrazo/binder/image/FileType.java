package com.belrazo.binder.image;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Kinds of image source, with the URL scheme each is loaded by.
 */
public enum FileType {
    /** A file on the device. */
    FILE("file://");

    private final String scheme;

    FileType(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * The URL to load this path by: a path (from "/") gets the scheme put in front, also where it
     * holds "://" (a cached file is named by its address); what already names a scheme (file://,
     * http://, content://...) is returned as it is. No path (null or empty) gives null.
     */
    public String wrap(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        if (!uri.startsWith("/") && (uri.contains("://") || uri.startsWith("content:"))) {
            return uri;
        }
        return scheme + uri;
    }

    /** The URL of the file at this path. */
    public String toUrl(String path) {
        return wrap(path);
    }

    /** The URI of the file at this path. */
    public Uri toUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (!path.startsWith("/") && (path.contains("://") || path.startsWith("content:"))) {
            return Uri.parse(path);
        }
        return Uri.fromFile(new File(path));
    }
}
