package com.belrazo.binder.engineui.desktopshare;

/**
 * Where and as whom a desktop share connects: the share server's URL, the authorization header,
 * the key of the shared page, the session cookie and whether this client presents.
 */
public class ConnectParams {
    public String url;
    public String authorization;
    public String pageKey;
    public String cookie;
    public boolean isPresenter;

    @Override
    public String toString() {
        // The authorization and cookie carry credentials and are left out.
        return "ConnectParams{url=" + url + ", pageKey=" + pageKey + ", isPresenter=" + isPresenter + "}";
    }
}
