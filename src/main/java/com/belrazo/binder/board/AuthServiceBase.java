/*
 * Declares the authentication operations AuthService implements: login, token verification and
 * registration with int results, and setting the callback.
 */
package com.belrazo.binder.board;

public abstract class AuthServiceBase extends BaseGroupHelper {
    public abstract int login(String email, String password);

    public abstract int verifyAccessToken(String token, String deviceId);

    public abstract int register(String email, String firstName, String lastName, String password, String deviceId);

    public abstract void setCallback(AuthCallback x);
}
