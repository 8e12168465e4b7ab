package com.belrazo.binder.board;

/**
 * Events of one live page (BinderPage): its elements, its comments and their resources, uploads
 * and downloads, and errors. MainThreadSessionListener forwards them to the main thread.
 */
public interface BoardPageListener {
    void onPageUpdated();

    void onPageStatusChanged(int status);

    void onElementAdded(PageElement element);

    void onElementRemoved(PageElement element);

    void onElementChanged(PageElement element);

    void onResourceAdded(CommentResource res);

    void onResourceRemoved(CommentResource res);

    void onResourceChanged(CommentResource res);

    void onReset();

    void onPublicUrlReady(String uid, String url, CommentResource res);

    void onPublicUrlFailed(int status, String errorMessage, CommentResource res);

    void onUploadProgress(PageItem page, long bytes, long totalBytes);

    void onDownloadProgress(Object resource, long bytes, long totalBytes);

    void onError(int status, String errorMessage);

    void onLoadStart();

    void onLoadEnd();

    void onFailed(int status, String errorMessage);
}
