/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), a sign-in service that no registry here
 * serves and that this build cannot reach: sessions never get linked, so the app sees Dropbox as
 * not signed in, and every call to the service fails with DropboxUnlinkedException.
 */
package com.dropbox.client2.exception;

/** The session is not linked to an account. */
public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException() {
        super("Dropbox session is not linked");
    }
}
