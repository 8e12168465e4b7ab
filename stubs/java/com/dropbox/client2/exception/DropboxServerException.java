/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), a sign-in service that no registry here
 * serves and that this build cannot reach: sessions never get linked, so the app sees Dropbox as
 * not signed in, and every call to the service fails with DropboxUnlinkedException.
 */
package com.dropbox.client2.exception;

/** The service answered with an HTTP error; error is its status code. */
public class DropboxServerException extends DropboxException {
    public final int error;

    public DropboxServerException(int error, String message) {
        super(message);
        this.error = error;
    }
}
