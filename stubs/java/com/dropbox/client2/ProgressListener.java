/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), a sign-in service that no registry here
 * serves and that this build cannot reach: sessions never get linked, so the app sees Dropbox as
 * not signed in, and every call to the service fails with DropboxUnlinkedException.
 */
package com.dropbox.client2;

/** Hears the progress of a transfer. */
public abstract class ProgressListener {
    /** How often, in milliseconds, progress is reported. */
    public long progressInterval() {
        return 500;
    }

    public abstract void onProgress(long bytes, long total);
}
