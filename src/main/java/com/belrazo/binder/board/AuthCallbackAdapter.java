package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

/**
 * Forwards the AuthService results to the caller's AuthCallback on the main thread. The callback
 * is read when the result is posted and again when it runs, so setCallback(null) also drops
 * results already posted.
 */
class AuthCallbackAdapter implements AuthCallback {
    private volatile AuthCallback callback;

    AuthCallbackAdapter(AuthCallback callback) {
        this.callback = callback;
    }

    void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onTokenReceived(final String token, final String openId, final long expiresIn) {
        if (callback != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    AuthCallback target = callback;
                    if (target != null) target.onTokenReceived(token, openId, expiresIn);
                }
            });
        }
    }

    @Override
    public void onAccessTokenFailed(final int code, final String message) {
        if (callback != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    AuthCallback target = callback;
                    if (target != null) target.onAccessTokenFailed(code, message);
                }
            });
        }
    }

    @Override
    public void onLoginFailed(final int code, final String message) {
        if (callback != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    AuthCallback target = callback;
                    if (target != null) target.onLoginFailed(code, message);
                }
            });
        }
    }

    @Override
    public void onRegisterFailed(final int code, final String message) {
        if (callback != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    AuthCallback target = callback;
                    if (target != null) target.onRegisterFailed(code, message);
                }
            });
        }
    }

    @Override
    public void onLoginSucceeded() {
        if (callback != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    AuthCallback target = callback;
                    if (target != null) target.onLoginSucceeded();
                }
            });
        }
    }

    @Override
    public void onRegisterSucceeded() {
        if (callback != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    AuthCallback target = callback;
                    if (target != null) target.onRegisterSucceeded();
                }
            });
        }
    }

    @Override
    public void onUpgradeRequired() {
        if (callback != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    AuthCallback target = callback;
                    if (target != null) target.onUpgradeRequired();
                }
            });
        }
    }

    @Override
    public void onSsoOptionsLoaded(final Member sso) {
        if (callback != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    AuthCallback target = callback;
                    if (target != null) target.onSsoOptionsLoaded(sso);
                }
            });
        }
    }

    @Override
    public void onSsoOptionsFailed(final int code, final String message) {
        if (callback != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    AuthCallback target = callback;
                    if (target != null) target.onSsoOptionsFailed(code, message);
                }
            });
        }
    }
}
