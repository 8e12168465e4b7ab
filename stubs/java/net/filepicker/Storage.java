/*
 * Stand-in for the file-picker library that the local file browser screen extends (it came under
 * the short names net.a.a.*), which no registry here serves. Written from that screen's calls: a
 * fragment listing the device's shared storage, where folders open on tap, files are ticked on
 * tap, back goes up a folder, and every change of the ticked files is reported.
 */
package net.filepicker;

import android.os.Environment;

public final class Storage {
    private Storage() {
    }

    /** Whether shared storage is mounted and readable. */
    public static boolean isMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
