package com.belrazo.binder.apps.agent;

/**
 * A presenter whose computer may be locked by a passcode.
 */
public interface PasscodeHandler {
    /**
     * True when the computer may be browsed now, with no passcode or with one already accepted.
     */
    boolean isPasscodeVerified();

    /**
     * Asks for the passcode again.
     */
    void retry();
}
