package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.proto.BelrazoMessages;

import java.util.List;

/**
 * Contract for one binder's state and actions, kept on top of BinderCache. Subclasses supply every
 * member here.
 */
public abstract class BinderController extends BinderCache {
    public BinderController(final BinderManager manager) {
        super(manager);
    }

    public abstract String getMaxAccess();

    public abstract PageItem loadTaskRoots();

    public abstract BoardEntry getSelectedEntry();

    public abstract String loadReadMarks();

    public abstract List<BoardEntry> buildIdIndex();

    public abstract BoardEntry getFirstEntry();

    /**
     * The flag value comes first, then the entry it applies to.
     */
    public abstract int setEntryFlag(boolean pinned, BoardEntry entry);

    public abstract int setBoardState(BoardState board);

    public abstract void registerListener(AccountListener listener, LiveMeetListener mlistener);

    public abstract void setLoader(MeetProvider loader, String id);

    public abstract int getCount();

    public abstract PageItem getCoverPage();

    public abstract List<BoardEntry> getFiles();

    public abstract String getTitle();

    public abstract boolean isLocked();

    public abstract int getSize();

    public abstract String getKey();

    public abstract int getTotal();

    public abstract int getPosition();

    public abstract int getPageCount();

    public abstract boolean isEnabled();

    public abstract long getUpdatedTime2();

    public abstract List<BelrazoMessages.BoardUser> getOwners();

    public abstract boolean isMember();

    public abstract BoardEntry getLastEntry();

    public abstract String getName();

    public abstract String getOwnerName();

    public abstract String getUrl();

    public abstract long getCreatedTime2();

    public abstract String getPassword();

    public abstract BinderTypes.BinderKind getBinderKind();

    public abstract boolean isLoading();

    public abstract boolean isEmpty();

    public abstract String getDescription();

    public abstract String getSubtitle();

    public abstract String getToken();

    public abstract String getPath();

    public abstract boolean isPinned();

    /**
     * Sets or clears the bits in mask according to the flag.
     */
    public abstract int setBinderFlag(long mask, boolean pinned);

    public abstract int joinBoard(final String accountId, final String boardId);

    public abstract int updatePageProgress(final PageItem item, final long total, final long selectedDoid);

    public abstract int addBoardEntry(BoardEntry boardEntry);

    public abstract int inviteMembers(final List<String> userIds, final List<String> emails, final String message);

    /**
     * Same as inviteMembers, with team group ids invited as well.
     */
    public abstract int inviteMembersWithTeams(final List<String> userIds, final List<String> emails, final List<String> groupIds, final String message);

    public abstract int applyBinderKind(final BinderTypes.BinderKind kind);

    public abstract int renameItem(final String fileId, final String name);

    public abstract int setNotified(boolean on);

    public abstract int setMuted(boolean on);

    public abstract int deletePage(final PageItem item);

    public abstract int rotatePage(PageItem item);

    public abstract int sharePage(final PageItem item);

    public abstract int downloadPage(final PageItem item);

    public abstract int movePage(final PageItem item);

    public abstract boolean canDeletePage(final PageItem pageItem);

    public abstract int copyItem(String from, String to);

    public abstract BoardEntry getEntryForPageItem(final PageItem item);

    public abstract String getPageUrl(final PageItem item);

    public abstract int removeItemByName(final String fileName);

    public abstract List<BelrazoMessages.Comment> getBoardFiles();

    public abstract int indexOfPage(final PageItem item);

    public abstract int deleteItemByName(final String fileName);

    public abstract BoardEntry getRosterForComment(final CommentResource resource);

    public abstract boolean isPresenter();

    public abstract int setPresenter(BoardEntry roster);

    public abstract int muteRoster(boolean mute, BoardEntry roster);

    public abstract PageItem getCurrentPage();

    public abstract String getPageKey(PageItem page);

    public abstract int createDesktopSharePage(PageItem anchor);

    public abstract int stopPageSharing();

    public abstract int setRecordingStatus(BinderTypes.RecordingStatus status);
}
