package com.belrazo.binder.board;

/**
 * Events of the member and board lists behind a meet, and the results of starting, joining,
 * ending and leaving a meet. Failures carry a numeric code and a message.
 */
public interface MeetListener {

    void onMembersLoaded();

    void onMemberAdded(MemberEntry contact);

    void onMemberUpdated(MemberEntry contact);

    void onMemberRemoved(MemberEntry contact);

    void onMemberStatusChanged(MemberEntry contact);

    void onBoardAdded(BoardState item);

    void onBoardUpdated(BoardState item);

    void onBoardRemoved(BoardState item);

    void onBoardsLoaded();

    void onBoardsLoadFailed(int code, String message);

    void onStartSucceeded();

    void onStartFailed(int code, String message);

    void onJoinSucceeded();

    void onJoinFailed(int code, String message);

    void onEndSucceeded();

    void onEndFailed(int code, String message);

    void onLeaveSucceeded();

    void onLeaveFailed(int code, String message);
}
