package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.proto.BelrazoMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * The live meet model that LiveMeetPresenter drives, as BinderSdk.createLiveModel() makes it. It
 * is the meet's MeetSession: its rosters, its shared page, its desktop share, recording and
 * session state are the ones MeetSession keeps from the session updates, and every action goes
 * out as one of MeetSession's requests. This class gives them the names the presenter uses.
 *
 * The session's id is its audio conference, which the audio engine joins; the session updates
 * carry no audio server, video conference or desktop share server, so the getters for those report
 * none; the dial-in numbers are the session's.
 */
public class LiveSessionModel extends MeetSession {

    /**
     * Set by setVideoBroadcasted; no session request carries it.
     */
    private boolean videoBroadcasted;

    public LiveSessionModel(BinderManager manager) {
        super(manager);
    }

    /**
     * Attaches the listeners: binder events go to binderListener and the meet's events to
     * meetListener.
     */
    public void setCallbacks(AccountListener binderListener, LiveMeetListener meetListener) {
        initialize(binderListener, meetListener);
    }

    public void release() {
        cleanup();
    }

    // session

    /**
     * Starts a session on a new live board with the topic. The start request carries no
     * password, so password is not sent.
     */
    public int startSession(String topic, String password) {
        return createLiveBoard(topic, null);
    }

    public int startScheduledSession(BoardState board) {
        return startSessionFromBoard(board);
    }

    /**
     * Joins as the team that joinKey names.
     */
    public int joinSessionWithKey(String sessionKey, String joinKey) {
        return joinLiveShareWithTeam(sessionKey, joinKey);
    }

    /**
     * The host ends the session, anyone else leaves it.
     */
    public int endSession() {
        return leaveLiveShare();
    }

    /**
     * The session key, which also identifies the meet.
     */
    public String getMeetId() {
        return getMaxAccess();
    }

    /**
     * The session key; a meet is looked up and joined by it.
     */
    public String getMeetUrl() {
        return getMaxAccess();
    }

    /**
     * The meet's board: the board list's entry where the list holds it, else one built from the
     * meet binder's record, as MeetSession builds the meet board it loads.
     */
    public BoardState getBoardState() {
        String boardId = this.boardId;
        BoardState listed = boardId == null ? null : BinderModel.getInstance().getBoard(boardId);
        if (listed != null || board == null) {
            return listed;
        }
        BoardState state = new BoardState(client);
        state.setHelper(this);
        state.setBoardInfo(board.getBoardInfo());
        return state;
    }

    /**
     * True when the owner of the meet's board records meets automatically.
     */
    public boolean isAutoRecording() {
        BoardState board = getBoardState();
        Member owner = board == null ? null : board.getOwner();
        return owner != null && owner.isAutoRecordingOn();
    }

    public BinderTypes.RecordingStatus getRecordingStatus() {
        return isPageShared();
    }

    public int sendLog(String tag, String text) {
        return addMeetLog(tag, text);
    }

    // rosters

    public BoardEntry getMyRoster() {
        return roundUpToHundred();
    }

    public BoardEntry getHostRoster() {
        return defaultPageNumber();
    }

    public BoardEntry getPresenterRoster() {
        return getFirstPresenterRoster();
    }

    /**
     * True when this client's own roster hosts the session.
     */
    public boolean isHost() {
        return isMyVideoEnabled();
    }

    /**
     * The rosters in the session, deleted ones left out.
     */
    public List<BoardEntry> getRosters() {
        return buildIdIndex();
    }

    public int getRosterCount() {
        return dispatchConversionStatus();
    }

    /**
     * The rosters in the session followed by the invitees who have not joined yet.
     */
    public List<BoardEntry> getAttendees() {
        return notifyElementStates();
    }

    public BoardEntry getRosterOf(CommentResource comment) {
        return getRosterForComment(comment);
    }

    public BoardEntry getPageOwner(PageItem page) {
        return getRosterForPage(page);
    }

    /**
     * Invites users by id and by email. The session invite carries no phone numbers, so phones
     * are not invited.
     */
    public int invite(List<String> ids, List<String> emails, List<String> phones, String message) {
        return inviteEmails(emails, ids, message);
    }

    public int reinvite(List<String> emails, List<String> phones, String message) {
        return inviteEmails(emails, null, message);
    }

