package com.belrazo.binder.board;

/**
 * A BinderSourceListener that ignores every event; subclasses override the ones they follow.
 */
public abstract class BinderSourceCallback implements BinderSourceListener {

    @Override
    public void onMeetAdded(BoardState meet) {
    }

    @Override
    public void onMeetUpdated(BoardState meet) {
    }

    @Override
    public void onMeetRemoved(BoardState meet) {
    }

    @Override
    public void onMeetUpdateSuccess() {
    }

    @Override
    public void onMeetUpdateFailed(int code, String message) {
    }

    @Override
    public void onMeetMemberSuccess() {
    }

    @Override
    public void onMeetMemberFailed(int code, String message) {
    }

    @Override
    public void onMeetScheduled(BoardState meet) {
    }

    @Override
    public void onMeetScheduleFailed(BoardState meet, int code, String message) {
    }
}
