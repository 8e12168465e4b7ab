package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;

import java.util.List;

/**
 * Abstract base of a source of meets (binders with a meet) of the signed-in user: the list, and
 * the requests that schedule, change and sync them. MeetManager implements it.
 */
public abstract class BinderSource extends UserItem {

    public BinderSource(BinderManager binderManager) {
        super(binderManager);
    }

    /**
     * Sets the listener of this source's events and loads the meets.
     */
    public abstract void setListener(BinderSourceListener listener);

    public abstract List<BoardState> getBinders();

    /**
     * The meet of the binder whose id is id, or null.
     */
    public abstract BoardState getBinder(String id);

    public abstract int scheduleMeet(String name, long from, long to, String attendees, String description,
            String startWithRecording);

    public abstract int setMeetTitle(BoardState meet, String newName);

    public abstract int setMeetAgenda(BoardState meet, String description);

    public abstract int setMeetTime(BoardState meet, long from, long to);

    public abstract int setMeetAutoRecord(BoardState meet, String startWithRecording);

    public abstract int syncBinder(BoardState meet);

    public abstract int addMeetMembers(BoardState meet, String meetMessage, List<String> members,
            List<String> memberUids, List<GroupWrapper> groups);
}
