/*
 * Declares the contract for a controller over a binder and its live meeting: reads of the active
 * board, meet board, desktop share and presenter state, and requests that start, join, leave or
 * steer a session, most of them returning an int. Its only concrete code is the constructor, which
 * hands the BinderManager up to BinderCache. Every other member is abstract, so all behaviour and
 * state come from subclasses and the cache.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.proto.BelrazoMessages;

import java.util.List;

public abstract class BinderController extends BinderCache {
    /**
     * Adds no fields of its own; a subclass must pass a manager here because BinderCache's
     * constructor takes it.
     */
    public BinderController(final BinderManager manager) {
        super(manager);
    }

    public abstract String getMaxAccess();

    public abstract PageItem loadTaskRoots();

    public abstract String loadReadMarks();

    public abstract List<BoardEntry> buildIdIndex();

    public abstract long getActiveBoardUpdatedTime();

    public abstract long getActiveBoardCreatedTime();

    /**
     * Starts a meet: binder events go to the account listener, the meet's to the meet listener.
     */
    public abstract void initialize(AccountListener listener, LiveMeetListener mlistener);

    /**
     * Watches the session with the key, reporting only the current user's own rosters.
     */
    public abstract void subscribe(StatusListener listener, String key);

    public abstract int dispatchConversionStatus();

    public abstract BoardEntry roundUpToHundred();

    public abstract BoardEntry defaultPageNumber();

    public abstract BoardEntry getFirstPresenterRoster();

    public abstract boolean isMyVideoEnabled();

    public abstract boolean hasActiveBoard();

    public abstract String getActiveBoardName();

    public abstract String getActiveBoardId();

    public abstract String getActiveBoardTopic();

    public abstract List<BelrazoMessages.MeetMember> getActiveBoardMembers();

    public abstract String getCurrentUserId();

    public abstract String getMeetBoardTitle();

    public abstract String getMeetBoardId();

    public abstract String getMeetBoardTopic();

    public abstract int createLiveBoard(final String topic, final String originalBoardId);

    public abstract int startSessionFromBoard(final BoardState board);

    public abstract int joinSession(final String sessionKey);

    public abstract int joinLiveShareWithTeam(final String sessionKey, final String teamId);

    public abstract int leaveLiveShare();

    public abstract int switchPage(final PageItem page);

    public abstract int sendLaserPointer(final PageItem page);

    /**
     * Same page as sendLaserPointer plus an x and y as long, the shape
     * LiveMeetListener.onLaserPointerMoved delivers back.
     */
    public abstract int sendLaserPointerAt(final PageItem page, long x, long y);

    /**
     * Targets one audio stream by its ssrc, while updateSelfAudio takes only the mute flag and
     * muteAudio takes nothing.
     */
    public abstract int updateAudioState(long ssrc, boolean mute);

    public abstract int muteAudio();

    public abstract int updateSelfAudio(boolean mute);

    /**
     * Emails and ids travel as two separate lists, with one message for all invitees.
     */
    public abstract int inviteEmails(final List<String> emails, final List<String> ids, final String message);

    /**
     * Same as inviteEmails, with team group ids invited as well.
     */
    public abstract int inviteEmailsAndTeams(final List<String> emails, final List<String> uniqueIds, final List<String> teamIds, final String message);

    /**
     * Typed access level, next to getMaxAccess, which reports access as a String.
     */
    public abstract BinderTypes.AccessLevel getAccessLevel();

    public abstract boolean isDsStarted();

    public abstract boolean isDsActive(PageItem page);

    public abstract String getDesktopShareTitle();

    public abstract String getDesktopShareBoardId();

    public abstract String getDesktopShareTopic();

    public abstract int stopDs(PageItem page);

    public abstract int startDs(PageItem page);

    public abstract BoardEntry getRosterForPage(PageItem page);

    public abstract int sendMuteRequest(boolean mute);

    public abstract FeedItem createLocalCommentFeed(final String text);

    public abstract int queryMeetBoard(String email);

    public abstract int addMeetLog(final String tag, final String text);

    public abstract BinderTypes.RecordingStatus isPageShared();

    public abstract List<BelrazoMessages.DsItem> getFiles();

    public abstract int syncPageSwitch(PageItem page);

    /**
     * Takes a BasePage rather than a PageItem, as hidePage does, with the scroll offset as int x
     * and y.
     */
    public abstract int syncPageScroll(BasePage page, int x, int y);

    public abstract int hidePage(BasePage page);

    public abstract int clearPresentedPage();

    public abstract boolean isBoardPageShared();

    public abstract boolean isDesktopShared();

    public abstract List<BoardEntry> notifyElementStates();

    public abstract BoardEntry getRosterForComment(final CommentResource resource);

    public abstract boolean isPresenter();

    /**
     * Rosters here and in muteRoster are BoardEntry values, the same type that getRosterForPage
     * and getRosterForComment return.
     */
    public abstract int setPresenter(BoardEntry roster);

    public abstract int muteRoster(boolean mute, BoardEntry roster);

    public abstract PageItem getCurrentPage();

    public abstract String getPageKey(PageItem page);

    public abstract int createDesktopSharePage(PageItem anchor);

    public abstract int stopPageSharing();

    /**
     * Takes the same BinderTypes.RecordingStatus type that isPageShared returns.
     */
    public abstract int setRecordingStatus(BinderTypes.RecordingStatus status);
}
