package com.belrazo.binder.sdk;

/**
 * Receives the public view link of a binder file, for an app that embeds the binder and shares
 * links itself.
 */
public interface PublicLinkListener {
    void onSuccess(String url, String extra);

    void onFailure(int errorCode, String message);
}
