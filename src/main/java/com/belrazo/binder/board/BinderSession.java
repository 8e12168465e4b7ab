/*
 * Defines the binder-level session API on top of BoardPageList. A few concrete helpers read the
 * current binder record, held in the inherited board field, and every other operation is left
 * abstract for a concrete session to supply. release and close both run the inherited cleanup.
 * send hands the bound board to the client's websocket manager. The permission helpers route
 * through isOpen. deletePages loops over indexOfHandle and treats 10000 as success and 400 as its
 * own result for empty input. Before a board is bound, the record-reading helpers return null
 * rather than failing.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.request.RequestListener;
import com.belrazo.proto.BelrazoMessages;

import java.util.List;

/**
 * Implementing these interfaces lets one session object be passed anywhere a ResponseCallback,
 * RequestListener, ResolverLookup or the other lookup types is expected.
 */
public abstract class BinderSession extends BoardPageList implements ResponseCallback, PageLookup,
        GroupApi, MeetProvider, ResolverLookup, RequestListener
{

    /**
     * The manager goes straight to BoardPageList. The board and client fields used below are
     * inherited, not declared in this class.
     */
    public BinderSession(BinderManager binderManager) {
        super(binderManager);
    }

    /**
     * Lets go of the binder: unsubscribes from it and empties the page and todo lists (see
     * cleanup).
     */
    public void release() {
        // The same cleanup that close runs. Calling both runs cleanup twice.
        cleanup();
    }

    /**
     * Same effect as release: both run cleanup and nothing else.
     */
    public void close() {
        cleanup();
    }

    /**
     * Sends the binder's queued offline requests now: a flush of its queue is posted to the
     * reactor, which sends the next pending request (nothing when none is pending).
     */
    public void send() {
        // With no board bound there is nothing to schedule, so the call does nothing.
        if (board != null) {
            client.getWebsocketManager().scheduleNextRequest(board);
        }
    }

    /**
     * The binder's own email address, as its record holds it; null before setBoardId or when the
     * record has none.
     */
    public String getEmailAddress() {
        // The checks run in order so a missing board or record never causes a call on null.
        // hasEmailAddress makes an unset field return null instead of whatever getEmailAddress
        // would return for it.
        if (board == null || board.getBoardInfo() == null || !board.getBoardInfo().hasEmailAddress()) {
            return null;
        }
        return board.getBoardInfo().getEmailAddress();
    }

    /**
     * The part of the binder's email address before the '@' (the whole address when it has none);
     * null when there is no address.
     */
    public String getEmailLocalPart() {
        String address = getEmailAddress();
        if (address == null) {
            return null;
        }
        int at = address.indexOf('@');
        return at < 0 ? address : address.substring(0, at);
    }

    /**
     * The binder as a BoardState, built from the binder's current record; null before setBoardId.
     */
    public BoardState getBoardState() {
        if (board == null || board.getBoardInfo() == null) {
            return null;
        }
        // A new BoardState is built on each call, so two calls give two distinct objects for the
        // same record. setHelper(this) ties the state to this session, and setBoardInfo passes in
        // the record object that getBoardInfo returns.
        BoardState state = new BoardState(client);
        state.setHelper(this);
        state.setBoardInfo(board.getBoardInfo());
        return state;
    }

    /**
     * Deletes the pages one at a time through indexOfHandle. Returns 10000 when every delete
     * succeeded, otherwise the first failing result; an empty or null list returns 400.
     */
    public int deletePages(List<PageItem> pages) {
        // The null test comes first so isEmpty is never called on a null list.
        if (pages == null || pages.isEmpty()) {
            return 400;
        }
        // Starts at the success value and changes at most once.
        int result = 10000;
        for (PageItem page : pages) {
            int res = indexOfHandle(page);
            // Keeps only the first failure. For results 10000, 409, 500 the result becomes 409 and
            // stays 409. There is no early exit, so indexOfHandle runs for every page even after a
            // failure.
            if (res != 10000 && result == 10000) {
                result = res;
            }
        }
        return result;
    }

    /**
     * Members can be added by whoever can edit the binder (see isOpen).
     */
    public boolean canAddMembers() {
        return isOpen();
    }

    /**
     * Messages can be deleted by whoever can edit the binder (see isOpen).
     */
    public boolean canDelete() {
        return isOpen();
    }

    /**
     * A file is ready once the server has it, i.e. once it has a sequence.
     */
    public boolean isFileReady(PageGroupItem file) {
        // Null and deleted files are rejected before isUploaded is consulted.
        return file != null && !file.isDeleted() && file.isUploaded();
    }

    /**
     * None of the abstract methods below has shared behaviour in this class. Each concrete session
     * defines what they return.
     */
    public abstract  String getDisplayName();

    public abstract  long getCreatedTime();

    public abstract  long getUpdatedTime();

    public abstract  List<BoardItem> getBinders();

    public abstract  List<BoardItem> getPendingBinders();

    public abstract  int requestRecordingViewToken();

    public abstract  String getOwnerId();

    public abstract  String getOwnerName();

    public abstract  String getDescription();

    public abstract  int getUnreadCount();

    public abstract  List<FeedItem> getMembers();

    public abstract  int getMemberCount();

    public abstract  List<FeedItem> getPendingMembers();

    public abstract  int getPendingCount();

    public abstract  List<FeedItem> getGuests();

    public abstract  int setRole(PageNode pageNode, String label);

    public abstract  int setNotify(PageNode pageNode, boolean enabled);

    public abstract  int renameHandle(PageItem handle, String label);

    public abstract  int addRecord(PageGroupItem group);

    public abstract  int renameRecord(PageGroupItem group, String label);

    public abstract  int addEntry(BoardPage page);

    public abstract  int moveEntry(BoardPage page, BoardState item);

    public abstract  int addEntryWithTags(BoardPage page, List<String> tags, String label);

    public abstract  int addBinder(BoardItem binder);

    public abstract  int linkBinder(BoardItem binder, BoardItem target);

    public abstract  int moveBinder(BoardItem binder, BoardState item);

    public abstract  int setBinderFlag(BoardItem binder, boolean flag);

    public abstract  int addSummary(Member member);

    public abstract  int addSummarySorted(Member member, BinderTypes.AccessLevel sortOrder);

    public abstract  int addNode(FeedItem node);

    public abstract  int addNodeTo(FeedItem node, PageNode pageNode, BoardState item);

    public abstract  int setSortOrder(BinderTypes.AccessLevel sortOrder);

    public abstract  int addByName(String name, PageNode pageNode);

    public abstract  int putValue(String name, Object value, String label);

    public abstract  int addFile(String fileName, String path, long size, BoardState item);

    public abstract  int addHandles(List<PageItem> handles);

    public abstract  int addHandlesAt(List<PageItem> handles, long index);

    public abstract  int addRecords(List<PageGroupItem> groups, PageNode pageNode, BoardState item);

    public abstract  int addHandlesWithOptions(List<PageItem> handles, PageNode pageNode, BoardState item, boolean primary, boolean flag2);

    public abstract  int addHandlesWithNote(List<PageItem> handles, PageNode pageNode, BoardState item, boolean flag1, boolean flag2, String note);

    public abstract  int addHandlesToNode(List<PageItem> handles, FeedItem node);

    public abstract  int addHandlesFlagged(List<PageItem> handles, BoardState item, boolean flag);

    public abstract  int addHandlesNamed(List<PageItem> handles, String name, boolean flag);

    public abstract  int addNamesSorted(List<String> names, BinderTypes.AccessLevel sortOrder, String fileName);

    public abstract  int addNames(List<String> names, String path);

    /**
     * The raw List parameter means the compiler does not check the element type of sourceList.
     */
    public abstract  int addAllHandles(List sourceList, List<PageItem> handles);

    public abstract  int addMixed(List<PageItem> handles, List<PageGroupItem> groups, BoardState item, PageItem primary, boolean flag);

    public abstract  int addHandlesNamedTags(List<PageItem> handles, List<String> names, String path);

    public abstract  int importItems(List<String> names, List<String> fileNames, List<GroupWrapper> sources, BinderTypes.AccessLevel sortOrder, String label, boolean flag);

    /**
     * sourceList is a raw List here too, so its element type is not checked.
     */
    public abstract  int importHandles(List sourceList, List<PageItem> handles, List<String> names, String path);

    public abstract  CommentResource createEntry(String name, String path, long size, String startTime);

    public abstract  PageItem resolveHandle(Object value);

    public abstract  PageItem mergeHandle(List<PageItem> set, String name, PageItem handle, PageNode pageNode);

    public abstract  PageGroupItem createRecord(PageNode pageNode, int first, int last, String label);

    public abstract  PageGroupItem createRecordFull(String name, long startTime, long startOffset, String description, String type, String recipient, long bitrate, PageNode pageNode);

    public abstract  PageGroupItem createRecordFor(String name, PageNode pageNode, String type);

    public abstract  PageGroupItem createRecordAt(String name, String path, int size, int count, String startTime, PageNode pageNode);

    public abstract  PageGroupItem createTimedRecord(String name, String path, long startTime, long startOffset, String description, PageNode pageNode);

    public abstract  PageGroupItem createTimedRecordFull(String name, String path, long startTime, long startOffset, String description, String type, long bitrate, PageNode pageNode);

    public abstract  PageGroupItem createTimedRecordIn(String name, String path, long startTime, long startOffset, String description, String type, PageNode pageNode);

    public abstract  FeedItem createNodeFrom(BelrazoMessages.ObjectFeed message);

    public abstract  BasePage fetchResult(PageItem handle, BoardPageListener listener);

    public abstract  BaseTodoManager fetchTask(BoardItem binder, TodoListener listener);

    public abstract  List<PageNode> listContexts(PageNode pageNode);

    public abstract  void renameNode(FeedItem node, String name, long delayMillis);

    public abstract  void handleResult(BasePage network);

    public abstract  void handleRequest(AccountListener build);

    public abstract  void handleRequestFor(AccountListener build, BoardState item);

    public abstract  void handleRequestForFlag(AccountListener build, BoardState item, boolean flag);

    public abstract  void handleRequestForFlags(AccountListener build, BoardState item, boolean flag, boolean flag1);

    public abstract  void setReady(boolean onTap);

    public abstract  int setBinderActive(BoardItem binder, boolean active);

    public abstract  int removeNode(FeedItem node);

    public abstract  int removeHandles(List<PageItem> handles);

    public abstract  int removeRecords(List<PageGroupItem> groups, PageNode pageNode, BoardState item);

    public abstract  int removeRecordsNamed(List<PageGroupItem> groups, String name);

    public abstract  int setEnabled(boolean flag);

    public abstract  String describeRecord(PageGroupItem group);

    public abstract  PageGroupItem findRecord(Object value);

    public abstract  PageGroupItem removeEntry(BoardPage page);

    public abstract  List<PageGroupItem> listRecords(PageNode pageNode);

    public abstract  BasePage fetchHandleResult(PageItem handle);

    public abstract  void closeBinder(BoardItem binder);

    public abstract  void sendRequest(AccountListener build, BoardState item);

    public abstract  int countBinderList(List<BoardItem> list);

    public abstract  int countContexts(PageNode pageNode);

    public abstract  List<PageItem> listHandlesFor(PageItem handle);

    public abstract  int countBinders(BoardItem binder);

    public abstract  int countNodes(FeedItem node);

    public abstract  void setPaused(boolean flag);

    public abstract  void cancelRequest(AccountListener build, BoardState item);

    public abstract  int countRecords(List<PageGroupItem> list);

    public abstract  List<PageItem> listHandlesIn(PageNode pageNode);

    public abstract  boolean isHandleValid(PageItem handle);

    public abstract  int indexOfNode(FeedItem node);

    public abstract  List<PageGroupItem> fetchRecordsByIds(List<Long> ids);

    /**
     * deletePages reads its return value as a status: 10000 counts as success, and any other value
     * is kept as the first failure.
     */
    public abstract  int indexOfHandle(PageItem handle);

    public abstract  int sizeOfNode(FeedItem node);

    public abstract  PageGroupItem findRecordByHandle(PageItem handle);

    public abstract  int flagNode(FeedItem node);

    public abstract  List<FeedItem> listNodesFor(PageItem handle);

    public abstract  BoardItem getBinderById(long id);

    public abstract  FeedItem getNodeById(long id);

    public abstract  void refresh();

    public abstract  String getLabel();

    public abstract  String getLabelFor(String id);

    public abstract  String getKey();

    public abstract  PageItem getHandleByName(String name);

    public abstract  String getRevision();

    public abstract  int indexOfName(String name);

    public abstract  int getSize();

    public abstract  FeedItem getNodeByName(String name);

    public abstract  BoardItem getBinderByName(String name);

    public abstract  BinderTypes.AccessLevel getSortOrder();

    public abstract  PageGroupItem getRecordByName(String name);

    /**
     * canAddMembers and canDelete both return this value directly, so changing it changes both
     * permissions together.
     */
    public abstract  boolean isOpen();

    public abstract  int countByName(String name);

    public abstract  boolean isBusy();

    public abstract  List<PageItem> getHandles();

    public abstract  List<Member> getSummaries();

    public abstract  Member getSummary();

    public abstract  int getTotal();

    public abstract  int getOffset();

    public abstract  List<FeedItem> getNodes();

    public abstract  boolean isLoaded();

    public abstract  boolean isSyncing();

    public abstract  boolean isDirty();

    public abstract  int getStatus();

    public abstract  String getThumbnailUrl();

    public abstract  void reportProgress(BoardPage boardFile, long total, long progress);

    public abstract  void reportPageState(BoardPage p);

    public abstract  BelrazoMessages.SequenceItem findBoardById(long sequence);

    public abstract  BoardObject findEntityByKey(String key);

    /**
     * ordinal() and values() follow declaration order: Date is 0, Name is 1 and User is 2.
     * Reordering the constants changes those numbers.
     */
    public enum SortField {
        Date,
        Name,
        User,
    }

}
