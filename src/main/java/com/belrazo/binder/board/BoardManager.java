package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.UserState;
import com.belrazo.binder.board.BinderTypes.ContactStatus;
import com.belrazo.binder.board.BinderTypes.GroupType;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.ObjectFeed;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.Collaborator;
import com.belrazo.proto.BelrazoMessages.ContactsInfo;
import com.belrazo.proto.BelrazoMessages.Contact;
import com.belrazo.proto.BelrazoMessages.BoardMeta;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupMember;
import com.belrazo.proto.BelrazoMessages.ResourceInfo;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.SessionInfo;
import com.belrazo.proto.BelrazoMessages.SessionStatus;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserGroup;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.CachedObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The queue, meetProvider and binderManager fields used throughout are not declared here, so they
 * come from AbstractDataStore. Every listener callback in this class is guarded by a null check,
 * so the manager works without a listener; it only skips the notifications.
 */
public class BoardManager extends AbstractDataStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(BoardManager.class);
    /**
     * Declared as Object but holds a string. addAccount puts it into the request map as the type,
     * and onResponse matches the reply's type with equals against this same constant, so the two
     * uses must stay in step.
     */
    private static final Object CONTACT_DELETE_TYPE = "DELETECONTACT";

    /**
     * Stays null until setListener receives a non-null listener. After that it always holds a
     * BoardListenerAdapter, which cleanup relies on when it casts the field.
     */
    DataListener listener;
    /**
     * Keyed by the UserBoard sequence. findEntry reaches this map from a board id string by
     * converting the id to the same long key.
     */
    ConcurrentHashMap<Long, BoardState> boardsById = new ConcurrentHashMap<>();
    /**
     * Keyed by the Contact record sequence. onAddContactResponse matches a new contact by this
     * key.
     */
    ConcurrentHashMap<Long, ContactSession> contactsById = new ConcurrentHashMap<>();
    /**
     * Keyed by group id, not by group name. Each wrapper here is paired with a board map under the
     * same key in teamBoardsByGroup.
     */
    ConcurrentHashMap<String, GroupWrapper> teamGroupsByName = new ConcurrentHashMap<>();
    /**
     * Maps a group id to that group's boards, keyed by board sequence. Every known group gets a
     * map here, even an empty one, and boards are only filed under groups that already have a map,
     * so this map also serves as the set of known groups.
     */
    private ConcurrentHashMap<String, HashMap<Long, BoardState>> teamBoardsByGroup = new ConcurrentHashMap<>();
    /**
     * Reverse index of teamBoardsByGroup, from board sequence to the group ids the board is filed
     * under. It is used to unfile a board from each of its groups when it is deleted or loses its
     * team.
     */
    private ConcurrentHashMap<Long, HashSet<String>> teamGroupsByBoard = new ConcurrentHashMap<>();
    /**
     * Favorite feed items grouped by board id and then by feed sequence, so each (board, feed)
     * pair is held at most once.
     */
    private ConcurrentHashMap<String, HashMap<Long, FeedItem>> favoriteFeedsByKey = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, HashMap<Long, FeedItem>> mentionFeedsByKey = new ConcurrentHashMap<>();
    /**
     * Favorite feed items keyed by the favorite's own BoardMeta sequence. A deleted favorite in a
     * user update carries only this sequence, so this map is how the matching item is found for
     * removal.
     */
    private ConcurrentHashMap<Long, FeedItem> favoriteFeedsById = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, FeedItem> mentionFeedsById = new ConcurrentHashMap<>();
    /**
     * Caches emails that a lookup reported as registered, so removeById can answer later lookups
     * locally. The list is searched linearly with contains.
     */
    private List<String> registeredEmails = new ArrayList<>();
    /**
     * Only filled by a lookup reply with code 400. A reply with code 404 also reports the email as
     * unregistered but is not cached, so that email is looked up again the next time.
     */
    private List<String> unregisteredEmails = new ArrayList<>();

    public BoardManager(BinderManager manager) {
        super(manager);
    }

    /**
     * Replaces the listener and rebuilds the board and contact state from the queue's user record.
     * Boards and contacts are cleared first. The team group, group index and feed maps are not
     * cleared, so reloading overwrites entries under the same keys and keeps any others.
     */
    @Override
    public void setListener(DataListener newListener) {
        // provider must point at this manager before loadTeamGroups runs, because each
        // GroupWrapper takes this.meetProvider as its listener.
        super.attach((MeetProvider) null);
        this.meetProvider = this;
        // A null listener leaves the previous listener field as it was; only the provider and the
        // loaded state are reset.
        if (newListener != null) {
            this.listener = new BoardListenerAdapter(newListener);
        }

        this.boardsById.clear();
        this.contactsById.clear();
        // The order matters. loadBoards only files a board under groups that already have a map in
        // teamBoardsByGroup. loadFeeds skips any feed whose board findEntry cannot find, so boards
        // must be loaded before feeds.
        this.loadTeamGroups();
        this.loadBoards();
        this.loadFeeds();
    }

    /**
     * Builds the favorite and mention indexes from the queue's user record. An item is kept only
     * if it is not deleted, its board carries at least one feed, and that board is loaded and not
     * hidden. For example, a favorite with sequence 7 whose board "B" has a first feed with
     * sequence 42 is stored as favoriteFeedsById[7] and as favoriteFeedsByKey["B"][42].
     */
    private void loadFeeds() {
        if (this.queue != null && this.queue.getUser() != null) {
            for (BoardMeta favoriteItem : this.queue.getUser().getFavoritesList()) {
                if (!favoriteItem.getDeleted()) {
                    long sequence = favoriteItem.getSequence();
                    BoardInfo boardInfo = favoriteItem.getBoard();
                    if (boardInfo != null && boardInfo.getFeedsCount() != 0) {
                        String pageTag = boardInfo.getId();
                        BoardState boardState = this.findEntry(pageTag);
                        if (boardState != null && !boardState.isHidden()) {
                            // Only the board's first feed is used. It is merged with the board
                            // info into the FeedItem, which then carries the favorite's meta so
                            // that insertRecord can later remove the favorite.
                            ObjectFeed feed = boardInfo.getFeeds(0);
                            FeedItem feedItem = BoardState.mergeBoardUpdate(binderManager, boardInfo, feed);
                            feedItem.setBoardMeta(favoriteItem);
                            this.favoriteFeedsById.put(sequence, feedItem);
                            HashMap<Long, FeedItem> recordMap = this.favoriteFeedsByKey.get(pageTag);
                            if (recordMap == null) {
                                recordMap = new HashMap<>();
                                this.favoriteFeedsByKey.put(pageTag, recordMap);
                            }

                            // The inner map is keyed by the feed sequence, not by the favorite
                            // sequence. Two favorites on the same feed therefore share one slot
                            // here, and the later one wins.
                            recordMap.put(feed.getSequence(), feedItem);
                        }
                    }
                }
            }

            // Mentions follow the same rules as favorites, but the item keeps the ResourceInfo,
            // which removeRecordAs needs, and is filed in the mention maps.
            for (ResourceInfo mentionItem : this.queue.getUser().getMentionsList()) {
                if (!mentionItem.getDeleted()) {
                    long sequence = mentionItem.getSequence();
                    BoardInfo boardInfo = mentionItem.getBoard();
                    if (boardInfo != null && boardInfo.getFeedsCount() != 0) {
                        String pageTag = boardInfo.getId();
                        BoardState boardState = this.findEntry(pageTag);
                        if (boardState != null && !boardState.isHidden()) {
                            ObjectFeed feed = boardInfo.getFeeds(0);
                            FeedItem feedItem = BoardState.mergeBoardUpdate(binderManager, boardInfo, feed);
                            feedItem.setResourceInfo(mentionItem);
                            this.mentionFeedsById.put(sequence, feedItem);
                            HashMap<Long, FeedItem> recordMap = this.mentionFeedsByKey.get(pageTag);
                            if (recordMap == null) {
                                recordMap = new HashMap<>();
                                this.mentionFeedsByKey.put(pageTag, recordMap);
                            }

                            recordMap.put(feed.getSequence(), feedItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether a board with a meet should be listed. A board without a meet always passes.
     * A meet board fails unless its first session exists, is not deleted and has not ended. The
     * collaborators are then scanned for the first non-deleted one that is the current user or
     * belongs to a group the contact manager knows, and that collaborator's role or the board
     * status settles the answer. If no collaborator matches, the board is shown.
     */
    private boolean canShowBoard(UserBoard board) {
        boolean canShow = true;
        if (board.getBoard().hasMeet()) {
            // Once the session count is known to be non-zero, the middle test reduces to the first
            // session not being deleted. If any of these three tests fails, the else branch below
            // hides the board.
            if (board.getBoard().getSessionsCount() != 0 && (board.getBoard().getSessionsCount() <= 0 || !board.getBoard().getSessions(0).getDeleted()) && board.getBoard().getSessions(0).getSession().getSessionStatus() != SessionStatus.SESSION_ENDED) {
                if (board.getBoard().getUsersCount() > 0) {
                    for (Collaborator collaborator : board.getBoard().getUsersList()) {
                        if (!collaborator.getDeleted()) {
                            boolean isTeam = false;
                            GroupInfo group = collaborator.getGroup();
                            String groupId = null;
                            if (group != null) {
                                groupId = group.getId();
                            }

                            // A collaborator counts as a team entry only when its group id is
                            // non-empty and the contact manager can find that group.
                            if (StringUtils.isNotEmpty(groupId) && this.binderManager.getContactManager().findGroup(groupId) != null) {
                                isTeam = true;
                            }

                            // The current user is identified by comparing
                            // BinderManager.getSessionKey with the collaborator's user id. A team
                            // collaborator is treated the same as the current user.
                            if (BinderManager.getSessionKey().equals(collaborator.getUser().getId()) || isTeam) {
                                // For an owner, or for a member in the next check, the board is
                                // shown only while the session has started. The loop stops at the
                                // first matching collaborator either way.
                                if (collaborator.getType() == BoardAccessType.BOARD_OWNER) {
                                    if (board.getBoard().getSessions(0).getSession().getSessionStatus() != SessionStatus.SESSION_STARTED) {
                                        canShow = false;
                                    }
                                    break;
                                }

                                if (board.getStatus() == BoardUserStatus.BOARD_MEMBER) {
                                    if (board.getBoard().getSessions(0).getSession().getSessionStatus() != SessionStatus.SESSION_STARTED) {
                                        canShow = false;
                                    }
                                    break;
                                }

                                // An invited user still sees the meet before its scheduled start.
                                // It is hidden only once the start time has passed and the session
                                // has not started. For example, with a start of 1000 and a current
                                // time of 900 it stays shown, but at 1100 with the session not yet
                                // started it is hidden.
                                if (board.getStatus() == BoardUserStatus.BOARD_INVITED) {
                                    SessionInfo sessionInfo = board.getBoard().getSessions(0).getSession();
                                    long start = sessionInfo.getScheduledStartTime();
                                    long current = System.currentTimeMillis();
                                    if (sessionInfo.getSessionStatus() != SessionStatus.SESSION_STARTED && current >= start) {
                                        canShow = false;
                                    }
                                }
                                // The first matching collaborator settles the result even when the
                                // board status is neither member nor invited; in that case the
                                // board stays shown.
                                break;
                            }
                        }
                    }
                }
            } else {
                canShow = false;
            }
        }

        return canShow;
    }

    /**
     * Creates a BoardState for each board that is not deleted at either level, passes canShowBoard
     * when it has a meet, and has member or invited status. It then files team boards under their
     * known groups and loads all contacts that are not deleted.
     */
    private void loadBoards() {
        if (this.queue != null && this.queue.getUser() != null) {
            if (this.queue.getUser().getBoardsCount() > 0) {
                for (UserBoard board : this.queue.getUser().getBoardsList()) {
                    if (!board.getIsDeleted() && board.hasBoard() && !board.getBoard().getIsDeleted() && (!board.getBoard().hasMeet() || this.canShowBoard(board)) && (board.getStatus() == BoardUserStatus.BOARD_MEMBER || board.getStatus() == BoardUserStatus.BOARD_INVITED)) {
                        BoardState entry = new BoardState(this.binderManager);
                        // The manager registers itself as the entry's helper before the board is
                        // set.
                        entry.setHelper(this);
                        entry.setBoard(board);
                        this.boardsById.put(board.getSequence(), entry);
                        // A team board gets a group set in teamGroupsByBoard even if none of its
                        // groups is known, in which case the set stays empty. A group is skipped
                        // when loadTeamGroups gave it no board map.
                        if (board.hasTeam()) {
                            HashSet<String> groups = new HashSet<>();
                            this.teamGroupsByBoard.put(board.getSequence(), groups);
                            if (board.getBoard().getUsersCount() > 0) {
                                for (Collaborator collaborator : board.getBoard().getUsersList()) {
                                    if (collaborator.hasGroup()) {
                                        GroupInfo group = collaborator.getGroup();
                                        if (group != null) {
                                            HashMap<Long, BoardState> boards = this.teamBoardsByGroup.get(group.getId());
                                            if (boards != null) {
                                                boards.put(board.getSequence(), entry);
                                                groups.add(group.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Contacts are keyed by record sequence, and each one reports back to this manager as
            // its listener.
            if (this.queue.getUser().getContactsCount() > 0) {
                for (Contact record : this.queue.getUser().getContactsList()) {
                    if (!record.getIsDeleted()) {
                        ContactSession contact = new ContactSession(this.binderManager);
                        contact.setListener(this);
                        contact.setContact(record);
                        this.contactsById.put(record.getSequence(), contact);
                    }
                }
            }
        }
    }

    /**
     * Wraps each group of the user that is not deleted, keys it by group id, and gives it a fresh,
     * empty board map. Calling this after boards are loaded replaces those maps and drops the
     * boards already filed under the groups.
     */
    public void loadTeamGroups() {
        if (this.queue != null && this.queue.getUser() != null) {
            for (UserGroup ug : this.queue.getUser().getGroupsList()) {
                if (!ug.getIsDeleted()) {
                    GroupWrapper wrapper = new GroupWrapper(this.binderManager);
                    // meetProvider must already point at this manager, which setListener arranges
                    // before calling this method.
                    wrapper.setListener(this.meetProvider);
                    wrapper.setGroup(ug);
                    this.teamGroupsByName.put(ug.getGroup().getId(), wrapper);
                    HashMap<Long, BoardState> boards = new HashMap<>();
                    this.teamBoardsByGroup.put(ug.getGroup().getId(), boards);
                }
            }
        }
    }

    /**
     * Unregisters from presence updates and detaches the outer listener from the adapter. The
     * listener field itself stays non-null, so later calls still reach the adapter.
     */
    @Override
    public void cleanup() {
        this.binderManager.getPresenceManager().unregister(this);
        if (this.listener != null) {
            ((BoardListenerAdapter) this.listener).setListener((DataListener) null);
        }

        super.cleanup();
    }

    /**
     * Returns a new list, so callers may change it freely. Its order follows the concurrent map's
     * iteration order and is not defined.
     */
    @Override
    public List<ContactSession> getAccounts() {
        List<ContactSession> accounts = new ArrayList<>();
        for (ContactSession contact : this.contactsById.values()) {
            accounts.add(contact);
        }

        return accounts;
    }

    /**
     * Collects the boards that have no meet, are not deleted and are not archived, and that have a
     * member whose user id equals the given string under OfflineMerger.equalStrings. A board is
     * added once for each matching member. An empty or null argument returns an empty Vector.
     */
    @Override
    public List<BoardState> getEntries(String contactEmail) {
        Vector<BoardState> boards = new Vector<>();
        if (!StringUtils.isEmpty(contactEmail)) {
            Enumeration<BoardState> items = this.boardsById.elements();
            while (items.hasMoreElements()) {
                BoardState entry = items.nextElement();
                UserBoard item = entry.getBoard();
                if (item != null && !item.getIsDeleted() && !item.getBoard().hasMeet() && !entry.isArchived()) {
                    List<Member> members = entry.getMembers();
                    if (members != null) {
                        for (Member member : members) {
                            if (OfflineMerger.equalStrings(member.getUserId(), contactEmail)) {
                                boards.add(entry);
                            }
                        }
                    }
                }
            }
        }

        return boards;
    }

    /**
     * Applies one pushed change. A group change is reported using boardName as the group id. A
     * user change is diffed against the in-memory state in this order: groups, then boards, then
     * contacts, contact user info, favorites and mentions. Each addition, change and removal is
     * reported to the listener. A null action or a null boardName is ignored.
     */
    @Override
    public void onBoardUpdated(String boardName, CachedObject action) {
        if (action != null && boardName != null) {
            // Only a wrapper that is already known is reported; an unknown group id is ignored
            // here, because new groups arrive through the user's group list below.
            if (action.hasGroup()) {
                GroupWrapper group = this.teamGroupsByName.get(boardName);
                if (group != null && this.listener != null) {
                    this.listener.onGroupUpdated(group);
                }
            }

            if (action.hasUser()) {
                UserInfo info = action.getUser();
                if (info.getGroupsCount() > 0) {
                    for (UserGroup group : info.getGroupsList()) {
                        String groupName = group.getGroup().getId();
                        GroupWrapper groupw = this.teamGroupsByName.get(groupName);
                        // For an unknown group that is not deleted, a wrapper and an empty board
                        // map are created, so boards in this same update can already be filed
                        // under it. An unknown group marked deleted is ignored.
                        if (groupw == null) {
                            if (!group.getIsDeleted()) {
                                groupw = new GroupWrapper(this.binderManager);
                                groupw.setListener(this.meetProvider);
                                groupw.setGroup(group);
                                this.teamGroupsByName.put(groupName, groupw);
                                if (this.listener != null) {
                                    this.listener.onGroupChanged(groupw);
                                }

                                HashMap<Long, BoardState> boards = new HashMap<>();
                                this.teamBoardsByGroup.put(groupName, boards);
                            }
                        } else if (group.getIsDeleted()) {
                            this.teamGroupsByName.remove(groupName);
                            this.teamBoardsByGroup.remove(groupName);
                            if (this.listener != null) {
                                this.listener.onGroupRemoved(groupw);
                            }
                        } else {
                            groupw.setGroup(group);
                            if (this.listener != null) {
                                this.listener.onGroupAdded(groupw);
                            }
                        }
                    }
                }

                // Board changes are only applied when the queue has a user record, matching the
                // guard that loadBoards uses.
                if (info.getBoardsCount() != 0 && this.queue != null && this.queue.getUser() != null) {
                    for (UserBoard board : info.getBoardsList()) {
                        long boardOffset = board.getSequence();
                        Set<String> teamNames;
                        // teamNames is null for a board without a team and a possibly empty set
                        // for a team board. It holds only the group ids that have a board map, so
                        // unknown groups are left out.
                        if (board.hasTeam()) {
                            teamNames = new HashSet<>();
                            if (board.getBoard().getUsersCount() > 0) {
                                for (Collaborator collaborator : board.getBoard().getUsersList()) {
                                    if (collaborator.hasGroup()) {
                                        String teamName = collaborator.getGroup().getId();
                                        if (this.teamBoardsByGroup.get(teamName) != null) {
                                            teamNames.add(teamName);
                                        }
                                    }
                                }
                            }
                        } else {
                            teamNames = null;
                        }

                        BoardState state = this.boardsById.get(boardOffset);
                        // A board not yet tracked is admitted under the same rules as loadBoards.
                        // A UserBoard without a board part passes the deleted test here, and its
                        // default board has no meet, so it can still be admitted.
                        if (state == null) {
                            if (!board.getIsDeleted() && (!board.hasBoard() || !board.getBoard().getIsDeleted()) && (!board.getBoard().hasMeet() || this.canShowBoard(board)) && (board.getStatus() == BoardUserStatus.BOARD_MEMBER || board.getStatus() == BoardUserStatus.BOARD_INVITED)) {
                                BoardState newState = new BoardState(this.binderManager);
                                newState.setHelper(this);
                                newState.setBoard(board);
                                this.boardsById.put(boardOffset, newState);
                                // An admitted board is always stored, but onEntrySaved is only
                                // called when isBoardVisible accepts it.
                                if (this.isBoardVisible(newState) && this.listener != null) {
                                    this.listener.onEntrySaved(newState);
                                }

                                // New boards are filed under their groups only when they have no
                                // meet, and a group is used only when both its wrapper and its
                                // board map exist.
                                if (!board.getBoard().hasMeet() && teamNames != null) {
                                    HashSet<String> boardGroups = new HashSet<>();
                                    this.teamGroupsByBoard.put(boardOffset, boardGroups);
                                    for (String teamName : teamNames) {
                                        HashMap<Long, BoardState> teamBoards = this.teamBoardsByGroup.get(teamName);
                                        GroupWrapper group = this.teamGroupsByName.get(teamName);
                                        if (teamBoards != null && group != null) {
                                            boardGroups.add(teamName);
                                            teamBoards.put(boardOffset, newState);
                                            if (this.listener != null) {
                                                this.listener.onEntryGroupUpdated(newState, group);
                                            }
                                        }
                                    }
                                }

                                if (board.getBoard().getFeedsCount() > 0 && this.listener != null) {
                                    this.listener.onEntryDeleted(newState);
                                }
                            }
                            // Everything after this point handles boards that are already tracked.
                            // A new board that fails the admission rules is dropped without any
                            // notification.
                            continue;
                        }

                        // A deleted board is reported to the listener, its favorite and mention
                        // items grouped by board id are dropped, and it is removed and unfiled
                        // from each of its groups. Items in the id-keyed feed maps stay until
                        // their own deletion arrives.
                        if (board.getIsDeleted() && state.getBoard() != null) {
                            if (this.listener != null) {
                                this.listener.onEntryAdded(state);
                            }

                            String boardUid = state.getBoardUid();
                            if (StringUtils.isNotEmpty(boardUid)) {
                                this.favoriteFeedsByKey.remove(boardUid);
                                this.mentionFeedsByKey.remove(boardUid);
                            }

                            this.boardsById.remove(boardOffset);
                            if (!board.getBoard().hasMeet()) {
                                HashSet<String> boardGroups = this.teamGroupsByBoard.get(boardOffset);
                                if (boardGroups != null) {
                                    for (String teamName : boardGroups) {
                                        HashMap<Long, BoardState> teamBoards = this.teamBoardsByGroup.get(teamName);
                                        GroupWrapper group = this.teamGroupsByName.get(teamName);
                                        if (teamBoards != null && group != null && teamBoards.get(boardOffset) != null) {
                                            teamBoards.remove(boardOffset);
                                            if (this.listener != null) {
                                                this.listener.onEntryGroupAdded(state, group);
                                            }
                                        }
                                    }

                                    this.teamGroupsByBoard.remove(boardOffset);
                                }
                            }
                            continue;
                        }

                        // feedChanged is true when the new board has a first feed and the old one
                        // had none or a different sequence. For example, an old sequence of 10 and
                        // a new one of 11 gives true, while a new board with no feeds gives false.
                        boolean feedChanged;
                        if (board.getBoard().getFeedsCount() > 0) {
                            ObjectFeed newFeed = board.getBoard().getFeeds(0);
                            ObjectFeed oldFeed = null;
                            // The old feed and the enabled flag must be read before setBoard
                            // replaces the board, or the comparisons would be made against the new
                            // data.
                            if (state.getBoard().getBoard().getFeedsCount() > 0) {
                                oldFeed = state.getBoard().getBoard().getFeeds(0);
                            }

                            feedChanged = oldFeed == null || newFeed.getSequence() != oldFeed.getSequence();
                        } else {
                            feedChanged = false;
                        }

                        boolean enabled = state.isEnabledFlag();
                        state.setBoard(board);
                        long now = System.currentTimeMillis();
                        // Because && binds tighter than ||, this reads as active and (not showable
                        // or ended). Such a board is reported and removed but processing
                        // continues, so the group reconciliation below still runs for it.
                        if (state.isActive() && !this.canShowBoard(board) || state.isActive() && state.isEnded()) {
                            if (this.listener != null) {
                                this.listener.onEntryAdded(state);
                            }

                            this.boardsById.remove(boardOffset);
                        } else if ((!state.isActive() || state.isStarted() || state.getSessionEndTime() >= now) && this.isBoardVisible(state)) {
                            if (enabled != state.isEnabledFlag() && this.listener != null) {
                                this.listener.onEntryUpdated(state);
                            }

                            if (this.listener != null) {
                                this.listener.onEntryRemoved(state);
                            }
                        }

                        // An existing board's groups are reconciled only when it has a meet. This
                        // step files the board under new groups, reports groups it was already in,
                        // and then unfiles it from groups it has left.
                        if (board.getBoard().hasMeet()) {
                            if (teamNames != null) {
                                HashSet<String> boardGroups = this.teamGroupsByBoard.get(boardOffset);
                                if (boardGroups == null) {
                                    boardGroups = new HashSet<>();
                                    this.teamGroupsByBoard.put(boardOffset, boardGroups);
                                }

                                for (String teamName : teamNames) {
                                    HashMap<Long, BoardState> teamBoards = this.teamBoardsByGroup.get(teamName);
                                    GroupWrapper group = this.teamGroupsByName.get(teamName);
                                    if (teamBoards != null && group != null) {
                                        // A group that is new for this board is filed and reported
                                        // through onEntryGroupUpdated, and the continue skips the
                                        // callback below. A group the board was already in
                                        // triggers onEntryGroupRemoved instead.
                                        if (teamBoards.get(boardOffset) == null) {
                                            teamBoards.put(boardOffset, state);
                                            boardGroups.add(teamName);
                                            if (this.listener != null) {
                                                this.listener.onEntryGroupUpdated(state, group);
                                            }
                                            continue;
                                        }

                                        if (this.listener != null) {
                                            this.listener.onEntryGroupRemoved(state, group);
                                        }
                                    }
                                }

                                // Groups the board has left are dropped through the iterator,
                                // because removing from a HashSet while a for-each loop walks it
                                // would throw ConcurrentModificationException.
                                if (boardGroups != null) {
                                    Iterator<String> groupIterator = boardGroups.iterator();
                                    while (groupIterator.hasNext()) {
                                        String teamName = groupIterator.next();
                                        if (!teamNames.contains(teamName)) {
                                            groupIterator.remove();
                                            HashMap<Long, BoardState> teamBoards = this.teamBoardsByGroup.get(teamName);
                                            GroupWrapper group = this.teamGroupsByName.get(teamName);
                                            if (teamBoards != null && group != null) {
                                                teamBoards.remove(boardOffset);
                                                if (this.listener != null) {
                                                    this.listener.onEntryGroupAdded(state, group);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The board no longer has a team, so it is unfiled from every
                                // group it was in and its reverse-index entry is removed.
                                HashSet<String> boardGroups = this.teamGroupsByBoard.get(boardOffset);
                                if (boardGroups != null) {
                                    for (String teamName : boardGroups) {
                                        HashMap<Long, BoardState> teamBoards = this.teamBoardsByGroup.get(teamName);
                                        GroupWrapper group = this.teamGroupsByName.get(teamName);
                                        if (teamBoards != null && group != null && teamBoards.get(boardOffset) != null) {
                                            teamBoards.remove(boardOffset);
                                            if (this.listener != null) {
                                                this.listener.onEntryGroupAdded(state, group);
                                            }
                                        }
                                    }

                                    this.teamGroupsByBoard.remove(boardOffset);
                                }
                            }
                        }

                        // The removal branch above requires isActive, so any board reaching this
                        // point inactive is still tracked. It is reported when its first feed
                        // changed.
                        if (!state.isActive() && feedChanged && this.listener != null) {
                            this.listener.onEntryDeleted(state);
                        }
                    }
                }

                // Contacts are diffed by record sequence. A new contact that is not deleted is
                // added and reported through onAccountAdded. A deleted one is removed and reported
                // through onAccountChanged. Any other known contact is updated and reported
                // through onAccountRemoved.
                if (info.getContactsCount() > 0) {
                    for (Contact record : info.getContactsList()) {
                        long key = record.getSequence();
                        ContactSession contact = this.contactsById.get(key);
                        if (contact == null) {
                            if (!record.getIsDeleted()) {
                                contact = new ContactSession(this.binderManager);
                                contact.setListener(this);
                                contact.setContact(record);
                                this.contactsById.put(key, contact);
                                if (this.listener != null) {
                                    this.listener.onAccountAdded(contact);
                                }
                            }
                        } else if (record.getIsDeleted()) {
                            this.contactsById.remove(key);
                            if (this.listener != null) {
                                this.listener.onAccountChanged(contact);
                            }
                        } else {
                            contact.setContact(record);
                            if (this.listener != null) {
                                this.listener.onAccountRemoved(contact);
                            }
                        }
                    }
                }

                // Each user in the contacts info is matched to a tracked contact by user id with a
                // linear scan. Users without a tracked contact are skipped.
                ContactsInfo contactsInfo = action.getContacts();
                if (contactsInfo != null && contactsInfo.getUsersCount() > 0) {
                    for (UserInfo user : contactsInfo.getUsersList()) {
                        ContactSession contact = this.findContactByUserId(user.getId());
                        if (contact != null && this.listener != null) {
                            this.listener.onAccountLoaded(contact);
                        }
                    }
                }

                // A deleted favorite is found by its favorite sequence, its meta is cleared, and
                // it is removed from both maps. The board map is found through getBoardName and
                // the slot through getSequence, which must give the board id and feed sequence it
                // was filed under. The listener is only told when that board map exists.
                for (BoardMeta favoriteItem : info.getFavoritesList()) {
                    long sequence = favoriteItem.getSequence();
                    if (favoriteItem.getDeleted()) {
                        FeedItem feedItem = this.favoriteFeedsById.get(sequence);
                        if (feedItem != null) {
                            String feedBoardName = feedItem.getBoardName();
                            feedItem.setBoardMeta((BoardMeta) null);
                            this.favoriteFeedsById.remove(sequence);
                            HashMap<Long, FeedItem> records = this.favoriteFeedsByKey.get(feedBoardName);
                            if (records != null) {
                                records.remove(feedItem.getSequence());
                                if (this.listener != null) {
                                    this.listener.onRecordCopied(feedItem);
                                }
                            }
                        }
                        continue;
                    }

                    // A favorite is added only when its (board id, feed sequence) slot is empty,
                    // so a repeat of the same feed keeps the first item and meta. Unlike
                    // loadFeeds, this path does not check that the board is loaded or hidden.
                    BoardInfo boardInfo = favoriteItem.getBoard();
                    if (boardInfo != null && boardInfo.getFeedsCount() != 0) {
                        String pageTag = boardInfo.getId();
                        ObjectFeed feed = boardInfo.getFeeds(0);
                        long feedSequence = feed.getSequence();
                        HashMap<Long, FeedItem> records = this.favoriteFeedsByKey.get(pageTag);
                        FeedItem existing = null;
                        if (records != null) {
                            existing = records.get(feedSequence);
                        }

                        if (existing == null) {
                            FeedItem newFeed = BoardState.mergeBoardUpdate(this.binderManager, boardInfo, feed);
                            newFeed.setBoardMeta(favoriteItem);
                            if (records == null) {
                                records = new HashMap<>();
                            }

                            // The put is repeated even when the map already exists; it stores the
                            // same map again, so it makes no difference.
                            this.favoriteFeedsByKey.put(pageTag, records);
                            records.put(feedSequence, newFeed);
                            this.favoriteFeedsById.put(sequence, newFeed);
                            if (this.listener != null) {
                                this.listener.onRecordMoved(newFeed);
                            }
                        }
                    }
                }

                // Mentions mirror the favorite handling, with deletion reported through
                // onRecordDeleted and addition through onRecordArchived.
                for (ResourceInfo mentionItem : info.getMentionsList()) {
                    long sequence = mentionItem.getSequence();
                    if (mentionItem.getDeleted()) {
                        FeedItem feedItem = this.mentionFeedsById.get(sequence);
                        if (feedItem != null) {
                            String feedBoardName = feedItem.getBoardName();
                            feedItem.setResourceInfo((ResourceInfo) null);
                            this.mentionFeedsById.remove(sequence);
                            HashMap<Long, FeedItem> records = this.mentionFeedsByKey.get(feedBoardName);
                            if (records != null) {
                                records.remove(feedItem.getSequence());
                                if (this.listener != null) {
                                    this.listener.onRecordDeleted(feedItem);
                                }
                            }
                        }
                        continue;
                    }

                    BoardInfo boardInfo = mentionItem.getBoard();
                    if (boardInfo != null && boardInfo.getFeedsCount() != 0) {
                        String pageTag = boardInfo.getId();
                        ObjectFeed feed = boardInfo.getFeeds(0);
                        long feedSequence = feed.getSequence();
                        HashMap<Long, FeedItem> records = this.mentionFeedsByKey.get(pageTag);
                        FeedItem existing = null;
                        if (records != null) {
                            existing = records.get(feedSequence);
                        }

                        if (existing == null) {
                            FeedItem newFeed = BoardState.mergeBoardUpdate(this.binderManager, boardInfo, feed);
                            newFeed.setResourceInfo(mentionItem);
                            if (records == null) {
                                records = new HashMap<>();
                            }

                            this.mentionFeedsByKey.put(pageTag, records);
                            records.put(feedSequence, newFeed);
                            this.mentionFeedsById.put(sequence, newFeed);
                            if (this.listener != null) {
                                this.listener.onRecordArchived(newFeed);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first tracked contact whose user id equals the argument, or null for an empty id
     * or no match. The scan is linear, and it expects every contact's user id to be non-null.
     */
    private ContactSession findContactByUserId(String userId) {
        if (!StringUtils.isEmpty(userId)) {
            for (ContactSession contact : this.contactsById.values()) {
                if (contact.getUserId().equals(userId)) {
                    return contact;
                }
            }
        }

        return null;
    }

    /**
     * Routes a server reply by the runtime type of the tag given with the request: a
     * ContactSession, a List of emails, a String type, or a Map whose "type" key names the action.
     * A null tag or a null response is ignored. The branches are exclusive, since a tag can only
     * be one of these types.
     */
    @Override
    public void onResponse(Response response, OfflineRequest request, Object tag) {
        if (tag == null || response == null) {
            return;
        }
        // The contact's identity fields are copied into a new UserInfo, and the contact is invited
        // as a read-write, invited collaborator into the board the response reports as created.
        if (tag instanceof ContactSession) {
            UserInfo contactUser = ((ContactSession) tag).getContact().getUser();
            UserInfo.Builder builder = UserInfo.newBuilder();
            if (contactUser.hasEmail()) {
                builder.setEmail(contactUser.getEmail());
            }

            if (contactUser.hasJid()) {
                builder.setJid(contactUser.getJid());
            }

            // Both this and the check above call setEmail, so when the email address is present it
            // replaces the email set earlier.
            if (contactUser.hasEmailAddress()) {
                builder.setEmail(contactUser.getEmailAddress());
            }

            if (contactUser.hasLastName()) {
                builder.setLastName(contactUser.getLastName());
            }

            if (contactUser.hasName()) {
                builder.setName(contactUser.getName());
            }

            Collaborator.Builder cb = Collaborator.newBuilder();
            cb.setUser(builder.build());
            cb.setStatus(BoardUserStatus.BOARD_INVITED);
            cb.setType(BoardAccessType.BOARD_READ_WRITE);
            if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                LOGGER.debug("create conversation board succeed");
                BoardInfo.Builder users = BoardInfo.newBuilder();
                users.setId(response.getData().getBoard().getId());
                users.addUsers(cb.build());
                // The invite reply comes back with the string tag "CREATECONVERSATION", which
                // onResponse hands to addConversationResponse with no source.
                this.binderManager.getFeedManager().inviteToBoard(users.build(), (String) null, (ResponseCallback) this, "CREATECONVERSATION");
            } else {
                LOGGER.error("create conversation board failed");
                if (this.listener != null) {
                    // For code 413 the response's detail code is reported in place of the main
                    // code. The same rule repeats in every error branch of this method.
                    if (response.getCode().getNumber() == 413) {
                        this.listener.onPartialError(response.getDetailCode().getNumber(), response.getMessage(), null);
                    } else {
                        this.listener.onPartialError(response.getCode().getNumber(), response.getMessage(), null);
                    }
                }
            }
        } else if (tag instanceof List) {
            List<String> users = (List<String>) tag;
            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(response.getData().getBoard().getId());
            for (String user : users) {
                if (!this.binderManager.getUserSession().getUserInfo().getUser().getEmail().equals(user)) {
                    UserInfo.Builder userBuilder = UserInfo.newBuilder();
                    userBuilder.setEmail(user);
                    Collaborator.Builder cb = Collaborator.newBuilder();
                    cb.setUser(userBuilder.build());
                    cb.setStatus(BoardUserStatus.BOARD_INVITED);
                    cb.setType(BoardAccessType.BOARD_READ_WRITE);
                    boardBuilder.addUsers(cb.build());
                }
            }

            if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                LOGGER.debug("create conversation board succeed");
                this.binderManager.getFeedManager().inviteToBoard(boardBuilder.build(), (String) null, (ResponseCallback) this, "CREATECONVERSATION");
            } else {
                LOGGER.error("create conversation board failed");
                if (this.listener != null) {
                    if (response.getCode().getNumber() == 413) {
                        this.listener.onPartialError(response.getDetailCode().getNumber(), response.getMessage(), null);
                    } else {
                        this.listener.onPartialError(response.getCode().getNumber(), response.getMessage(), null);
                    }
                }
            }
        } else if (tag instanceof String) {
            String type = (String) tag;
            // The two contact-creation types skip this whole chain and reach onAddContactResponse
            // through the final else branch. A string type that matches no branch below is
            // ignored.
            if (!type.equals("CONTACT_INVITE") && !type.equals("CREATECONTACT")) {
                if (type.equals("CONTACT")) {
                    if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                        if (this.listener != null) {
                            this.listener.onRefreshed();
                        }
                    } else {
                        LOGGER.error("contact request failed");
                        if (this.listener != null) {
                            if (response.getCode().getNumber() == 413) {
                                this.listener.onIndexError(response.getDetailCode().getNumber(), response.getMessage());
                            } else {
                                this.listener.onIndexError(response.getCode().getNumber(), response.getMessage());
                            }
                        }
                    }
                } else if (type.equals("CREATECONVERSATION")) {
                    this.addConversationResponse(response, null);
                } else if (type.equals("EMAIL_LOOKUP")) {
                    String email = response.getData().getUser().getEmail();
                    if (!StringUtils.isEmpty(email)) {
                        if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                            if (!this.registeredEmails.contains(email)) {
                                this.registeredEmails.add(email);
                            }

                            if (this.listener != null) {
                                this.listener.onResult(email, ContactStatus.EMAIL_CONTACT_REGISTERED);
                            }
                        } else if (response.getCode().getNumber() == 404) {
                            if (this.listener != null) {
                                this.listener.onResult(email, ContactStatus.EMAIL_CONTACT_UNREGISTERED);
                            }
                        } else if (response.getCode().getNumber() == 400) {
                            if (!this.unregisteredEmails.contains(email)) {
                                this.unregisteredEmails.add(email);
                            }

                            if (this.listener != null) {
                                this.listener.onResult(email, ContactStatus.EMAIL_CONTACT_UNREGISTERED);
                            }
                        } else if (this.listener != null) {
                            this.listener.onResultError(email, response.getCode().getNumber(), ContactStatus.EMAIL_CONTACT_UNREGISTERED);
                        }
                    } else {
                        LOGGER.error("response does not contain email");
                    }
                } else if (type.equals("BOARDMEMBER")) {
                    if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                        if (this.listener != null) {
                            // The original request's type tells a join apart from a decline,
                            // because both replies arrive with the same tag.
                            if (request.getType() == RequestType.BOARD_REQUEST_JOIN) {
                                LOGGER.debug("accept succeed");
                                BoardState joined = null;
                                for (BoardState entry : this.boardsById.values()) {
                                    if (entry.getBoardUid().equals(response.getData().getBoard().getId())) {
                                        joined = entry;
                                        break;
                                    }
                                }

                                if (joined != null && joined.isArchived()) {
                                    this.hideBoard(joined);
                                }
                            } else {
                                LOGGER.error("decline succeed");
                            }

                            this.listener.onReady();
                        }
                    } else {
                        LOGGER.error("board member request failed");
                        if (this.listener != null) {
                            if (response.getCode().getNumber() == 413) {
                                this.listener.onJoinError(response.getDetailCode().getNumber(), response.getMessage());
                            } else {
                                this.listener.onJoinError(response.getCode().getNumber(), response.getMessage());
                            }
                        }
                    }
                } else if (type.equals("CREATETEAMGROUP")) {
                    if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                        if (response != null && response.getData() != null) {
                            GroupInfo groupInfo = response.getData().getGroup();
                            if (groupInfo != null) {
                                String groupId = groupInfo.getId();
                                GroupWrapper group = this.teamGroupsByName.get(groupId);
                                if (group != null) {
                                    group.applyGroupUpdate(groupInfo);
                                } else {
                                    // the new team, which the user's update lists later
                                    group = new GroupWrapper(this.binderManager);
                                    group.setListener(this.meetProvider);
                                    group.setGroup(UserGroup.newBuilder().setGroup(groupInfo).build());
                                }

                                if (this.listener != null) {
                                    this.listener.onGroupDeleted(group);
                                }
                            }
                        }
                    } else if (this.listener != null) {
                        if (response.getCode().getNumber() == 413) {
                            this.listener.onLockError(response.getDetailCode().getNumber(), response.getMessage());
                        } else {
                            this.listener.onLockError(response.getCode().getNumber(), response.getMessage());
                        }
                    }
                } else if (!type.equals("CREATEFAVORITE") && !type.equals("DELETEFAVORITE")) {
                    if (type.equals("DELETEMENTIONME")) {
                        if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                            if (this.listener != null) {
                                this.listener.onCleared();
                            }
                        } else {
                            LOGGER.error("favorite request failed");
                            if (this.listener != null) {
                                this.listener.onNotifyError(response.getCode().getNumber(), response.getMessage());
                            }
                        }
                    }
                } else if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        this.listener.onStopped();
                    }
                } else {
                    LOGGER.error("favorite request failed");
                    if (this.listener != null) {
                        this.listener.onMoveError(response.getCode().getNumber(), response.getMessage());
                    }
                }
            } else {
                this.onAddContactResponse(response, null);
            }
        } else if (tag instanceof Map) {
            // The tag is cast to HashMap, so only HashMap tags work here; every map this class
            // builds is a HashMap. Each map also carries a "type" key, because a map without one
            // would fail at type.equals.
            HashMap params = (HashMap) tag;
            String type = (String) params.get("type");
            if (type.equals("SETTODOCOMPLETE")) {
                BoardItem item = (BoardItem) params.get("object");
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        this.listener.onRecordSynced(item);
                    }
                } else if (this.listener != null) {
                    this.listener.onRecordError(item, response.getCode().getNumber(), response.getMessage());
                }
            } else if (type.equals("UPDATEBOARDTODO")) {
                BoardItem item = (BoardItem) params.get("object");
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        this.listener.onRecordSaved(item);
                    }
                } else if (this.listener != null) {
                    this.listener.onRecordFailed(item, response.getCode().getNumber(), response.getMessage());
                }
            } else if (type.equals("UPDATECONTACT")) {
                ContactSession contact = (ContactSession) params.get("contact");
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        this.listener.onAccountDeleted(contact);
                    }
                } else if (this.listener != null) {
                    this.listener.onGroupSyncError(response.getCode().getNumber(), response.getMessage());
                }
            } else if (type.equals(CONTACT_DELETE_TYPE)) {
                ContactSession contact = (ContactSession) params.get("contact");
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        this.listener.onAccountUpdatedFlag(contact);
                    }
                } else if (this.listener != null) {
                    this.listener.onHistoryError(response.getCode().getNumber(), response.getMessage());
                }
            } else if (type.equals("CREATECONVERSATIONBYEMAILID")) {
                List<String> emails = (List<String>) params.get("emails");
                List<String> ids = (List<String>) params.get("ids");
                List<String> uniqueIds = (List<String>) params.get("uniqueIds");
                String source = (String) params.get("source");
                BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
                boardBuilder.setId(response.getData().getBoard().getId());
                if (emails != null) {
                    for (String email : emails) {
                        if (!this.binderManager.getUserSession().getUserInfo().getUser().getEmail().equals(email)) {
                            UserInfo.Builder userBuilder = UserInfo.newBuilder();
                            userBuilder.setEmail(email);
                            Collaborator.Builder cb = Collaborator.newBuilder();
                            cb.setUser(userBuilder.build());
                            cb.setStatus(BoardUserStatus.BOARD_INVITED);
                            cb.setType(BoardAccessType.BOARD_READ_WRITE);
                            boardBuilder.addUsers(cb.build());
                        }
                    }
                }

                if (ids != null) {
                    for (String id : ids) {
                        if (!this.binderManager.getUserSession().getUserInfo().getUser().getId().equals(id)) {
                            UserInfo.Builder userBuilder = UserInfo.newBuilder();
                            userBuilder.setId(id);
                            Collaborator.Builder cb = Collaborator.newBuilder();
                            cb.setUser(userBuilder.build());
                            cb.setStatus(BoardUserStatus.BOARD_INVITED);
                            cb.setType(BoardAccessType.BOARD_READ_WRITE);
                            boardBuilder.addUsers(cb.build());
                        }
                    }
                }

                // set only when a unique-id member was added
                boolean hasUniqueIdMembers = false;
                if (uniqueIds != null) {
                    for (String uniqueId : uniqueIds) {
                        // With no unique id for the current user, nothing is excluded, so every
                        // unique id in the list is invited.
                        String selfUniqueId = this.binderManager.getUserSession().getUserInfo().getUser().getUniqueId();
                        if (selfUniqueId != null && selfUniqueId.equals(uniqueId)) {
                            continue;
                        }

                        UserInfo.Builder userBuilder = UserInfo.newBuilder();
                        userBuilder.setUniqueId(uniqueId);
                        Collaborator.Builder cb = Collaborator.newBuilder();
                        cb.setUser(userBuilder.build());
                        cb.setStatus(BoardUserStatus.BOARD_INVITED);
                        cb.setType(BoardAccessType.BOARD_READ_WRITE);
                        boardBuilder.addUsers(cb.build());
                        hasUniqueIdMembers = true;
                    }
                }

                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    LOGGER.debug("create conversation board succeed");
                    Map<String, Object> conversationParams = new HashMap<>();
                    conversationParams.put("type", "CREATECONVERSATION");
                    conversationParams.put("source", source);
                    // Unique-id members require the options variant of the invite. Both variants
                    // tag the reply "CREATECONVERSATION" with the source, which the branch below
                    // passes on to addConversationResponse.
                    if (hasUniqueIdMembers) {
                        this.binderManager.getFeedManager().inviteToBoardWithOptions(boardBuilder.build(), null, this, conversationParams, false, false, true);
                    } else {
                        this.binderManager.getFeedManager().inviteToBoard(boardBuilder.build(), (String) null, (ResponseCallback) this, (Object) conversationParams);
                    }
                } else {
                    LOGGER.error("create conversation board failed");
                    if (this.listener != null) {
                        if (response.getCode().getNumber() == 413) {
                            this.listener.onPartialError(response.getDetailCode().getNumber(), response.getMessage(), source);
                        } else {
                            this.listener.onPartialError(response.getCode().getNumber(), response.getMessage(), source);
                        }
                    }
                }
            } else if ("CREATECONVERSATION".equals(type)) {
                this.addConversationResponse(response, (String) params.get("source"));
            } else if ("CONTACT_INVITE".equals(type)) {
                this.onAddContactResponse(response, (String) params.get("source"));
            } else if (type.equals("UPDATETEAMGROUP")) {
                GroupWrapper group = (GroupWrapper) params.get("object");
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        this.listener.onGroupUpdated(group);
                    }
                } else if (this.listener != null) {
                    this.listener.onGroupError(group, response.getCode().getNumber(), response.getMessage());
                }
            } else if (type.equals("DELETETEAMGROUP")) {
                GroupWrapper group = (GroupWrapper) params.get("object");
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        this.listener.onGroupLoaded(group);
                    }
                } else if (this.listener != null) {
                    this.listener.onGroupRemoveFailed(group, response.getCode().getNumber(), response.getMessage());
                }
            } else if (type.equals("UPDATEBOARDPUSHNOTIFICATION")) {
                BoardState entry = (BoardState) params.get("object");
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        this.listener.onEntryLoaded(entry);
                    }
                } else if (this.listener != null) {
                    this.listener.onEntryError(entry, response.getCode().getNumber(), response.getMessage());
                }
            }
        }
    }

    /**
     * On success, finds the tracked contact whose key equals the sequence of the first contact in
     * the response. Only a positive sequence can match. The contact must already be in
     * contactsById, which only the user updates fill, so if it is not yet there a generic failure
     * is reported with the source.
     */
    private void onAddContactResponse(Response response, String source) {
        if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
            LOGGER.debug("add contact succeed");
            ContactSession contact = null;
            if (response.getData().hasUser()) {
                UserInfo user = response.getData().getUser();
                if (user.getContactsCount() > 0) {
                    long sequence = user.getContacts(0).getSequence();
                    // Walking the key set gives the same result as a direct get with the sequence.
                    for (Long key : this.contactsById.keySet()) {
                        long id = key.longValue();
                        if (sequence > 0L && id == sequence) {
                            contact = this.contactsById.get(id);
                            break;
                        }
                    }
                } else {
                    LOGGER.warn("contact not found");
                }
            }

            if (contact != null) {
                if (this.listener != null) {
                    this.listener.onAccountUpdated(contact, source);
                }
            } else if (this.listener != null) {
                this.listener.onError(ResponseCode.RESPONSE_ERROR_FAILED.getNumber(), "add contact failed", source);
            }
        } else {
            LOGGER.error("add contact failed");
            if (this.listener != null) {
                if (response.getCode().getNumber() == 413) {
                    this.listener.onError(response.getDetailCode().getNumber(), response.getMessage(), source);
                } else {
                    this.listener.onError(response.getCode().getNumber(), response.getMessage(), source);
                }
            }
        }
    }

    /**
     * On success, passes the tracked board whose id matches the response's board id to
     * onEntryRenamed with the source. If the board is not tracked yet, null is passed. Each
     * tracked entry's board uid must be non-null for the equals call.
     */
    private void addConversationResponse(Response response, String source) {
        if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
            LOGGER.debug("add conversation succeed");
            BoardState conversation = null;
            for (BoardState entry : this.boardsById.values()) {
                if (entry.getBoardUid().equals(response.getData().getBoard().getId())) {
                    conversation = entry;
                    break;
                }
            }

            if (this.listener != null) {
                this.listener.onEntryRenamed(conversation, source);
            }
            return;
        }

        LOGGER.error("add conversation failed");
        if (this.listener != null) {
            if (response.getCode().getNumber() == 413) {
                this.listener.onPartialError(response.getDetailCode().getNumber(), response.getMessage(), source);
            } else {
                this.listener.onPartialError(response.getCode().getNumber(), response.getMessage(), source);
            }
        }
    }

    /**
     * Delegates to the presence manager's sendForm with this manager as its callback and returns
     * its result, or null when there is no binder manager.
     */
    @Override
    public String buildMeetLink(String meetId, String from, Object tag) {
        return this.binderManager != null ? this.binderManager.getPresenceManager().sendForm(meetId, from, this, tag) : null;
    }

    /**
     * Returns null without any lookup.
     */
    @Override
    public FileInfo findBoard(long cacheKey) {
        return null;
    }

    @Override
    public FileInfo findMeetByName(String extId) {
        return null;
    }

    /**
     * Progress reports are ignored.
     */
    @Override
    public void onProgress(Object tag, String type, long total, long amount) {
    }

    /**
     * Handles completion reports tagged with a contact or a board entry. A board entry's pending
     * refresh is reset before the listener is told. Other tag types are only logged.
     */
    @Override
    public void onFetched(Object tag, String type, String reason) {
        LOGGER.debug("tag=" + tag + ", url=" + type + ", path=" + reason);
        if (tag != null) {
            if (tag instanceof ContactSession) {
                ContactSession contact = (ContactSession) tag;
                if (this.listener != null) {
                    this.listener.onAccountRemoved(contact);
                }
            } else if (tag instanceof BoardState) {
                BoardState entry = (BoardState) tag;
                entry.resetPendingRefresh();
                if (this.listener != null) {
                    this.listener.onEntryRemoved(entry);
                }
            }
        }
    }

    /**
     * Builds new ContactSession objects from the org's members that are not deleted on every call.
     * These contacts are not stored in contactsById. It returns null when there is no binder
     * manager or no user info, and an empty list when there is no org or the org has no id.
     */
    @Override
    public List<ContactSession> getAccountList() {
        List<ContactSession> contacts = null;
        if (this.binderManager != null) {
            List<ContactSession> list = new ArrayList<>();
            if (this.binderManager.getUserSession().getUserInfo() != null) {
                GroupInfo group = this.binderManager.getContactManager().getOrg();
                if (group != null && !StringUtils.isEmpty(group.getId())) {
                    if (group.getMembersCount() > 0) {
                        for (GroupMember memberInfo : group.getMembersList()) {
                            if (!memberInfo.getIsDeleted()) {
                                ContactSession contact = new ContactSession(this.binderManager);
                                contact.setListener(this.meetProvider);
                                contact.setContactFromMember(memberInfo);
                                list.add(contact);
                            }
                        }
                    }
                }

                contacts = list;
            }
        }

        return contacts;
    }

    /**
     * Returns tracked boards that are not deleted, have member or invited status, and are visible.
     * A meet board must also be active, not ended, and either started or not yet past its end
     * time. For example, an unstarted meet whose end time is one minute away is included.
     */
    @Override
    public List<BoardState> getAllEntries() {
        List<BoardState> items = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (BoardState entry : this.boardsById.values()) {
            if (!entry.getBoard().getIsDeleted() && (!entry.getBoard().getBoard().hasMeet() || entry.isActive() && !entry.isEnded() && (entry.isStarted() || entry.getSessionEndTime() >= now)) && (entry.getBoard().getStatus() == BoardUserStatus.BOARD_MEMBER || entry.getBoard().getStatus() == BoardUserStatus.BOARD_INVITED) && this.isBoardVisible(entry)) {
                items.add(entry);
            }
        }

        return items;
    }

    /**
     * A board is visible only when OfflineRequestQueue.isUserReady returns false for it, it has a
     * first feed, and it either has no accessed time or was accessed before its last update. For
     * example, accessed at 100 and updated at 200 is visible, while accessed at 200 is not.
     * hideBoard relies on this last rule.
     */
    private boolean isBoardVisible(BoardState board) {
        boolean isVisible;
        if (board != null && board.getBoard() != null && board.getBoard().hasBoard()) {
            ObjectFeed feed = board.getBoard().getBoard().getFeedsCount() > 0 ? board.getBoard().getBoard().getFeeds(0) : null;
            isVisible = !OfflineRequestQueue.isUserReady(board.getBoard().getBoard()) && feed != null ? !board.getBoard().hasAccessedTime() || board.getBoard().getAccessedTime() < board.getBoard().getBoard().getUpdatedTime() : false;
        } else {
            isVisible = false;
        }

        return isVisible;
    }

    /**
     * Invites a contact by email. The current user's own email returns 400 without any request.
     * The name is built from the first and last names joined by a space and set only if it is not
     * blank, so a first name of "Ann" alone gives "Ann ". The tag becomes the source that the
     * invite reply passes back.
     */
    @Override
    public int addUserFull(String address, String firstName, String lastName, String phone, String tag) {
        if (this.binderManager.getUserSession().getUserEmail().equals(address)) {
            return 400;
        } else {
            UserInfo.Builder builder = UserInfo.newBuilder();
            builder.setEmail(address);
            if (!StringUtils.isEmpty(firstName)) {
                builder.setFirstName(firstName);
            } else {
                // The empty names are local replacements only. They keep the concatenation below
                // free of "null" text and are never set on the builder.
                firstName = "";
            }

            if (!StringUtils.isEmpty(lastName)) {
                builder.setLastName(lastName);
            } else {
                lastName = "";
            }

            String fullname = firstName + " " + lastName;
            if (!StringUtils.isEmpty(fullname.trim())) {
                builder.setName(fullname);
            }

            Contact.Builder recordBuilder = Contact.newBuilder();
            recordBuilder.setUser(builder.build());
            UserInfo.Builder userBuilder = UserInfo.newBuilder();
            userBuilder.addContacts(recordBuilder.build());
            Map<String, Object> map = new HashMap<>();
            map.put("type", "CONTACT_INVITE");
            if (!StringUtils.isEmpty(tag)) {
                map.put("source", tag);
            }

            int result = this.binderManager.getFeedManager().contactInvite(userBuilder.build(), (String) null, (ResponseCallback) this, (Object) map);
            return result;
        }
    }

    /**
     * Invites a contact by jid with the same name rules as addUserFull. The plain string tag means
     * the reply's source is null.
     */
    @Override
    public int addUser(String userJid, String firstName, String lastName, String tag) {
        UserInfo.Builder builder = UserInfo.newBuilder();
        builder.setJid(userJid);
        if (!StringUtils.isEmpty(firstName)) {
            builder.setFirstName(firstName);
        } else {
            firstName = "";
        }

        if (!StringUtils.isEmpty(lastName)) {
            builder.setLastName(lastName);
        } else {
            lastName = "";
        }

        String fullname = firstName + " " + lastName;
        if (!StringUtils.isEmpty(fullname.trim())) {
            builder.setName(fullname);
        }

        Contact.Builder recordBuilder = Contact.newBuilder();
        recordBuilder.setUser(builder.build());
        UserInfo.Builder userBuilder = UserInfo.newBuilder();
        userBuilder.addContacts(recordBuilder.build());
        int result = this.binderManager.getFeedManager().contactInvite(userBuilder.build(), (String) null, (ResponseCallback) this, "CONTACT_INVITE");
        return result;
    }

    /**
     * Hides a board by setting its accessed time to its last updated time, which makes
     * isBoardVisible reject it. The UserBoard is looked up by board id in the session's user
     * record, and the method returns 404 when the entry or record is missing. The request has no
     * callback, and a result other than 10000 is logged.
     */
    public int hideBoard(BoardState entry) {
        if (entry == null) {
            return 404;
        } else {
            OfflineRequestQueue userOffline = this.binderManager.getUserSession().getUserInfo();
            if (userOffline.getBoard().getBoardsList() == null) {
                return 404;
            }

            UserBoard local = null;
            for (UserBoard ub : userOffline.getBoard().getBoardsList()) {
                if (entry.getBoardUid().equals(ub.getBoard().getId())) {
                    local = ub;
                    break;
                }
            }

            if (local == null) {
                return 404;
            } else {
                UserBoard.Builder builder = UserBoard.newBuilder();
                builder.setSequence(local.getSequence());
                builder.setAccessedTime(local.getBoard().getUpdatedTime());
                UserInfo.Builder userBuilder = UserInfo.newBuilder();
                userBuilder.setId(this.binderManager.getUserSession().getUserId());
                userBuilder.addBoards(builder.build());
                int result = this.binderManager.getFeedManager().updateUserBoard(userBuilder.build());
                if (result != 10000) {
                    LOGGER.error("hideConversation failed, result=" + result);
                }

                return result;
            }
        }
    }

    /**
     * Looks up whether an email is registered. The current user's email and emails already cached
     * are answered at once through onEmailLookupResult and return 10001. An empty email returns
     * 400. Any other email sends a lookup tagged "EMAIL_LOOKUP" and returns the request's result.
     */
    @Override
    public int removeById(String email) {
        int result = 10001;
        if (StringUtils.isEmpty(email)) {
            result = 400;
        } else if (email.equals(this.binderManager.getUserSession().getUserEmail())) {
            Map<String, Object> lookupResult = new HashMap<>();
            lookupResult.put("email", email);
            lookupResult.put("status", ContactStatus.EMAIL_CONTACT_REGISTERED.getValue());
            this.onEmailLookupResult(lookupResult);
        } else if (this.registeredEmails.contains(email)) {
            Map<String, Object> lookupResult = new HashMap<>();
            lookupResult.put("email", email);
            lookupResult.put("status", ContactStatus.EMAIL_CONTACT_REGISTERED.getValue());
            this.onEmailLookupResult(lookupResult);
        } else if (this.unregisteredEmails.contains(email)) {
            Map<String, Object> lookupResult = new HashMap<>();
            lookupResult.put("email", email);
            lookupResult.put("status", ContactStatus.EMAIL_CONTACT_UNREGISTERED.getValue());
            this.onEmailLookupResult(lookupResult);
        } else {
            LOGGER.debug("lookupEmail=" + email);
            UserInfo.Builder builder = UserInfo.newBuilder();
            builder.setEmail(email);
            result = this.binderManager.getFeedManager().emailLookup(builder.build(), this, "EMAIL_LOOKUP");
        }

        return result;
    }

    /**
     * Expects "status" to hold an Integer from ContactStatus.getValue, which fromValue turns back
     * into the status. removeById always builds the map this way.
     */
    public void onEmailLookupResult(Map<String, Object> result) {
        if (result != null) {
            String email = (String) result.get("email");
            ContactStatus status = ContactStatus.fromValue(((Integer) result.get("status")).intValue());
            if (this.listener != null) {
                this.listener.onResult(email, status);
            }
        }
    }

    /**
     * Keyed success reports are ignored.
     */
    @Override
    public void onKeyedSuccess(Object tag, String key, String type, OfflineRequest request, Response response) {
    }

    /**
     * Transfer failures are ignored.
     */
    @Override
    public void onTransferFailed(Object tag, String key, OfflineRequest request, Response response) {
    }

    /**
     * These lookups always return null in this manager.
     */
    @Override
    public FileInfo findBinder(long cacheKey) {
        return null;
    }

    @Override
    public FileInfo findMeet(long cacheKey, long itemCacheKey) {
        return null;
    }

    @Override
    public PageGroupItem findMeetItem(long cacheKey) {
        return null;
    }

    /**
     * Requests a new conversation board with a random client UUID, carrying the three member lists
     * in the tag for the reply handler. When isBoar is set, it first counts members other than the
     * current user and returns 400 if there are none. For example, emails [self, a] with a known
     * self email counts 1. If the self value for a list is null, that list adds nothing to the
     * count.
     */
    private int createConversationByEmails(List<String> emails, List<String> ids, List<String> uniqueIds, boolean isBoar, String source) {
        if (isBoar) {
            String selfEmail = this.binderManager.getUserSession().getUserEmail();
            String selfUserId = this.binderManager.getUserSession().getUserId();
            String selfUniqueId = this.binderManager.getUserSession().getUniqueId();
            int total = 0;
            if (emails != null) {
                for (int i = 0; i < emails.size(); i++) {
                    String email = emails.get(i);
                    if (selfEmail != null && !email.equals(selfEmail)) {
                        total++;
                    }
                }
            }

            if (ids != null) {
                for (int i = 0; i < ids.size(); i++) {
                    String id = ids.get(i);
                    if (selfUserId != null && !id.equals(selfUserId)) {
                        total++;
                    }
                }
            }

            if (uniqueIds != null) {
                for (int i = 0; i < uniqueIds.size(); i++) {
                    String uniqueId = uniqueIds.get(i);
                    if (selfUniqueId != null && !uniqueId.equals(selfUniqueId)) {
                        total++;
                    }
                }
            }

            if (total == 0) {
                return 400;
            }
        }

        BoardInfo.Builder builder = BoardInfo.newBuilder();
        builder.setClientUuid(UUID.randomUUID().toString());
        builder.setIsConversation(true);
        Map<String, Object> map = new HashMap<>();
        map.put("type", "CREATECONVERSATIONBYEMAILID");
        map.put("emails", emails);
        map.put("ids", ids);
        map.put("uniqueIds", uniqueIds);
        if (!StringUtils.isEmpty(source)) {
            map.put("source", source);
        }

        return this.binderManager.getFeedManager().createBoard(builder.build(), this, map);
    }

    /**
     * Passes false for isBoar, so the member count check is skipped and the board is requested
     * even when only the current user is listed.
     */
    @Override
    public int addUsers(List<String> emails, List<String> ids, List<String> uniqueIds, String source) {
        return this.createConversationByEmails(emails, ids, uniqueIds, false, source);
    }

    /**
     * Matches by emails and user ids only; no unique ids are passed.
     */
    @Override
    public List<BoardState> getEntriesFiltered(List<String> emails, List<String> accounts) {
        return this.findBoardsByMembers(emails, accounts, null);
    }

    /**
     * Finds the first conversation board whose user count and member count both equal the total
     * size of the lists. Every member must then match one list: user ids and unique ids exactly,
     * and emails ignoring case. For example, emails [a@x] and ids [u2] give a total of 2, which
     * only two-member boards can match. At most one board is returned, and the map's iteration
     * order decides which.
     */
    private List<BoardState> findBoardsByMembers(List<String> emails, List<String> ids, List<String> uniqueIds) {
        List<BoardState> items = new ArrayList<>();
        int sizeOfEmails = emails == null ? 0 : emails.size();
        int sizeOfIds = ids == null ? 0 : ids.size();
        int sizeOfUniqueIds = uniqueIds == null ? 0 : uniqueIds.size();
        int totalSize = sizeOfIds + sizeOfEmails + sizeOfUniqueIds;

        for (BoardState entry : this.boardsById.values()) {
            if (entry.getBoard().getBoard().getIsConversation() && entry.getBoard().getBoard().getUsersCount() == totalSize) {
                List<Member> members = entry.getMembers();
                if (members == null || members.size() != totalSize) {
                    continue;
                }

                boolean allMatched = true;
                for (Member member : members) {
                    String userId = member.getUserId();
                    String email = member.getEmail();
                    String uniqueId = member.getUniqueId();
                    boolean result = false;
                    if (userId != null && ids != null) {
                        for (String id : ids) {
                            if (id.equals(userId)) {
                                result = true;
                                break;
                            }
                        }
                    }

                    if (email != null && emails != null) {
                        for (String address : emails) {
                            if (address.equalsIgnoreCase(email)) {
                                result = true;
                                break;
                            }
                        }
                    }

                    if (uniqueId != null && uniqueIds != null) {
                        for (String id : uniqueIds) {
                            if (id.equals(uniqueId)) {
                                result = true;
                                break;
                            }
                        }
                    }

                    if (!result) {
                        allMatched = false;
                        break;
                    }
                }

                if (allMatched) {
                    items.add(entry);
                    return items;
                }
            }
        }

        return items;
    }

    /**
     * Sets or clears the favorite flag on the user's board entry through a request with no
     * callback. It returns 404 for an entry with board id 0 and 500 when the binder manager or
     * entry is missing. A result other than 10000 is logged.
     */
    @Override
    public int saveEntry(BoardState entry, boolean isBoar) {
        if (this.binderManager != null && entry != null) {
            UserInfo info = this.binderManager.getUserSession().getUserInfo().getUser();
            if (entry.getBoardId() == 0L) {
                return 404;
            } else {
                UserBoard.Builder builder = UserBoard.newBuilder();
                builder.setSequence(entry.getBoardId());
                builder.setIsFavorite(isBoar);
                UserInfo.Builder userBuilder = UserInfo.newBuilder();
                userBuilder.setId(info.getId());
                userBuilder.addBoards(builder.build());
                int result = this.binderManager.getFeedManager().updateUserBoard(userBuilder.build());
                if (result != 10000) {
                    LOGGER.error("markBoard failed, result=" + result);
                }

                return result;
            }
        } else {
            return 500;
        }
    }

    /**
     * Converts a board id string to the long key used in boardsById. Only a positive key is looked
     * up. It returns null for an empty id or when there is no user info.
     */
    @Override
    public BoardState findEntry(String id) {
        BoardState board = null;
        if (this.binderManager != null && !StringUtils.isEmpty(id) && this.binderManager.getUserSession().getUserInfo() != null) {
            long key = OfflineRequestQueue.getPageTimestamp(id);
            if (key > 0L) {
                board = this.boardsById.get(key);
            }
        }

        return board;
    }

    /**
     * Unlike getAllEntries, this keeps only boards without a meet where the user has member
     * status, so invited boards are left out. They must also be visible.
     */
    @Override
    public List<BoardState> getPendingEntries() {
        List<BoardState> items = new ArrayList<>();
        for (BoardState entry : this.boardsById.values()) {
            if (!entry.getBoard().getIsDeleted() && !entry.getBoard().getBoard().hasMeet() && entry.getBoard().getStatus() == BoardUserStatus.BOARD_MEMBER && this.isBoardVisible(entry)) {
                items.add(entry);
            }
        }

        return items;
    }

    @Override
    public int saveRecord(BoardItem item, boolean isPinned) {
        int result;
        if (this.binderManager != null && item != null) {
            BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();
            if (item.getOwnerId() > 0L) {
                todoBuilder.setSequence(item.getOwnerId());
            }

            todoBuilder.setIsPinned(isPinned);
            BoardInfo.Builder builder = BoardInfo.newBuilder();
            builder.setId(item.getKey());
            builder.addTodos(todoBuilder.build());
            Map<String, Object> map = new HashMap<>();
            map.put("type", "UPDATEBOARDTODO");
            item.setPinned(isPinned);
            map.put("object", item);
            result = this.binderManager.getFeedManager().updateTodo(builder.build(), this, map);
        } else {
            result = 406;
        }

        return result;
    }

    @Override
    public int removeRecord(BoardItem item, boolean isArchived) {
        int result;
        if (this.binderManager != null && item != null) {
            BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();
            if (item.getOwnerId() > 0L) {
                todoBuilder.setSequence(item.getOwnerId());
            }

            todoBuilder.setIsCompleted(isArchived);
            BoardInfo.Builder builder = BoardInfo.newBuilder();
            builder.setId(item.getKey());
            builder.addTodos(todoBuilder.build());
            Map<String, Object> map = new HashMap<>();
            map.put("type", "SETTODOCOMPLETE");
            item.setStarred(isArchived);
            map.put("object", item);
            result = this.binderManager.getFeedManager().setTodoCompleted(builder.build(), this, map);
        } else {
            result = 406;
        }

        return result;
    }

    /**
     * Queues the board's id with the heartbeat manager; an entry with an empty id is skipped.
     */
    @Override
    public void updateEntry(BoardState entry) {
        if (entry != null) {
            String uid = entry.getBoardUid();
            if (!StringUtils.isEmpty(uid)) {
                this.binderManager.getHeartbeatManager().addPendingBoard(uid);
            }
        }
    }

    /**
     * Sends the contact's record marked as deleted, with the reply routed by CONTACT_DELETE_TYPE.
     * It returns 500 for a null contact, the current user, or a contact id of 0.
     */
    @Override
    public int addAccount(ContactSession contact) {
        if (contact != null && !contact.isCurrentUser() && contact.getContactId() != 0L) {
            Contact.Builder recordBuilder = Contact.newBuilder();
            recordBuilder.setSequence(contact.getContactId());
            recordBuilder.setIsDeleted(true);
            UserInfo.Builder userBuilder = UserInfo.newBuilder();
            userBuilder.addContacts(recordBuilder.build());
            Map<String, Object> map = new HashMap<>();
            map.put("type", CONTACT_DELETE_TYPE);
            map.put("contact", contact);
            int result = this.binderManager.getUserSession().deleteContact(userBuilder.build(), this, map);
            return result;
        } else {
            return 500;
        }
    }

    /**
     * Sends a new team with the given name. The reply arrives under "CREATETEAMGROUP". It returns
     * 406 for an empty name.
     */
    @Override
    public int countEntries(String teamName) {
        if (StringUtils.isEmpty(teamName)) {
            return 406;
        } else {
            GroupInfo.Builder groupBuilder = GroupInfo.newBuilder();
            groupBuilder.setName(teamName);
            int result = this.binderManager.getFeedManager().createTeam(groupBuilder.build(), this, "CREATETEAMGROUP");
            return result;
        }
    }

    /**
     * Sends the group's id with its new name, and the reply is reported against the same wrapper.
     * It returns 406 for an empty name or a null group.
     */
    @Override
    public int addGroupWithName(GroupWrapper group, String newName) {
        if (!StringUtils.isEmpty(newName) && group != null) {
            GroupInfo.Builder groupInfoBuilder = GroupInfo.newBuilder();
            groupInfoBuilder.setId(group.getGroupId());
            groupInfoBuilder.setName(newName);
            Map<String, Object> map = new HashMap<>();
            map.put("type", "UPDATETEAMGROUP");
            map.put("object", group);
            int result = this.binderManager.getFeedManager().updateTeam(groupInfoBuilder.build(), this, map);
            return result;
        } else {
            return 406;
        }
    }

    /**
     * Sends the group's id marked as deleted. A successful reply is reported through
     * onGroupLoaded. Nothing is removed locally here; removal waits for a user update that marks
     * the group deleted.
     */
    @Override
    public int addGroup(GroupWrapper group) {
        if (group == null) {
            return 406;
        } else {
            GroupInfo.Builder groupInfoBuilder = GroupInfo.newBuilder();
            groupInfoBuilder.setId(group.getGroupId());
            groupInfoBuilder.setIsDeleted(true);
            Map<String, Object> map = new HashMap<>();
            map.put("type", "DELETETEAMGROUP");
            map.put("object", group);
            int result = this.binderManager.getFeedManager().deleteTeam(groupInfoBuilder.build(), this, map);
            return result;
        }
    }

    /**
     * Returns a new list of the tracked wrappers in the map's iteration order.
     */
    @Override
    public List<GroupWrapper> getGroups() {
        List<GroupWrapper> items = new ArrayList<>();
        for (GroupWrapper group : this.teamGroupsByName.values()) {
            items.add(group);
        }

        return items;
    }

    /**
     * Returns every board the user is a member of, including boards that are not conversations,
     * whose user and member counts equal the combined list size and whose members all match. A
     * plain member matches by email ignoring case, but when ids are given and the member has a
     * user id, the id test replaces the email result. A team or group member matches only when its
     * group id is in uniqueIds.
     */
    @Override
    public List<BoardState> getEntriesByFilter(List<String> emails, List<String> ids, List<String> uniqueIds) {
        int count = 0;
        if (emails != null) {
            count += emails.size();
        }

        if (ids != null) {
            count += ids.size();
        }

        if (uniqueIds != null) {
            count += uniqueIds.size();
        }

        List<BoardState> items = new ArrayList<>();
        for (BoardState entry : this.boardsById.values()) {
            if (entry.getBoard() != null && entry.getBoard().getBoard() != null && UserItem.isBoardMember(entry.getBoard()) && entry.getBoard().getBoard().getUsersCount() == count) {
                List<Member> members = entry.getMembers();
                if (members != null && members.size() == count) {
                    boolean allMatched = true;
                    for (Member member : members) {
                        String email = member.getEmail();
                        String accountName = member.getUserId();
                        boolean matched;
                        if (!member.isTeamMember() && !member.isGroupMember()) {
                            if (emails != null && emails.size() > 0 && StringUtils.isNotEmpty(email)) {
                                matched = false;
                                for (String address : emails) {
                                    // The loop goes through every address; once a match is found,
                                    // matched stays true.
                                    matched = address.equalsIgnoreCase(email) ? true : matched;
                                }
                            } else {
                                matched = false;
                            }

                            if (ids != null && ids.size() > 0 && StringUtils.isNotEmpty(accountName)) {
                                matched = ids.contains(accountName);
                            }
                        } else if (uniqueIds != null && uniqueIds.size() > 0) {
                            String groupId = member.getGroupId();
                            if (StringUtils.isNotEmpty(groupId)) {
                                matched = uniqueIds.contains(groupId);
                            } else {
                                matched = false;
                            }
                        } else {
                            matched = false;
                        }

                        if (!matched) {
                            allMatched = false;
                            break;
                        }
                    }

                    if (allMatched) {
                        items.add(entry);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Counts favorite items across all boards, one per (board, feed) slot.
     */
    @Override
    public int getCount() {
        int size = 0;
        if (this.favoriteFeedsByKey != null) {
            for (HashMap<Long, FeedItem> map : this.favoriteFeedsByKey.values()) {
                size += map.size();
            }
        }

        return size;
    }

    /**
     * Returns all favorite items in a new list whose order follows the map's iteration order.
     */
    @Override
    public List<FeedItem> getRecords() {
        List<FeedItem> items = new ArrayList<>();
        for (HashMap<Long, FeedItem> map : this.favoriteFeedsByKey.values()) {
            items.addAll(map.values());
        }

        return items;
    }

    /**
     * Counts mention items across all boards, in the same way getCount counts favorites.
     */
    @Override
    public int getSize() {
        int size = 0;
        if (this.mentionFeedsByKey != null) {
            for (HashMap<Long, FeedItem> map : this.mentionFeedsByKey.values()) {
                size += map.size();
            }
        }

        return size;
    }

    @Override
    public List<FeedItem> getRecordList() {
        List<FeedItem> items = new ArrayList<>();
        for (HashMap<Long, FeedItem> map : this.mentionFeedsByKey.values()) {
            items.addAll(map.values());
        }

        return items;
    }

    /**
     * Asks the session to remove the favorite named by the item's meta sequence, with the reply
     * tagged "DELETEFAVORITE". Local maps only change when a later user update reports the
     * favorite deleted. It returns 500 for a null item or an item without meta.
     */
    @Override
    public int insertRecord(FeedItem item) {
        int result = 500;
        if (item != null) {
            BoardMeta metaInfo = item.getBoardMeta();
            if (metaInfo == null) {
                LOGGER.error("current feed has no favorite marked");
            } else {
                BoardMeta.Builder favoriteBuilder = BoardMeta.newBuilder();
                favoriteBuilder.setSequence(metaInfo.getSequence());
                UserInfo.Builder userBuilder = UserInfo.newBuilder();
                userBuilder.addFavorites(favoriteBuilder.build());
                result = this.binderManager.getUserSession().removeFavorite(userBuilder.build(), this, "DELETEFAVORITE");
            }
        }

        return result;
    }

    /**
     * Asks the session to remove the mention named by the item's resource sequence, with the reply
     * tagged "DELETEMENTIONME". It returns 500 for a null item or an item without a mention.
     */
    @Override
    public int removeRecordAs(FeedItem item) {
        int result = 500;
        if (item != null) {
            ResourceInfo metaInfo = item.getResourceInfo();
            if (metaInfo == null) {
                LOGGER.error("current feed dosenot have mention me");
            } else {
                ResourceInfo.Builder mentionBuilder = ResourceInfo.newBuilder();
                mentionBuilder.setSequence(metaInfo.getSequence());
                UserInfo.Builder userBuilder = UserInfo.newBuilder();
                userBuilder.addMentions(mentionBuilder.build());
                result = this.binderManager.getUserSession().removeMentionMe(userBuilder.build(), this, "DELETEMENTIONME");
            }
        }

        return result;
    }

    /**
     * Turns push notifications for a board on or off. It returns 10103 when the user is not online
     * and 400 for a null entry or a missing user id. A board reached through a known team group is
     * updated on the user's own board record. Any other board is updated on the current user's
     * member record. Both replies are routed by "UPDATEBOARDPUSHNOTIFICATION".
     */
    @Override
    public int removeEntry(BoardState entry, boolean ignorePush) {
        if (this.binderManager.getUserState() != UserState.USER_STATE_ONLINE) {
            return 10103;
        } else if (entry != null && !StringUtils.isEmpty(this.binderManager.getUserSession().getUserId())) {
            int result;
            boolean isTeam = false;
            // Stays -1 if the current user is not found among the members, and that value is then
            // sent as the member sequence.
            long userId = -1L;
            List<Member> members = entry.getMembers();
            if (members != null) {
                // The scan stops at the first member that is either the current user or a team
                // group member of a group the contact manager knows. Which comes first decides
                // between the two update paths below.
                for (Member member : members) {
                    String memberUserId = member.getUserId();
                    if (StringUtils.isNotEmpty(memberUserId) && memberUserId.equals(this.binderManager.getUserSession().getUserId())) {
                        userId = member.getSequence();
                        break;
                    }

                    GroupWrapper parent = member.getGroup();
                    if (parent != null) {
                        String groupId = member.getGroupId();
                        if (parent.getGroupType() == GroupType.GROUP_TYPE_TEAM && this.binderManager.getContactManager().findGroup(groupId) != null) {
                            isTeam = true;
                            break;
                        }
                    }
                }
            }

            if (isTeam) {
                UserInfo.Builder userBuilder = UserInfo.newBuilder();
                UserBoard.Builder builder = UserBoard.newBuilder();
                builder.setSequence(entry.getBoardId());
                builder.setIsNotificationOff(ignorePush);
                userBuilder.addBoards(builder.build());
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("type", "UPDATEBOARDPUSHNOTIFICATION");
                attributes.put("object", entry);
                result = this.binderManager.getFeedManager().updateUserBoard(userBuilder.build(), this, attributes);
            } else {
                String boardUid = entry.getBoardUid();
                if (StringUtils.isNotEmpty(boardUid)) {
                    BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
                    boardBuilder.setId(boardUid);
                    com.belrazo.proto.BelrazoMessages.BoardMember.Builder cb = com.belrazo.proto.BelrazoMessages.BoardMember.newBuilder();
                    cb.setSequence(userId);
                    cb.setFlagged(ignorePush);
                    boardBuilder.addMembers(cb.build());
                    Map<String, Object> params = new HashMap<>();
                    params.put("type", "UPDATEBOARDPUSHNOTIFICATION");
                    params.put("object", entry);
                    result = this.binderManager.getFeedManager().updateBoard(boardBuilder.build(), this, params);
                } else {
                    result = 500;
                }
            }

            return result;
        } else {
            return 400;
        }
    }
}
