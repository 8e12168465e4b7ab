/*
 * An InputStreamEntity whose writeTo copies its own instream field to the output in 262,144-byte
 * chunks and then flushes. The length given to the superclass is what the entity reports as its
 * content length.
 */
package com.belrazo.binder.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

class StreamingUploadEntity extends InputStreamEntity {
    final ByteArrayPostTask owner;
    final InputStream instream;

    StreamingUploadEntity(ByteArrayPostTask owner, InputStream inputStream, long length, InputStream instream) {
        super(inputStream, length);
        this.owner = owner;
        this.instream = instream;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream cannot be null");
        }

        byte[] buffer = new byte[256*1024];
        int len;
        try {
            while ((len = instream.read(buffer)) != -1) {
                outstream.write(buffer, 0, len);
            }
            outstream.flush();
        } finally{
            instream.close();
            outstream.close();
        }
    }
}
