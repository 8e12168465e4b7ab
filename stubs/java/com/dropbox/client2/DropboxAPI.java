/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), a sign-in service that no registry here
 * serves and that this build cannot reach: sessions never get linked, so the app sees Dropbox as
 * not signed in, and every call to the service fails with DropboxUnlinkedException.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Calls on the service for one session. */
public class DropboxAPI<SESS_T extends Session> {
    public enum ThumbSize {
        ICON_32x32, ICON_64x64, ICON_128x128, ICON_256x256
    }

    public enum ThumbFormat {
        JPEG, PNG
    }

    /** A file or folder of the account. */
    public static class Entry {
        public String rev;
        public boolean isDir;
        public String modified;
        public String path;
        public long bytes;
        public String icon;
        public List<Entry> contents = new ArrayList<Entry>();

        /** The last part of the path. */
        public String fileName() {
            if (path == null) {
                return null;
            }
            int slash = path.lastIndexOf('/');
            return slash == -1 ? path : path.substring(slash + 1);
        }
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** The entry at path (with its contents when list is set). */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        throw new DropboxUnlinkedException();
    }

    /** Writes the file at path to out. */
    public void getFile(String path, String rev, OutputStream out, ProgressListener listener) throws DropboxException {
        throw new DropboxUnlinkedException();
    }

    /** Writes a thumbnail of the image at path to out. */
    public void getThumbnail(String path, OutputStream out, ThumbSize size, ThumbFormat format,
            ProgressListener listener) throws DropboxException {
        throw new DropboxUnlinkedException();
    }
}
