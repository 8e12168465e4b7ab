package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages.FileInfo;

/**
 * {@link MeetProvider} is used for getting meet items.
 */
public interface MeetProvider {
    /**
     * MeetManager answers every FileInfo lookup in this interface, and findMeetItem, with null.
     */
    FileInfo findBoard(long boardId);

    FileInfo findBinder(long binderId);

    FileInfo findMeet(long boardId, long meetId);

    PageGroupItem findMeetItem(long meetId);

    FileInfo findMeetByName(String meetKey);

    /**
     * Builds the meet url.
     *
     * @param sessionKey
     *            The session key of meet.
     * @param attendeeId
     *            The second key of the meet link.
     * @param callback
     *            Context passed along with the request.
     * @return The meet url.
     */
    String buildMeetLink(String sessionKey, String attendeeId, Object callback);
}
