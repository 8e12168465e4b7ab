package com.belrazo.binder.board;

/**
 * What a live session is started or joined with. MeetManager fills it in and
 * LiveMeetPresenter.startLiveSession or joinLiveSession reads it.
 */
public class LiveSessionParams {
    /**
     * True when this client starts (and hosts) the session, false when it joins one.
     */
    public boolean starting;

    /**
     * A new live board is created for the session.
     */
    public boolean create;

    /**
     * A scheduled session is started from its board, scheduledSession.
     */
    public boolean scheduled;

    public BoardState scheduledSession;

    public String topic;

    /**
     * Sent with the start request; MeetManager passes the channel here.
     */
    public String password;

    /**
     * The session key of the meet to join.
     */
    public String sessionNumber;

    /**
     * Joins with this key as well when not empty.
     */
    public String joinKey;

    /**
     * The session starts recorded.
     */
    public boolean recording;

    /**
     * The host is offered "End and Save" when the meet can be saved.
     */
    public boolean allowSave;

    /**
     * Desktop sharing starts by itself once audio has joined.
     */
    public boolean autoStartDesktopShare;

    /**
     * Audio is not joined by itself when the session starts or its audio conference opens.
     */
    public boolean skipAutoJoinAudio;
}
