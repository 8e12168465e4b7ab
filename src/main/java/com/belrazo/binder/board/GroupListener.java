/*
 * Callback set for a group view: entry lifecycle (loaded, opened, closed, committed), whole-group
 * clear and sync, and member add, remove, update and select events. It also covers board add,
 * remove and update events, and five request outcomes that each pass a code and message.
 * EmptyGroupListener implements all of them as no-ops.
 */
package com.belrazo.binder.board;

public abstract interface GroupListener
{

    public abstract void onEntryLoaded();

    public abstract void onEntryOpened();

    public abstract void onEntryClosed();

    public abstract void onEntryCommitted();

    public abstract void onGroupCleared();

    public abstract void onGroupSynced();

    public abstract void onMemberAdded(MemberEntry member);

    public abstract void onMemberRemoved(MemberEntry member);

    public abstract void onMemberUpdated(MemberEntry member);

    public abstract void onMemberSelected(MemberEntry member);

    public abstract void onBoardAdded(BoardState boardState);

    public abstract void onBoardRemoved(BoardState boardState);

    public abstract void onBoardUpdated(BoardState boardState);

    public abstract void onRequestFailed(int code, String message);

    public abstract void onRequestRejected(int code, String message);

    public abstract void onRequestAborted(int code, String message);

    public abstract void onRequestError(int code, String message);

    public abstract void onRequestTimeout(int code, String message);
}
