package com.google.io;

import com.google.common.collect.TreeTraverser;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Package-private constructor, so instances are created only inside this package.
 */
final class FileTreeTraverser extends TreeTraverser<File> {
    FileTreeTraverser() {}

    /**
     * A directory's entries; nothing for a file or a directory that can't be listed.
     */
    @Override
    public Iterable<File> children(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                return Collections.unmodifiableList(Arrays.asList(files));
            }
        }
        return Collections.emptyList();
    }

    public String toString() {
        return "Files.fileTreeTraverser()";
    }
}
