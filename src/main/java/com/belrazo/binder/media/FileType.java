package com.belrazo.binder.media;

/**
 * URI schemes of local media. wrap turns a path into a URI string of the scheme, e.g.
 * FILE.wrap("/sdcard/a.png") is "file:///sdcard/a.png"; a string that already has the scheme is
 * returned as it is.
 */
public enum FileType {
    FILE("file");

    private final String prefix;

    FileType(String scheme) {
        this.prefix = scheme + "://";
    }

    public String wrap(String path) {
        if (path == null) {
            return null;
        }
        return path.startsWith(prefix) ? path : prefix + path;
    }
}
