package com.google.io;

import com.google.common.collect.TreeTraverser;

import java.io.File;

/**
 * Package-private constructor, so instances are created only inside this package.
 */
final class FileTreeTraverser extends TreeTraverser<File> {
    FileTreeTraverser() {}

    public String toString() {
        return "Files.fileTreeTraverser()";
    }
}
