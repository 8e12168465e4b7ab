/*
 * Adapts the Dropbox API to the app's file browser DataProvider. search lists a folder's children,
 * converts them to browser entries and puts folders first. download and downloadThumbnail stream a
 * file or a small JPEG thumbnail to a local path. Dropbox failures become the browser's Result,
 * DownloadException or ThumbnailException, with authentication failures reported as INVALID_TOKEN.
 * File downloads report progress through one shared listener to the callback given to the most
 * recent download call.
 */
package com.belrazo.binder.apps.dropbox;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dropbox.client2.exception.DropboxServerException;
import com.belrazo.binder.apps.browser.DataProvider;
import com.belrazo.binder.apps.browser.DownloadCallback;
import com.belrazo.binder.apps.browser.DownloadException;
import com.belrazo.binder.apps.browser.Entry;
import com.belrazo.binder.apps.browser.Result;
import com.belrazo.binder.apps.browser.ThumbnailException;
import com.belrazo.binder.util.DateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DropboxProvider implements DataProvider {

    /**
     * Parses Dropbox modified dates; Locale.US lets English day and month names parse on devices
     * set to other locales.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    private com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession> api;

    /**
     * One listener serves all downloads and reads the callback field at each progress event.
     */
    private ProgressListener listener = new ProgressListener();

    private DownloadCallback callback = null;

    DropboxProvider(com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession> api) {
        this.api = api;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void release() {

    }

    @Override
    public ArrayList<Entry> search(String keyword, Object options) throws Result {
        if (api == null || keyword == null) {
            throw new Result("INVALID_PARAMETERS");
        }

        try {
            com.dropbox.client2.DropboxAPI.Entry metaEntry = api.metadata(keyword, 1_000, null, true, null);

            ArrayList<Entry> result = new ArrayList<Entry>();
            result.clear();
            for (com.dropbox.client2.DropboxAPI.Entry child : metaEntry.contents) {
                result.add(toEntry(child));
            }

            sortFoldersFirst(result);

            return result;
        } catch (com.dropbox.client2.exception.DropboxUnlinkedException e) {
            // A session that is no longer linked is reported as INVALID_TOKEN, like a 401 or 403
            // from the server; these specific catches come before the general DropboxException one
            // because they are its subclasses.
            throw new Result("INVALID_TOKEN");
        } catch (DropboxServerException e) {
            // e.error holds the HTTP status; any status other than 401 or 403 becomes a generic
            // Error.
            switch (e.error) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new Result("INVALID_TOKEN");
                default:
                    throw new Result("Error");
            }
        } catch (com.dropbox.client2.exception.DropboxException e) {
            throw new Result("Error");
        }
    }

    @Override
    public Mode getMode() {
        return Mode.Synchronous;
    }

    @Override
    public void download(Entry entry, String downloadPath, DownloadCallback callback, Bundle options) throws DownloadException {
        // The callback is stored before the checks, so even a rejected call replaces the callback
        // the progress listener reports to.
        this.callback = callback;
        if (api == null || entry == null || downloadPath == null) {
            throw new DownloadException("INVALID_PARAMETERS");
        }

        FileOutputStream stream = null;
        try {
            File file = new File(downloadPath);
            // FileOutputStream creates the file or truncates an existing one; a missing parent
            // folder gives FileNotFoundException.
            stream = new FileOutputStream(file);
            // getFile writes the content straight into the stream and reports progress through
            // listener; a null revision asks for the latest one.
            api.getFile(entry.path, null, stream, listener);
        } catch (com.dropbox.client2.exception.DropboxException e) {
            throw new DownloadException(e.getMessage());
        } catch (FileNotFoundException e) {
            throw new DownloadException(e.getMessage());
        } finally {
            // closeQuietly skips a null stream, so this also covers a failure while opening the
            // file, and it ignores errors on close.
            org.apache.commons.io.IOUtils.closeQuietly(stream);
        }
    }

    @Override
    public void downloadThumbnail(Entry entry, String downloadPath) throws ThumbnailException {
        if (api == null || entry == null || downloadPath == null) {
            throw new ThumbnailException("INVALID_PARAMETERS");
        }

        FileOutputStream stream = null;
        try {
            File file = new File(downloadPath);
            stream = new FileOutputStream(file);

            // Asks for a 32x32 JPEG thumbnail; the progress listener argument is null, so
            // thumbnail downloads report no progress.
            api.getThumbnail(
                    entry.path,
                    stream,
                    com.dropbox.client2.DropboxAPI.ThumbSize.ICON_32x32,
                    com.dropbox.client2.DropboxAPI.ThumbFormat.JPEG,
                    null);
        } catch (FileNotFoundException e) {
            throw new ThumbnailException(e.getMessage());
        } catch (com.dropbox.client2.exception.DropboxException e) {
            throw new ThumbnailException(e.getMessage());
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(stream);
        }
    }

    @Override
    public Mode getSyncMode() {
        return Mode.Synchronous;
    }

    /**
     * Moves folders to the front of the list, keeping their order.
     * @param entries entries to reorder
     */
    private void sortFoldersFirst(ArrayList<Entry> entries) {
        // first counts the folders placed so far and marks where the next folder goes.
        int first = 0;
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.folder) {
                if (i != first) {
                    // Inserting at first shifts the element at i to i + 1, which is then removed,
                    // so files keep their relative order too. Example: [a, D1, b, D2] becomes [D1,
                    // a, b, D2] and then [D1, D2, a, b].
                    entries.add(first, entries.get(i));
                    entries.remove(i + 1);
                }
                first++;
            }
        }

    }

    /**
     * Fills every browser field from the Dropbox entry: type and folder both come from isDir,
     * thumbnails are marked unavailable and every entry is selectable.
     */
    private Entry toEntry(com.dropbox.client2.DropboxAPI.Entry entry) {
        Entry kEntry = new Entry();
        kEntry.name = entry.fileName();
        if (entry.isDir) {
            kEntry.type = Entry.Type.ENTRY_FOLDER;
        } else {
            kEntry.type = Entry.Type.ENTRY_FILE;
        }
        kEntry.folder = entry.isDir;
        kEntry.modified = formatDate(entry.modified);
        kEntry.path = entry.path;
        kEntry.revision = entry.rev;
        kEntry.size = entry.bytes;
        kEntry.thumbnailable = false;
        kEntry.iconName = entry.icon;
        kEntry.selectable = true;
        return kEntry;
    }

    private String formatDate(String date) {
        // A null or empty date gives an empty string, and so does one that fails to parse below.
        if (TextUtils.isEmpty(date)) {
            return "";
        }

        String out = "";
        try {
            out = DateUtil.format(DATE_FORMAT.parse(date), "yyyy-MM-dd HH:mm");
        } catch (ParseException e) {
            // an unparsable date yields an empty string
        }

        return out;
    }

    private class ProgressListener extends com.dropbox.client2.ProgressListener {

        @Override
        public long progressInterval() {
            // Asks for progress events no more often than every 100 milliseconds.
            return 100l;
        }

        @Override
        public void onProgress(long progress, long total) {
            // Progress is dropped when no callback is set; callback is the enclosing provider's
            // field, set by download.
            if (callback != null) {
                callback.onProgress(progress, total);
            }
        }
    }
}
