/*
 * A process-wide holder, created on the first getInstance call, for the binder, the session and
 * the folder the page picker is showing. SelectPageFragment reads the binder and session when its
 * activity is created and writes the folder on each listing.
 */
package com.belrazo.binder.filedialog;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.PageNode;

public class SelectionHolder {
    private static SelectionHolder instance;
    private BoardState binder;
    private BinderSession repository;
    /**
     * Null stands for the binder's top level: the picker lists it with a null node, and its left
     * button at null leaves the fragment.
     */
    private PageNode folder;

    public static SelectionHolder getInstance() {
        if (instance == null) {
            synchronized (SelectionHolder.class) {
                if (instance == null) {
                    instance = new SelectionHolder();
                }
            }
        }
        return instance;
    }

    private SelectionHolder() {
    }

    public BoardState getBinder() {
        return this.binder;
    }

    public void setBinder(BoardState binder) {
        this.binder = binder;
    }

    public BinderSession getRepository() {
        return this.repository;
    }

    public void setRepository(BinderSession repository) {
        this.repository = repository;
    }

    public PageNode getFolder() {
        return this.folder;
    }

    public void setFolder(PageNode folder) {
        this.folder = folder;
    }
}
