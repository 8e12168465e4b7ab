/*
 * Runs a live meet session over a board controller: actions (start, join, leave, page switch,
 * audio, desktop share, recording, invites) go out through the feed manager with a cookie naming
 * the action, and onResponse routes the answers by that cookie to the listener. onSyncResult
 * patches the session builder from sync updates; rosters holds participants by roster id and
 * pendingRosters holds board members not yet in the session by member id. onSyncIdle ticks refresh
 * pending rosters, retry deferred page switches, send keep-alives and upload the meet log.
 * initialize must run first, as it creates the builder and maps; subscribe calls it and routes
 * updates to a StatusListener instead.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.offline.OfflineSyncListener;
import com.belrazo.binder.storage.LocalFileStore;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetSession extends BinderController implements OfflineSyncListener
{
	private static final Logger LOG = LoggerFactory.getLogger(MeetSession.class);
    /**
     * Cookie tags for outgoing requests. A request carries one either as the cookie itself or
     * under "type" in a map cookie, and onResponse picks its branch by comparing the returned
     * cookie with these values. PREFIX_LOG is stored under "key" in the upload cookie that
     * onTransferFailed inspects.
     */
    private final static String PREFIX_SWITCH_PAGE = "SwitchPage";
    private final static String PREFIX_LASER_POINTER = "LaserPointer";
    private final static String PREFIX_DASEMBLE = "QUERYMEETBOARD";
    private final static String PREFIX_REC_STATE = "RecordingState";
    private final static String PREFIX_REC_SAVE = "RecordingSave";
    private final static String PREFIX_DS_STATE = "DsState";
    private final static String PREFIX_DS_ANNOTATION_ENABLED = "DsAnnotationEnabled";
    private final static String PREFIX_AUDIO_STATE = "UpdateAudioConfStatus";
    private final static String PREFIX_VIDEO_STATE = "VideoState";
    private final static String PREFIX_CREATE_LIVE_BOARD = "CreateLiveBoard";
    private final static String PREFIX_INVITE_LIVEEMAILS = "inviteEmailsToLiveShare";
    private final static String PREFIX_START_LIVEBOARD = "StartLiveShare";
    private final static String PREFIX_JOIN_LIVE = "JoinLiveShare";
    private final static String PREFIX_LEAVE_LIVE = "LeaveLiveShare";
    private final static String PREFIX_STOPBROADCAST = "StopBroadcast";
    private final static String PREFIX_UPDATEVDCONF = "UpdateVideoConfStatus";
    private final static String PREFIX_KEEPALIVE = "KeepAlive";
    private final static String PREFIX_SET_PRESENTER = "SetPresenter";
    private final static String PREFIX_MUTE = "MuteRoster";
    private final static String PREFIX_CREATE_DSPAGE = "CreateDesktopSharePage";
    private final static String PREFIX_LOG = "MEETLOG";
    private final static String PREFIX_STOP_PAGE_SHARING = "StopPageSharing";
    private final static String PREFIX_READ_SESSION_STATUS = "ReadSessionStatus";
    private final static String PREFIX_SYNC_PAGE_SCROLL = "SyncPageScroll";
    /**
     * Milliseconds of server time after which refreshPendingRosters turns a pending roster from
     * WAIT_FOR_RESPONSE into NO_RESPONSE, counted from the later of the session start time and the
     * member's invite time.
     */
    private final static int PENDING_ROSTER_TIMEOUT = 30000;

    /**
     * Set by initialize to a MeetListenerAdapter around the caller's listener. It stays null in
     * subscription mode, and onResponse then ignores every response, superclass handling included.
     */
    private LiveMeetListener meetListener = null;

    /**
     * Set only by subscribe. When non-null, onSyncResult hands updates to applySessionUpdate and
     * onSyncIdle does nothing, so the two listener modes do not mix.
     */
    private StatusListener sessionCallback = null;
    /**
     * Live participants keyed by server roster id. A removed roster stays in the map with its
     * deleted flag set, so readers such as buildIdIndex filter on isDeleted.
     */
    private ConcurrentHashMap<String, BoardEntry> rosters = null;
    /**
     * Board members not yet in the session, keyed by member id. Their entries are built from a
     * roster whose id is that member id as decimal text, which is why owner names are parsed back
     * with Long.valueOf when invites are answered.
     */
    private ConcurrentHashMap<Long, BoardEntry> pendingRosters = null;
    /**
     * Latest desktop share state per page sequence; an incoming state replaces the stored one only
     * when its revision is strictly higher.
     */
    private ConcurrentHashMap<Long, BelrazoMessages.DsState> dsStatesByPage = null;
    protected BelrazoMessages.SessionInfo.Builder session;
    /**
     * Meet log lines waiting for upload. The list is also the lock for its own changes and for
     * deleting the file of a failed upload.
     */
    private List<String> meetLog = null;
    /**
     * Id of a page switch that was sent and not yet answered: the sequence, an underscore, then
     * the send time in milliseconds. While set, incoming page switches are parked in
     * lastPresenterId, and the page-query methods parse the sequence back from the text before the
     * underscore.
     */
    private String pendingPageSwitchId = null;
    /**
     * While non-null, incoming video state changes are stored but not reported; onVideoStateAck
     * clears it when a response with the same id returns.
     */
    private String pendingVideoStateId = null;
    /**
     * Client uuid of a page that had no sequence yet when switchPage was called. onSyncIdle
     * retries the switch once the page has a sequence, and any incoming page switch drops it.
     */
    private String pendingPageUuid = null;
    /**
     * Counts idle ticks with a connected websocket; reset to zero after each keep-alive.
     */
    private int keepAliveCounter;
    /**
     * Set once when an idle tick finds the websocket down, so onConnectionLost fires once per
     * outage. While set, every idle tick sends a keep-alive, and a successful keep-alive clears
     * it.
     */
    private boolean connectionLost;
    private BinderManager manager = null;
    /**
     * Id of the roster most recently seen with the presenter flag; new presenters are compared
     * against it so onPresenterChanged fires only on a change.
     */
    private String hostRosterId = null;
    /**
     * Id of the last laser pointer message sent with a 10001 return. While set, remote pointer
     * changes are stored in the session without being reported.
     */
    private String pendingLaserId = null;
    private String teamId = null;
    private BinderSession heartbeat = null;
    /**
     * True once a start, join or subscription update has been processed. Idle ticks refresh
     * pending rosters only after that, and cleanup resets it.
     */
    private boolean rosterReady;
    /**
     * Page sequence of the latest page switch that arrived while a local switch was pending;
     * onSwitchPageSuccess applies it once the local switch is answered.
     */
    private long lastPresenterId;

    /**
     * Local clock minus server clock, in milliseconds, from the last update carrying a server
     * time. Subtracting it from System.currentTimeMillis gives server time: local 10,500 against
     * server 10,000 gives 500, and a later local 12,500 then maps to server 12,000.
     */
    private long serverTimeOffset = 0;

    /**
     * Keeps the manager and creates the meet log list, which must exist before anything locks on
     * it; the session builder and roster maps wait for initialize.
     */
    public MeetSession(BinderManager im)
    {
        super(im);
        manager = im;
        meetLog = new ArrayList<>();
    }

    /**
     * The link is param with the current session key appended as a key query parameter, so param
     * join with key k1 gives join?key=k1. It goes out through the presence manager's sendForm with
     * this object as the response handler, and that call's result is returned.
     */
    @Override
    public String buildMeetLink(String path, String param, Object userData)
    {
        String link = param + "?key=" + this.getMaxAccess();
        return manager.getPresenceManager().sendForm(path,  link, this, userData);
    }

    /**
     * Map cookies carry "type" plus an "id" or invite lists; String cookies are the prefix itself.
     * A matched map branch returns without calling the superclass, as do most String branches; the
     * meet-board query, stop-page-sharing and session-status branches, and any unmatched cookie,
     * go on to super.onResponse. Without a meetListener nothing runs at all.
     */
    @Override
    public void onResponse(BelrazoMessages.Response resp,BelrazoMessages.OfflineRequest rq,Object cookie)
    {
        String id;
        String prefix;
        if(meetListener != null)
        {
            if(cookie instanceof Map)
            {
                Map<String, Object> map = (Map<String, Object>)cookie;
                prefix = (String)map.get("type");
                if(prefix.equals(PREFIX_SWITCH_PAGE))
                {
                    // Both outcomes clear the pending switch the same way, because
                    // onSwitchPageFailed delegates to onSwitchPageSuccess; only the listener
                    // callback differs.
                    id = (String)map.get("id");
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        onSwitchPageSuccess(id);
                        if(meetListener != null)
                            meetListener.onPageSwitched();
                    }
                    else
                    {
                        onSwitchPageFailed(id);
                        if(meetListener != null)
                            meetListener.onPageSwitchFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_VIDEO_STATE))
                {
                    id = (String)map.get("id");
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        onVideoStateAck(id);
                    }
                    else
                    {
                        onVideoStateFailed(id);
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_DS_STATE))
                {
                    id = (String)map.get("id");
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        onDsStateSuccess(id);
                    }
                    else
                    {
                        onDsStateFailure(id);
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_DS_ANNOTATION_ENABLED))
                {
                    // Annotation toggles share the desktop share state handlers, which only log
                    // the id on either outcome.
                    id = (String)map.get("id");
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        onDsStateSuccess(id);
                    }
                    else
                    {
                        onDsStateFailure(id);
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_LASER_POINTER))
                {
                    id = (String)map.get("id");
                    // The pending id is cleared only when the answer belongs to the most recent
                    // send, whatever its code; an answer to an older pointer message leaves it
                    // set, so remote pointer moves stay unreported until the latest send is
                    // answered.
                    if(pendingLaserId != null && pendingLaserId.equals(id))
                    {
                        LOG.debug("id=" + id);
                        pendingLaserId = null;
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_REC_STATE))
                {
                    // Recording state answers are not matched by id; only the listener hears the
                    // outcome.
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        if(meetListener != null)
                        {
                            meetListener.onRecordingStateChanged();
                        }
                    }
                    else
                    {
                        if(meetListener != null)
                        {
                            meetListener.onRecordingStateFailed(resp.getCode().getNumber(), resp.getMessage());
                        }
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_REC_SAVE))
                {
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        if(meetListener != null)
                        {
                            meetListener.onRecordingSaved();
                        }
                    }
                    else
                    {
                        if(meetListener != null)
                        {
                            meetListener.onRecordingSaveFailed(resp.getCode().getNumber(), resp.getMessage());
                        }
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_CREATE_LIVE_BOARD))
                {
                    // Success chains into starting the live share for the new board, passing the
                    // original board id kept in the cookie. An EXCEED_LIMIT failure reports the
                    // response's detail code, any other failure its main code.
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        String original_board_id = (String)map.get("original_board_id");
                        onCreateLiveBoardSuccess(resp, rq,original_board_id);
                    }
                    else if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT)
                    {
                        meetListener.onStartFailed(resp.getDetailCode().getNumber(), resp.getMessage());
                    }
                    else
                    {
                        meetListener.onStartFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_INVITE_LIVEEMAILS))
                {
                    // On success the invitees are matched against pendingRosters one list at a
                    // time, taken from the cookie keys emails, uniqueids, teamIds and ids; a
                    // missing key gives a null list, which is skipped.
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        meetListener.onInvited();
                        List<String> emails;
                        List<String> userids, teamIds, rosterids;
                        if(map.get("emails") != null)
                        {
                            emails = (List<String>)map.get("emails");
                        }
                        else
                        {
                            emails = null;
                        }

                        if(map.get("uniqueids") != null)
                        {
                            userids = (List<String>)map.get("uniqueids");
                        }
                        else
                        {
                            userids = null;
                        }

                        if(map.get("teamIds") != null)
                        {
                            teamIds = (List<String>)map.get("teamIds");
                        }
                        else
                        {
                            teamIds = null;
                        }

                        rosterids = (List<String>)map.get("ids");

                        // For each invited value, the first pending entry that matches and is not
                        // already WAIT_FOR_RESPONSE is set back to WAIT_FOR_RESPONSE, the listener
                        // hears of it, and the member's invite time is restamped, restarting the
                        // pending timeout. Emails differing only in letter case match, and the
                        // break limits each value to one entry.
                        if(emails != null && emails.size() > 0)
                        {
                            for(String email : emails)
                            {
                                for(BoardEntry entry : pendingRosters.values())
                                {
                                    if(entry.getStatus() != BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE && entry.getEmail() != null && entry.getEmail().equalsIgnoreCase(email))
                                    {
                                        entry.setStatus(BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE);
                                        if(meetListener != null)
                                        {
                                            meetListener.onRosterUpdated(entry);
                                        }
                                        // Pending rosters get the member id as a decimal string
                                        // for their id, so the owner name parses back to the
                                        // boardsById key. Long.valueOf throws
                                        // NumberFormatException on a non-numeric owner name.
                                        Member member = boardsById.get(Long.valueOf(entry.getOwnerName()));
                                        if(member != null)
                                        {
                                            // The invite time is stored in server time, local now
                                            // minus serverTimeOffset, the same clock
                                            // refreshPendingRosters uses to measure the timeout.
                                            long timestamp = System.currentTimeMillis() - serverTimeOffset;
                                            member.setInviteTime(timestamp);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if(userids != null && userids.size() > 0)
                        {
                            for(String uniqueid : userids)
                            {
                                for(BoardEntry entry : pendingRosters.values())
                                {
                                    if(entry.getStatus() != BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE && entry.getUniqueId() != null && entry.getUniqueId().equalsIgnoreCase(uniqueid))
                                    {
                                        entry.setStatus(BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE);
                                        if(meetListener != null)
                                        {
                                            meetListener.onRosterUpdated(entry);
                                        }
                                        Member member = boardsById.get(Long.valueOf(entry.getOwnerName()));
                                        if(member != null)
                                        {
                                            long timestamp = System.currentTimeMillis() - serverTimeOffset;
                                            member.setInviteTime(timestamp);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if(teamIds != null && teamIds.size() > 0)
                        {
                            for(String teamId : teamIds)
                            {
                                for(BoardEntry entry : pendingRosters.values())
                                {
                                    // Team invites match only team entries with a non-empty team
                                    // id, and compare ids case-sensitively, unlike the email, user
                                    // and roster id lists.
                                    if(entry.getStatus() != BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE && entry.isTeam() && entry.getTeam() != null && StringUtils.isNotEmpty(entry.getTeam().getId()) && entry.getTeam().getId().equals(teamId))
                                    {
                                        entry.setStatus(BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE);
                                        if(meetListener != null)
                                        {
                                            meetListener.onRosterUpdated(entry);
                                        }
                                        Member member = boardsById.get(Long.valueOf(entry.getOwnerName()));
                                        if(member != null)
                                        {
                                            long timestamp = System.currentTimeMillis() - serverTimeOffset;
                                            member.setInviteTime(timestamp);
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        if(rosterids != null && rosterids.size() > 0)
                        {
                            for(String rosterid : rosterids)
                            {
                                for(BoardEntry entry : pendingRosters.values())
                                {
                                    // The cookie's "ids" list is compared against each entry's
                                    // user id, ignoring case.
                                    if(entry.getStatus() != BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE && entry.getUserId() != null && entry.getUserId().equalsIgnoreCase(rosterid))
                                    {
                                        entry.setStatus(BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE);
                                        if(meetListener != null)
                                        {
                                            meetListener.onRosterUpdated(entry);
                                        }
                                        Member member = boardsById.get(Long.valueOf(entry.getOwnerName()));
                                        if(member != null)
                                        {
                                            long timestamp = System.currentTimeMillis() - serverTimeOffset;
                                            member.setInviteTime(timestamp);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT)
                    {
                        meetListener.onInviteFailed(resp.getDetailCode().getNumber(), resp.getMessage());
                    }
                    else
                    {
                        meetListener.onInviteFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                    return;
                }
            }
            else if(cookie instanceof String)
            {
                prefix = (String)cookie;
                if(prefix.equals(PREFIX_CREATE_LIVE_BOARD))
                {
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        // Without an original board id in the cookie, the live share starts with
                        // none.
                        onCreateLiveBoardSuccess(resp, rq, null);
                    }
                    else if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT)
                    {
                        meetListener.onStartFailed(resp.getDetailCode().getNumber(), resp.getMessage());
                    }
                    else
                    {
                        meetListener.onStartFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_START_LIVEBOARD))
                {
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        onStartLiveShareSuccess(resp, rq);
                    }
                    else if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT)
                    {
                        meetListener.onStartFailed(resp.getDetailCode().getNumber(), resp.getMessage());
                    }
                    else
                    {
                        meetListener.onStartFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_JOIN_LIVE))
                {
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        onJoinedSession(resp, rq);
                    }
                    else
                    {
                        // Join failures prefer the detail code when the response has one.
                        if(resp.hasDetailCode())
                        {
                            meetListener.onJoinFailed(resp.getDetailCode().getNumber(), resp.getMessage());
                        }
                        else
                        {
                            meetListener.onJoinFailed(resp.getCode().getNumber(), resp.getMessage());
                        }
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_LEAVE_LIVE))
                {
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        meetListener.onLeft();
                    }
                    else
                    {
                        // Leave failures report the detail code whatever the main code is.
                        meetListener.onLeaveFailed(resp.getDetailCode().getNumber(), resp.getMessage());
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_AUDIO_STATE))
                {
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        meetListener.onAudioStateUpdated();
                    }
                    else
                    {
                        meetListener.onAudioStateFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_INVITE_LIVEEMAILS))
                {
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        meetListener.onInvited();
                    }
                    else if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT)
                    {
                        meetListener.onInviteFailed(resp.getDetailCode().getNumber(), resp.getMessage());
                    }
                    else
                    {
                        meetListener.onInviteFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_STOPBROADCAST))
                {
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        meetListener.onBroadcastStopped();
                    }
                    else
                    {
                        meetListener.onStopBroadcastFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_UPDATEVDCONF))
                {
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        meetListener.onVideoConfUpdated();
                    }
                    else
                    {
                        meetListener.onVideoConfFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_KEEPALIVE))
                {
                    // Keep-alive answers: success goes to handleViewToken, which reports a
                    // restored connection after an outage; any failure goes to handleUploadToken,
                    // which separates the NOT_FOUND cases.
                    if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        handleViewToken(resp);
                    }
                    else
                    {
                        handleUploadToken(resp);
                    }
                    return;
                }
                else if (prefix.equals(PREFIX_SET_PRESENTER))
                {
                    if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        if(meetListener != null)
                        {
                            meetListener.onPresenterSet();
                        }
                    }
                    else
                    {
                        if(meetListener != null)
                        {
                            meetListener.onSetPresenterFailed(resp.getCode().getNumber(), resp.getMessage());
                        }
                    }
                    return;
                }
                else if (prefix.equals(PREFIX_MUTE))
                {
                    if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        if(meetListener != null)
                        {
                            meetListener.onRostersMuted();
                        }
                    }
                    else
                    {
                        if(meetListener != null)
                        {
                            meetListener.onMuteRostersFailed(resp.getCode().getNumber(), resp.getMessage());
                        }
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_CREATE_DSPAGE))
                {
                    // The created page is found locally by the client uuid of the first page in
                    // the response; when no local page matches, the listener gets failure 500
                    // "page not found".
                    if(resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS &&
                       resp.getData() != null &&
                       resp.getData().getBoard() != null &&
                       resp.getData().getBoard().getPagesCount() > 0)
                    {
                        PageItem page = getHandleByName(resp.getData().getBoard().getPages(0).getClientUuid());
                        if(meetListener != null)
                        {
                            if(page != null)
                            {
                                meetListener.onDesktopSharePageCreated(page);
                            }
                            else
                            {
                                meetListener.onCreateDesktopSharePageFailed(500, "page not found");
                            }
                        }
                    }
                    else
                    {
                        if(meetListener != null){
                           // A success code reaching this branch means the response lacked a page,
                           // so the detail code is reported instead of the main code.
                           if( resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS){
                              meetListener.onCreateDesktopSharePageFailed(resp.getDetailCode().getNumber(), resp.getMessage());
                           }else{
                              meetListener.onCreateDesktopSharePageFailed(resp.getCode().getNumber(), resp.getMessage());
                           }
                        }
                    }
                    return;
                }
                else if(prefix.equals(PREFIX_DASEMBLE))
                {
                    if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        // The meet board answer gives the listener a BoardState wired to this
                        // controller, or null when the response holds no board.
                        BoardState boardState = null;
                        if(resp.getData() != null && resp.getData().hasBoard())
                        {
                            BelrazoMessages.BoardInfo boardInfo = resp.getData().getBoard();
                            boardState = new BoardState(manager);
                            boardState.setHelper(this);
                            boardState.setBoardInfo(boardInfo);
                        }

                        if(meetListener != null)
                        {
                            meetListener.onMeetBoardLoaded(boardState);
                        }
                    }
                    else
                    {
                        if(meetListener != null)
                        {
                            meetListener.onLoadMeetBoardFailed(resp.getCode().getNumber(), resp.getMessage());
                        }
                    }
                }
                else if(prefix.equals(PREFIX_STOP_PAGE_SHARING))
                {
                    if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        meetListener.onPageSharingStopped();
                    }
                    else
                    {
                        meetListener.onStopPageSharingFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                }
                else if(prefix.equals(PREFIX_READ_SESSION_STATUS))
                {
                    if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_SUCCESS)
                    {
                        // Only the first session entry is read; its status is mapped to the local
                        // enum by wire number, and a response without sessions is reported as 404.
                        if(resp.getData() != null && resp.getData().hasBoard() && resp.getData().getBoard().getSessionsCount() > 0){
                           BelrazoMessages.SessionEntry sessionRecord = resp.getData().getBoard().getSessions( 0);
                           meetListener.onSessionStatusLoaded(BinderTypes.SessionState.fromNumber(sessionRecord.getSession().getStatus().getNumber()));
                        }else{
                          meetListener.onLoadSessionStatusFailed(404,"session object not found in response");
                        }
                      
                    }
                    else
                    {
                        meetListener.onLoadSessionStatusFailed(resp.getCode().getNumber(), resp.getMessage());
                    }
                }
            }
            // Reached by the String branches that did not return and by cookies no branch matched.
            super.onResponse(resp,rq,cookie);
        }
    }

    /**
     * BoardEntry cookies come back to the listener as roster updates; other non-null cookies go to
     * the superclass, and a null cookie is ignored entirely.
     */
    @Override
    public void onFetched(Object cookie, String extra, String reason)
    {
        if(cookie != null)
        {
            if(cookie instanceof BoardEntry)
            {
                BoardEntry entry = (BoardEntry)cookie;
                if(meetListener != null)
                    meetListener.onRosterUpdated(entry);
            }
            else
            {
                super.onFetched(cookie, extra, reason);
            }
        }
    }

    @Override
    public void onKeyedSuccess(Object cookie, String simpleKey, String subkey, BelrazoMessages.OfflineRequest rq, BelrazoMessages.Response resp)
    {
        super.onKeyedSuccess(cookie, simpleKey, subkey, rq, resp);
    }

    @Override
    public void onTransferFailed(Object cookie, String key, BelrazoMessages.OfflineRequest rq, BelrazoMessages.Response resp)
    {
        if(cookie != null)
        {
            // A failed meet log upload is not retried: if the saved file holds text it is deleted
            // under the meetLog lock, and flushMeetLog already cleared those lines from the list,
            // so they are gone. The superclass still sees this cookie and every other non-null
            // one.
            if(cookie instanceof Map)
            {
                Map<String, String> map = (HashMap<String, String>)cookie;
                String type = map.get("key");
                if(type != null)
                {
                    if(type.equals(PREFIX_LOG))
                    {
                        String logFile = map.get("value");
                        String text = manager.getCacheStore().readText(logFile);
                        if(!StringUtils.isEmpty(text))
                        {
                            synchronized(meetLog)
                            {
                                manager.getCacheStore().deleteFile(logFile);
                            }
                        }
                    }
                }
            }
            super.onTransferFailed(cookie, key, rq, resp);
        }
    }

    /**
     * Order matters: the response session is merged first so the board id, rosters and key exist
     * before syncRosters builds the maps and the session is registered for updates; rosterReady is
     * set last, after which idle ticks start refreshing pending rosters.
     */
    private void onJoinedSession(BelrazoMessages.Response resp, BelrazoMessages.OfflineRequest rq)
    {
        session.mergeFrom(resp.getData().getSession());
        setBoardId(session.getBoardId());
        syncRosters();
        manager.getContactManager().registerSession(session, this);
        meetListener.onJoined(session.getSessionKey());
        rosterReady = true;
    }

    /**
     * Same steps as a join, except the board id is not taken from the response;
     * onCreateLiveBoardSuccess and startSessionFromBoard set it before calling startLiveShare.
     */
    public void onStartLiveShareSuccess(BelrazoMessages.Response resp, BelrazoMessages.OfflineRequest rq)
    {
        session.mergeFrom(resp.getData().getSession());
        syncRosters();
        LOG.debug("key=" + session.getSessionKey());

        manager.getContactManager().registerSession(session, this);
        meetListener.onStarted(session.getSessionKey());
        rosterReady = true;
    }

    /**
     * Builds participant state from the merged session: one BoardEntry per roster, then a pending
     * entry for each board member with info that no live roster matches, then the newest desktop
     * share state per page. The meet log is cleared first, so lines added before a start or join
     * are dropped.
     */
    private void syncRosters()
    {
        synchronized(meetLog)
        {
            meetLog.clear();
        }

        for(BelrazoMessages.Roster item : session.getRostersList())
        {
            BoardEntry entry = new BoardEntry(manager);
            entry.setHelper(this);
            entry.update(item, this.boardId, session.getSessionKey());
            LOG.debug("init roster id=" + item.getId() + ", name=" + item.getUser().getName() + ", isHost=" + item.getHost());
            rosters.put(item.getId(), entry);

            // Of several rosters flagged presenter, the last in list order ends up as
            // hostRosterId.
            if(item.hasPresenter() && item.getPresenter())
            {
                hostRosterId = item.getId();
            }
        }
        for(Long memberId : boardsById.keySet())
        {
            Member member = boardsById.get(memberId);
            boolean exists = false;
            for(BoardEntry entry : rosters.values())
            {
                if(!entry.isDeleted() && entry.matches(member))
                {
                    exists = true;
                    break;
                }
            }
            // roster does not exist, create pending roster
            if(!exists && member.getInfo() != null)
            {
                BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
                roster.setId(String.valueOf(memberId));
                // A team member with group info gets a group roster; otherwise the member's user
                // info is used, and a member with neither yields a roster holding only the id.
                if(member.isTeamMember() && member.getInfo().hasGroup())
                {
                    roster.setGroup(member.getInfo().getGroup());
                }
                else if(member.getInfo().hasUser())
                {
                    roster.setUser(member.getInfo().getUser());
                }
                BoardEntry pendingEntry = new BoardEntry(manager);
                pendingEntry.setHelper(this);
                pendingEntry.update(roster.build(), this.boardId, session.getSessionKey());
                pendingEntry.setStatus(BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE);
                pendingRosters.put(memberId, pendingEntry);
            }
        }
        // Deleted states and states without a page sequence are skipped. For each page only a
        // strictly higher revision replaces the stored state, and a replacing state that carries
        // the annotation flag is reported to the listener.
        for(BelrazoMessages.DsState tempdsState : session.getDsStatesList())
        {
           if(!tempdsState.getDeleted() && tempdsState.getPageSequence() != 0)
           {
                BelrazoMessages.DsState dsState = dsStatesByPage.get(tempdsState.getPageSequence());
                if(dsState == null || dsState.getRevision() < tempdsState.getRevision())
                {
                    dsStatesByPage.put(tempdsState.getPageSequence(), tempdsState);
                    if(tempdsState.hasAnnotationEnabled())
                    {
                        boolean start = tempdsState.getAnnotationEnabled();
                        if(start && meetListener != null)
                        {
                            meetListener.onDsAnnotationEnabled();
                        }
                        if(!start && meetListener != null)
                        {
                            meetListener.onDsAnnotationDisabled();
                        }
                    }
                }
            }
        }
    }

    /**
     * Answer to createLiveBoard: the new board becomes this controller's board and a live share
     * starts on it with the board name as topic, so the final answer arrives later under the
     * start-live-share cookie.
     */
    public void onCreateLiveBoardSuccess(BelrazoMessages.Response resp, BelrazoMessages.OfflineRequest rq,String originalBoardID)
    {
        String id = resp.getData().getBoard().getId();
        String topic = resp.getData().getBoard().getName();
        setBoardId(id);
        LOG.debug("start live share, id=" + id + ", topic=" + topic);
        this.startLiveShare(id, topic,originalBoardID);
    }

    /**
     * Starts a live share session for a board.
     * @param boardId
     *        board id
     * @param meetTopic
     *         Used as meet topic
     */
    public int startLiveShare(String boardId, String meetTopic,String originalBoardID)
    {
        // Without a board id or topic nothing is sent and 400 is returned; otherwise the feed
        // manager's return code is passed back, and the answer reaches onStartLiveShareSuccess
        // through the start-live-share cookie.
        int rc = 400;
        if(boardId != null && meetTopic != null)
        {
            BelrazoMessages.SessionInfo.Builder req = BelrazoMessages.SessionInfo.newBuilder();
            req.setBoardId(boardId);
            req.setTopic(meetTopic);
            if(StringUtils.isNotEmpty(originalBoardID)){
               req.setOriginalBoardId(originalBoardID);
            }
            // When teamId is set the request gains one roster whose user info holds only that team
            // id.
            if(this.teamId != null && this.teamId.length() > 0)
            {
                BelrazoMessages.UserInfo.Builder ui = BelrazoMessages.UserInfo.newBuilder();
                ui.setTeamId(this.teamId);
                BelrazoMessages.Roster.Builder rster = BelrazoMessages.Roster.newBuilder();
                rster.setUser(ui.build());
                req.addRosters(rster.build());
            }
            rc = manager.getFeedManager().startSession(req.build(), this, PREFIX_START_LIVEBOARD);
        }
        return rc;
    }

    /**
     * Only the matching id clears the pending video state; answers to older sends leave it in
     * place.
     */
    public void onVideoStateAck(String id)
    {
        if(pendingVideoStateId != null)
        {
            if(pendingVideoStateId.equals(id))
            {
                LOG.debug("id=" + id);
                pendingVideoStateId = null;
            }
        }
    }

    /**
     * Failure clears the pending state exactly as success does, so a rejected change does not keep
     * remote video updates silenced.
     */
    public void onVideoStateFailed(String id)
    {
        onVideoStateAck(id);
    }

    /**
     * When the answered id is the pending one, the pending switch ends and a page switch parked in
     * lastPresenterId is applied if it differs from the session's. Example: a local switch to page
     * 7 is pending, an update switches to page 9, lastPresenterId becomes 9; on the answer the
     * session switch becomes 9 and the listener is told.
     */
    public void onSwitchPageSuccess(String id)
    {
        if(pendingPageSwitchId != null)
        {
            if(pendingPageSwitchId.equals(id))
            {
                pendingPageSwitchId = null;
                if(lastPresenterId != session.getPageSwitch().getSequence()){
                  BelrazoMessages.PageSwitch.Builder ps = BelrazoMessages.PageSwitch.newBuilder();
                  ps.setSequence(lastPresenterId);
                  session.setPageSwitch(ps.build());
                  this.notifyPresenterChanged(lastPresenterId);                      
                }
            }
        }
    }
    /**
     * Sequence 0 means no presented page, which clearPresentedPage sends. Otherwise the page comes
     * from loadTaskRoots, which reads the session's page switch, so both callers update the
     * session first; it falls back to the first page when the sequence is not found locally.
     */
    public void notifyPresenterChanged(long pageId){
      if(pageId == 0){
         meetListener.onPageCleared();
      }else{
        PageItem  pageItem = loadTaskRoots();        
        meetListener.onPageChanged( pageItem);              
      }
    }
    /**
     * A rejected switch is cleared, and any parked remote switch applied, exactly as on success.
     */
    public void onSwitchPageFailed(String id)
    {
        onSwitchPageSuccess(id);
    }

    /**
     * In subscription mode the whole update goes to applySessionUpdate. Otherwise fields are
     * applied in a fixed order: revision, end and access times, server time offset, then deletion
     * (which ends the session and skips the rest), topic, ended flag, page switch, laser pointer,
     * rosters, video, page share, desktop share, desktop share states and recording.
     */
    @Override
    public void onSyncResult(String cookie, BelrazoMessages.SessionInfo update)
    {
        if(sessionCallback != null)
        {
            applySessionUpdate(update);
        }
        else
        {
            // A revision base of 0 marks a full update, and a base other than the current revision
            // marks a gap; both are only logged, and the update is applied either way.
            if(update.hasRevisionBase() && update.getRevisionBase() == 0)
            {
                LOG.debug("got full update, key=" + cookie + ", existing revision=" + session.getRevision() + ", new revision base=" + update.getRevisionBase() + ", new revision=" + update.getRevision());
            }
            if(update.hasRevisionBase() && update.getRevisionBase() != session.getRevision())
            {
                LOG.debug("gap in update, key=" + cookie + ", existing revision=" + session.getRevision() + ", new revision base=" + update.getRevisionBase() + ", new revision=" + update.getRevision());
            }

            // update revision and session close time
            session.setRevision(update.getRevision());
            if(update.hasScheduledEndTime())
            {
                session.setScheduledEndTime(update.getScheduledEndTime());
            }
            if(update.hasActualEndTime())
            {
                session.setActualEndTime(update.getActualEndTime());
            }
            // update free access time
            if(update.hasFreeAccessTime())
            {
                session.setFreeAccessTime(update.getFreeAccessTime());
            }
            // update server time, calculate time offset
            if(update.hasServerTime())
            {
                session.setServerTime(update.getServerTime());
                // Recomputed on every update carrying a server time, so the latest one sets the
                // clock used for invite stamps and pending roster timeouts.
                serverTimeOffset = System.currentTimeMillis() - update.getServerTime();
            }
    
            if(update.getDeleted())
            {
                session.setDeleted(true);
                meetListener.onSessionEnded();
            }
            else
            {
                if(update.hasTopic() && !update.getTopic().equals(session.getTopic()))
                {
                    session.setTopic(update.getTopic());
                    meetListener.onTopicChanged();
                }

                if(update.hasIsEnded())
                {
                    session.setIsEnded(update.getIsEnded());
                    meetListener.onEndedChanged(update.getIsEnded());
                }

                // handle page switch first
                if(update.hasPageSwitch())
                {
                    // Any incoming page switch drops a deferred uuid switch, so a switch from
                    // elsewhere wins over one still waiting for its page's sequence.
                    if(pendingPageUuid != null)
                    {
                        pendingPageUuid = null;
                    }
                    // While the own switch is unanswered, the remote sequence is parked rather
                    // than applied or reported; onSwitchPageSuccess applies it later.
                    if(pendingPageSwitchId != null)
                    {
                        lastPresenterId = update.getPageSwitch().getSequence();
                    }
                    else
                    {
                        if(update.getPageSwitch().getSequence() != session.getPageSwitch().getSequence())
                        {
                            session.setPageSwitch(update.getPageSwitch());
                            this.notifyPresenterChanged(update.getPageSwitch().getSequence());                          
                        }
                    }
                }

                if(update.hasLaserPointer())
                {
                    BelrazoMessages.LaserPointer laser;
                    // The previous pointer is read before the session is overwritten, so a visible
                    // pointer is reported as moved only when page, x or y changed, while a hidden
                    // pointer is reported on every update.
                    BelrazoMessages.LaserPointer prevLaser = session.getLaserPointer();

                    laser = update.getLaserPointer();
                    session.setLaserPointer(laser);
                    if(pendingLaserId != null)
                    {
                        LOG.debug("ignore laser pointer change while waiting for my last change id=" + pendingLaserId);
                    }
                    else
                    {
                        if(laser.getHidden())
                        {
                            meetListener.onLaserPointerHidden();
                        }
                        else if((laser.getSequence() != prevLaser.getSequence()) || (laser.getX() != prevLaser.getX()) || (laser.getY() != prevLaser.getY()))
                        {
                            PageItem page = getPageById(laser.getSequence());
                            meetListener.onLaserPointerMoved(page, laser.getX(), laser.getY());
                        }
                    }
                }

                BelrazoMessages.VideoState video;
                boolean haveHost = false; 
                boolean rosterChanged = false;
                // Each roster in the update is new (added and reported), deleted (marked deleted
                // and kept in the map), or changed (audio and join differences collected as update
                // types before the entry is refreshed).
                for(BelrazoMessages.Roster item : update.getRostersList())
                {
                    LOG.debug("update roster id=" + item.getId() +", name=" + item.getUser().getName() + ", isHost=" + item.getHost() + ", isDeleted=" + item.getDeleted());
                    String id = item.getId();
                    BoardEntry entry = rosters.get(id);
                    if(entry == null)
                    {
                        entry = new BoardEntry(manager);
                        entry.setHelper(this);
                        entry.update(item, this.boardId, session.getSessionKey());
                        rosters.put(id, entry);
                        meetListener.onRosterAdded(entry);

                        // haveHost becomes true only when the presenter id differs from
                        // hostRosterId, so a repeated presenter does not raise onPresenterChanged.
                        if(item.hasPresenter() && item.getPresenter())
                        {
                            if(!item.getId().equals(hostRosterId))
                            {
                                haveHost = true;
                            }
                            hostRosterId = item.getId();
                        }
                        rosterChanged = true;
                    }
                    else if(item.getDeleted())
                    {
                        // The entry is updated from a roster holding only its key and the deleted
                        // flag.
                        BelrazoMessages.Roster.Builder r = BelrazoMessages.Roster.newBuilder();
                        r.setId(entry.getKey());
                        r.setDeleted(true);
                        entry.update(r.build(), this.boardId, session.getSessionKey());
                        meetListener.onRosterRemoved(entry);
                        rosterChanged = true;
                    }
                    else
                    {
                        // detect audio status and video status change
                        List<BinderTypes.UpdateType> changes = new ArrayList<>();
                        // This user's roster owner name, fetched only when the item carries voip
                        // or telephony, the only branches that read it.
                        String me = (item.hasVoip() || item.hasTelephony()) ? roundUpToHundred().getOwnerName() : null;

                        boolean audioUpdate = false;
                        boolean VOIPupdate = false;
                        boolean jointelephony = false;
                        boolean voipMute = false;
                        long ssrc = 0;
                        audioUpdate = item.hasTelephony();
                        VOIPupdate = item.hasVoip();

                        if(audioUpdate)
                        {
                            // Mute and join state are compared with the entry before it is
                            // updated, so the collected differences reflect this update alone.
                            voipMute = item.getTelephony().getMuted();
                            jointelephony = item.getTelephony().getJoined();
                            if(voipMute != entry.isTelephonyMuted())
                            {
                                changes.add(BinderTypes.UpdateType.UpdatedTypeAudio);
                            }
                            if(jointelephony != entry.isTelephonyJoined())
                            {
                                changes.add(BinderTypes.UpdateType.UpdatedTypeTelephonyJoinStateChanged);
                            }

                        }
                        if(VOIPupdate)
                        {
                            LOG.info("update roster id=" + item.getId()+", name=" + item.getUser().getName()+ ", isHost=" + item.getHost()+", ssrc="+item.getVoip().getSsrc());
                            // Muted by someone else means: the change was made by another roster,
                            // the voip status says muted, and the changed roster's id equals this
                            // user's roster owner name.
                            if(!item.getModifiedBy().equals(me) && item.getVoip().hasMuted() && item.getVoip().getMuted() && me.equals(item.getId()))
                            {
                                meetListener.onMutedByOther();
                            }
                            voipMute = item.getVoip().getMuted();
                            jointelephony = item.getVoip().getJoined();
                            ssrc = item.getVoip().getSsrc();

                            // A changed ssrc counts as an audio change like a changed mute flag:
                            // same mute state with ssrc 1234 replacing 0 still adds
                            // UpdatedTypeAudio.
                            if(voipMute != entry.isVoipMuted() || ssrc != entry.getSsrc())
                            {
                                changes.add(BinderTypes.UpdateType.UpdatedTypeAudio);
                            }
                            if(jointelephony != entry.isVoipJoined())
                            {
                                changes.add(BinderTypes.UpdateType.UpdatedTypeVoipJoinStateChanged);
                            }

                        }

                        if(item.hasPresenter() && item.getPresenter())
                        {
                            if(!item.getId().equals(hostRosterId))
                            {
                                haveHost = true;
                            }
                            hostRosterId = item.getId();
                        }
                        // The deleted flag is read before the update, so a roster returning after
                        // removal is reported as added, not updated.
                        boolean exist = entry.isDeleted();
                        entry.update(item, this.boardId, session.getSessionKey());
                        entry.setUpdateTypes(changes);
                        if(exist)
                        {
                            meetListener.onRosterAdded(entry);
                        }
                        else
                        {
                            meetListener.onRosterUpdated(entry);
                        }
                        rosterChanged = true;
                    }
                }
                if(rosterChanged)
                {
                    // After any roster change, a missing own roster ends the session for this
                    // user, and the video, share, desktop share and recording handling is skipped
                    // for this update.
                    if(this.roundUpToHundred() == null)
                    {
                        LOG.info("I am not in roster list, count=" + rosters.size());
                        meetListener.onSessionEnded();
                        return;
                    }
                    else
                    {
                        LOG.info("roster count=" + rosters.size());
                    }
                }
                if(haveHost)
                {
                    meetListener.onPresenterChanged();
                }

                // handle video state change
                for(BelrazoMessages.VideoState itemx : update.getVideoStatesList())
                {
                    video = itemx;
                    // The session keeps a single video state at index 0 and each incoming one
                    // replaces it, so with several in one update the last one stays.
                    if(session.getVideoStatesList().size() == 0)
                    {
                        session.addVideoStates(video);
                    }
                    else
                    {
                        session.removeVideoStates(0);
                        session.addVideoStatesAt(0, video);
                    }
                    if(pendingVideoStateId != null)
                    {
                        LOG.debug("ignore video status change while waiting for my last change id=" + pendingVideoStateId);
                    }
                    else
                    {
                        PageItem page = getPageById(video.getPageSequence());
                        // The playback position is advanced by the time since the state was
                        // stamped: position 5,000 with server time 20,000 and timestamp 18,000
                        // reports 7,000.
                        meetListener.onVideoStateChanged(page,  BinderTypes.ContentState.valueOf(video.getState().name()), (video.getPosition() + session.getServerTime()) - video.getTimestamp());
                    }
                }
                // handle page share state change
                BelrazoMessages.PageShare share;
                if(update.hasPageShare())
                {
                    share = update.getPageShare();
                    // Stop callbacks fire only when an active share existed; a deletion for an
                    // already stopped share is stored silently.
                    if(share.getDeleted())
                    {
                        // stop sharing
                        if(session.hasPageShare() && !session.getPageShare().getDeleted())
                        {
                            session.setPageShare(share);
                            meetListener.onPageShareStopped();
                            meetListener.onBoardShareStopped();
                        }
                        else
                        {
                            session.setPageShare(share);
                        }
                    }
                    else
                    {
                        // start sharing or replace share
                        if(session.hasPageShare() && !session.getPageShare().getDeleted())
                        {
                            BelrazoMessages.PageShare oldShare = session.getPageShare();
                            // A share counts as replaced when name, board id, created time or
                            // topic differ; otherwise the same share is stored again without
                            // callbacks.
                            if(!share.getName().equals(oldShare.getName()) ||
                                !share.getBoardId().equals(oldShare.getBoardId()) ||
                                !(share.getCreatedTime() == oldShare.getCreatedTime()) ||
                                !share.getTopic().equals(oldShare.getTopic()))
                            {
                                // page changed, stop old page
                                meetListener.onPageShareReplaced(share.getName(), share.getBoardId(), share.getCreatedTime(), share.getTopic());
                                // then share new page
                                meetListener.onBoardShareReplaced(share.getName(), share.getBoardId(), share.getCreatedTime(), share.getTopic());
                            }
                            session.setPageShare(share);
                        }
                        else
                        {
                            session.setPageShare(share);
                            meetListener.onPageShareStarted(share.getName(), share.getBoardId(), share.getCreatedTime(), share.getTopic());
                            meetListener.onBoardShareStarted(share.getName(), share.getBoardId(), share.getCreatedTime(), share.getTopic());
                        }
                    }
                }
                // handle desktop share state change
                BelrazoMessages.DesktopShare desktop;
                if(update.hasDesktopShare())
                {
                    desktop = update.getDesktopShare();
                    // Desktop share follows the page share rules: stop only when one was active,
                    // change when title, share id, board id, timestamp or topic differ, start when
                    // none was active.
                    if(desktop.getDeleted())
                    {
                        // stop sharing
                        if(session.hasDesktopShare() && !session.getDesktopShare().getDeleted())
                        {
                            session.setDesktopShare(desktop);
                            meetListener.onDesktopShareStopped();
                        }
                        else
                        {
                            session.setDesktopShare(desktop);
                        }
                    }
                    else
                    {
                        // start sharing or replace share
                        if(session.hasDesktopShare() && !session.getDesktopShare().getDeleted())
                        {
                            BelrazoMessages.DesktopShare oldShare = session.getDesktopShare();
                            if(!desktop.getTitle().equals(oldShare.getTitle()) ||
                                !desktop.getShareId().equals(oldShare.getShareId()) ||
                                !desktop.getBoardId().equals(oldShare.getBoardId()) ||
                                !(desktop.getTimestamp() == oldShare.getTimestamp()) ||
                                !desktop.getTopic().equals(oldShare.getTopic()))
                            {
                                // share changed
                                meetListener.onDesktopShareChanged(desktop.getTitle(), desktop.getShareId(), desktop.getBoardId(), desktop.getTopic(), desktop.getTimestamp());
                            }
                            session.setDesktopShare(desktop);
                        }
                        else
                        {
                            session.setDesktopShare(desktop);
                            meetListener.onDesktopShareStarted(desktop.getTitle(), desktop.getShareId(), desktop.getBoardId(), desktop.getTopic(), desktop.getTimestamp());
                        }
                    }
                }

                // handle ds status change
                BelrazoMessages.DsState ds;
                if(update.getDsStatesCount() > 0)
                {
                    // States are walked from last to first, and a state replaces the stored one
                    // for its page only with a strictly higher revision, so of two equal-revision
                    // states for one page the later one in the list is kept. States without a page
                    // sequence are skipped.
                    for(int i = update.getDsStatesCount() - 1; i >= 0; i--)
                    {
                        ds = update.getDsStates(i);
                        LOG.debug("update ds status, id=" + ds.getId() + ", page_sequence=" + ds.getPageSequence() + ",status=" + ds.getStatus() + ", isDeleted=" + ds.getDeleted());
                        if(ds.getPageSequence() != 0)
                        {
                            BelrazoMessages.DsState state = dsStatesByPage.get(ds.getPageSequence());
                            if(state == null || state.getRevision() < ds.getRevision())
                            {
                                dsStatesByPage.put(ds.getPageSequence(), ds);
                                meetListener.onDsStatusChanged(getPageById(ds.getPageSequence()), BinderTypes.DsStatus.valueOf(ds.getStatus().name()));
                                if(ds.hasAnnotationEnabled())
                                {
                                    boolean start = ds.getAnnotationEnabled();
                                    if(start && meetListener != null)
                                    {
                                        meetListener.onDsAnnotationEnabled();
                                    }
                                    if(!start && meetListener != null)
                                    {
                                        meetListener.onDsAnnotationDisabled();
                                    }
                                }
                            }
                            else
                            {
                                LOG.warn("ignore this ds state");
                            }
                        }
                    }
                }
                // handle recording state change
                BelrazoMessages.RecordingState recordingState, prevRecordingState = null;
                // The last recording state before this update is kept for comparison. Incoming
                // states are appended, so the list grows, and the listener hears only when the
                // newest status differs from that earlier one, or when there was none.
                if(session.getRecordingStatesCount() > 0)
                {
                    prevRecordingState = session.getRecordingStates(session.getRecordingStatesCount() - 1);
                }
    
                if(update.getRecordingStatesCount() > 0)
                {
                    for( BelrazoMessages.RecordingState item2  : update.getRecordingStatesList())
                    {
                        session.addRecordingStates(item2);
                    }
                }
                recordingState = null;
                int count = session.getRecordingStatesCount();
                if(count > 0)
                {
                    recordingState = session.getRecordingStates(count - 1);
                }
                if(recordingState != null)
                {
                    LOG.debug("update recording status, id=" + recordingState.getId() + ", rev=" + recordingState.getRevision() + ", status=" + recordingState.getStatus());
                    if(prevRecordingState == null || prevRecordingState.getStatus() != recordingState.getStatus())
                    {
                        if(meetListener != null)
                        {
                            meetListener.onRecordingStatusChanged(BinderTypes.RecordingStatus.fromNumber(recordingState.getStatus().getNumber()));
                        }
                    }
                }
            }
        }
    }

    /**
     * mergeFrom applies the whole update, appending repeated fields such as rosters. An ended or
     * deleted session stops the callback; otherwise only rosters whose user id equals the
     * logged-in session key are reported, each as a fresh BoardEntry, removed or received. onStart
     * fires only for the first update that gets past these checks, and only if it reported no such
     * roster.
     */
    private void applySessionUpdate(BelrazoMessages.SessionInfo update)
    {
        session.mergeFrom(update);
        if(update.getDeleted() || update.getIsEnded())
        {
            if(sessionCallback != null)
            {
                sessionCallback.onStop();
            }
            return;
        }

        String sessionKey = manager.getSessionKey();
        // Without a logged-in session key no roster can be matched, so the update is merged but
        // not reported and rosterReady stays as it was.
        if(StringUtils.isEmpty(sessionKey))
        {
            LOG.error("current user id is empty, user may not login in");
            return;
        }

        boolean callbackCalled = false;
        if(update.getRostersCount() > 0)
        {
            for( BelrazoMessages.Roster item2  : update.getRostersList())
            {
                if(item2.hasUser() && item2.getUser().hasId())
                {
                    String sessionKey2 = item2.getUser().getId();
                    if(!StringUtils.isEmpty(sessionKey2))
                    {
                        if(sessionKey2.equals(sessionKey))
                        {
                            BoardEntry entry = new BoardEntry(manager);
                            entry.setHelper(this);
                            entry.update(item2, update.getBoardId(), update.getSessionKey());
                            if(item2.getDeleted())
                            {
                                if(sessionCallback != null)
                                {
                                    sessionCallback.onItemRemoved(entry);
                                }
                            }
                            else
                            {
                                if(sessionCallback != null)
                                {
                                    sessionCallback.onItemReceived(entry);
                                }
                            }
                            callbackCalled = true;
                        }
                    }
                }
            }
        }

        // got successful response, notify caller
        if(callbackCalled == false && !rosterReady && sessionCallback != null)
        {
            sessionCallback.onStart();
        }
        rosterReady = true;
    }

    /**
     * Idle ticks act only in listener mode. A down websocket is reported once; with it up, pending
     * rosters are refreshed while the session is not closed and rosters are ready, a deferred uuid
     * switch is retried, and keep-alive plus log upload run periodically.
     */
    @Override
    public void onSyncIdle()
    {
        if(sessionCallback == null)
        {
            if(manager.isWebsocketConnected() == false)
            {
                // connection is down, report it once
                if(connectionLost == false)
                {
                    connectionLost = true;
                    if(meetListener != null)
                    {
                        meetListener.onConnectionLost();
                    }
                }
            }
            else
            {
                // refresh roster
                if(session != null)
                {
                    if( !session.hasClosed() || session.hasClosed() && !session.getClosed()){
                       if(rosterReady)
                       {
                           refreshPendingRosters();
                       } 
                    }
                }

                // detect local pending page operations
                if(pendingPageUuid != null)
                {
                    // The deferred switch is retried only once the page has a sequence.
                    // pendingPageUuid is cleared before switchPage because a switch with a
                    // sequence does not clear it.
                    PageItem page = getHandleByName(pendingPageUuid);
                    if(page != null)
                    {
                        long seq2 = page.getSequence();
                        if(seq2 > 0)
                        {
                            LOG.info("redo pending page switch, sequence=" + seq2 + " uuid=" + pendingPageUuid);
                            pendingPageUuid = null;
                            switchPage(page);
                        }
                    }
                }

                // send keep alive every 30 idle ticks, or at once after a connection loss
                keepAliveCounter++;
                // The counter is checked after incrementing, so starting from zero the first
                // keep-alive goes out on the 31st tick; while connectionLost is set, one goes out
                // on every tick.
                if(keepAliveCounter > 30 || connectionLost)
                {
                    sendKeepAlive();

                    // flush meet log when keep alive interval is reached
                    flushMeetLog();

                    keepAliveCounter = 0;
                }
            }
        }
    }

    /**
     * Reconciles pendingRosters with the board members no roster matches: new ones are added as
     * waiting and reported, waiting ones past the timeout become NO_RESPONSE, and entries whose
     * member is no longer unmatched are removed and reported.
     */
    private void refreshPendingRosters()
    {
        List<Member> unmatchedMembers = getUnmatchedPendingRosters();

        // add new members to the pending list, mark timed out ones
        for(Member member : unmatchedMembers)
        {
            long memberId = member.getId();
            BoardEntry entry = pendingRosters.get(memberId);
            if(entry == null)
            {
                // A member without info gets no pending entry yet and is looked at again on later
                // ticks.
                if (member.getInfo() != null){
                    BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
                    roster.setId(String.valueOf(memberId));
                    if (member.isTeamMember() && member.getInfo().hasGroup()){
                       roster.setGroup(member.getInfo().getGroup());
                    }else if (member.getInfo().hasUser()){
                       roster.setUser(member.getInfo().getUser());
                    }                          
                    entry = new BoardEntry(manager);
                    entry.setHelper(this);
                    entry.update(roster.build(), this.boardId, session.getSessionKey());
                    entry.setStatus(BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE);
                    pendingRosters.put(memberId, entry);
                    if(meetListener != null){
                       meetListener.onRosterAdded(entry);                              
                    }
                }
            }
            else
            {
                // The timeout runs from the later of session start and invite time, in server
                // time. Example: start 100,000, invite 110,000, server now 140,000 gives 30,000,
                // which reaches the timeout; the entry becomes NO_RESPONSE and the listener hears
                // it once, since an entry already in that state is left alone.
                long skew = session.getStartTime();
                long skew2 = member.getInviteTime();
                if (skew > skew2){
                   skew2 = skew;
                }
                long threshold = System.currentTimeMillis() - serverTimeOffset - skew2;
                if(threshold >= PENDING_ROSTER_TIMEOUT){
                   if (entry.getStatus() != BinderTypes.ParticipantStatus.NO_RESPONSE){
                      entry.setStatus(BinderTypes.ParticipantStatus.NO_RESPONSE);
                      if(meetListener != null){
                         meetListener.onRosterUpdated(entry);                                     
                      }              
                   }
                }
            }
        }

        // remove unmatched rosters from pending list
        List<Long> removals = new ArrayList<Long>();
        // Removals are collected first and applied after the walk. An entry goes when no unmatched
        // member matches it, as when the member now has a roster or has left the board.
        for(Long memberId : pendingRosters.keySet())
        {
            BoardEntry entry = pendingRosters.get(memberId);
            boolean exists = false;
            for(Member member : unmatchedMembers)
            {
                if(entry.matches(member))
                {
                    exists = true;
                    break;
                }
            }
            if(!exists)
            {
                removals.add(memberId);
            }
        }
        for(Long memberId : removals)
        {
            BoardEntry entry = pendingRosters.get(memberId);
            if(entry != null)
            {
                pendingRosters.remove(memberId);
                if (meetListener != null){
                   meetListener.onRosterRemoved(entry);
                }
            }
        }

    }

    /**
     * Only a keep-alive success after an outage does anything: the listener hears the connection
     * is back and the flag is cleared.
     */
    private void handleViewToken(BelrazoMessages.Response resp)
    {
        if (connectionLost)
        {
            meetListener.onConnectionRestored();
            connectionLost = false;
        }
    }

    private void handleUploadToken(BelrazoMessages.Response resp)
    {
        // NOT_FOUND with a live session in the data means this user has no roster in it; NOT_FOUND
        // without a session key or with a deleted session means the session ended. Other failure
        // codes are only logged.
        if (resp.getCode() == BelrazoMessages.ResponseCode.RESPONSE_ERROR_NOT_FOUND)
        {
            BelrazoMessages.SessionInfo sessionUpdate = resp.getData().getSession();
            if (sessionUpdate.hasSessionKey() && !sessionUpdate.getDeleted())
            {
                LOG.debug("roster not in session, sessionKey=" + sessionUpdate.getSessionKey());
                meetListener.onRosterNotInSession();
            }
            else
            {
                LOG.debug("session ended. hasSessionKey=" + sessionUpdate.hasSessionKey() + ", isDeleted=" + sessionUpdate.getDeleted());
                meetListener.onSessionEnded();
            }
        }
        else
        {
            LOG.debug("code=" + resp.getCode() + ", message=" + resp.getMessage());
        }
    }

    private void sendKeepAlive()
    {
        // Nothing is sent before a board id and session key exist. A return code of 10001 is not
        // logged; any other is logged at info level.
        if(boardId == null) return;
        if(this.getMaxAccess() == null) return;

        BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
        olr.setBoardId(boardId);
        olr.setSessionKey(this.getMaxAccess());
        int rc = manager.getFeedManager().keepSessionAlive(olr.build(),this,PREFIX_KEEPALIVE);
        if (rc != 10001){
          LOG.info("keep alive result="+rc);          
        }
    }

    @Override
    public void initialize(final AccountListener al,final LiveMeetListener li)
    {
        // The superclass is set up first with the account listener; then the session builder and
        // maps are replaced with empty ones, so calling initialize again drops all session state.
        super.handleRequestForFlag(al,null,true);
        if(li != null)
        {
            // The adapter lets cleanup detach the caller's listener with setListener(null) while
            // meetListener stays non-null.
            meetListener = new MeetListenerAdapter(li);
        }
        session = BelrazoMessages.SessionInfo.newBuilder();
        rosters = new ConcurrentHashMap<String, BoardEntry>();
        pendingRosters = new ConcurrentHashMap<Long, BoardEntry>();
        dsStatesByPage = new ConcurrentHashMap<Long, BelrazoMessages.DsState>();
        rosterReady = false;
    }

    @Override
    public void subscribe(final StatusListener cb,final String key)
    {
        // In subscription mode initialize gets no listeners, so meetListener stays null and
        // onResponse ignores responses; updates flow through applySessionUpdate.
        initialize((AccountListener)null, (LiveMeetListener)null);
        if(cb != null)
        {
            sessionCallback = new BinderListenerForwarder(cb);
        }
        // An empty key is reported to the callback as failure 406 and nothing is sent. Otherwise
        // the session is reset to just the key at revision 0, and a subscription with the same key
        // and revision is requested.
        if(StringUtils.isEmpty(key))
        {
            String msg = "failed to subscribe session with key="+key;
            LOG.error(msg);
            sessionCallback.onFailure(406, msg);
        }
        else
        {
            session = BelrazoMessages.SessionInfo.newBuilder();
            session.setSessionKey(key);
            session.setRevision(0L);
            BelrazoMessages.SessionInfo.Builder params = BelrazoMessages.SessionInfo.newBuilder();
            params.setSessionKey(key);
            params.setRevision(0L);
            manager.getContactManager().subscribeSession( params, this);
        }
    }

    @Override
    public void cleanup()
    {
        // Order matters: rosterReady drops so idle ticks stop refreshing rosters, the meet log is
        // flushed while the session key still names its file, the session is unregistered, and the
        // caller's listener is detached from the adapter before the superclass cleans up.
        rosterReady = false;
        this.flushMeetLog();
        if(heartbeat != null)
        {
            heartbeat.cleanup();
            heartbeat = null;
        }
        manager.getContactManager().unregisterSession(session, this);

        if(meetListener != null)
        {
            ((MeetListenerAdapter)meetListener).setListener(null);
        }
        super.cleanup();
    }

    @Override
    public void finalize()
    {
        // Unregisters the session again when the object is collected, as cleanup also does.
        manager.getContactManager().unregisterSession(session, this);
    }

    @Override
    public String getMaxAccess()
    {
        // The session key serves as the access key for the requests this class sends; null before
        // initialize.
        return session == null ? null : session.getSessionKey();
    }

    @Override
    public String loadReadMarks()
    {
        // Returns the session topic, or null before initialize.
        return session == null ? null : session.getTopic();
    }

    @Override
    public PageItem loadTaskRoots()
    {
        // The page named by the session's page switch if it is found locally; otherwise the first
        // page, even when the switch says no page is presented.
        if(session != null)
        {
            if(session.hasPageSwitch() && session.getPageSwitch().hasSequence())
            {
                PageItem page2 = getPageById(session.getPageSwitch().getSequence());
                if (page2 != null){
                   return page2;
                }
            }         
        }
        return getFirstPage();
    }

    @Override
    public List<BoardEntry> buildIdIndex()
    {
        // Only non-deleted live rosters; pending rosters are left out, while notifyElementStates
        // includes them.
        List<BoardEntry> rosList = new ArrayList<BoardEntry>();
        if(rosters != null)
        {
            for(String key : rosters.keySet())
            {
                BoardEntry entry = rosters.get(key);
                if(!entry.isDeleted())
                {
                    rosList.add(entry);
                }
            }
        }
        return rosList;
    }
    @Override
    public int dispatchConversionStatus()
    {
       // Counts the rosters buildIdIndex would return, without building the list.
       int result = 0;
       if (rosters != null){
          for (String k : rosters.keySet()){
             BoardEntry entry = rosters.get(k);
             if (!entry.isDeleted()){
                result++;
             }
          } 
       }
       return result;
    }
    @Override
    public BoardEntry roundUpToHundred(){
      // Returns the roster whose id equals the user session's roster id. A deleted entry is still
      // returned and only logged; null comes back when the maps are not initialised, the user has
      // no roster id, or no entry matches.
      BoardEntry entry = null;
      if (rosters != null){
         String uid = manager.getUserSession().getRosterId();
         if (uid != null){
            entry = rosters.get(uid);
            if (entry == null || entry.isDeleted()){
               LOG.debug("cannot find my roster, id="+ uid + ", total="+ rosters.size());
            }
         }
      }
      return entry;
    }
    @Override
    public BoardEntry defaultPageNumber(){
       // The first non-deleted host found; with several hosts, which one is returned depends on
       // map iteration order.
       BoardEntry result = null;
       if(rosters != null)
       {
           for(String key : rosters.keySet())
           {
              BoardEntry entry = rosters.get(key);
              if (!entry.isDeleted() && entry.isHost()){
                 result = entry;
                 break;
              }
           }
       }    
       return result;
    }
    @Override
    public BoardEntry getFirstPresenterRoster(){
       // Same search as defaultPageNumber, by the presenter flag.
       BoardEntry result = null;
       if(rosters != null)
       {
           for(String key : rosters.keySet())
           {
              BoardEntry entry = rosters.get(key);
              if (!entry.isDeleted() && entry.isPresenter()){
                 result = entry;
                 break;
              }
           }
       }    
       return result;      
    }
    @Override
    public boolean isMyVideoEnabled()
    {
        // True when this user's roster is a host; leaveLiveShare uses it to end the session
        // instead of leaving it.
        return roundUpToHundred() != null ? roundUpToHundred().isHost() : false;
    }
    @Override
    public boolean hasActiveBoard(){
      // Active means a page share that is not deleted and names a board.
      if (session != null && session.hasPageShare() && !session.getPageShare().getDeleted()){
        if (!StringUtils.isEmpty(session.getPageShare().getBoardId())){
            return true;
        }
      }
      return false;        
    }
    /**
     * These share getters read the page share fields without checking its deleted flag; with no
     * share they return null or 0.
     */
    @Override
    public String getActiveBoardName(){
       return session != null && session.hasPageShare() ? session.getPageShare().getName() : null;
    }
    @Override
    public String getActiveBoardId(){
       return session != null && session.hasPageShare() ? session.getPageShare().getBoardId() : null;
     }
    @Override
    public String getActiveBoardTopic(){
       return session != null && session.hasPageShare() ? session.getPageShare().getTopic() : null;
      }
    @Override
    public long getActiveBoardCreatedTime(){
      return session != null && session.hasPageShare() ? session.getPageShare().getCreatedTime() : 0;      
    }
    @Override
    public List<BelrazoMessages.MeetMember> getActiveBoardMembers(){
      return session != null && session.hasPageShare() ? session.getPageShare().getMembersList() : null;      
    }
    @Override
    public String getCurrentUserId(){
       return manager.getUserSession().getUserId();
    }
    @Override
    public String getMeetBoardTitle(){
       return session != null && session.hasPageShare() ? session.getPageShare().getName() : null;
     }
    @Override
    public String getMeetBoardId(){
       return session != null && session.hasPageShare() ? session.getPageShare().getBoardId() : null;
    }
    @Override
    public String getMeetBoardTopic(){
       return session != null && session.hasPageShare() ? session.getPageShare().getTopic() : null;
     }
    @Override
    public long getActiveBoardUpdatedTime(){
      return session != null && session.hasPageShare() ? session.getPageShare().getCreatedTime() : 0;      
    }   
    @Override
    public int createLiveBoard(final String topic,final String oid){
       // An empty topic returns 400 without sending. The board gets a fresh client uuid and the
       // live flag; the cookie is the plain prefix, or a map that also carries the original board
       // id, and either one leads onResponse to onCreateLiveBoardSuccess, which starts the live
       // share.
       LOG.debug("topic="+topic + ", original board id="+oid);
       int rc = 400;
       if (StringUtils.isEmpty(topic)){
         return rc;
       }
       BelrazoMessages.BoardInfo.Builder book = BelrazoMessages.BoardInfo.newBuilder();
       book.setClientUuid( UUID.randomUUID().toString());
       book.setName( topic);
       book.setLive( true);
       Object context;
       context = PREFIX_CREATE_LIVE_BOARD;
       if(StringUtils.isNotEmpty(oid)){
           Map<String,String> tempmap = new HashMap<>();
           tempmap.put("type",PREFIX_CREATE_LIVE_BOARD);
           tempmap.put("original_board_id", oid);
           context = tempmap;

       }
       rc = manager.getFeedManager().createBoard( book.build(),this,context);
       return rc;

    }
    @Override
    public int startSessionFromBoard(final BoardState board){
       // Only meet boards start a session. A board owned by someone other than the logged-in user
       // (ids compared ignoring case) or one whose session is already started returns 400; a board
       // without an owner passes the ownership check.
       int rc = 400;
       if (board != null && board.isMeetBoard() ){
          Member member = board.getOwner();          
          if (member != null &&  !member.getUserId().equalsIgnoreCase( manager.getSessionKey())){
             return rc;
          }
          if (board.getSessionState() != BinderTypes.SessionState.SESSION_STARTED){
             String boardId = board.getId();
             String topic = board.getTopic();
             setBoardId( boardId);
             rc = startLiveShare( boardId, topic, null);            
          }
       }
       return rc;
    }
	/**
	 * A null key returns 400; the answer arrives under the join cookie, and onJoinedSession builds
	 * the roster state.
	 */
	@Override
	public int joinSession(final String binderKey)
	{
		int rc = 400;
		if (binderKey != null)
		{
			BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
			olr.setSessionKey(binderKey);
			rc = manager.getFeedManager().joinSession(olr.build(), this, PREFIX_JOIN_LIVE);
		}
		return rc;
	}
	/**
	 * Like joinSession, with a non-empty team id added as a roster whose user info holds only that
	 * team id.
	 */
	@Override
	public int joinLiveShareWithTeam(final String binderkey,final String teamid){
       int rc = 400;
       if (binderkey != null){
          BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
          olr.setSessionKey(binderkey);
          if(teamid != null && teamid.length() > 0){
              BelrazoMessages.UserInfo.Builder ui = BelrazoMessages.UserInfo.newBuilder();
              ui.setTeamId(teamid);
              BelrazoMessages.Roster.Builder rster = BelrazoMessages.Roster.newBuilder();
              rster.setUser(ui.build());
              olr.addRosters(rster.build());
           }
           rc = manager.getFeedManager().joinSession(olr.build(),this,PREFIX_JOIN_LIVE);
        }
        return rc;
	}

    /**
     * A host ends the session for everyone through endSession; anyone else leaves it. Both answers
     * use the leave cookie.
     */
    @Override
    public int leaveLiveShare()
    {
        int rc = 400;
        if(boardId == null || this.getMaxAccess() == null)
        {
            return rc;
        }
        BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
        olr.setBoardId(boardId);
        olr.setSessionKey(this.getMaxAccess());
        if (isMyVideoEnabled())
        {
            rc = manager.getFeedManager().endSession(olr.build(),this, PREFIX_LEAVE_LIVE);
        }
        else
        {
            rc = manager.getFeedManager().leaveSession(olr.build(),this, PREFIX_LEAVE_LIVE);

        }
        return rc;
    }
    /**
     * Only a presenter may switch (500 otherwise). A page without a sequence is deferred by client
     * uuid and 10001 is returned without sending, for onSyncIdle to send later. Otherwise the
     * switch is published and its id becomes pending only on a 10001 return; page 7 sent at
     * millisecond 123456 gets id 7_123456.
     */
    @Override
    public int switchPage(final PageItem page){
      int rc = 400;
      if (boardId == null ){
          return rc;
      }
      if ( getMaxAccess() == null){
         return rc;
      }

      if (!roundUpToHundred().isPresenter()){
         LOG.error("non-presenter user, send switch page to server is not allowed");
         rc = 500;
         return rc;                 
      }

      long seq = page.getSequence();
      if (seq == 0){
         String uuid = page.getClientUuid();
         if (StringUtils.isEmpty( uuid)){
            LOG.error("page has no sequence or client uuid");
            rc = 500;
            return rc;
         }
         LOG.info("pending page switch, uuid="+page.getClientUuid());
         pendingPageUuid = uuid;
         rc = 10001;
      }else{
          BelrazoMessages.PageSwitch.Builder ps = BelrazoMessages.PageSwitch.newBuilder();
          ps.setSequence(seq);
          BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
          olr.setBoardId(boardId);
          olr.setSessionKey(this.getMaxAccess());
          olr.setPageSwitch(ps.build());
          String id = seq + "_" + System.currentTimeMillis();
          
          Map<String,String> tempmap = new HashMap<>();
          tempmap.put("type",PREFIX_SWITCH_PAGE);
          tempmap.put("id", id);
          rc = manager.getFeedManager().publishAction( olr.build(),this,tempmap);
          if (rc == 10001){
             pendingPageSwitchId = id;
          }   
      }    
 
      return rc;
    }
    /**
     * Sends the pointer as hidden on the page's sequence, with no coordinates; its id becomes
     * pending only on a 10001 return, muting remote pointer updates until it is answered.
     */
    @Override
    public int sendLaserPointer(final PageItem page){
       int rc = 400;
       if (boardId == null ){
          return rc;
       }
      if ( getMaxAccess() == null){
          return rc;
      }
      BelrazoMessages.LaserPointer.Builder p = BelrazoMessages.LaserPointer.newBuilder();
      p.setSequence( page.getSequence());
      p.setHidden( true);

      BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
      olr.setBoardId(boardId);
      olr.setSessionKey(this.getMaxAccess());
      olr.setLaserPointer(p.build());
      String id = UUID.randomUUID().toString();
      Map<String,String> tempmap = new HashMap<>();
     
      tempmap.put("type",PREFIX_LASER_POINTER);
      tempmap.put("id", id);
      rc = manager.getFeedManager().publishAction( olr.build(),this,tempmap);
      if (rc == 10001){
        pendingLaserId = id;
      }  
    
       return rc;               
    }
    /**
     * Same as sendLaserPointer, but the pointer is visible at x and y on the page.
     */
    @Override
    public int sendLaserPointerAt(final PageItem page,long x,long y){
       int rc = 400;
       if (boardId == null ){
          return rc;
       }
       if ( getMaxAccess() == null){
           return rc;
       }
       BelrazoMessages.LaserPointer.Builder p = BelrazoMessages.LaserPointer.newBuilder();
       p.setSequence( page.getSequence());
       p.setHidden(false);
       p.setX(x);
       p.setY(y);
       BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
       olr.setBoardId(boardId);
       olr.setSessionKey(this.getMaxAccess());
       olr.setLaserPointer(p.build());
       String id = UUID.randomUUID().toString();
       Map<String,String> tempmap = new HashMap<>();
      
       tempmap.put("type",PREFIX_LASER_POINTER);
       tempmap.put("id", id);
       rc = manager.getFeedManager().publishAction( olr.build(),this,tempmap);
       if (rc == 10001){
         pendingLaserId = id;
       }               
       return rc;               
    }
    /**
     * Publishes this user's voip status as enabled with the given ssrc and mute flag; the answer
     * goes to the audio state branch.
     */
    @Override
    public int updateAudioState(long ssrc,boolean mute){
       int rc = 400;
       if (boardId == null ){
          return rc;
       }
      if ( getMaxAccess() == null){
          return rc;
      }
      BelrazoMessages.AudioStatus.Builder audio = BelrazoMessages.AudioStatus.newBuilder();
      audio.setEnabled( true);
      audio.setSsrc( ssrc);
      audio.setMuted( mute);
     
      BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
      roster.setId(manager.getUserSession().getRosterId());
      roster.setVoip(audio.build());      
      BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
      olr.setBoardId(boardId);
      olr.setSessionKey(this.getMaxAccess());
      olr.addRosters(roster.build());
      rc = manager.getFeedManager().publishAction( olr.build(),this,PREFIX_AUDIO_STATE);
   
       return rc;         
    }

    /**
     * Sends this user's voip status with only enabled set to false, no ssrc or mute flag, under
     * the audio state cookie.
     */
    @Override
    public int muteAudio(){
       int rc = 400;
       if (boardId == null ){
          return rc;
       }
      if ( getMaxAccess() == null){
          return rc;
      }
      BelrazoMessages.AudioStatus.Builder audio = BelrazoMessages.AudioStatus.newBuilder();
      audio.setEnabled( false);
      
     
      BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
      roster.setId(manager.getUserSession().getRosterId());
      roster.setVoip(audio.build());      
      BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
      olr.setBoardId(boardId);
      olr.setSessionKey(this.getMaxAccess());
      olr.addRosters(roster.build());
      rc = manager.getFeedManager().publishAction( olr.build(),this,PREFIX_AUDIO_STATE);
   
       return rc;         
	}
    /**
     * Requires this user's roster. If its voip is joined, the roster carries enabled, the mute
     * flag and the stored ssrc when positive; if not, a roster with only the id is sent and the
     * mute flag goes unused.
     */
    @Override
	public int updateSelfAudio(boolean mute)
	{
		int rc = 400;
        BoardEntry roster2 = roundUpToHundred();
		if (boardId == null || this.getMaxAccess() == null || roster2 == null)
		{
			return rc;
		}
		boolean joined = roster2.isVoipJoined();
	    
	    BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
	    roster.setId(manager.getUserSession().getRosterId());
	    if (joined)
		{
            BelrazoMessages.AudioStatus.Builder audio = BelrazoMessages.AudioStatus.newBuilder();
		    audio.setEnabled(true);
		    audio.setMuted(mute);
		    if (roster2 != null && roster2.getSsrc() > 0)
		    {
		    	audio.setSsrc(roster2.getSsrc());
		    }
		    roster.setVoip(audio.build());
		}

	    BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
	    olr.setBoardId(boardId);
	    olr.setSessionKey(this.getMaxAccess());
	    olr.addRosters(roster.build());
	    rc = manager.getFeedManager().publishAction(olr.build(),this, PREFIX_AUDIO_STATE);

		return rc;
	}

    /**
     * Needs a board id, a session key and at least one email or id, else 400. Each email becomes a
     * roster with that email and each id a roster with that user id; the cookie keeps both lists
     * so onResponse can mark matching pending rosters as waiting.
     */
    @Override
    public int inviteEmails(final List<String> emails,final List<String> ids, final String   message)
    {
        int rc = 400;
        if( boardId == null || this.getMaxAccess() == null){
            return rc;
        }

        if ((emails == null || emails.isEmpty()) && (ids == null || ids.isEmpty()))
          return rc;

        BelrazoMessages.SessionInfo.Builder sessinoBuilder = BelrazoMessages.SessionInfo.newBuilder();
        sessinoBuilder.setBoardId( boardId);
        sessinoBuilder.setSessionKey( this.getMaxAccess());

        if (emails != null){
            for (String email : emails){
                BelrazoMessages.UserInfo.Builder userinfo = BelrazoMessages.UserInfo.newBuilder();
                userinfo.setEmail( email);
                BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
                roster.setUser(userinfo.build());
                sessinoBuilder.addRosters( roster.build());
           }           
        } 
        if (ids != null)
		{
			for (String uniqueid : ids)
			{
				BelrazoMessages.UserInfo.Builder userinfo = BelrazoMessages.UserInfo.newBuilder();
				userinfo.setId(uniqueid);
				BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
				roster.setUser(userinfo.build());
				sessinoBuilder.addRosters(roster.build());
			}
		}

        Map<String,Object> tempwrapper = new HashMap<>();
        
        tempwrapper.put("type", PREFIX_INVITE_LIVEEMAILS);
        tempwrapper.put("emails" , emails);
        tempwrapper.put("ids",ids);

        rc = manager.getFeedManager().inviteToSession( sessinoBuilder.build(), this, tempwrapper,this.isSyncing());

        return rc;
    }
	/**
	 * Same as inviteEmails, with team ids added as group rosters and kept under teamIds in the
	 * cookie, and unique ids stored under ids.
	 */
	@Override
	public int inviteEmailsAndTeams(final List<String> emails,final List<String> uniqueids,final List<String> teamIds,final String message)
	{
		int rc = 400;
		if (boardId == null || this.getMaxAccess() == null)
		{
			return rc;
		}

		if ((emails == null || emails.isEmpty()) && (uniqueids == null || uniqueids.isEmpty()) && (teamIds == null || teamIds.isEmpty()))
			return rc;

		BelrazoMessages.SessionInfo.Builder sessinoBuilder = BelrazoMessages.SessionInfo.newBuilder();
		sessinoBuilder.setBoardId(boardId);
		sessinoBuilder.setSessionKey(this.getMaxAccess());

		if (emails != null)
		{
			for (String email : emails)
			{
				BelrazoMessages.UserInfo.Builder userinfo = BelrazoMessages.UserInfo.newBuilder();
				userinfo.setEmail(email);
				BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
				roster.setUser(userinfo.build());
                sessinoBuilder.addRosters( roster.build());
            }
        }

		if (uniqueids != null)
		{
			for (String uniqueid : uniqueids)
			{
				BelrazoMessages.UserInfo.Builder userinfo = BelrazoMessages.UserInfo.newBuilder();
				userinfo.setId(uniqueid);
				BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
				roster.setUser(userinfo.build());
				sessinoBuilder.addRosters(roster.build());
			}
		}

		if (teamIds != null)
		{
			for (String teamid : teamIds)
			{
				BelrazoMessages.GroupInfo.Builder group = BelrazoMessages.GroupInfo.newBuilder();
				group.setId(teamid);
				BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
				roster.setGroup(group.build());
				sessinoBuilder.addRosters(roster.build());
			}
		}

		Map<String,Object> tempwrapper = new HashMap<>();
		tempwrapper.put("type", PREFIX_INVITE_LIVEEMAILS);

		tempwrapper.put("emails", emails);
        tempwrapper.put("ids",uniqueids);
		tempwrapper.put("teamIds", teamIds);

        rc = manager.getFeedManager().inviteToSession( sessinoBuilder.build(), this, tempwrapper, this.isSyncing());

        return rc;
    }

    /**
     * Constant: a meet session reports read-write board access.
     */
    @Override
    public BinderTypes.AccessLevel getAccessLevel(){
      return BinderTypes.AccessLevel.BOARD_READ_WRITE;
    }
    /**
     * DS_STOPPED unless the desktop share is active with a share id, the page has a sequence, and
     * a non-deleted state is stored for it. The wire status maps to the local enum by name, so
     * both enums must share their names.
     */
    public BinderTypes.DsStatus getDsStatus( PageItem page){
       BinderTypes.DsStatus result = BinderTypes.DsStatus.DS_STOPPED;
       if (session != null && session.hasDesktopShare()){
          if (!session.getDesktopShare().getDeleted() && !StringUtils.isEmpty( session.getDesktopShare().getShareId())){
             if (page.getSequence() != 0 && dsStatesByPage != null){
                BelrazoMessages.DsState ds = dsStatesByPage.get( page.getSequence());
                if (ds != null){
                   if (!ds.getDeleted()){
                      result = BinderTypes.DsStatus.valueOf( ds.getStatus().name());
                   }
                }
             }
          }
       }
       return result;
    }
    /**
     * Checks the page loadTaskRoots picks, which falls back to the first page.
     */
    @Override
    public boolean isDsStarted(){
        boolean result = (this.getDsStatus( loadTaskRoots() ) == BinderTypes.DsStatus.DS_STARTED);
        return result;
    }
    /**
     * Same conditions as getDsStatus, but any stored status other than stopped counts as active.
     */
    @Override
    public boolean isDsActive( PageItem page){
       boolean result = false;
       if (session != null && session.hasDesktopShare()){
          if (session.getDesktopShare().getDeleted()){
             return result;
          }
          if (StringUtils.isEmpty( session.getDesktopShare().getShareId())){
             return result;
          }
          if (page.getSequence() == 0){
             return result;
          }
          if (dsStatesByPage == null){
             return result;
          }
          BelrazoMessages.DsState ds = dsStatesByPage.get( page.getSequence());
          if (ds != null){
             if (!ds.getDeleted()){
                result = (ds.getStatus() != BelrazoMessages.DsStatusCode.DS_STOPPED);
             }
          }
       }
       return result;
    }

    /**
     * Creates a desktop-share page with a fresh client uuid, a fixed 720 by 560 size and the
     * anchor's page number in this board; the create-page answer branch finds the new page by that
     * uuid.
     */
    @Override
    public int createDesktopSharePage( PageItem anchor){
       int rc = 400;
       if (boardId == null || getMaxAccess() == null){
          return rc;
       }
       BelrazoMessages.BoardPage.Builder page = BelrazoMessages.BoardPage.newBuilder();
       page.setClientUuid( UUID.randomUUID().toString());
       if (anchor != null && anchor.getPage() != null) {
           page.setPageNumber( anchor.getPage().getPageNumber());
       }
       page.setPageType( BelrazoMessages.PageType.PAGE_TYPE_DESKTOPSHARE);
       page.setWidth( 720L);
       page.setHeight( 560L);
       long now = System.currentTimeMillis();
       page.setCreatedTime( now);
       page.setUpdatedTime( now);

       BelrazoMessages.BoardInfo.Builder book = BelrazoMessages.BoardInfo.newBuilder();
       book.setId( boardId);
       book.addPages( page.build());
       rc = manager.getFeedManager().createPage( book.build(),this,PREFIX_CREATE_DSPAGE);
       return rc;
    }
    @Override
    public String getDesktopShareTitle(){
       return session != null && session.hasDesktopShare() ? session.getDesktopShare().getTitle() : null;
    }
    @Override
    public String getDesktopShareBoardId(){
        return session != null && session.hasDesktopShare() ? session.getDesktopShare().getBoardId() : null;
    }
    @Override
    public String getDesktopShareTopic(){
        return session != null && session.hasDesktopShare() ? session.getDesktopShare().getTopic(): null;
    }

    /**
     * The local status maps to the wire enum by name. The generated id is only logged; the answer
     * reaches onDsStateSuccess or onDsStateFailure, which only log it too.
     */
    public int setDsState( PageItem page,BinderTypes.DsStatus state){
       int rc = 400;
       if (boardId == null || getMaxAccess() == null || page == null){
          return rc;
       }
       BelrazoMessages.DsState.Builder ds = BelrazoMessages.DsState.newBuilder();
       ds.setPageSequence( page.getSequence());
       ds.setStatus(BelrazoMessages.DsStatusCode.valueOf( state.name()));

       BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
       olr.setBoardId( boardId);
       olr.setSessionKey( getMaxAccess());
       olr.addDsStates( ds.build());

       String id = UUID.randomUUID().toString();
       Map<String,String> tempmap = new HashMap<>();
       
       tempmap.put("type",PREFIX_DS_STATE);
       tempmap.put("id", id);
       rc = manager.getFeedManager().publishAction( olr.build(),this,tempmap);
       if (rc == 10001){
            LOG.debug("my last ds status change id="+ id);           
       }

       return rc;          
    }
    @Override
    public int stopDs( PageItem page){
       return setDsState( page, BinderTypes.DsStatus.DS_STOPPED);
    }
    @Override
    public int startDs( PageItem page){
       return setDsState( page, BinderTypes.DsStatus.DS_STARTED);
    }
    public void onDsStateSuccess(String id){
       LOG.debug("success, id="+ id);           
    }
    public void onDsStateFailure(String id){
       LOG.debug("failed, id="+ id);           
    }
    /**
     * This user's roster, whatever the page.
     */
    @Override
    public BoardEntry getRosterForPage( PageItem page){
       return roundUpToHundred();
    }
    /**
     * The key is the page sequence as decimal text when a desktop share is active with a share id
     * and the page has a sequence, else null; stored states are keyed by their own page sequence,
     * so both branches give the same text.
     */
    @Override
    public String getPageKey( PageItem page){
       String result = null;
       if (session != null && session.hasDesktopShare()){
          if (!session.getDesktopShare().getDeleted() && !StringUtils.isEmpty( session.getDesktopShare().getShareId()) && page.getSequence() != 0){
             BelrazoMessages.DsState ds = null;
             if (dsStatesByPage != null){
                ds = dsStatesByPage.get( page.getSequence());
             }
             if (ds != null && !ds.getDeleted()){
                result = String.valueOf( ds.getPageSequence());
             }else{
                result = String.valueOf( page.getSequence());
             }
          }
       }
       return result;
    }
	/**
	 * 400 without a board id or session key, 404 for a null roster; otherwise the roster's owner
	 * name is sent with the presenter flag and the answer arrives under the set-presenter cookie.
	 */
	@Override
	public int setPresenter(final BoardEntry rost)
	{
		int rc = 400;
		if (boardId == null || this.getMaxAccess() == null)
		{
			return rc;
		}
		if (rost == null)
		{
			rc = 404;
		}
		else
		{
			BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
			roster.setId(rost.getOwnerName());
			roster.setPresenter(true);
			BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
			olr.setBoardId(boardId);
			olr.setSessionKey(this.getMaxAccess());
			olr.addRosters(roster.build());
			rc = manager.getFeedManager().setSessionPresenter(olr.build(), this, PREFIX_SET_PRESENTER);
		}
		return rc;
	}
	@Override
	public boolean isPresenter()
	{
		return roundUpToHundred() != null ? roundUpToHundred().isPresenter() : false;
	}
    /**
     * Returns 400 without a board id or session key, and 500 without sending when this user is
     * neither host nor presenter, the roster is null, or mute is false. Muting sets voip muted
     * only if the target joined voip, and stamps this user as modifier, which the target's sync
     * handling uses to report being muted by another.
     */
    @Override
	public int muteRoster(boolean mute,final BoardEntry rost)
	{
		int rc = 500;
		if (boardId == null || this.getMaxAccess() == null)
		{
			return 400;
		}
		if ((roundUpToHundred().isHost() || roundUpToHundred().isPresenter()) && rost != null)
		{
			if (mute == true)
			{
				boolean webrtc_joined = rost.isVoipJoined();
	      	  
				BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
				roster.setId(rost.getOwnerName());
				if (webrtc_joined)
				{
                    BelrazoMessages.AudioStatus.Builder audio = BelrazoMessages.AudioStatus.newBuilder();
					audio.setEnabled(true);
					audio.setMuted(mute);
					if (rost != null && rost.getSsrc() > 0)
					{
						audio.setSsrc(rost.getSsrc());
					}
					roster.setVoip(audio.build());
				}
				roster.setModifiedBy(roundUpToHundred().getOwnerName());
	      	  
				BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
				olr.setBoardId(boardId);
				olr.setSessionKey(this.getMaxAccess());
				olr.addRosters(roster.build());
				rc = manager.getFeedManager().publishAction(olr.build(),this, PREFIX_AUDIO_STATE);
			}
			else
			{
				LOG.error("unmute attendees is not supported");
			}
		}
		return rc;
	}
    /**
     * Sends a mute request on this user's own roster; a missing roster id, board id or session key
     * returns 404.
     */
    @Override
    public int sendMuteRequest(boolean mute)
	{
		int rc = 400;
		String myuserid = manager.getUserSession().getRosterId();
		String access = this.getMaxAccess();
		if (StringUtils.isEmpty(myuserid) || StringUtils.isEmpty(boardId) || StringUtils.isEmpty(access))
		{
			return 404;
		}
      
        BelrazoMessages.MuteRequest.Builder req = BelrazoMessages.MuteRequest.newBuilder();
		req.setEnabled(true);
		req.setMuted(mute);
      
        BelrazoMessages.Roster.Builder roster = BelrazoMessages.Roster.newBuilder();
		roster.setId(myuserid);
		roster.setMuteRequest(req.build());
      
        BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
		olr.setBoardId(boardId);
		olr.setSessionKey(access);
		olr.addRosters(roster.build());
		rc = manager.getFeedManager().publishAction(olr.build(),this, PREFIX_AUDIO_STATE);       
		return rc;
	}
    /**
     * Looks up the roster named by the comment's roster id, deleted ones included; an empty id
     * gives null.
     */
    @Override
    public BoardEntry getRosterForComment( final CommentResource comment){
        BoardEntry result = null;
        if(comment != null){
           String id = comment.getRosterId();
           if(!StringUtils.isEmpty( id))
           {
              result = rosters.get(id);
           }
        }
        return result;
    }

    @Override
    public CommentResource createEntry(final String txt, final String pageId, long markerId, String uuid)
    {
        CommentResource result = null;
        if( boardId == null || this.getMaxAccess() == null)
        {
            return result;
        }

        if(StringUtils.isEmpty(uuid)){
            uuid = UUID.randomUUID().toString();
        }
        //construct user info
        BelrazoMessages.UserInfo.Builder by = BelrazoMessages.UserInfo.newBuilder();
        by.setId( manager.getUserSession().getUserId());

        //construct roster
        BelrazoMessages.Roster.Builder rost = BelrazoMessages.Roster.newBuilder();
        // This user's roster owner name identifies the commenter's roster; an empty one leaves the
        // roster without an id.
        String roundUpToHundredId = roundUpToHundred().getOwnerName();
        if(!StringUtils.isEmpty( roundUpToHundredId)){
            rost.setId(roundUpToHundredId);
        }

        //construct comment
        BelrazoMessages.Comment.Builder rs = BelrazoMessages.Comment.newBuilder();
        rs.setClientUuid( uuid);
        // named by the uuid too: the chat keys its lines by their names
        rs.setName( uuid);
        rs.setCreator( by.build());
        rs.setRoster( rost.build());
        if(!StringUtils.isEmpty( txt)){
            rs.setText(txt);
        }

        // A page id goes into the rich text field and also selects the page comment call instead
        // of the board comment call; a marker id is set only when positive.
        if(!StringUtils.isEmpty( pageId))
        {
            rs.setRichText(pageId);
        }

        if(markerId > 0)
        {
            rs.setMarkerId(markerId);
        }
        rs.setCreatedTime(System.currentTimeMillis());

        BelrazoMessages.BoardInfo.Builder nc = BelrazoMessages.BoardInfo.newBuilder();
        nc.setId( this.boardId);
        nc.addComments( rs.build());

        int rc = 0;
        if(StringUtils.isEmpty(pageId)){
            rc = manager.getFeedManager().createComment(nc.build(),this.isSyncing());
        }else{
            rc = manager.getFeedManager().createPageComment(nc.build(), this.isSyncing());
        }

        // Only 10000 leads to a lookup. The result is the comment under the client uuid in
        // attachmentsByName, or null.
        if(rc == 10000)
        {
            result = attachmentsByName.get( uuid);
            if(result == null)
            {
                LOG.error("offlineCreateBoardComment, comment not created.");
            }
        }else{
            LOG.error("offlineCreateBoardComment failed, result="+rc);
        }
        return result;

    }

   /**
    * Nothing is sent: a feed item is built locally, stored in annotationsByUuid under a fresh uuid,
    * and announced to the listener.
    */
   @Override
   public FeedItem createLocalCommentFeed(final String txt){
      //construct user info
      BelrazoMessages.UserInfo.Builder by = BelrazoMessages.UserInfo.newBuilder();
      by.setId( manager.getUserSession().getUserId());


      //construct board info
      BelrazoMessages.BoardInfo.Builder bi = BelrazoMessages.BoardInfo.newBuilder();
      // The board id comes from the loaded board, and the text goes into the rich text field.
      bi.setId( board.getBoardInfo().getId());

      //roster information
      BelrazoMessages.Roster.Builder rost = BelrazoMessages.Roster.newBuilder();
      String roundUpToHundredId = this.roundUpToHundred().getOwnerName();
      if(!StringUtils.isEmpty( roundUpToHundredId)){
          rost.setId(roundUpToHundredId);
      }
      String uuid = UUID.randomUUID().toString();
      //construct comment
      BelrazoMessages.Comment.Builder c = BelrazoMessages.Comment.newBuilder();
      c.setClientUuid( uuid);
      c.setRichText( txt);
      c.setRoster( rost.build());
      bi.addComments( c.build());

	  BelrazoMessages.ObjectFeed.Builder feed = BelrazoMessages.ObjectFeed.newBuilder();
      feed.setBoard( bi.build());
      feed.setActor( by.build());
      long now = System.currentTimeMillis();
      feed.setCreatedTime( now );
      feed.setUpdatedTime( now );
      feed.setTimestamp( now );
      feed.setType(BelrazoMessages.FeedType.FEED_BOARD_COMMENT);

      FeedItem item = new FeedItem(manager);
      item.setHelper(this);
      item.setFeed( feed.build());
      // Stored under its client uuid before the listener hears of it, so lookups by that uuid work
      // from inside the callback.
      annotationsByUuid.put(uuid, item);

      if(listener != null){
         listener.onFeedCreated( item);
      }
      return item;
   }
    /**
     * dstEmail is sent as the session key of a board read; the answer is handled by the meet board
     * branch of onResponse, which builds a BoardState.
     */
    @Override
    public int queryMeetBoard( String dstEmail){
        int rc = 400;
        if(manager == null || StringUtils.isEmpty( dstEmail))
          return rc;

        BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();

        olr.setSessionKey(dstEmail);

        rc = manager.getFeedManager().readBoard(olr.build(),this,PREFIX_DASEMBLE);
        return rc;
    }
   /**
    * Each line is session key, own roster owner name (empty without a roster), tag and local time
    * joined by dots, then a space and the text; %tD %tT.%tL gives month/day/year and
    * hours:minutes:seconds with milliseconds. Returns 10001 in every case; lines wait for the next
    * flush.
    */
   @Override
   public int addMeetLog( final String tag, final String txt){

      BoardEntry curentry = roundUpToHundred();

      String curEntryId = (curentry == null)? "":curentry.getOwnerName();

      long   nowtime = System.currentTimeMillis();
      StringBuffer sb = new StringBuffer();
      String dateTime = String.format("%tD %tT.%tL", nowtime, nowtime, nowtime);
      sb.append( this.getMaxAccess()).append('.').append( curEntryId).append('.').append( tag).append('.').append( dateTime).append(' ').append( txt);
      synchronized(meetLog)
      {
          meetLog.add(sb.toString());
      }
      
      return 10001;
    }
    
    /**
     * Returns the status of the last recording state, mapped by wire number, or null when there is
     * none.
     */
    @Override
    public BinderTypes.RecordingStatus isPageShared(){
       int count = this.session.getRecordingStatesCount();
       if (count > 0){
          return BinderTypes.RecordingStatus.fromNumber(this.session.getRecordingStates(count - 1).getStatus().getNumber());
       }
       return null;
    }
    /**
     * The local enum's ordinal is used as the wire number, so both enums must list their statuses
     * in the same order. Only an empty session key is refused, with 404.
     */
    @Override
    public int setRecordingStatus( final BinderTypes.RecordingStatus action){
        String meetKey = this.getMaxAccess();
        if (StringUtils.isEmpty( meetKey)){
           return 404; 
        }
        BelrazoMessages.RecordingState.Builder rec = BelrazoMessages.RecordingState.newBuilder();
        rec.setStatus(BelrazoMessages.RecordingStatusCode.forNumber( action.ordinal()));
        BelrazoMessages.SessionInfo.Builder su = BelrazoMessages.SessionInfo.newBuilder();
        su.setBoardId( boardId);
        su.setSessionKey( meetKey);
        su.addRecordingStates( rec.build());

       
        String id = UUID.randomUUID().toString();
        Map<String,String> tempmap = new HashMap<>();
      
        tempmap.put("type",PREFIX_REC_STATE);
        tempmap.put("id", id);
        int rc = manager.getFeedManager().publishAction( su.build(),this,tempmap);      

        return rc;
    }
    /**
     * Items of the session's desktop share item list, or null when it is absent or deleted.
     */
    @Override
    public List<BelrazoMessages.DsItem> getFiles()
    {
        if(session != null && session.hasDsItems())
        {
            BelrazoMessages.DsItemList dsItems = session.getDsItems();
            if(!dsItems.getDeleted())
            {
                return dsItems.getItemsList();
            }
        }
        return null;
    }

    /**
     * Under the lock, lines are joined with CRLF, saved to a cache file and uploaded to /user/log
     * with a cookie naming the file. The list is cleared only when saving produced a file name, so
     * unsaved lines wait for the next flush; an empty list does nothing.
     */
    private void flushMeetLog()
    {
        synchronized(meetLog)
        {
            if(meetLog.size() == 0) return;
            StringBuffer sb = new StringBuffer();
            for(String line : meetLog)
            {
                sb.append(line + "\r\n");
            }
            String logFile = saveMeetLog(sb.toString());
            if(logFile != null)
            {
                Map<String, String> map = new HashMap<String, String>();
                map.put("key", PREFIX_LOG);
                map.put("value", logFile);

                manager.getPresenceManager().uploadFile("/user/log", logFile, false, true, this, map);

                meetLog.clear();
            }
        }
    }

    /**
     * The name holds the session key and the current milliseconds, so key k1 at 123456 gives
     * meet_log_k1_123456.txt; the name the store returns is the one used from then on.
     */
    private String saveMeetLog(String data)
    {
        String fileName = "meet_log_" + this.getMaxAccess() + "_" + System.currentTimeMillis() + ".txt";
        LocalFileStore store = manager.getCacheStore();

        fileName = store.saveText(data, manager.getSessionKey(), fileName);
        return fileName;
    }

    /**
     * Host or presenter only, 500 otherwise. One request lists every other live roster, muting
     * voip for those that joined it and naming this user as modifier; it goes under the mute
     * cookie, so the listener hears onRostersMuted.
     */
    @Override
    public int stopPageSharing(){

      if( boardId == null ||  this.getMaxAccess() == null)
      {
          return 400;
      }

      if (!roundUpToHundred().isHost() && !roundUpToHundred().isPresenter()){
          return 500;
      }

      BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
      olr.setBoardId(boardId);
      olr.setSessionKey(this.getMaxAccess());

      List<BoardEntry> elements = this.buildIdIndex();
      BelrazoMessages.Roster.Builder roster;
      for(BoardEntry element : elements)
      {
          if(element.isMyself()) continue;

          roster = BelrazoMessages.Roster.newBuilder();
          roster.setId(element.getOwnerName());
          if (element.isVoipJoined())
          {
                BelrazoMessages.AudioStatus.Builder audio = BelrazoMessages.AudioStatus.newBuilder();
              audio.setEnabled( true);
              audio.setMuted( true);
              if ( element != null && element.getSsrc() > 0){
                  audio.setSsrc( element.getSsrc());
              }
              roster.setVoip(audio.build());
          }
          roster.setModifiedBy(roundUpToHundred().getOwnerName());

          olr.addRosters(roster.build());
      }
      int rc = manager.getFeedManager().publishAction( olr.build(),this,PREFIX_MUTE);
      return rc;
    }
    /**
     * A null or unsequenced page returns 10000 without sending; otherwise the page goes through
     * switchPage and its checks.
     */
    @Override
    public int syncPageSwitch( PageItem pageRef){
      int rc = 10000;
      if (pageRef == null){
          return rc;
      }
      long  seq = pageRef.getSequence();
      if (seq == 0){
         return 10000;
      }else{
         rc = switchPage( pageRef);
         return rc;
      }
    }
    /**
     * The presenter's scroll position on the shared page goes to the others as a page switch to
     * the same page that carries the offsets. Same checks as switchPage; a page without a
     * sequence is not sent (10000).
     */
    @Override
    public int syncPageScroll(BasePage page, int x, int y){
      int rc = 400;
      if (boardId == null || page == null){
         return rc;
      }
      if ( getMaxAccess() == null){
         return rc;
      }
      if (!roundUpToHundred().isPresenter()){
         LOG.error("non-presenter user, send page scroll to server is not allowed");
         return 500;
      }
      long seq = page.getSequence();
      if (seq == 0){
         return 10000;
      }
      BelrazoMessages.PageSwitch.Builder ps = BelrazoMessages.PageSwitch.newBuilder();
      ps.setSequence(seq);
      ps.setScrollX(x);
      ps.setScrollY(y);
      BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
      olr.setBoardId(boardId);
      olr.setSessionKey(this.getMaxAccess());
      olr.setPageSwitch(ps.build());
      // The scroll cookie has no branch in onResponse, so its answer goes straight to the
      // superclass.
      rc = manager.getFeedManager().publishAction( olr.build(),this,PREFIX_SYNC_PAGE_SCROLL);
      return rc;
    }

    /**
     * The page view is gone, so the laser pointer shown on it is hidden for everyone (see
     * sendLaserPointer, which sends the pointer hidden).
     */
    @Override
    public int hidePage(BasePage page){
      if (page == null){
         return 400;
      }
      return sendLaserPointer(page);
    }

    /**
     * Presenter only. Sends page sequence 0, which receivers treat as no presented page; on a
     * 10001 return any deferred or pending local switch is dropped, so it is neither retried nor
     * left parking remote switches.
     */
    @Override
    public int clearPresentedPage(){
        int rc = 400;
        if (boardId == null ){
            return rc;
        }

        if ( getMaxAccess() == null){
            return rc;
        }

        if (!roundUpToHundred().isPresenter()){
           LOG.error("non-presenter user, send switch page to server is not allowed");
           rc = 500;
           return rc;
        }

        BelrazoMessages.PageSwitch.Builder ps = BelrazoMessages.PageSwitch.newBuilder();
        ps.setSequence(0L);

        BelrazoMessages.SessionInfo.Builder olr = BelrazoMessages.SessionInfo.newBuilder();
        olr.setBoardId(boardId);
        olr.setSessionKey(this.getMaxAccess());
        olr.setPageSwitch(ps.build());
        rc = manager.getFeedManager().publishAction( olr.build(),this,PREFIX_STOP_PAGE_SHARING);
        if (rc == 10001){
             //clean up;
             this.pendingPageUuid = null;
             this.pendingPageSwitchId = null;
        }
        return rc;
    }
    /**
     * For a presenter, the page being switched to counts first: the deferred uuid page, then the
     * page whose sequence prefixes pendingPageSwitchId (12_345 gives page 12); then the session's
     * page switch. True when that page exists, is not deleted and is not a desktop-share page.
     */
    @Override
    public boolean isBoardPageShared(){
      boolean result = false;
      if(session != null)
      {

          if (isPresenter()){ //if we are presenter
              if (pendingPageUuid != null && pendingPageUuid.length() > 0){
                 PageItem p = getHandleByName( pendingPageUuid);
                 if (p != null && !p.isDeleted()){
                    result = ( p.getPageType() != BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE);
                    return result;
                 }
              }
              if(pendingPageSwitchId != null && pendingPageSwitchId.length() > 0){
                 String id = pendingPageSwitchId;
                 PageItem p = null;
                 int k = id.indexOf( "_");
                 if (k != -1){
                    long pageId = Long.parseLong( id.substring(0,k));
                    if (pageId > 0){
                       p = getPageById(pageId);
                    }
                 }
                 if (p != null && !p.isDeleted()){
                    result = ( p.getPageType() != BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE);
                    return result;
                 }
              }
          }
     
          if( session.hasPageSwitch() && session.getPageSwitch().getSequence() > 0)
          {
              PageItem p = getPageById(session.getPageSwitch().getSequence());
              if (p != null && !p.isDeleted()){
                   result = ( p.getPageType() != BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE);
              }
           }
      }
      return result;     
	}
    
    /**
     * Same page resolution as isBoardPageShared, true when the resolved page is a desktop-share
     * page.
     */
    @Override
    public boolean isDesktopShared(){
       boolean result = false;
       if(session != null)
       {

           if (isPresenter()){ //if we are presenter
               if (pendingPageUuid != null && pendingPageUuid.length() > 0){
                  PageItem p = getHandleByName( pendingPageUuid);
                  if (p != null && !p.isDeleted()){
                     result = ( p.getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE);
                     return result;
                  }
               }
               if(pendingPageSwitchId != null && pendingPageSwitchId.length() > 0){
                  String id = pendingPageSwitchId;
                  PageItem p = null;
                  int k = id.indexOf( "_");
                  if (k != -1){
                     long pageId = Long.parseLong( id.substring(0,k));
                     if (pageId > 0){
                        p = getPageById(pageId);
                     }
                  }
                  if (p != null && !p.isDeleted()){
                     result = ( p.getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE);
                     return result;
                  }
               }
           }
      
           if( session.hasPageSwitch() && session.getPageSwitch().getSequence() > 0)
           {
               PageItem p = getPageById(session.getPageSwitch().getSequence());
               if (p != null && !p.isDeleted()){
                    result = ( p.getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE);
               }
            }
       }
       return result;     
 	}
    /**
     * Same page resolution, returning the page itself; null when none resolves, unlike
     * loadTaskRoots, which falls back to the first page.
     */
    @Override
    public PageItem getCurrentPage(){
       PageItem result = null;
       if(session != null)
       {

           if (isPresenter()){ //if we are presenter
               if (pendingPageUuid != null && pendingPageUuid.length() > 0){
                  PageItem p = getHandleByName( pendingPageUuid);
                  if (p != null && !p.isDeleted()){
                     result = p;
                     return result;
                  }
               }
               if(pendingPageSwitchId != null && pendingPageSwitchId.length() > 0){
                  String id = pendingPageSwitchId;
                  PageItem p = null;
                  int k = id.indexOf( "_");
                  if (k != -1){
                     long pageId = Long.parseLong( id.substring(0,k));
                     if (pageId > 0){
                        p = getPageById(pageId);
                     }
                  }
                  if (p != null && !p.isDeleted()){
                     result = p;
                     return result;
                  }
               }
           }
      
           if( session.hasPageSwitch() && session.getPageSwitch().getSequence() > 0)
           {
               PageItem p = getPageById(session.getPageSwitch().getSequence());
               if (p != null && !p.isDeleted()){
                   result = p;
               }
            }
       }
       return result;
    
    }
    /**
     * Live non-deleted rosters followed by all pending rosters, whatever their status.
     */
    @Override
	public List<BoardEntry> notifyElementStates()
	{
		List<BoardEntry> elements = new ArrayList<BoardEntry>();
		for (String key : rosters.keySet())
		{
			BoardEntry entry = rosters.get(key);
			if (!entry.isDeleted())
			{
				elements.add(entry);
			}
		}
		for(BoardEntry entry : pendingRosters.values())
		{
			elements.add(entry);
		}
		return elements;
	}
    /**
     * Forwards to the superclass unchanged.
     */
    @Override
	public void onQueueUpdated(String cookie,OfflineRequestQueue offlineQueue)
	{
		super.onQueueUpdated(cookie, offlineQueue);
	}

    /**
     * Board members that no entry in rosters matches. Deleted entries count as matches here,
     * unlike in syncRosters, so a member whose roster was removed is not returned.
     */
    public List<Member> getUnmatchedPendingRosters()
    {
        List<Member> unmatchedMembers = new ArrayList<>();

        for(Long memberId : boardsById.keySet())
        {
            Member member = boardsById.get(memberId);
            boolean exists = false;
            for(BoardEntry entry : rosters.values())
            {
                if(entry.matches(member))
                {
                    exists = true;
                    break;
                }
            }
            if(!exists)
            {
                unmatchedMembers.add(member);
            }
        }
        return unmatchedMembers;
    }
}
