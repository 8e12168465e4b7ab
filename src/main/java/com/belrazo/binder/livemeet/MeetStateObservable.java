package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageItem;

import java.util.Observable;

/**
 * Meet state observable object
 */
public class MeetStateObservable extends Observable {

    /**
     * The current meeting object
     */
    private PageItem meeting;
    /**
     * The meeting current state
     */
    private BinderTypes.ContentState state;
    /**
     * The meet session id
     */
    private long sessionId;

    /**
     * Get meeting PageItem object
     */
    public PageItem getMeeting() {
        return meeting;
    }

    /**
     * Get meeting current state
     */
    public BinderTypes.ContentState getState() {
        return state;
    }

    /**
     * Get meeting session id
     */
    public long getSessionId() {
        return sessionId;
    }

    /**
     * Update meeting current status and notify the observers
     */
    public void update(PageItem meeting, BinderTypes.ContentState state, long sessionId) {
        // The fields are stored before notifying, so observers reading the getters see the new
        // values.
        this.meeting = meeting;
        this.state = state;
        this.sessionId = sessionId;

        // Without setChanged, notifyObservers does nothing. Observers are called on the caller's
        // thread with a null argument.
        setChanged();
        notifyObservers();
    }
}
