/*
 * Tracks the current user's active meet boards and sends meet requests to the feed manager.
 * setListener wraps the listener and fills mMeetsMap from the boards of the queue's user, keyed by
 * board sequence. onBoardUpdated then adds, updates or removes entries as user updates arrive, and
 * reports each change to the listener. Scheduling, updating, deleting or leaving, and inviting
 * build BoardInfo messages and pass this object as callback with a string tag (SCHEDULEMEET, MEET
 * or MEETMEMBER). onResponse matches that tag to call the listener's success or failure method, so
 * a request's outcome arrives there rather than through the returned int.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.request.RequestListener;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.MeetAttribute;
import com.belrazo.proto.BelrazoMessages.MeetInfo;
import com.belrazo.proto.BelrazoMessages.MeetSchedule;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MeetManager} is used for managing meet object.
 */
public class MeetManager extends BinderSource implements ResponseCallback, MeetProvider, RequestListener {
    /**
     * Holds a ListenerAdapter around the caller's listener, never the raw listener, which cleanup
     * relies on when it casts it back to clear the delegate. It stays null until setListener gets
     * a non-null listener, and every callback site checks for null.
     */
    private BinderSourceListener mListener = null;

    private BinderManager mBinderManager = null;

    /**
     * Keyed by the user board's sequence number. getBinder reaches the same entries through
     * the page timestamp taken from a request tag.
     */
    private ConcurrentHashMap<Long, BoardState> mMeetsMap = new ConcurrentHashMap<Long, BoardState>();
    private static final Logger LOG = LoggerFactory.getLogger(MeetManager.class);

    public MeetManager(BinderManager binderManager) {
        super(binderManager);
        mBinderManager = binderManager;
    }

    /**
     * Wraps the listener before loading the meets. The listener gets no onMeetAdded calls for
     * these initial meets, so callers read them through getBinders.
     */
    @Override
    public void setListener(BinderSourceListener listener) {
        // Attaches a null provider to the base class before the meets are loaded.
        super.attach((MeetProvider) null);
        // A null listener leaves any earlier adapter in place, and the meets are loaded either
        // way.
        if (listener != null) {
            mListener = new ListenerAdapter(listener);
        }
        loadMeets();
    }

    @Override
    public void cleanup() {
        // Unregisters this object from the presence manager, which buildMeetLink passes it to as
        // callback.
        binderManager.getPresenceManager().unregister(this);
        // Clearing the adapter's delegate stops later callbacks from reaching the caller's
        // listener, while mListener itself stays non-null.
        if (mListener != null) {
            ((ListenerAdapter) mListener).setDelegate((BinderSourceListener) null);
        }
        super.cleanup();
    }

    /**
     * Builds the initial map from the queue user's board list. Nothing is loaded when queue is
     * null or the list is empty. A board is kept only if it is not deleted, its session is active,
     * its first meet has not ended, and the user is a member or invited. Boards with no meets pass
     * the ended check, and an entry replaces any earlier one with the same sequence.
     */
    private void loadMeets() {
        if (queue != null) {
            UserInfo user = queue.getUser();
            List<UserBoard> subscribedBoards = user.getBoardsList();
            if (subscribedBoards != null && subscribedBoards.size() > 0) {
                for (UserBoard userBoard : subscribedBoards) {
                    if (userBoard.getIsDeleted()) {
                        continue;
                    }
                    if (!BoardState.isActiveBoardSession(userBoard)) {
                        continue;
                    }
                    // Skip boards whose meet has ended.
                    if (userBoard.getBoard().getMeetsCount() > 0 && userBoard.getBoard().getMeets(0).getIsEnded()) {
                        continue;
                    }

                    // Any other user status is skipped.
                    if (userBoard.getStatus() == BoardUserStatus.BOARD_MEMBER
                            || userBoard.getStatus() == BoardUserStatus.BOARD_INVITED) {
                        // Add the meet to the list.
                        BoardState meet = new BoardState(binderManager);
                        meet.setHelper(this);
                        meet.setBoard(userBoard);
                        mMeetsMap.put(userBoard.getSequence(), meet);
                    }
                }
            }
        }
    }

