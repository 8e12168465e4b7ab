/*
 * A MeetListener in which every callback has an empty body, so all member, board, start, join, end
 * and leave events are ignored. An instance can be registered wherever a listener is required, and
 * a subclass can override only the callbacks it needs.
 */
package com.belrazo.binder.board;

public class NoOpMeetListener implements MeetListener {

    /**
     * Static, so one value is shared across all instances.
     */
    public static GroupWrapper currentItem;

    @Override
    public void onMembersLoaded() {

    }

    @Override
    public void onMemberAdded(MemberEntry contact) {

    }

    @Override
    public void onMemberUpdated(MemberEntry contact) {

    }

    @Override
    public void onMemberRemoved(MemberEntry contact) {

    }

    @Override
    public void onMemberStatusChanged(MemberEntry contact) {

    }

    @Override
    public void onBoardAdded(BoardState item) {

    }

    @Override
    public void onBoardUpdated(BoardState item) {

    }

    @Override
    public void onBoardRemoved(BoardState item) {

    }

    @Override
    public void onBoardsLoaded() {

    }

    @Override
    public void onBoardsLoadFailed(int code, String message) {
    }

    @Override
    public void onStartSucceeded() {
    }

    @Override
    public void onStartFailed(int code, String message) {
    }

    @Override
    public void onJoinSucceeded() {
    }

    @Override
    public void onJoinFailed(int code, String message) {
    }

    @Override
    public void onEndSucceeded() {
    }

    @Override
    public void onEndFailed(int code, String message) {
    }

    @Override
    public void onLeaveSucceeded() {
    }

    @Override
    public void onLeaveFailed(int code, String message) {
    }
}
