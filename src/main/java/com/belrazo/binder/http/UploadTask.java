/*
 * Runnable that posts one local file's bytes as the raw request body and reports through
 * HttpCallback. When the target is a Request, the file's MD5 hex digest is stored as its file name
 * before sending, and the cookie header is sent only if that Request is active. If openInputStream
 * returns null or the size is 0, no request is made and onFailure receives 400. The stream opened
 * here is closed at the end of run on either branch.
 */
package com.belrazo.binder.http;

import com.belrazo.binder.request.Request;
import com.belrazo.binder.storage.LocalFileStore;
import com.belrazo.binder.util.CryptoUtils;
import com.belrazo.binder.util.MimeTypes;

import java.io.InputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

class UploadTask implements Runnable {
    final HttpManager manager;
    final Object callbackTarget;
    final String filePath;
    final HttpCallback callback;
    final String requestUrl;
    final String cookie;

    UploadTask(HttpManager manager, Object target, String filePath, HttpCallback callback, String requestUrl, String cookie) {
        this.manager = manager;
        this.callbackTarget = target;
        this.filePath = filePath;
        this.callback = callback;
        this.requestUrl = requestUrl;
        this.cookie = cookie;
    }

    public void run() {
        InputStream is = null;
        // change file name to md5
        if (callbackTarget instanceof Request) {
            byte[] md5bytes = CryptoUtils.computeFileMd5(filePath);
            String md5string = CryptoUtils.toHexString(md5bytes);
            ((Request)callbackTarget).setFileName(md5string);
        }
        is = LocalFileStore.openInputStream(filePath);
        long length = LocalFileStore.fileSize(filePath);
        long slength = length;
        String contentType = MimeTypes.getMimeType(filePath);
        if (is != null && length != 0) {
            // The same stream serves as both the superclass stream and the source that writeTo
            // reads; length becomes the declared content length, and slength becomes the progress
            // total.
            InputStreamEntity isEntity = new ProgressInputStreamEntity(this, is, length, slength, is);
            isEntity.setContentType(contentType);

            HttpManager.LOGGER.debug("url=" + requestUrl);
            HttpPost httpPost = new HttpPost(requestUrl);
            boolean isActive = true;

            if (callbackTarget instanceof Request) {
                isActive = ((Request) callbackTarget).isActive();
            }
            if (cookie != null && isActive) {
                httpPost.addHeader("cookie", cookie);
            }

            httpPost.setEntity(isEntity);
            // expect a protobuf response
            httpPost.addHeader("Accept", "application/x-protobuf");
            // executePost runs synchronously on this worker thread, so the file stream stays open
            // until the response has been handled and is closed below.
            manager.executePost(httpPost, callback, callbackTarget);
        } else {
            HttpManager.LOGGER.error("local input stream is " + is + ", length=" + length);
            if (callback != null) {
                callback.onFailure(manager, callbackTarget, null, 400);
            }
        }

        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                HttpManager.LOGGER.error(e.getMessage());
            }
        }
    }
}
