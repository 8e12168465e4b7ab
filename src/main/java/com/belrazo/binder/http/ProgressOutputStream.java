/*
 * Counts the bytes passing through to the wrapped stream and reports the running total after each
 * write.
 */
package com.belrazo.binder.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends FilterOutputStream {
    private final ProgressListener listener;
    private long bytesWritten;

    public ProgressOutputStream(OutputStream out, ProgressListener listener) {
        super(out);
        this.listener = listener;
        this.bytesWritten = 0L;
    }

    /**
     * Overriding the bulk write keeps it to one report per chunk, where FilterOutputStream would
     * otherwise go byte by byte. Writes of 100 and then 50 bytes report 100, then 150.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        bytesWritten += len;
        listener.onProgress(bytesWritten);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        bytesWritten++;
        listener.onProgress(bytesWritten);
    }
}
