/*
 * Abstract source of bytes whose subclasses supply openStream. copyTo opens a fresh stream, copies
 * all of it to the caller's stream and closes the source through a Closer. hash routes that same
 * copy into a hasher.
 */
package com.google.io;

import com.google.common.base.Preconditions;
import com.google.common.hash.Funnels;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ByteSource {
    public long copyTo(OutputStream output) throws IOException {
        Preconditions.checkNotNull(output);
        Closer closer = Closer.create();
        try {
            // The opened stream is registered, so closer.close in finally shuts it even when the
            // copy fails; the output stream stays open.
            return ByteStreams.copy(closer.register(openStream()), output);
        } catch (Throwable e) {
            // rethrow records the failure so a later close error is suppressed under it;
            // IOException and unchecked throwables pass through as they are.
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
    }

    /**
     * The whole source is streamed into the hasher, so its contents are never held in memory at
     * once.
     */
    public HashCode hash(HashFunction params) throws IOException {
        Hasher result = params.newHasher();
        copyTo(Funnels.asOutputStream(result));
        return result.hash();
    }

    public abstract InputStream openStream() throws FileNotFoundException;

    private static final int buffer_size = 0x1000;
    private static final byte[] buffer = new byte[buffer_size];
}
