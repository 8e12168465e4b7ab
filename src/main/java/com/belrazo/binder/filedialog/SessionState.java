/*
 * Process-wide singleton holding the file dialog's context: the current folder, binder and
 * session, their pending counterparts, and a callback target. A selection goes to the current
 * session through submitSelection, which passes the pending folder and binder along, or to the
 * callbacks through dispatchSelection; each does nothing while its target is null.
 */
package com.belrazo.binder.filedialog;

import com.belrazo.binder.board.BaseTodoManager;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageNode;

import java.util.List;

public class SessionState {
    private static SessionState instance = null;

    private PageNode currentFolder;
    private BoardState currentBinder;
    private PageNode pendingFolder;
    private BoardState pendingBinder;
    private BinderSession currentSession;
    private BinderSession pendingSession;
    private BaseTodoManager callbacks;

    private SessionState() {
    }

    /**
     * Creates the instance lazily under a class-level lock with a second check, so concurrent
     * first calls construct it once.
     */
    public static SessionState getInstance() {
        if (instance == null) {
            synchronized (SessionState.class) {
                if (instance == null) {
                    instance = new SessionState();
                }
            }
        }
        return instance;
    }

    public BoardState getCurrentBinder() {
        return currentBinder;
    }

    public void setCurrentBinder(BoardState binder) {
        this.currentBinder = binder;
    }

    public BinderSession getCurrentSession()
    {
        return currentSession;
    }

    public void setCurrentSession(BinderSession session)
    {
        this.currentSession = session;
    }

    public PageNode getCurrentFolder() {
        return currentFolder;
    }

    public void setCurrentFolder(PageNode folder) {
        this.currentFolder = folder;
    }

    /**
     * Clears every field; only the current session gets cleanup before being dropped, the pending
     * session is just released.
     */
    public void reset() {
        currentFolder = null;
        currentBinder = null;
        pendingFolder = null;
        pendingBinder = null;
        pendingSession = null;
        callbacks = null;
        if (currentSession != null) {
            currentSession.cleanup();
            currentSession = null;
        }
    }

    public void setPendingBinder(BoardState binder)
    {
        pendingBinder = binder;
    }

    public void setPendingFolder(PageNode folder)
    {
        pendingFolder = folder;
    }

    public BinderSession getPendingSession()
    {
        return pendingSession;
    }

    public void setPendingSession(BinderSession session)
    {
        pendingSession = session;
    }

    public void setCallbacks(BaseTodoManager callbacks) {this.callbacks = callbacks;}

    /**
     * The pending folder and binder travel with the items, so set them before submitting.
     */
    public void submitSelection(List<PageGroupItem> items) {
        if (currentSession != null) {
            currentSession.addRecords(items, pendingFolder, pendingBinder);
        }
    }

    public void dispatchSelection(List<PageGroupItem> items) {
        if (callbacks != null) {
            callbacks.addFiles(items);
        }
    }
}
