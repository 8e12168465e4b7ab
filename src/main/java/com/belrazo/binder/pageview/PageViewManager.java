/*
 * Keeps the page view's shared state in one lazily created, process-wide instance: the page set,
 * the current and selected pages, and a board state. The setters only store values. Clearing the
 * session with setSession(null), or calling reset, also releases and drops the cached
 * BinderSession.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;

public class PageViewManager {

    private static PageViewManager instance;
    private PageNode pageSet;
    private PageItem currentPage;
    private PageItem selectedPage;
    private BinderSession cachedSession;
    private BoardState binderSession;

    private PageViewManager() {}

    /**
     * Uses double-checked creation. The outer null test skips the lock once the instance exists,
     * and the inner test stops two threads that both saw null from each creating one.
     */
    public static PageViewManager getInstance() {
        if (instance == null) {
            synchronized (PageViewManager.class) {
                if (instance == null) {
                    instance = new PageViewManager();
                }
            }
        }
        return instance;
    }

    public PageItem getCurrentPage() {
        return this.currentPage;
    }

    public void setCurrentPage(PageItem currentPage) {
        this.currentPage = currentPage;
    }

    public BoardState getSession() {
        return this.binderSession;
    }

    public void setSession(BoardState session) {
        this.binderSession = session;
        // Only a null session releases the cached session. Replacing one session with another
        // keeps it.
        if (session == null) {
            if (this.cachedSession != null) {
                this.cachedSession.release();
                this.cachedSession = null;
            }
        }
    }

    public PageNode getPageSet() {
        return this.pageSet;
    }

    public void setPageSet(PageNode pageSet) {
        this.pageSet = pageSet;
    }

    public PageItem getSelectedPage() {
        return this.selectedPage;
    }

    public void setSelectedPage(PageItem selectedPage) {
        this.selectedPage = selectedPage;
    }

    /**
     * Clears all four state fields and also releases the cached session, the same way
     * setSession(null) does.
     */
    public void reset() {
        this.pageSet = null;
        this.binderSession = null;
        this.currentPage = null;
        this.selectedPage = null;
        if (this.cachedSession != null) {
            this.cachedSession.release();
            this.cachedSession = null;
        }
    }
}
