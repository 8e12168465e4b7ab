package com.belrazo.binder.board;

/**
 * Events of a BinderSource: its meets appearing, changing and going, and the results of
 * scheduling, updating and inviting.
 */
public interface BinderSourceListener {
    void onMeetAdded(BoardState meet);

    void onMeetUpdated(BoardState meet);

    void onMeetRemoved(BoardState meet);

    void onMeetUpdateSuccess();

    void onMeetUpdateFailed(int code, String message);

    void onMeetMemberSuccess();

    void onMeetMemberFailed(int code, String message);

    void onMeetScheduled(BoardState meet);

    void onMeetScheduleFailed(BoardState meet, int code, String message);
}
