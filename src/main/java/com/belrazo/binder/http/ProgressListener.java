/*
 * Receives the running count of bytes written so far in an upload.
 */
package com.belrazo.binder.http;

interface ProgressListener {

    void onProgress(long num);

}
