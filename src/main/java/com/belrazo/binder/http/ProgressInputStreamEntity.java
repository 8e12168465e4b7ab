/*
 * Request entity that streams an upload source to the connection and reports progress to the
 * owning UploadTask's callback. writeTo copies the source in 256 KiB chunks and reports the bytes
 * sent so far against totalLength. The length passed to the superclass is the entity's declared
 * length.
 */
package com.belrazo.binder.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

class ProgressInputStreamEntity extends InputStreamEntity {
    final UploadTask task;
    final long totalLength;
    final InputStream source;

    ProgressInputStreamEntity(UploadTask task, InputStream instream, long length, long totalLength, InputStream source) {
        super(instream, length);
        this.task = task;
        this.totalLength = totalLength;
        this.source = source;
    }

    public void writeTo(OutputStream outStream) throws IOException {
        if (outStream == null) {
            throw new IllegalArgumentException("Output stream cannot be null");
        }
        long current = 0;
        long total = totalLength;
        byte[] tmp = new byte[262144];
        int l;
        try {
            while ((l = source.read(tmp)) != -1) {
                outStream.write(tmp, 0, l);
                current += l;
                HttpManager.LOGGER.debug("http post on progress, " + current + " of " + total);
                if (task.callback != null) {
                    task.callback.onProgress(task.manager, task.callbackTarget, null, current, total);
                }
            }
            outStream.flush();
        } finally {
            // The connection's output stream is closed even when a read or write throws.
            outStream.close();
        }
    }
}