    /**
     * Applies a user update to the map; events without a user or with no boards change nothing.
     * Untracked boards go through the same filters as loadMeets and produce onMeetAdded. Tracked
     * boards are removed when deleted or when their first meet has ended, and otherwise take the
     * new board and produce onMeetUpdated. Tracked boards are not rechecked for status or active
     * session.
     */
    @Override
    public void onBoardUpdated(String eventId, CachedObject event) {
        if (event.hasUser()) {
            UserInfo updater = event.getUser();
            if (updater.getBoardsCount() > 0) {
                List<UserBoard> subscribedBoards = updater.getBoardsList();
                for (UserBoard userBoard : subscribedBoards) {
                    // Uses the same sequence key as loadMeets, so a board loaded at start counts
                    // as tracked here.
                    BoardState meet = mMeetsMap.get(userBoard.getSequence());
                    // If not tracked.
                    if (meet == null) {
                        // Filter not qualified object.
                        if (userBoard.getIsDeleted()) {
                            continue;
                        }
                        if (!BoardState.isActiveBoardSession(userBoard)) {
                            continue;
                        }
                        // Skip boards whose meet has ended.
                        if (userBoard.getBoard().getMeetsCount() > 0 && userBoard.getBoard().getMeets(0).getIsEnded()) {
                            continue;
                        }

                        if (userBoard.getStatus() == BoardUserStatus.BOARD_MEMBER
                                || userBoard.getStatus() == BoardUserStatus.BOARD_INVITED) {
                            meet = new BoardState(binderManager);
                            meet.setHelper(this);
                            meet.setBoard(userBoard);
                            mMeetsMap.put(userBoard.getSequence(), meet);
                            if (mListener != null) {
                                mListener.onMeetAdded(meet);
                            }
                        }
                    } else {
                        if (userBoard.getIsDeleted()) {
                            // The entry is removed before notifying, so a listener calling
                            // getBinders no longer sees it.
                            mMeetsMap.remove(userBoard.getSequence());
                            if (mListener != null) {
                                mListener.onMeetRemoved(meet);
                            }
                            continue;
                        }
                        // For example, an update for a tracked board whose meets[0].isEnded is
                        // true drops the entry and reports it removed, the same as a deletion.
                        if (userBoard.getBoard().getMeetsCount() > 0 && userBoard.getBoard().getMeets(0).getIsEnded()) {
                            mMeetsMap.remove(userBoard.getSequence());
                            if (mListener != null) {
                                mListener.onMeetRemoved(meet);
                            }
                            continue;
                        }
                        // The state takes the new UserBoard snapshot before the listener is told,
                        // so onMeetUpdated sees current data.
                        meet.setBoard(userBoard);
                        if (mListener != null) {
                            mListener.onMeetUpdated(meet);
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<BoardState> getBinders() {
        // Returns a new list on each call, so callers can change it without touching the map. The
        // order follows the map's iteration, not schedule time, and the list is empty when nothing
        // is tracked.
        List<BoardState> result = new ArrayList<BoardState>();

        for (BoardState meet : mMeetsMap.values()) {
            result.add(meet);
        }
        return result;
    }

    @Override
    public int scheduleMeet(String name, long from, long to, String attendees, String description, String startWithRecording) {
        // Returns 400 without sending anything when binderManager is null, the name is empty, or from is
        // not before to. Otherwise it returns scheduleSession's result, and the outcome arrives in
        // onResponse under the SCHEDULEMEET tag.
        int result = 400;

        if (binderManager != null && from < to && !StringUtils.isEmpty(name)) {
            BoardInfo.Builder boardInfo = BoardInfo.newBuilder();
            MeetInfo.Builder meetInfo = MeetInfo.newBuilder();
            MeetSchedule.Builder sched = MeetSchedule.newBuilder();

            // Build MeetSchedule.
            long duration = 30 * 60 * 1000;
            sched.setStartTime(from);
            sched.setEndTime(to);
            sched.setDuration(duration);
            if (!StringUtils.isEmpty(description)) {
                sched.setDescription(description);
            }

            if (!StringUtils.isEmpty(attendees)) {
                sched.setAttendees(attendees);
            }
            meetInfo.setSchedule(sched.build());

            // Build BoardInfo.
            boardInfo.setClientUuid(UUID.randomUUID().toString());
            boardInfo.setName(name);
            boardInfo.setMeet(meetInfo.build());

             // The START_WITH_RECORDING attribute is added whenever the string is non-empty. Only
             // "1" and "0" set a value, so any other text adds the attribute with no value set.
             if (StringUtils.isNotEmpty(startWithRecording)) {
                  MeetAttribute.Builder builder = MeetAttribute.newBuilder();
                  builder.setName("START_WITH_RECORDING");
                  if(startWithRecording.equals("1")) {
                      builder.setValue("1");
                  } else if (startWithRecording.equals("0")) {
                      builder.setValue("0");
                  }
                  boardInfo.addAttribute(builder.build());
             }

            // Create meet request.
            result = binderManager.getFeedManager().scheduleSession(boardInfo.build(), this, "SCHEDULEMEET");
        }
        return result;
    }

    /**
     * This setter and the two after it pass "-1" for startWithRecording so that updateMeet adds no
     * recording attribute. They pass 0 for times they don't change so that no schedule times are
     * sent.
     */
    @Override
    public int setMeetTitle(BoardState meet, String newName) {
        return updateMeet(meet, newName, null, 0, 0, "-1");
    }

    @Override
    public int setMeetAgenda(BoardState meet, String description) {
        return updateMeet(meet, null, description, 0, 0, "-1");
    }

    @Override
    public int setMeetTime(BoardState meet, long from, long to) {
        return updateMeet(meet, null, null, from, to, "-1");
    }

    @Override
    public int setMeetAutoRecord(BoardState meet, String startWithRecording) {
        return updateMeet(meet, null, null, 0, 0, startWithRecording);
    }


    /**
     * Returns 400 when meet is null, inactive or has no pages, or when no field is given. It
     * returns 10000 without a request when nothing usable remains; otherwise it returns the feed
     * manager's result for an update tagged MEET. For example, setMeetTime(meet, 200, 100) passes
     * the first check but fails from <= to, so build stays false and 10000 comes back.
     * setMeetTitle(meet, "") also gives 10000, because the "-1" it passes is not empty.
     */
    public int updateMeet(BoardState meet, String newName, String description,
                          long from, long to, String startWithRecording) {
        int result = 400;
        if (meet != null && meet.isActive()) {
            if (meet.hasNoPages()) {
                return result;
            }

            if (StringUtils.isEmpty(newName)
                    && StringUtils.isEmpty(description) && from <= 0 && to <= 0
                    && StringUtils.isEmpty(startWithRecording)) {
                return result;
            }

            boolean build = false;
            BoardInfo.Builder boardNew = BoardInfo.newBuilder();
            boardNew.setId(meet.getBoardUid());
            if (!StringUtils.isEmpty(newName)) {
                boardNew.setName(newName);
                build = true;
            }
            MeetSchedule.Builder sched = MeetSchedule.newBuilder();
            // Times are sent only as a pair with both positive and from <= to, so a lone from or
            // to is ignored. Equal times are accepted here, while scheduleMeet needs from < to.
            if (from > 0 && to > 0) {
                if (from <= to) {
                    build = true;
                    sched.setStartTime(from);
                    sched.setEndTime(to);
                }
            }

            if (!StringUtils.isEmpty(description)) {
                sched.setDescription(description);
                build = true;
            }

            // "-1" leaves the recording setting out of the request. As in scheduleMeet, values
            // other than "1" and "0" add an attribute with no value.
            if (StringUtils.isNotEmpty(startWithRecording) && !"-1".equals(startWithRecording)) {
                MeetAttribute.Builder builder = MeetAttribute.newBuilder();
                builder.setName("START_WITH_RECORDING");
                if(startWithRecording.equals("1")) {
                    builder.setValue("1");
                } else if(startWithRecording.equals("0")) {
                    builder.setValue("0");
                }
                boardNew.addAttribute(builder.build());
                build = true;
            }

            if (build) {
                MeetInfo.Builder meetInfo = MeetInfo.newBuilder();
                // The schedule is attached even when only the name or the attribute changed, and
                // in that case it is empty.
                meetInfo.setSchedule(sched);
                // Reads the session key from the board's first meet, so the board must carry at
                // least one meet.
                meetInfo.setSessionKey(meet.getBoard().getBoard().getMeets(0).getSessionKey());
                boardNew.setMeet(meetInfo.build());
                result = binderManager.getFeedManager().updateBoard(boardNew.build(), this, "MEET");
            } else {
                // Nothing to update.
                result = 10000;
            }
        }
        return result;
    }

    /**
     * Returns 400 unless meet is non-null, active and has pages; otherwise it returns the feed
     * manager's result.
     */
    @Override
    public int syncBinder(BoardState meet) {
        int result = 400;

        if (meet != null && !meet.hasNoPages() && meet.isActive()) {
            BoardInfo.Builder boardNew = BoardInfo.newBuilder();
            boardNew.setId(meet.getBoardUid());
            // The heartbeat manager's flag for this board is passed through as the sync argument.
            boolean sync = binderManager.getHeartbeatManager().isFlagged(meet.getBoardUid());

            // Owners delete the meet's board, tagged MEET, and everyone else leaves it, tagged
            // MEETMEMBER.
            if (meet.isCurrentUserOwner()) {
                result = binderManager.getFeedManager().deleteBoardNotify(boardNew.build(), this, "MEET", sync);
            } else {
                result = binderManager.getFeedManager().leaveBoardNotify(boardNew.build(), this, "MEETMEMBER", sync);
            }
        }
        return result;
    }

    /**
     * Invites by email, by group ID and by user ID in one request, in that order, all with read
     * access. At least one list must be non-null, and empty lists still send an invite with no
     * members. Groups with an empty ID are skipped. Returns 400 when the checks fail, else the
     * feed manager's result, with the outcome arriving under MEETMEMBER.
     */
    @Override
    public int addMeetMembers(BoardState meet, String meetMessage, List<String> members, List<String> memberUids, List<GroupWrapper> groups) {
        int result = 400;
        if ((members != null || memberUids != null || groups != null)
                && meet != null) {
            if(meet.hasNoPages()) {
                return result;
            }

            if (!meet.isActive()) {
                return result;
            }

            BoardInfo.Builder boardNew = BoardInfo.newBuilder();
            boardNew.setId(meet.getBoardUid());

            if (members != null) {
                for (String member : members) {
                    UserInfo.Builder user = UserInfo.newBuilder();
                    user.setEmail(member);
                    BoardMember.Builder bmb = BoardMember.newBuilder();
                    bmb.setUser(user.build());
                    bmb.setType(BoardAccessType.BOARD_READ);
                    boardNew.addMembers(bmb.build());
                }
            }

            if (groups != null) {
                for (GroupWrapper wrapper : groups) {
                    String gid = wrapper.getGroupId();
                    if (!StringUtils.isEmpty(gid)) {
                        GroupInfo.Builder group = GroupInfo.newBuilder();
                        group.setId(gid);
                        BoardMember.Builder bmb = BoardMember.newBuilder();
                        bmb.setGroup(group.build());
                        bmb.setType(BoardAccessType.BOARD_READ);
                        boardNew.addMembers(bmb.build());
                    }
                }
            }

            // Process when use ID is available.
            if (memberUids != null) {
                for (String member : memberUids) {
                    UserInfo.Builder user = UserInfo.newBuilder();
                    user.setId(member);
                    BoardMember.Builder bmb = BoardMember.newBuilder();
                    bmb.setUser(user.build());
                    bmb.setType(BoardAccessType.BOARD_READ);
                    boardNew.addMembers(bmb.build());
                }
            }
            // The same heartbeat flag as in syncBinder decides the sync argument.
            boolean sync = binderManager.getHeartbeatManager().isFlagged(meet.getBoardUid());
            result = binderManager.getFeedManager().inviteToBoardNotify(boardNew.build(), meetMessage, this, "MEETMEMBER", sync);
        }
        return result;
    }

    @Override
    public String buildMeetLink(String sessionKey, String pin, Object context) {
        // Passes this object as callback and the caller's context on to the presence manager, and
        // returns its string unchanged.
        return binderManager.getPresenceManager().sendForm(sessionKey, pin, this, context);
    }

    /**
     * Routes replies by the string tag given when sending, ignoring case. A null context or
     * response, a non-string context and an unknown tag do nothing. MEET replies come from
     * updateMeet and from owner syncBinder calls. MEETMEMBER replies come from addMeetMembers and
     * from non-owner syncBinder calls.
     */
    @Override
    public void onResponse(Response response, OfflineRequest ofr, Object context) {
        if (context != null && response != null) {
            ResponseCode code = response.getCode();
            String desc = response.getMessage();

            if (context instanceof String) {
                String req = (String) context;

                if (req.equalsIgnoreCase("MEET")) {
                    if (code == ResponseCode.RESPONSE_SUCCESS) {
                        if (mListener != null) {
                            mListener.onMeetUpdateSuccess();
                        }
                    } else {
                        // Only MEET failures are logged; the other branches just notify.
                        LOG.error("UPDATEMEET:response failed, code = " + code.getNumber() + " message="
                                + desc);
                        if (mListener != null) {
                            mListener.onMeetUpdateFailed(code.getNumber(), desc);
                        }
                    }
                } else if (req.equalsIgnoreCase("SCHEDULEMEET")) {
                    // The BoardState built here goes to the listener but is not put in mMeetsMap,
                    // which gains the meet only through onBoardUpdated. It stays null when the
                    // response object has no board, on success or failure.
                    BoardState meet = null;

                    if (response.getObject().hasBoard()) {
                        meet = new BoardState(binderManager);
                        meet.setBoardInfo(response.getObject().getBoard());
                    }

                    if (code == ResponseCode.RESPONSE_SUCCESS) {
                        if (mListener != null) {
                            mListener.onMeetScheduled(meet);
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onMeetScheduleFailed(meet, code.getNumber(), desc);
                        }
                    }
                } else if (req.equalsIgnoreCase("MEETMEMBER")) {
                    if (code == ResponseCode.RESPONSE_SUCCESS) {
                        if (mListener != null) {
                            mListener.onMeetMemberSuccess();
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onMeetMemberFailed(code.getNumber(), desc);
                        }
                    }
                }
            }
        }
    }

    /**
     * Progress, keyed success and transfer failure callbacks have empty bodies here.
     */
    @Override
    public void onProgress(Object context, String tag, long total, long progress) {
    }

    @Override
    public void onKeyedSuccess(Object context, String tag, String requestKey, OfflineRequest ofr, Response response) {
    }

    @Override
    public void onTransferFailed(Object context, String tag, OfflineRequest ofr, Response response) {
    }

    /**
     * Handles a finished fetch for a BoardState passed as context: it clears the state's pending
     * refresh and reports the state updated. The error string is not checked, so the update is
     * reported after an error too. Other contexts are ignored.
     */
    @Override
    public void onFetched(Object context, String tag, String error) {
        if (context != null && context instanceof BoardState) {
            BoardState meet = (BoardState) context;
            meet.resetPendingRefresh();
            if (mListener != null) {
                mListener.onMeetUpdated(meet);
            }
        }
    }

    /**
     * findBoard and the other find methods here return null.
     */
    @Override
    public FileInfo findBoard(long binderId) {
        return null;
    }

    @Override
    public FileInfo findMeetByName(String meetName) {
        return null;
    }

    @Override
    public FileInfo findBinder(long id) {
        return null;
    }

    /**
     * Returns null when binderManager is null, the tag is empty, the session has no user info, or
     * the tag yields no positive timestamp.
     */
    @Override
    public BoardState getBinder(String tag) {
        BoardState meet = null;
        if (binderManager != null && !StringUtils.isEmpty(tag) && binderManager.getUserSession().getUserInfo() != null) {
            long id = OfflineRequestQueue.getPageTimestamp(tag);
            if (id > 0) {
                meet = mMeetsMap.get(id);
            }
        }
        return meet;
    }

    @Override
    public FileInfo findMeet(long binderId, long meetId) {
        return null;
    }

    @Override
    public PageGroupItem findMeetItem(long meetId) {
        return null;
    }
}
