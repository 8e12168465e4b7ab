/*
 * Forwards byte counts from MultipartFormEntity to the owning task's callback, pairing each count
 * with the entity's total content length.
 */
package com.belrazo.binder.http;

import org.apache.http.entity.mime.HttpMultipartMode;

class ProgressMultipartEntity extends MultipartFormEntity {
    final MultipartPostTask task;

    ProgressMultipartEntity(MultipartPostTask task, HttpMultipartMode mode) {
        super(mode);
        this.task = task;
    }

    @Override
    public void onProgress(long transferred) {
        // The total is asked for on every report; the callback gets the task's client and tag with
        // a null third argument.
        long total = getContentLength();
        HttpManager.LOGGER.debug("http post multipart on progress, " + transferred + " of " + total);
        if (task.listener != null) {
            task.listener.onProgress(task.client, task.tag, null, transferred, total);
        }
    }
}
