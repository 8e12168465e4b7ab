/*
 * Wraps a File as a ByteSource that opens a new FileInputStream on each openStream call. hash
 * digests a file's whole contents through ByteSource.hash, which copies the stream into a hasher
 * and closes it afterwards.
 */
package com.google.io;

import com.google.common.base.Preconditions;
import com.google.common.collect.TreeTraverser;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;

import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class Files {
    private static final TreeTraverser<File> fileTreeTraverser = new FileTreeTraverser();

    public static ByteSource asByteSource(File file) {
        return new FileByteSource(file);
    }

    private static final class FileByteSource extends ByteSource {
        private final File file;

        private FileByteSource(File file) {
            // A null file fails here, at construction, rather than later when a stream is opened.
            this.file = Preconditions.checkNotNull(file);
        }

        public FileInputStream openFileStream() throws FileNotFoundException {
            return new FileInputStream(this.file);
        }

        public InputStream openStream() throws FileNotFoundException {
            return openFileStream();
        }

        public String toString() {
            return "Files.asByteSource(" + this.file + ")";
        }
    }

    /**
     * A missing file surfaces as FileNotFoundException from openStream, which copyTo rethrows as
     * an IOException.
     */
    public static HashCode hash(File file, HashFunction params) throws IOException {
        return asByteSource(file).hash(params);
    }
}
