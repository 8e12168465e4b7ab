/*
 * Stand-in for the file-picker library that the local file browser screen extends (it came under
 * the short names net.a.a.*), which no registry here serves. Written from that screen's calls: a
 * fragment listing the device's shared storage, where folders open on tap, files are ticked on
 * tap, back goes up a folder, and every change of the ticked files is reported.
 */
package net.filepicker;

import java.io.File;

/** One file or folder in the list. */
public class PickedFile {
    public final File file;
    /** The absolute path. */
    public final String path;

    public PickedFile(File file) {
        this.file = file;
        this.path = file.getAbsolutePath();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public String toString() {
        return file.isDirectory() ? file.getName() + "/" : file.getName();
    }
}
