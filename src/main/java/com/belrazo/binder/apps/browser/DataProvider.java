package com.belrazo.binder.apps.browser;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The file access of one cloud storage service for the file browser.
 */
public interface DataProvider {

    /**
     * Synchronous providers block the calling thread until the answer is there, so they are
     * called off the main thread.
     */
    enum Mode {
        Synchronous,
        Asynchronous
    }

    void init(Context context);

    void release();

    /**
     * The entries found under keyword, which is a folder path for a listing.
     */
    ArrayList<Entry> search(String keyword, Object options) throws Result;

    Mode getMode();

    void download(Entry entry, String downloadPath, DownloadCallback callback, Bundle options) throws DownloadException;

    void downloadThumbnail(Entry entry, String downloadPath) throws ThumbnailException;

    Mode getSyncMode();
}
