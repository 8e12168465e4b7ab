/*
 * Copies an input stream to an output stream in 4096-byte chunks until end of stream and returns
 * the byte count; neither stream is closed.
 */
package com.google.io;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteStreams {
    private static final OutputStream nullOutputStream = new NullOutputStream();

    public static long copy(InputStream from, OutputStream to) throws IOException {
        Preconditions.checkNotNull(from);
        Preconditions.checkNotNull(to);
        byte[] buf = new byte[0x1000];
        long total = 0L;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                return total;
            }
            to.write(buf, 0, r);
            // A long count keeps copies larger than 2 GiB from overflowing.
            total += r;
        }
    }
}
