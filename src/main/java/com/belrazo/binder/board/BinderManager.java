package com.belrazo.binder.board;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user is on across screens: the binder being viewed (current), the folder open in it,
 * the binder last activated from the list, the binder picked as a target, the todo or feed to
 * show when the binder opens, and the files shared into the app that wait for a binder. Not to be
 * confused with com.belrazo.binder.BinderManager, the session.
 */
public class BinderManager {

    private static final BinderManager INSTANCE = new BinderManager();

    private BoardState currentBinder;
    private PageNode currentFolder;
    private BoardState activeBoard;
    private long activeTime;
    private BoardState pickedBinder;
    private long feedSequence;
    private long targetTodoSequence;
    private final List<Uri> pendingShares = new ArrayList<Uri>();

    private BinderManager() {
    }

    public static BinderManager getInstance() {
        return INSTANCE;
    }

    public synchronized BoardState getCurrentBinder() {
        return currentBinder;
    }

    /**
     * Opening another binder closes the folder of the previous one.
     */
    public synchronized void setCurrentBinder(BoardState binder) {
        if (binder == null || currentBinder == null || !binder.isSameBoard(currentBinder)) {
            currentFolder = null;
        }
        currentBinder = binder;
    }

    public synchronized BoardState getCurrentBoard() {
        return getCurrentBinder();
    }

    public synchronized void setCurrentBoard(BoardState board) {
        setCurrentBinder(board);
    }

    public synchronized void clearCurrentBoard() {
        currentBinder = null;
        currentFolder = null;
    }

    /**
     * The folder open in the current binder; null for its top level.
     */
    public synchronized PageNode getCurrentFolder() {
        return currentFolder;
    }

    public synchronized void setCurrentNode(PageNode folder) {
        currentFolder = folder;
    }

    /**
     * The binder last activated from the binder list.
     */
    public synchronized BoardState getUserBoard() {
        return activeBoard;
    }

    public synchronized void setActiveBoard(BoardState board) {
        activeBoard = board;
    }

    /**
     * When the current binder was last active; 0 resets it.
     */
    public synchronized void setActiveTime(long time) {
        activeTime = time;
    }

    public synchronized BoardState getPickedBinder() {
        return pickedBinder;
    }

    public synchronized void setSelectedBinder(BoardState binder) {
        pickedBinder = binder;
    }

    /**
     * The feed to scroll to when the binder opens.
     */
    public synchronized void setFeedSequence(long sequence) {
        feedSequence = sequence;
    }

    public synchronized long getTargetTodoSequence() {
        return targetTodoSequence;
    }

    /**
     * The todo to open when the binder opens; 0 for none.
     */
    public synchronized void setTargetTodoSequence(long sequence) {
        targetTodoSequence = sequence;
    }

    /**
     * Files shared into the app, kept until a binder takes them.
     */
    public synchronized void addPendingShares(List<Uri> uris) {
        if (uris != null) {
            pendingShares.addAll(uris);
        }
    }

    /**
     * Hands the files shared into the app to the binder that takes them, and forgets them.
     */
    public synchronized List<Uri> takePendingShares() {
        List<Uri> taken = new ArrayList<Uri>(pendingShares);
        pendingShares.clear();
        return taken;
    }

    /**
     * Replaces the pending shares with uris.
     */
    public synchronized void setSharedUris(List<Uri> uris) {
        pendingShares.clear();
        addPendingShares(uris);
    }
}
