package com.belrazo.binder.apps.agent;

/**
 * A presenter whose computer may be locked by a passcode.
 */
public interface PasscodeHandler {
    /**
     * True when the passcode is to be asked for: the computer is locked and no passcode still valid was applied.
     */
    boolean isPasscodeVerified();

    /**
     * Asks for the passcode again.
     */
    void retry();
}
