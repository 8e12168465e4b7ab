package com.belrazo.binder.search;

import com.belrazo.binder.board.BinderSession;

/**
 * Hands the search screen's binder session to the result pages it opens (favorites, pins,
 * mentions). The search activity sets it; a page clears it when the user leaves.
 */
public class SearchSessionHolder {
    private static SearchSessionHolder instance;

    private BinderSession session;

    public static synchronized SearchSessionHolder getInstance() {
        if (instance == null) {
            instance = new SearchSessionHolder();
        }
        return instance;
    }

    private SearchSessionHolder() {
    }

    public BinderSession getSession() {
        return session;
    }

    public void setSession(BinderSession session) {
        this.session = session;
    }

    public void clear() {
        session = null;
    }
}
