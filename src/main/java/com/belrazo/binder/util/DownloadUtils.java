package com.belrazo.binder.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.belrazo.binder.board.BoardPage;
import com.belrazo.jhk.R;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads files of a binder into the device's Downloads folder through the system download
 * manager.
 */
public class DownloadUtils {
    private static final Logger LOG = LoggerFactory.getLogger(DownloadUtils.class);

    private DownloadUtils() {
    }

    /**
     * Queues the download of the file's link under its name. Returns the download id, or -1 when
     * there is no file or link or the download manager is not available (a toast says so).
     */
    public static long downloadAttachment(Context context, BoardPage file) {
        if (context == null || file == null) {
            return -1;
        }
        URI uri = file.getUri();
        if (uri == null) {
            LOG.error("downloadAttachment(), no link for " + file.getResourceName());
            return -1;
        }
        if (!UiUtils.isDownloadsEnabled(context)) {
            UiUtils.showToast(context, R.string.Error);
            return -1;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return -1;
        }
        String name = file.getResourceName();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri.toString()));
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if (name != null && name.length() > 0) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, TextUtil.toSafeFileName(name));
        }
        return manager.enqueue(request);
    }
}
