/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), a sign-in service that no registry here
 * serves and that this build cannot reach: sessions never get linked, so the app sees Dropbox as
 * not signed in, and every call to the service fails with DropboxUnlinkedException.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.widget.Toast;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/** A session that signs in through the service's app or web page; here it never gets linked. */
public class AndroidAuthSession implements Session {
    private final AppKeyPair appKeyPair;
    private final AccessType accessType;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this.appKeyPair = appKeyPair;
        this.accessType = accessType;
    }

    /** Sign-in can't be offered in this build: says so, and the session stays unlinked. */
    public void startAuthentication(Context context) {
        Toast.makeText(context, "Dropbox sign-in is not available", Toast.LENGTH_LONG).show();
    }

    /** Whether a sign-in just finished successfully: never, here. */
    public boolean authenticationSuccessful() {
        return false;
    }

    /** Completes a successful sign-in; with none there is nothing to complete. */
    public void finishAuthentication() {
        throw new IllegalStateException("No Dropbox sign-in to finish");
    }

    /** The access token of a linked session; there is none. */
    public String getAccessToken() {
        throw new IllegalStateException("Dropbox session is not linked");
    }

    @Override
    public boolean isLinked() {
        return false;
    }

    @Override
    public void unlink() {
    }
}
