/*
 * Scan-completion callback for MediaUtil.scanMediaFile. It only makes a debug call on MediaUtil's
 * shared logger with TAG and the scanned path.
 */
package com.belrazo.binder.util;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    @Override
    public void onScanCompleted(String path, Uri uri) {
        MediaUtil.log.debug(MediaUtil.TAG, "onScanCompleted path=" + path);
    }

}
