package com.belrazo.binder;

import com.belrazo.binder.sdk.PublicLinkListener;

/**
 * Hooks an app that embeds the binder registers. With no public link listener, the binder shares
 * public links itself.
 */
public class BinderSdk {

    private static final BinderSdk INSTANCE = new BinderSdk();

    private volatile PublicLinkListener publicLinkListener;

    private BinderSdk() {
    }

    public static BinderSdk getInstance() {
        return INSTANCE;
    }

    public PublicLinkListener getPublicLinkListener() {
        return publicLinkListener;
    }

    /**
     * Registers the listener that takes public links; null hands them back to the binder.
     */
    public void setPublicLinkListener(PublicLinkListener listener) {
        publicLinkListener = listener;
    }
}
