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
     * A directory's entries; a plain file, or a directory that can't be listed, has none.
     */
    @Override
    public Iterable<File> children(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                return Collections.unmodifiableList(Arrays.asList(files));
            }
        }
        return Collections.<File>emptyList();
    }

    public String toString() {
        return "Files.fileTreeTraverser()";
    }
}
