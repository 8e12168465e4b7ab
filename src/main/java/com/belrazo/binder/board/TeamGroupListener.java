package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

/**
 * Turns the events of a TeamGroup into the GroupListener calls of the screen that loaded it:
 * member and board changes map one to one, an owner change is a member update, a committed
 * request (members added or removed, owner changed, name changed) is onEntryCommitted, leaving
 * the team clears the group, a team refresh syncs it, and every failure is onRequestFailed.
 * Each call reaches the listener on the main thread.
 */
class TeamGroupListener {
    private final GroupListener listener;

    TeamGroupListener(GroupListener listener) {
        this.listener = listener;
    }

    void onMemberAdded(MemberEntry member) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onMemberAdded(member));
    }

    void onMemberRemoved(MemberEntry member) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onMemberRemoved(member));
    }

    void onMemberUpdated(MemberEntry member) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onMemberUpdated(member));
    }

    void onOwnerUpdated(MemberEntry member) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onMemberUpdated(member));
    }

    void onTeamBoardAdded(BoardState board) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onBoardAdded(board));
    }

    void onTeamBoardRemoved(BoardState board) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onBoardRemoved(board));
    }

    void onTeamBoardUpdated(BoardState board) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onBoardUpdated(board));
    }

    void onTeamUpdated() {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onGroupSynced());
    }

    void onTeamLeft() {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onGroupCleared());
    }

    void onMembersAdded() {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onEntryCommitted());
    }

    void onRemoveMemberSucceeded() {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onEntryCommitted());
    }

    void onOwnerChanged() {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onEntryCommitted());
    }

    void onTeamNameUpdated() {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onEntryCommitted());
    }

    void onAddMembersFailed(int code, String message) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onRequestFailed(code, message));
    }

    void onRemoveMemberFailed(int code, String message) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onRequestFailed(code, message));
    }

    void onChangeOwnerFailed(int code, String message) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onRequestFailed(code, message));
    }

    void onLeaveTeamFailed(int code, String message) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onRequestFailed(code, message));
    }

    void onTeamNameUpdateFailed(int code, String message) {
        if (listener != null) MainThreadPoster.getInstance().post(() -> listener.onRequestFailed(code, message));
    }
}