    public CommentResource createChatMessage(String text, String pageId, long markerId, String uuid) {
        return createEntry(text, pageId, markerId, uuid);
    }

    // audio and video

    /**
     * Asks every roster to mute.
     */
    public int muteAll() {
        return sendMuteRequest(true);
    }

    /**
     * In a live session muting is this client's own audio: the roster's audio state is sent
     * muted or unmuted.
     */
    public int setMuted(boolean on) {
        return updateSelfAudio(on);
    }

    /**
     * This client joined the audio conference with the ssrc.
     */
    public int setAudioJoined(long ssrc, boolean muted) {
        return updateAudioState(ssrc, muted);
    }

    /**
     * This client left the audio conference.
     */
    public int setAudioLeft() {
        return muteAudio();
    }

    public boolean isAudioConfAvailable() {
        return getAudioConfId() != null;
    }

    public String getAudioConfId() {
        return session == null || !session.hasSessionId() ? null : session.getSessionId();
    }

    public String getAudioServerAddr() {
        return null;
    }

    public long getAudioUdpPort() {
        return 0;
    }

    public String getAudioToken() {
        return null;
    }

    public String getAudioZone() {
        return null;
    }

    public List<BelrazoMessages.EdgeServer> getEdgeServers() {
        return new ArrayList<>();
    }

    public List<BelrazoMessages.TelephonyNumber> getDialInNumbers() {
        return session == null ? new ArrayList<BelrazoMessages.TelephonyNumber>() : session.getDialInNumbersList();
    }

    public String getVideoConfId() {
        return null;
    }

    public String getVideoServerAddr() {
        return null;
    }

    public long getVideoUdpPort() {
        return 0;
    }

    public String getVideoToken() {
        return null;
    }

    public void setVideoBroadcasted(boolean broadcasted) {
        videoBroadcasted = broadcasted;
    }

    public boolean isVideoBroadcasted() {
        return videoBroadcasted;
    }

    // pages and sharing

    public List<PageItem> getPages() {
        return getHandles();
    }

    /**
     * The page the presenter switched the meet to.
     */
    public PageItem getSwitchedPage() {
        return getCurrentPage();
    }

    public int switchToPage(PageItem page) {
        return switchPage(page);
    }

    /**
     * Shares the page by switching the meet to it.
     */
    public int startDocumentShare(PageItem page) {
        return switchPage(page);
    }

    public boolean isPageSharingStarted() {
        return isBoardPageShared();
    }

    public boolean isDesktopShareStarted() {
        return isDesktopShared();
    }

    /**
     * True when the current page's desktop share is in any state but stopped.
     */
    public boolean isDesktopShareActive() {
        PageItem page = getCurrentPage();
        return page != null && isDsActive(page);
    }

    /**
     * True when the page's desktop share runs and another roster presents it.
     */
    public boolean isPageSharedByOther(PageItem page) {
        return page != null && isDsActive(page) && !isPresenter();
    }

    public int setDesktopShareStarted(PageItem page) {
        return startDs(page);
    }

    public int setDesktopShareStopped(PageItem page) {
        return stopDs(page);
    }

    public int removeDesktopSharePage(PageItem page) {
        return page == null ? 400 : deletePage(page);
    }

    /**
     * Deletes the page from the meet's board: the page goes out by sequence and client uuid,
     * marked deleted. 400 without a board, or for a page the server has not numbered yet.
     */
    private int deletePage(PageItem page) {
        if (boardId == null || client == null || page.getSequence() <= 0) {
            return 400;
        }
        BelrazoMessages.BoardPage.Builder deleted = BelrazoMessages.BoardPage.newBuilder();
        deleted.setSequence(page.getSequence());
        if (page.getClientUuid() != null) {
            deleted.setClientUuid(page.getClientUuid());
        }
        deleted.setIsDeleted(true);

        BelrazoMessages.BoardInfo.Builder board = BelrazoMessages.BoardInfo.newBuilder();
        board.setId(boardId);
        board.addPages(deleted.build());
        return client.getFeedManager().deletePage(board.build(), null);
    }

    public String getDsServer() {
        return null;
    }

    public String getDsSessionId() {
        return null;
    }

    public String getDsToken() {
        return null;
    }
}
