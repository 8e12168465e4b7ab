/*
 * Discards every byte written to it, but the array writes still throw NullPointerException on a
 * null array.
 */
package com.google.io;

import com.google.common.base.Preconditions;

import java.io.OutputStream;

final class NullOutputStream extends OutputStream {
    public void write(byte[] b) {
        Preconditions.checkNotNull(b);
    }

    public void write(int b) {}

    public void write(byte[] b, int off, int len) {
        Preconditions.checkNotNull(b);
    }

    public String toString() {
        return "ByteStreams.nullOutputStream()";
    }
}
