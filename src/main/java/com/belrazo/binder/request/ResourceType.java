package com.belrazo.binder.request;

/**
 * What a resource Request does: download a file, or upload one (queued, at once, or as a
 * multipart form).
 */
public enum ResourceType {
    RESOURCE_DOWNLOAD,
    RESOURCE_UPLOAD,
    RESOURCE_UPLOAD_IMMEDIATELY,
    RESOURCE_UPLOAD_MULTIPART
}
