/*
 * Holds the current and pending meet items in a single process-wide instance. getInstance creates
 * that instance lazily on first use, doing the creation inside a lock on the class with a second
 * null check. reset clears all state.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;

public class MeetSession {
    private static MeetSession instance;

    public static MeetSession getInstance() {
        if (instance == null) {
            synchronized (MeetSession.class) {
                if (instance == null) {
                    instance = new MeetSession();
                }
            }
        }
        return instance;
    }

    private PageNode roster;
    private BoardState meetingInfo;
    private PageItem currentMeet;
    private PageItem pendingMeet;

    /**
     * The private constructor leaves getInstance as the only way to obtain an instance.
     */
    private MeetSession() {
    }

    public PageItem getCurrentMeet() {
        return currentMeet;
    }

    public void setCurrentMeet(PageItem currentMeet) {
        this.currentMeet = currentMeet;
    }

    public PageItem getPendingMeet() {
        return pendingMeet;
    }

    public void setPendingMeet(PageItem pendingMeet) {
        this.pendingMeet = pendingMeet;
    }

    /**
     * Clears every field. Afterwards getCurrentMeet and getPendingMeet return null until they are
     * set again.
     */
    public void reset() {
        this.roster = null;
        this.meetingInfo = null;
        this.currentMeet = null;
        this.pendingMeet = null;
    }
}
