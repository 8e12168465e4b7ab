/*
 * Keeps a client-side model of the user's boards, grouped into user-defined categories, a
 * catch-all undefined category, an org category and one category per team, and turns server
 * replies and incremental user updates into listener callbacks. attach empties the maps and
 * rebuilds them from the queue's cached UserInfo through loadBoards. onBoardUpdated then applies
 * partial UserInfo updates through applyBoardDataChange, which compares each category's board list
 * before and after the update to report what changed. Request methods build protobuf messages and
 * send them through the feed or presence manager with a String or Map context. onResponse routes
 * each reply to the listener by that context. boards, orgBoards and the teamBoards maps share
 * BoardState objects, so a team board sits in boards and in its team maps at the same time.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupType;
import com.belrazo.proto.BelrazoMessages.GroupUserStatus;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestItem;
import com.belrazo.proto.BelrazoMessages.RequestParamType;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserBoardCategory;
import com.belrazo.proto.BelrazoMessages.UserGroup;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own MeetProvider, because attach sets meetProvider to this. BoardStates created here
 * with setDataSource(this) therefore resolve back to this controller.
 */
public class BoardListController extends GroupDataSource {

    private static final Logger LOG = LoggerFactory.getLogger(BoardListController.class);

    /**
     * Null until attach receives non-null callbacks. Every notification path checks it, so without
     * a listener the maps still update but nothing is reported, and onResponse returns at once.
     */
    private BinderCallbacks listener = null;

    /**
     * User-defined categories keyed by category id. Deleted entries are skipped on load and
     * removed on update, so a lookup miss means the category is deleted or unknown.
     */
    private ConcurrentHashMap<Long, CategoryEntry> categories = new ConcurrentHashMap<Long, CategoryEntry>();

    /**
     * Non-org boards keyed by UserBoard sequence, team boards included. The same BoardState object
     * may also sit in one or more teamBoards maps.
     */
    private ConcurrentHashMap<Long, BoardState> boards = new ConcurrentHashMap<Long, BoardState>();

    /**
     * Catch-all category with id 0, rebuilt in attach. getBoardsIn lists under a default category
     * the boards whose category id names no entry still in categories.
     */
    private CategoryEntry undefinedCategory = null;

    /**
     * Boards shared with the user's org, keyed by sequence and kept out of boards. loadBoards and
     * updateOrgBoard fill it, and deleting the org membership clears it.
     */
    private ConcurrentHashMap<Long, BoardState> orgBoards = new ConcurrentHashMap<Long, BoardState>();

    /**
     * Category with id 1 for org boards. It is null when there is no org or branding, so
     * getCategoryOf and getCategoryForId can return null for org boards.
     */
    private CategoryEntry orgCategory = null;

    /**
     * Team id to that team's boards, keyed by sequence. A team has an entry only once a team
     * category is made for it, and boards are added only to teams that already have an entry. The
     * inner maps are plain HashMaps.
     */
    private ConcurrentHashMap<String, HashMap<Long, BoardState>> teamBoards = new ConcurrentHashMap<String, HashMap<Long, BoardState>>();

    /**
     * Team id to its category. Every team entry is built with category id 1 and marked as a team,
     * so team categories are told apart by team id, not by category id.
     */
    private ConcurrentHashMap<String, CategoryEntry> teamCategories = new ConcurrentHashMap<String, CategoryEntry>();

    /**
     * Reverse index from board sequence to the team ids the board is listed under. It is used to
     * find which teamBoards maps must drop a board when its membership changes or it is deleted.
     */
    private ConcurrentHashMap<Long, HashSet<String>> boardTeams = new ConcurrentHashMap<Long, HashSet<String>>();

    public BoardListController(BinderManager man) {
        super(man);
    }

    @Override
    public void attach(BinderCallbacks l) {
        // The base attach runs with no provider, and then this controller becomes the provider, so
        // BoardStates given this data source resolve through it.
        super.attach((MeetProvider) null);

        meetProvider = this;
        if (l != null) {
            // The callbacks are wrapped in a MainThreadListener. cleanup later detaches them by
            // setting the wrapped listener to null on this same wrapper.
            listener = new MainThreadListener(l);
        }

        // The maps are emptied before rebuilding, so a repeat attach starts from the queue's
        // current UserInfo instead of adding to stale entries.
        categories.clear();
        boards.clear();
        orgBoards.clear();
        teamCategories.clear();
        teamBoards.clear();

        // The undefined category is built here rather than in loadBoards, so it exists even when
        // the queue has no UserInfo yet.
        UserBoardCategory.Builder ubcb = UserBoardCategory.newBuilder();
        ubcb.setCategoryId(0L);
        ubcb.setName("Undefined category");
        undefinedCategory = new CategoryEntry();
        undefinedCategory.setCategory(ubcb.build());

        loadBoards();
    }

    /**
     * Fills the maps from the queue's cached UserInfo in order: categories, then team categories,
     * then boards. Boards come last because placing a board under a team needs the team maps from
     * the second step. Does nothing when the queue or its UserInfo is missing. Entries go in with
     * put, so a repeat call replaces same-keyed entries but clears nothing.
     */
    private void loadBoards() {
        if (queue != null && queue.getUserInfo() != null) {
            // Only a branded org gets its category here. It uses id 1, the same id that
            // getCategoryForId maps to orgCategory.
            if (hasBranding()) {
                UserBoardCategory.Builder ubcb = UserBoardCategory.newBuilder();
                ubcb.setCategoryId(1L);
                ubcb.setName(getOrganizationName());

                orgCategory = new CategoryEntry();
                orgCategory.setCategory(ubcb.build());
                orgCategory.markAsOrg();
            }

            // load all categories
            if (queue.getUserInfo().getUserBoardCategoryCount() > 0) {
                for (UserBoardCategory cb : queue.getUserInfo().getUserBoardCategoryList()) {
                    if (cb.getDeleted())
                        continue; // skip the removed one

                    CategoryEntry ce = new CategoryEntry();
                    ce.setCategory(cb);
                    categories.put(cb.getCategoryId(), ce);
                }
            }

            // load all team categories
            if (queue.getUserInfo().getUserGroupCount() > 0) {
                for (UserGroup ug : queue.getUserInfo().getUserGroupList()) {
                    if (ug.getIsDeleted()) {
                        continue;
                    }
                    final String teamId = ug.getGroup().getId();
                    // A group becomes a team category only when the contact manager knows it and
                    // reports the team type. Unknown groups and other types get no category and no
                    // board map in this step.
                    GroupInfo groupInfo = binderManager.getContactManager().findGroup(teamId);
                    if (groupInfo != null
                            && groupInfo.getType() == GroupType.GROUP_TYPE_TEAM) {
                        UserBoardCategory.Builder cateB = UserBoardCategory.newBuilder();
                        cateB.setCategoryId(1L);
                        cateB.setName(ug.getGroup().getName());
                        CategoryEntry ce = new CategoryEntry();
                        ce.setCategory(cateB.build());
                        ce.markAsTeam();
                        ce.setTeamId(ug.getGroup().getId());
                        teamCategories.put(ug.getGroup().getId(), ce);
                        // An empty board map is registered for each team so the board loop below
                        // can attach boards to it. Boards naming a team without a map are not
                        // grouped under that team.
                        HashMap<Long, BoardState> map = new HashMap<Long, BoardState>();
                        teamBoards.put(ug.getGroup().getId(), map);
                    }
                }
            }

            // Read once here and compared with each board's org-type member groups to decide which
            // boards go into orgBoards.
            final String orgId = binderManager.getContactManager().getOrgId();

            // load all the user boards
            if (queue.getUserInfo().getBoardsCount() > 0) {
                // The user session cache is cleared before boards are rebuilt, and only when the
                // UserInfo lists at least one board.
                binderManager.getUserSession().clearCache();

                for (UserBoard ub : queue.getUserInfo().getBoardsList()) {
                    // Boards the user is not a member of are left out entirely, including from the
                    // team and org maps.
                    if (!isBoardMember(ub))
                        continue;

                    BoardState bs = new BoardState(binderManager);
                    bs.setDataSource(this);
                    bs.setBoard(ub);

                    boolean orgBoard = false;
                    if (ub.hasBoard()) {
                        // The board's entry in boardTeams is replaced by a fresh set. It collects
                        // only teams that already have a board map.
                        final HashSet<String> boardIds = new HashSet<String>();
                        boardTeams.put(ub.getSequence(), boardIds);
                        if (ub.getBoard().getMembersCount() > 0) {
                            for (BoardMember bm : ub.getBoard().getMembersList()) {
                                if (bm.hasGroup()) {
                                    GroupInfo g = bm.getGroup();
                                    if (g != null) {

                                        // A board can be listed under several teams at once, and
                                        // each match puts the same BoardState into that team's
                                        // map. Example: member groups T1 (team with a map) and T2
                                        // (team without one) give boardTeams {T1} and put the
                                        // board only in T1's map.
                                        if (g.getType() == GroupType.GROUP_TYPE_TEAM) {
                                            HashMap<Long, BoardState> map = teamBoards.get(g.getId());
                                            if (map != null) {
                                                map.put(ub.getSequence(), bs);
                                                boardIds.add(g.getId());
                                            }
                                        } else if (g.getType() == GroupType.GROUP_TYPE_ORG) {
                                            // An org group counts only when its id equals the
                                            // user's non-empty org id. Any other org group leaves
                                            // the board in boards.
                                            if (StringUtils.isNotEmpty(orgId)
                                                    && orgId.equals(g.getId())) {
                                                orgBoard = true;
                                            }
                                        }
                                    }

                                }

                            }
                        }
                    }
                    // A board goes into exactly one of orgBoards or boards here. A board shared
                    // with both the org and a team goes to orgBoards but stays in the team maps it
                    // was added to above.
                    if (orgBoard) {
                        bs.setOrgBoard(true);
                        orgBoards.put(ub.getSequence(), bs);
                    } else {
                        boards.put(ub.getSequence(), bs);
                    }
                }
            }
        }
    }

    /**
     * Returns true when any member group of the update's board is an org group whose id equals the
     * user's non-empty org id. When the update carries a board, it also replaces that board's
     * boardTeams entry with an empty set before checking.
     */
    private boolean isOrgBoard(UserBoard ub) {
        final String orgId = binderManager.getContactManager().getOrgId();
        if (ub.hasBoard()) {
            final HashSet<String> boardIds = new HashSet<String>();
            boardTeams.put(ub.getSequence(), boardIds);
            if (ub.getBoard().getMembersCount() > 0) {
                for (BoardMember bm : ub.getBoard().getMembersList()) {
                    if (bm.hasGroup()) {
                        GroupInfo g = bm.getGroup();
                        if (g != null) {

                            if (g.getType() == GroupType.GROUP_TYPE_ORG) {
                                if (StringUtils.isNotEmpty(orgId) && orgId.equals(g.getId())) {
                                    return true;
                                }
                            }
                        }

                    }

                }
            }
        }
        return false;
    }

    @Override
    public void cleanup() {
        // Unregisters from the presence manager and clears the wrapped callbacks before the base
        // cleanup, so the wrapper keeps no reference to the old callbacks.
        binderManager.getPresenceManager().unregister(this);
        if (listener != null) {
            ((MainThreadListener) listener).setListener(null);
        }
        super.cleanup();
    }

    @Override
    public void onBoardUpdated(String binderId, CachedObject update) {
        // Null ids or updates are ignored, and only updates carrying a UserInfo are applied.
        // binderId plays no further part in applying the change.
        if (binderId == null || update == null) {
            return;
        }
        if (update.hasUser()) {
            applyBoardDataChange(binderId, update);
        }
    }

    /**
     * Applies a partial UserInfo update in four passes: categories, then team and org groups, then
     * boards, then a comparison of every category's board list. Each of the first three passes
     * runs only when the update has entries of that kind and the queue has UserInfo. Each change
     * fires the matching listener callback as it is made.
     */
    private void applyBoardDataChange(String binderId, CachedObject update) {
        UserInfo userInfo = update.getUser();

        // Snapshot of each category's sorted board list before any change, keyed by category id.
        // The final pass uses it to decide which categories report onCategoryUpdated.
        HashMap<Long, List<BoardState>> boardSnapshots = new HashMap<Long, List<BoardState>>();
        List<CategoryEntry> oldList = getCategories();
        if (oldList != null) {
            for (CategoryEntry ce : oldList) {
                List<BoardState> boardList = getBoardsIn(ce);
                if (boardList != null) {
                    boardSnapshots.put(ce.getCategoryId(), boardList);
                }
            }
        } else {
            return;
        }

        //
        // categories
        //

        if (userInfo != null && userInfo.getUserBoardCategoryCount() != 0) {
            // update categories
            if (queue != null && queue.getUserInfo() != null) {

                // Each listed category is handled as new (added unless marked deleted), deleted
                // (notified, then removed) or changed (replaced, then notified). A deleted id that
                // was never known locally is ignored.
                for (UserBoardCategory cb : userInfo.getUserBoardCategoryList()) {

                    long catId = cb.getCategoryId();
                    CategoryEntry ce = categories.get(catId);
                    if (ce == null) {

                        if (!cb.getDeleted()) {
                            // new category just added
                            ce = new CategoryEntry();
                            ce.setCategory(cb);
                            categories.put(catId, ce);

                            if (listener != null) {
                                listener.onCategoryAdded(ce);
                            }
                        }
                    } else {
                        // existing category partial update
                        ce.setCategory(cb);
                        // The entry is replaced before the deleted check, so onCategoryDeleted
                        // sees the final category data. The map entry is removed only after the
                        // listener has been notified.
                        if (cb.getDeleted()) {
                            // notify client
                            if (listener != null) {
                                listener.onCategoryDeleted(ce);
                            }
                            // remove from category map
                            categories.remove(catId);
                        } else {
                            // notify client
                            if (listener != null) {
                                listener.onCategoryUpdated(ce);
                            }
                        }
                    }
                }
            }
        }

        // check the team and org
        if (userInfo != null && userInfo.getUserGroupCount() != 0) {
            if (queue != null && queue.getUserInfo() != null) {

                for (UserGroup group : userInfo.getUserGroupList()) {
                    final String groupId = group.getGroup().getId();
                    // The contact manager's GroupInfo is preferred for the type check. The
                    // update's own group is the fallback, so a group not yet known locally is
                    // still classified.
                    GroupInfo groupInfo = binderManager.getContactManager().findGroup(groupId);
                    if (groupInfo == null) {
                        groupInfo = group.getGroup();
                    }

                    if (groupInfo.getType() == GroupType.GROUP_TYPE_ORG) {
                        // A pending org invitation changes nothing. Deleting the org drops the org
                        // category and all org boards. Otherwise an org category is created and
                        // announced once, if it is missing.
                        if (group.getStatus() == GroupUserStatus.GROUP_INVITED) {
                            continue;
                        }

                        if (group.getIsDeleted()) {
                            // remove it
                            if (orgCategory != null) {
                                if (listener != null)
                                    listener.onCategoryDeleted(orgCategory);
                                orgCategory = null;
                                orgBoards.clear();
                            }
                            continue;
                        }

                        if (orgCategory == null) {
                            UserBoardCategory.Builder cateB = UserBoardCategory.newBuilder();
                            cateB.setCategoryId(1L);
                            cateB.setName(getOrganizationName());

                            orgCategory = new CategoryEntry();
                            orgCategory.setCategory(cateB.build());
                            orgCategory.markAsOrg();

                            if (listener != null)
                                listener.onCategoryAdded(orgCategory);
                        }

                    } else {
                        // Any non-org group is handled as a team here, unlike loadBoards, which
                        // requires the team type.
                        CategoryEntry ce = teamCategories.get(groupId);
                        if (ce == null) {
                            if (!group.getIsDeleted()) {
                                UserBoardCategory.Builder cateB = UserBoardCategory.newBuilder();
                                cateB.setCategoryId(1L);
                                cateB.setName(group.getGroup().getName());
                                ce = new CategoryEntry();
                                ce.setCategory(cateB.build());
                                ce.markAsTeam();
                                ce.setTeamId(groupId);

                                teamCategories.put(groupId, ce);

                                if (listener != null)
                                    listener.onCategoryAdded(ce);
                                HashMap<Long, BoardState> map = new HashMap<Long, BoardState>();
                                teamBoards.put(groupId, map);
                            }
                        } else {
                            // An existing team category is removed together with its board map
                            // when the update carries no group membership field. Otherwise it is
                            // rebuilt with the group's current name and reported as updated.
                            if (!userInfo.hasGroupMembership()) {
                                teamCategories.remove(groupId);
                                teamBoards.remove(groupId);
                                if (listener != null)
                                    listener.onCategoryDeleted(ce);
                            } else {
                                UserBoardCategory.Builder cateB = UserBoardCategory.newBuilder();
                                cateB.setCategoryId(1L);
                                cateB.setName(group.getGroup().getName());
                                ce.setCategory(cateB.build());
                                if (listener != null)
                                    listener.onCategoryUpdated(ce);
                            }
                        }
                    }
                }
            }

        }

        //
        // boards
        //

        if (userInfo != null && userInfo.getBoardsCount() != 0) {
            if (queue != null && queue.getUserInfo() != null) {

                for (UserBoard newUb : userInfo.getBoardsList()) {
                    // Org boards are routed to updateOrgBoard and never enter boards or the team
                    // maps in this pass.
                    if (isOrgBoard(newUb)) {
                        updateOrgBoard(newUb);
                        continue;
                    }

                    long boardId = newUb.getSequence();

                    // teamIds stays null when the update has no BoardInfo; for an existing board,
                    // that detaches it from every team below. Otherwise it holds the update's
                    // member groups of team type that already have a board map.
                    HashSet<String> teamIds = null;
                    if (newUb.hasBoard()) {
                        teamIds = new HashSet<String>();
                        if (newUb.getBoard().getMembersCount() > 0) {
                            for (BoardMember bm : newUb.getBoard().getMembersList()) {
                                if (bm.hasGroup()) {
                                    String groupId = bm.getGroup().getId();

                                    if (bm.getGroup().getType() == GroupType.GROUP_TYPE_TEAM
                                            && teamBoards.get(groupId) != null) {
                                        teamIds.add(groupId);
                                    }
                                }

                            }
                        }
                    }

                    // Three cases follow. An unknown board is added if the user is a member. A
                    // known board the user no longer belongs to is removed. A known member board
                    // is updated and its team links are reconciled.
                    BoardState bs = boards.get(boardId);
                    if (bs == null) {
                        if (isBoardMember(newUb)) {
                            // not in boards, create one
                            bs = new BoardState(binderManager);
                            bs.setDataSource(this);
                            bs.setBoard(newUb);
                            boards.put(boardId, bs);
                            // Asks the server to move the new board ahead of the first board in
                            // its category, as described at updateBoardOrder.
                            updateBoardOrder(bs);

                            if (listener != null) {
                                listener.onBoardAdded(bs);
                            }

                            if (teamIds != null) {
                                final HashSet<String> boardTeamIds = new HashSet<String>();
                                boardTeams.put(boardId, boardTeamIds);

                                for (String teamId : teamIds) {
                                    HashMap<Long, BoardState> map = teamBoards.get(teamId);
                                    CategoryEntry ce = teamCategories.get(teamId);

                                    if (map != null && ce != null) {
                                        boardTeamIds.add(teamId);
                                        map.put(boardId, bs);
                                        // notify the added team
                                        if (listener != null) {
                                            listener.onBoardAddedToCategory(bs, ce);
                                        }
                                    }
                                }
                            }

                        }
                        // An unknown board the user is not a member of is ignored.
                        continue;
                    }

                    if (!isBoardMember(newUb)) {
                        // board already deleted
                        LOG.error("board deleted, name=" + bs.getName());

                        // The board leaves boards and onBoardDeleted fires before setBoard, so the
                        // listener still sees the board's previous data. Its team links are then
                        // removed using boardTeams.
                        boards.remove(boardId);

                        // notify user board deleted
                        if (listener != null) {
                            listener.onBoardDeleted(bs);
                        }
                        // update board state
                        bs.setBoard(newUb);

                        // notify the deleted team
                        HashSet<String> boardTeamIds = boardTeams.get(boardId);
                        if (boardTeamIds != null) {
                            for (String teamId : boardTeamIds) {
                                HashMap<Long, BoardState> map = teamBoards.get(teamId);
                                CategoryEntry ce = teamCategories.get(teamId);

                                if (map != null && ce != null && map.get(boardId) != null) {
                                    map.remove(boardId);
                                    if (listener != null) {
                                        listener.onBoardRemovedFromCategory(bs, ce);
                                    }
                                }
                            }

                            boardTeams.remove(boardId);
                        }

                        continue;
                    }

                    bs.setBoard(newUb);
                    if (listener != null)
                        listener.onBoardChanged(bs);

                    // Team reconciliation example: with boardTeams {T1, T2} and update teams {T2,
                    // T3}, T3 gets onBoardAddedToCategory, T2 gets onBoardUpdatedInCategory and T1
                    // gets onBoardRemovedFromCategory, leaving {T2, T3}.
                    if (teamIds != null) {

                        HashSet<String> boardTeamIds = boardTeams.get(boardId);
                        if (boardTeamIds == null) {
                            boardTeamIds = new HashSet<String>();
                            boardTeams.put(boardId, boardTeamIds);
                        }

                        for (String teamId : teamIds) {
                            HashMap<Long, BoardState> map = teamBoards.get(teamId);
                            CategoryEntry ce = teamCategories.get(teamId);

                            if (map != null && ce != null) {
                                if (map.get(boardId) == null) {
                                    map.put(boardId, bs);
                                    boardTeamIds.add(teamId);
                                    // notify the new team
                                    if (listener != null) {
                                        listener.onBoardAddedToCategory(bs, ce);
                                    }
                                } else {
                                    // notify it updated
                                    if (listener != null) {
                                        listener.onBoardUpdatedInCategory(bs, ce);
                                    }
                                }
                            }
                        }

                        if (boardTeamIds != null) {
                            // Removal goes through the iterator, so the set can shrink while it is
                            // being walked without a ConcurrentModificationException.
                            Iterator<String> it = boardTeamIds.iterator();

                            while (it.hasNext()) {
                                String teamId = it.next();
                                if (!teamIds.contains(teamId)) {
                                    it.remove();

                                    HashMap<Long, BoardState> map = teamBoards.get(teamId);
                                    CategoryEntry ce = teamCategories.get(teamId);

                                    if (map != null && ce != null) {
                                        // delete it
                                        map.remove(boardId);
                                        // notify the removed team
                                        if (listener != null) {
                                            listener.onBoardRemovedFromCategory(bs, ce);
                                        }
                                    }
                                    orgBoards.remove(teamId);
                                }

                            }
                        }
                    } else {
                        // With no BoardInfo in the update, the board is removed from every team it
                        // was listed under, and its reverse-index entry is dropped.
                        HashSet<String> boardTeamIds = boardTeams.get(boardId);
                        if (boardTeamIds != null) {
                            for (String teamId : boardTeamIds) {
                                HashMap<Long, BoardState> map = teamBoards.get(teamId);
                                CategoryEntry ce = teamCategories.get(teamId);

                                if (map != null && ce != null && map.get(boardId) != null) {
                                    map.remove(boardId);
                                    if (listener != null) {
                                        listener.onBoardRemovedFromCategory(bs, ce);
                                    }
                                }
                            }

                            boardTeams.remove(boardId);
                        }
                    }

                }
            }
        }

        // check if any category changed
        List<CategoryEntry> newList = getCategories();
        // Categories are compared by board identity and position in their sorted lists. A category
        // with no snapshot, a size change or any differing slot fires onCategoryUpdated. Example:
        // old [A, B] and new [A, C] differ at index 1, which fires the callback once.
        if (newList != null) {
            for (CategoryEntry ce : newList) {

                List<BoardState> newBoards = getBoardsIn(ce);
                List<BoardState> oldBoards = boardSnapshots.get(ce.getCategoryId());
                if (newBoards != null) {
                    if (oldBoards == null || newBoards.size() != oldBoards.size()) {
                        if (listener != null) {
                            listener.onCategoryUpdated(ce);
                        }
                    } else {
                        for (int i = 0; i < newBoards.size(); i++) {
                            if (newBoards.get(i) != oldBoards.get(i)) {
                                // category updated
                                if (listener != null) {
                                    listener.onCategoryUpdated(ce);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        //
        // org changes
        //
        if (hasBranding()) {
            // Branding is checked again after every update, so an org category appears and is
            // announced as soon as branding becomes present.
            if (orgCategory == null) {
                createOrgCategory();
                if (listener != null)
                    listener.onCategoryAdded(orgCategory);
            }

        } else {
            if (orgCategory != null && listener != null) {
                listener.onCategoryDeleted(orgCategory);
                orgCategory = null;
                orgBoards.clear();
            }
        }

    }

    /**
     * Keeps orgBoards in step with one org board update. Unlike user boards, org BoardStates are
     * built from the BoardInfo alone, flagged as org boards and given no data source. Deletion is
     * read from the UserBoard's deleted flag rather than from membership.
     */
    private void updateOrgBoard(UserBoard newUb) {

        long boardId = newUb.getSequence();
        BoardState bs = orgBoards.get(boardId);
        if (bs == null) {
            if (!newUb.getIsDeleted()) {
                // not in boards, create one
                bs = new BoardState(binderManager);
                bs.setBoardInfo(newUb.getBoard());
                bs.setOrgBoard(true);
                orgBoards.put(boardId, bs);

                if (listener != null) {
                    listener.onBoardAdded(bs);
                }

            }
            return;
        }

        if (newUb.getIsDeleted()) {
            // board already deleted
            bs.setBoardInfo(newUb.getBoard());
            bs.setOrgBoard(true);

            // notify user board deleted
            if (listener != null) {
                // onBoardDeleted fires while the board is still in orgBoards, and the entry is
                // removed afterward.
                listener.onBoardDeleted(bs);
            }
            orgBoards.remove(boardId);

        } else {
            bs.setBoardInfo(newUb.getBoard());
            bs.setOrgBoard(true);

            if (listener != null)
                listener.onBoardChanged(bs);
        }

    }

    /**
     * Built the same way as in loadBoards and applyBoardDataChange: id 1, the org's name, marked
     * as org.
     */
    private void createOrgCategory() {
        UserBoardCategory.Builder cateB = UserBoardCategory.newBuilder();
        cateB.setCategoryId(1L);
        cateB.setName(getOrganizationName());

        orgCategory = new CategoryEntry();
        orgCategory.setCategory(cateB.build());
        orgCategory.markAsOrg();
    }

    /**
     * Progress reports are ignored.
     */
    @Override
    public void onProgress(Object context, String requestId, long progress, long total) {
    }

    /**
     * A fetched resource whose context is a BoardState resets that board and reports it as changed.
     */
    @Override
    public void onFetched(Object context, String requestId, String reason) {

        if (context != null && context instanceof BoardState) {
            BoardState bs = (BoardState) context;
            bs.resetState();

            if (listener != null)
                listener.onBoardChanged(bs);
        }
    }

    @Override
    public String buildMeetLink(String title, String binderObjectId, Object retObject) {
        if (binderManager != null) {
            // Delegates to the presence manager with this controller as the callback, and returns
            // null when there is no manager.
            return binderManager.getPresenceManager().sendForm(title, binderObjectId, this, retObject);
        }

        return null;
    }

    /**
     * Always null; this controller resolves no binder by type.
     */
    @Override
    public FileInfo findBinder(long type) {
        return null;
    }

    @Override
    public FileInfo findMeetByName(String title) {
        return null;
    }

    /**
     * Routes each reply by the context given when its request was sent. Map contexts carry a
     * "type" and sometimes a "source"; String contexts are single tags. For limit errors the
     * detail code is reported instead of the top-level code. Replies are dropped when no listener
     * is attached.
     */
    @Override
    public void onResponse(Response response, OfflineRequest request, Object context) {
        OfflineRequest req = request;

        if (listener == null) {
            return;
        }

        if (context != null && (context instanceof Map)) {
            Map<String, Object> obj = (Map<String, Object>) context;
            // A successful COPYBOARD chains into copyBoardTo with the response's board id as the
            // target. That follow-up reply returns here under CREATEANDCOPYBOARD.
            if ("COPYBOARD".equals(obj.get("type"))) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    copyBoardTo((BoardState) obj.get("source"),
                            response.getObject().getBoard().getId());
                } else if (response.getCode() == ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                    listener.onBoardRequestFailed(response.getDetailCode().getNumber(), response.getMessage());
                } else {
                    listener.onBoardRequestFailed(response.getCode().getNumber(), response.getMessage());
                }
            } else if ("CREATEANDCOPYBOARD".equals(obj.get("type"))) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    // The source here is the target id that copyBoardTo stored in its context.
                    onCopyBoardResponse(response, (String) obj.get("source"));
                } else {
                    listener.onCopyBoardFailed(response.getCode().getNumber(), response.getMessage());
                }
            } else if ("DUPLICATEBOARD".equals(obj.get("type"))) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    // A reply with no object yields an empty name, which onCopyBoardResponse
                    // reports as a copy failure.
                    final String boardName = (response.hasObject() && response.getObject()
                            .getBoard() != null) ? response.getObject().getBoard()
                                    .getId()
                                    : "";
                    onCopyBoardResponse(response, boardName);
                } else {
                    listener.onCopyBoardFailed(response.getCode().getNumber(), response.getMessage());
                }
            } else if ("CREATEBOARD".equals(obj.get("type"))) {
                // Map-based CREATEBOARD contexts come from createBoardWithSource when a source is
                // given. The String form handled below comes from create calls without one.
                onCreateBoardResponse(response, (String) obj.get("source"));
            }
        } else if (context != null && (context instanceof String)) {
            String source = (String) context;
            // The BOARD tag comes from owner deletes and category moves; success asks the listener
            // to reload the board list.
            if ("BOARD".equals(source)) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    listener.onBoardsReloaded();
                } else {
                    listener.onBoardRequestFailed(response.getCode().getNumber(), response.getMessage());
                }
            } else if ("CREATEBOARD".equals(source)) {
                onCreateBoardResponse(response, null);
            } else if ("BOARDMEMBER".equals(source)) {
                // The BOARDMEMBER tag covers leaving, inviting and conversation changes, which are
                // all reported as member updates.
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    listener.onBoardMembersUpdated();
                } else if (response.getCode() == ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                    listener.onBoardMemberRequestFailed(response.getDetailCode().getNumber(), response.getMessage());
                } else {
                    listener.onBoardMemberRequestFailed(response.getCode().getNumber(), response.getMessage());
                }
            } else if ("CATEGORY".equals(source)) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    onCategoryResponse(response);
                } else {
                    listener.onCategoryRequestFailed(response.getCode().getNumber(), response.getMessage());
                }
            } else if ("SEARCH".equals(source)) {
                // The reply does not carry the search keyword, so it is recovered from the
                // original request's BOARD_REQUEST_SEARCH_TEXT parameter. It stays null when that
                // parameter is absent.
                String keyword = null;
                if (req.getParamsCount() > 0) {
                    for (RequestItem ri : req.getParamsList()) {
                        if (ri.getName() == RequestParamType.BOARD_REQUEST_SEARCH_TEXT) {
                            keyword = ri.getStringValue();
                            break;
                        }
                    }
                }

                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    notifySearchResults(response, keyword);
                } else {
                    listener.onSearchFailed(response.getCode().getNumber(), response.getMessage(), keyword);
                }
            } else if ("SET_ISCONVERSATION".equals(source)) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    listener.onBoardsReloaded();
                } else {
                    listener.onBoardRequestFailed(response.getCode().getNumber(), response.getMessage());
                }
            } else if ("DUPLICATEBOARD".equals(source)) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    final String boardName = (response.hasObject() && response.getObject()
                            .getBoard() != null) ? response.getObject().getBoard()
                                    .getId()
                                    : "";
                    onCopyBoardResponse(response, boardName);
                } else {
                    listener.onCopyBoardFailed(response.getCode().getNumber(), response.getMessage());
                }
            }
        }
    }

    /**
     * On success, finds or builds the created board. Failures go to the plain callback or the
     * with-source callback depending on whether a source was given, using the detail code for
     * limit errors.
     */
    private void onCreateBoardResponse(Response response, String sourceURL) {
        if (listener == null) {
            LOG.error("onResponseCreateBoard(), board_list_view object is null");
            return;
        }

        if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
            if (StringUtils.isEmpty(sourceURL)) {
                addBoardFromResponse(response);
            } else {
                addBoardFromResponseWithSource(response, sourceURL);
            }
        } else {
            if (response.getCode() == ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                if (StringUtils.isEmpty(sourceURL)) {
                    listener.onCreateBoardFailed(response.getDetailCode().getNumber(),
                            response.getMessage());
                } else {
                    listener.onCreateBoardWithSourceFailed(response.getDetailCode().getNumber(),
                            response.getMessage(),
                            sourceURL);
                }
            } else {
                if (StringUtils.isEmpty(sourceURL)) {
                    listener.onCreateBoardFailed(response.getCode().getNumber(), response.getMessage());
                } else {
                    listener.onCreateBoardWithSourceFailed(response.getCode().getNumber(), response.getMessage(), sourceURL);
                }
            }
        }
    }

    /**
     * Resolves the copied board for onBoardCopied. The response's board id replaces sourceURL when
     * it is non-empty, and the first board in boards with that uid wins. If none matches, the
     * listener gets a new BoardState with no board data set. A missing board or an empty sourceURL
     * reports code 500.
     */
    private void onCopyBoardResponse(Response response, String sourceURL) {
        if (response != null && response.hasObject() && response.getObject().hasBoard()
                && !StringUtils.isEmpty(sourceURL)) {
            if (listener != null) {
                final String boardName = response.getObject().getBoard().getId();
                // prefer the board id from the response
                if (!StringUtils.isEmpty(boardName)) {
                    sourceURL = boardName;
                }

                // try to match with exists boards first
                for (Long boardId : boards.keySet()) {
                    BoardState bs = boards.get(boardId);
                    if (!StringUtils.isEmpty(bs.getBoardUid())
                            && bs.getBoardUid().equals(sourceURL)) {
                        listener.onBoardCopied(bs);
                        // returns only first one if there are multiple boards
                        // with the same source URL
                        return;
                    }
                }

                BoardState bs = new BoardState(binderManager);
                bs.setDataSource(this);
                listener.onBoardCopied(bs);
            }

        } else {
            listener.onCopyBoardFailed(500, "copy board failed");
        }
    }

    /**
     * Reports onCategoryCreated for the first category in the reply that already exists in the
     * local map. If none match, a 500 failure is reported. This method adds nothing to the map.
     */
    private void onCategoryResponse(Response response) {
        // we update the categories from response
        UserInfo uinfo = response.getObject().getUser();
        if (uinfo.getUserBoardCategoryList() != null) {
            for (UserBoardCategory cb : uinfo.getUserBoardCategoryList()) {
                // search the category locally
                CategoryEntry ce = categories.get(cb.getCategoryId());
                if (ce != null) {
                    listener.onCategoryCreated(ce);
                    return;
                }
            }

            listener.onCategoryRequestFailed(500, "category not found in dict");
        }
    }

    public void addBoardFromResponse(Response response) {
        addBoardFromResponseWithSource(response, null);
    }

    /**
     * Returns silently when there is no listener or no board id. Looks up the created board by uid
     * among boards; otherwise it wraps the response's BoardInfo in a new BoardState that is not
     * stored in any map here. A null source selects onBoardCreated, any other value
     * onBoardCreatedWithSource.
     */
    public void addBoardFromResponseWithSource(Response response, String source) {
        if (listener == null || response == null || response.getObject() == null
                || response.getObject().getBoard() == null
                || response.getObject().getBoard().getId() == null) {
            return;
        }

        final String boardId = response.getObject().getBoard().getId();
        BoardState addedBoard = null;
        for (BoardState bs : boards.values()) {
            final String bid = bs.getBoardUid();
            if (!StringUtils.isEmpty(bid) && bid.equals(boardId)) {
                addedBoard = bs;
                break;
            }
        }

        if (addedBoard == null) {
            addedBoard = new BoardState(binderManager);
            addedBoard.setDataSource(this);
            addedBoard.setBoardInfo(response.getObject().getBoard());
        }
        if (listener != null) {
            if (source == null)
                listener.onBoardCreated(addedBoard);
            else
                listener.onBoardCreatedWithSource(addedBoard, source);
        }
    }

    /**
     * Collects the undefined, user, org (only with branding) and team categories into a new list
     * on each call. The final order comes from CategoryComparator, not from the order of
     * insertion.
     */
    @Override
    public List<CategoryEntry> getCategories() {
        Vector<CategoryEntry> result = new Vector<CategoryEntry>();

        if (undefinedCategory != null)
            result.add(undefinedCategory);

        for (Long categoryId : categories.keySet()) {
            CategoryEntry ce = categories.get(categoryId);
            result.add(ce);
        }

        if (hasBranding() && orgCategory != null) {
            result.add(orgCategory);
        }

        for (CategoryEntry teamCategory : teamCategories.values()) {
            result.add(teamCategory);
        }

        Collections.sort(result, new CategoryComparator());

        return result;
    }

    /**
     * Chooses the source by category kind. The org category, matched by identity with orgCategory,
     * lists orgBoards. A team category lists its team's map. Any other category lists the boards
     * in boards whose category id matches. The result is sorted by ItemNameComparator, and a null
     * category yields an empty list.
     */
    @Override
    public List<BoardState> getBoardsIn(CategoryEntry category) {
        Vector<BoardState> result = new Vector<BoardState>();

        if (category != null) {
            if (orgCategory != null && category == orgCategory) {
                for (Long boardId : orgBoards.keySet()) {
                    result.add(orgBoards.get(boardId));
                }
            } else {
                if (category.isTeamCategory()) {
                    String teamId = category.getTeamId();
                    if (StringUtils.isNotEmpty(teamId)) {
                        Map<Long, BoardState> boards = teamBoards.get(teamId);
                        if (boards != null) {
                            Collection<BoardState> col = boards.values();
                            for (BoardState bs : col) {
                                result.add(bs);
                            }
                        }
                    }
                } else {
                    for (Long boardId : boards.keySet()) {
                        BoardState board = boards.get(boardId);
                        // Example: boards with category ids 5 and 9, where only 5 exists in
                        // categories. Asking for category 5 gives the first board. A category
                        // whose isDefault() is true also gets the second, since id 9 finds no
                        // entry.
                        if (board.getCategoryId() == category.getCategoryId()) {
                            result.add(board);
                        } else if (category.isDefault()) {
                            // check if category is
                            // deleted
                            CategoryEntry ce = categories.get(board.getCategoryId());
                            if (ce == null) {
                                result.add(board);
                            }
                        }
                    }

                }
            }
            Collections.sort(result, new ItemNameComparator());
        }

        return result;
    }

    @Override
    public int getBoardCount(CategoryEntry category) {
        // Counts by building the full sorted list, so it costs as much as getBoardsIn.
        List<BoardState> n = getBoardsIn(category);
        return n.size();
    }

    /**
     * Merges user and org boards into one list sorted by ItemTimeComparator. Team boards appear
     * through boards, since they are stored there as well.
     */
    @Override
    public List<BoardState> getAllBoards() {
        List<BoardState> result = new ArrayList<BoardState>();

        for (Long boardId : boards.keySet()) {
            result.add(boards.get(boardId));
        }

        for (Long boardId : orgBoards.keySet()) {
            result.add(orgBoards.get(boardId));
        }

        Collections.sort(result, new ItemTimeComparator());

        return result;
    }

    /**
     * Org boards map to orgCategory, which may be null. Team boards map to the category of their
     * first member group only: an unknown team gives null, and a board with no groups gives the
     * undefined category. Other boards look up their category id and, unlike in getCategoryForId,
     * get null when it is deleted or unknown.
     */
    @Override
    public CategoryEntry getCategoryOf(BoardState bs) {
        if (bs == null) {
            return null;
        }

        if (bs.isOrgBoard()) {
            return orgCategory;
        } else if (bs.isTeamBoard()) {
            final List<GroupWrapper> groups = bs.getMemberGroups();
            if (groups != null && groups.size() > 0) {
                final String teamId = groups.get(0).getGroupId();
                if (StringUtils.isNotEmpty(teamId)) {
                    return teamCategories.get(teamId);
                }
            }

            return undefinedCategory;
        } else {
            long binderCategory = bs.getCategoryId();
            return categories.get(binderCategory);
        }
    }

    /**
     * Example: id 0 gives undefinedCategory; id 1 gives orgCategory or null; id 7 gives category
     * 7, or undefinedCategory when 7 is not in the map. Team categories are never returned,
     * because id 1 always maps to orgCategory.
     */
    @Override
    public CategoryEntry getCategoryForId(long categoryId) {
        CategoryEntry ce = null;
        if (categoryId == 0) {
            ce = undefinedCategory;
        } else if (categoryId == 1) {
            ce = orgCategory;
        } else {
            ce = categories.get(categoryId);
            if (ce == null) {
                ce = undefinedCategory;
            }
        }
        return ce;
    }

    @Override
    public int createBoard(String boardName) {
        return createBoardWithSource(boardName, null);
    }

    /**
     * Returns 400 for a null name and 500 without a manager; otherwise it returns the feed
     * manager's result. Without a source, the reply is tagged with the String CREATEBOARD. With
     * one, a Map carries both type and source, so onResponse can pass the source to the
     * with-source callbacks.
     */
    @Override
    public int createBoardWithSource(String boardName, String source) {
        if (boardName == null) {
            return 400;
        }

        if (binderManager == null) {
            return 500;
        }

        BoardInfo.Builder cmib = BoardInfo.newBuilder();
        cmib.setClientUuid(UUID.randomUUID().toString());
        cmib.setName(boardName);

        int ret = 0;
        if (StringUtils.isEmpty(source)) {
            ret = binderManager
                    .getFeedManager()
                    .createBoard(cmib.build(), this, "CREATEBOARD");
        } else {
            Map<String, String> cntx = new HashMap<String, String>();
            cntx.put("type", "CREATEBOARD");
            cntx.put("source", source);
            ret = binderManager.getFeedManager().createBoard(cmib.build(), this,
                    cntx);
        }

        return ret;
    }

    /**
     * Same as createBoard without a source, except the board is flagged as a conversation. The
     * reply still goes through the String CREATEBOARD path.
     */
    @Override
    public int createBoardWithoutSource(String boardName) {

        if (boardName == null) {
            return 400;
        }

        if (binderManager == null) {
            return 500;
        }

        BoardInfo.Builder cmib = BoardInfo.newBuilder();
        cmib.setClientUuid(UUID.randomUUID().toString());
        cmib.setName(boardName);
        cmib.setIsConversation(true);
        int ret = binderManager
                .getFeedManager()
                .createBoard(cmib.build(), this, "CREATEBOARD");
        return ret;
    }

    /**
     * Returns 500 for a missing manager, board, uid or name. The heartbeat manager's record of the
     * name is updated before the server request, and this request passes no callback or context.
     */
    @Override
    public int renameBoard(BoardState binderState, String boardName) {
        if (binderManager == null || binderState == null || binderState.getBoardUid() == null
                || boardName == null) {
            return 500;
        }

        BoardInfo.Builder mib = BoardInfo.newBuilder();
        mib.setClientUuid(UUID.randomUUID().toString());
        mib.setId(binderState.getBoardUid());
        mib.setName(boardName);

        binderManager.getHeartbeatManager().updateBoardName(boardName, binderState.getBoardUid());

        return binderManager.getFeedManager().updateBoard(
                mib.build());
    }

    /**
     * The source board is named only by id, inside a user board of a UserInfo, while the new title
     * travels in a separate BoardInfo. The reply is tagged DUPLICATEBOARD.
     */
    @Override
    public int duplicateBoard(BoardState back, String newTitle) {
        if (binderManager == null || back == null || newTitle == null) {
            return 500;
        }

        BoardInfo.Builder mib = BoardInfo.newBuilder();
        mib.setClientUuid(UUID.randomUUID().toString());
        mib.setName(newTitle);

        BoardInfo.Builder binfob = BoardInfo.newBuilder();
        binfob.setId(back.getBoardUid());

        UserBoard.Builder ubb = UserBoard.newBuilder();
        ubb.setBoard(binfob.build());

        UserInfo.Builder uib = UserInfo.newBuilder();
        uib.addUserBoard(ubb.build());

        return binderManager.getFeedManager().duplicateBoard(uib.build(), mib.build(), this,
                "DUPLICATEBOARD");
    }

    /**
     * Copies the board's pages into the board whose id is distUserId through copyPages. The
     * context keeps that id so onResponse's CREATEANDCOPYBOARD branch can report the copied board.
     */
    public int copyBoardTo(BoardState back, String distUserId) {
        if (binderManager == null || back == null || back.getBoardUid() == null
                || distUserId == null) {
            return 500;
        }

        LOG.debug("copy user board " + back.getBoardUid() + " to " + distUserId);

        BoardInfo.Builder minfob = BoardInfo.newBuilder();
        minfob.setId(distUserId);

        // set board id
        BoardInfo.Builder binfob = BoardInfo.newBuilder();
        binfob.setId(back.getBoardUid());

        UserBoard.Builder ubb = UserBoard.newBuilder();
        ubb.setBoard(binfob.build());

        UserInfo.Builder uib = UserInfo.newBuilder();
        uib.addUserBoard(ubb.build());

        Map<String, String> ctx = new HashMap<String, String>();
        ctx.put("type", "CREATEANDCOPYBOARD");
        ctx.put("source", distUserId);

        return binderManager.getFeedManager().copyPages(uib.build(), minfob.build(), false,
                null, null, this, ctx);
    }

    /**
     * Owners delete the board with reply tag BOARD; other users leave it with tag BOARDMEMBER, so
     * the two outcomes reach different listener callbacks. silentOff is read from the heartbeat
     * manager's flag for this board and sent with the request.
     */
    @Override
    public int deleteBoard(BoardState bs) {
        if (binderManager == null || bs == null || bs.getBoardUid() == null) {
            return 500;
        }

        BoardInfo.Builder cmib = BoardInfo.newBuilder();
        cmib.setId(bs.getBoardUid());

        boolean silentOff = binderManager.getHeartbeatManager().isFlagged(bs.getBoardUid());

        if (bs.isOwner()) {
            // owner
            return binderManager.getFeedManager().deleteBoardNotify(
                    cmib.build(),
                    this,
                    "BOARD",
                    silentOff);
        } else {

            // non-owner
            return binderManager.getFeedManager().leaveBoardNotify(
                    cmib.build(),
                    this,
                    "BOARDMEMBER",
                    silentOff);
        }
    }

    /**
     * Leaves the board as the current user, the same request as the non-owner branch of
     * deleteBoard.
     */
    public int removeBoardMember(BoardState bs) {
        if (binderManager == null || bs == null || bs.getBoardUid() == null) {
            return 500;
        }

        BoardInfo.Builder cmib = BoardInfo.newBuilder();
        cmib.setId(bs.getBoardUid());

        // request silent off
        boolean silentOff = binderManager.getHeartbeatManager().isFlagged(bs.getBoardUid());

        return binderManager.getFeedManager().leaveBoardNotify(
                cmib.build(),
                this,
                "BOARDMEMBER",
                silentOff);
    }

    @Override
    public int leaveBoard(BoardState bs) {
        return removeBoardMember(bs);
    }

    @Override
    public int addMemberByEmail(String email) {
        BoardInfo.Builder b = BoardInfo.newBuilder();
        b.setId(email);

        boolean silentOff = binderManager.getHeartbeatManager().isFlagged(email);

        return binderManager.getFeedManager().leaveBoardNotify(
                b.build(),
                this,
                "BOARDMEMBER",
                silentOff);
    }

    @Override
    public int removeMemberByEmail(String email) {
        BoardInfo.Builder b = BoardInfo.newBuilder();
        b.setId(email);

        boolean silentOff = binderManager.getHeartbeatManager().isFlagged(email);

        return binderManager.getFeedManager().leaveBoardNotify(
                b.build(), this,
                "BOARDMEMBER",
                silentOff);
    }

    /**
     * Conversation changes reuse the BOARDMEMBER tag, so their result arrives as
     * onBoardMembersUpdated or onBoardMemberRequestFailed.
     */
    @Override
    public int setBoardConversation(BoardState bs) {
        if (binderManager == null || bs == null || bs.getBoardUid() == null) {
            return 500;
        }

        BoardInfo.Builder cmib = BoardInfo.newBuilder();
        cmib.setId(bs.getBoardUid());

        return binderManager.getFeedManager().setConversation(
                cmib.build(),
                this,
                "BOARDMEMBER");
    }

    /**
     * Returns 500 for a missing board, uid or perm, or when both lists are null. Returns 400 for
     * any access level other than read or read-write. Each email and participant id becomes a
     * BoardMember at that level. An empty list adds nobody but the invite is still sent.
     */
    @Override
    public int addBoardMembers(BoardState board, BinderTypes.AccessLevel perm,
            List<String> emails, List<String> participantIds,
            boolean excludeOwner, String msg) {
        // We must have at least one parameter from either emails nor
        // participantIds
        if (binderManager == null || board == null || board.getBoardUid() == null || perm == null
                || (emails == null && participantIds == null)) {
            return 500;
        }

        if (perm != BinderTypes.AccessLevel.BOARD_READ
                && perm != BinderTypes.AccessLevel.BOARD_READ_WRITE) {
            return 400;
        }

        // perm.name() is looked up in BoardAccessType by constant name below, so both enums must
        // name the read levels alike. Enum.valueOf throws IllegalArgumentException for a name with
        // no matching constant.
        BoardInfo.Builder binb = BoardInfo.newBuilder();
        binb.setId(board.getBoardUid());

        if (emails != null) {
            for (String email : emails) {
                // set email
                UserInfo.Builder uib = UserInfo.newBuilder();
                uib.setEmail(email);

                BoardMember.Builder bmb = BoardMember.newBuilder();
                bmb.setUser(uib.build());
                // attribute
                bmb.setType(BoardAccessType.valueOf(perm.name()));

                binb.addMembers(bmb.build());
            }
        }

        if (participantIds != null) {
            for (String id : participantIds) {

                UserInfo.Builder uib = UserInfo.newBuilder();
                uib.setId(id);

                BoardMember.Builder bmb = BoardMember.newBuilder();
                bmb.setUser(uib.build());

                bmb.setType(BoardAccessType.valueOf(perm.name()));

                binb.addMembers(bmb.build());
            }
        }

        boolean silentOff = binderManager.getHeartbeatManager().isFlagged(board.getBoardUid());

        return binderManager.getFeedManager().inviteToBoardWithOptions(binb.build(), msg,
                this, "BOARDMEMBER", silentOff, excludeOwner, false);
    }

    /**
     * Like addBoardMembers, with groups added as members that carry only a group id. Groups alone
     * are not enough: with both emails and participantIds null, the call returns 500 even when
     * groups are given.
     */
    @Override
    public int addBoardMembersWithTeams(BoardState board, BinderTypes.AccessLevel perm,
            List<String> emails, List<String> participantIds,
            List<GroupWrapper> groups, boolean excludeOwner, String msg) {
        // We must have at least one parameter from either emails or
        // participantIds
        if (binderManager == null || board == null || board.getBoardUid() == null || perm == null
                || (emails == null && participantIds == null)) {
            return 500;
        }

        if (perm != BinderTypes.AccessLevel.BOARD_READ
                && perm != BinderTypes.AccessLevel.BOARD_READ_WRITE) {
            return 400;
        }

        BoardInfo.Builder binb = BoardInfo.newBuilder();
        binb.setId(board.getBoardUid());

        if (emails != null) {
            for (String email : emails) {
                // set email
                UserInfo.Builder uib = UserInfo.newBuilder();
                uib.setEmail(email);

                BoardMember.Builder bmb = BoardMember.newBuilder();
                bmb.setUser(uib.build());
                // attribute
                bmb.setType(BoardAccessType.valueOf(perm.name()));

                binb.addMembers(bmb.build());
            }
        }

        if (participantIds != null) {
            for (String id : participantIds) {

                UserInfo.Builder uib = UserInfo.newBuilder();
                uib.setId(id);

                BoardMember.Builder bmb = BoardMember.newBuilder();
                bmb.setUser(uib.build());

                bmb.setType(BoardAccessType.valueOf(perm.name()));

                binb.addMembers(bmb.build());
            }
        }
        if (groups != null) {
            for (GroupWrapper g : groups) {
                String id = g.getGroupId();
                GroupInfo.Builder gb = GroupInfo.newBuilder();
                gb.setId(id);
                BoardMember.Builder bmb = BoardMember.newBuilder();
                bmb.setGroup(gb.build());
                bmb.setType(BoardAccessType.valueOf(perm.name()));
                binb.addMembers(bmb.build());
            }
        }

        boolean silentOff = binderManager.getHeartbeatManager().isFlagged(board.getBoardUid());

        return binderManager.getFeedManager().inviteToBoardWithOptions(binb.build(), msg,
                this, "BOARDMEMBER", silentOff, excludeOwner, false);
    }

    /**
     * The new category is sent without an id. The CATEGORY reply goes to onCategoryResponse, which
     * looks the returned ids up in the local map.
     */
    @Override
    public int createCategory(String catName) {
        if (binderManager == null || catName == null) {
            return 500;
        }

        UserBoardCategory.Builder ubcb = UserBoardCategory.newBuilder();
        ubcb.setName(catName);

        UserInfo.Builder uib = UserInfo.newBuilder();
        uib.addUserBoardCategory(ubcb.build());

        return binderManager.getFeedManager().createCategory(uib.build(), this,
                "CATEGORY");
    }

    /**
     * Only the category id and the new name are sent; the local entry is left unchanged here.
     */
    @Override
    public int renameCategory(CategoryEntry cb, String newName) {
        if (binderManager == null || cb == null || newName == null) {
            return 500;
        }

        UserBoardCategory.Builder b = UserBoardCategory.newBuilder();
        b.setCategoryId(cb.getCategoryId());
        b.setName(newName);

        UserInfo.Builder uinfo = UserInfo.newBuilder();
        uinfo.addUserBoardCategory(b.build());
        return binderManager.getFeedManager().renameCategory(uinfo.build(),
                this, "CATEGORY");
    }

    /**
     * Besides removing the category, the same request moves every board currently listed under it
     * to category 0 by sequence, which places them in the undefined category.
     */
    @Override
    public int deleteCategory(CategoryEntry cb) {

        if (binderManager == null || cb == null) {
            return 500;
        }

        UserBoardCategory.Builder b = UserBoardCategory.newBuilder();
        b.setCategoryId(cb.getCategoryId());

        UserInfo.Builder uinfo = UserInfo.newBuilder();
        uinfo.addUserBoardCategory(b.build());
        // get boards in the category
        List<BoardState> boardList = getBoardsIn(cb);
        if (boardList != null) {
            for (BoardState bs : boardList) {
                UserBoard.Builder ubb = UserBoard.newBuilder();
                ubb.setSequence(bs.getSequence());
                ubb.setCategory(0L);

                uinfo.addUserBoard(ubb.build());
            }
        }

        return binderManager.getFeedManager().deleteCategory(uinfo.build(),
                this, "CATEGORY");
    }

    /**
     * Sends an order change that puts a board first within its category. It skips deleted or
     * missing boards, boards with no category, empty categories and a board that is already first
     * in ItemNameComparator order. Example: a first-board order of 250.0 gives the new board order
     * 150.0, sent as the string "150.0". The request passes no callback.
     */
    private void updateBoardOrder(BoardState bs) {
        if (binderManager == null || bs == null || bs.getBoardData() == null
                || bs.getBoardData().getIsDeleted()) {
            // don't consider the board already deleted
            return;
        }

        CategoryEntry ce = this.getCategoryOf(bs);
        if (ce == null) {
            return;
        }

        List<BoardState> list = getBoardsIn(ce);
        if (list == null || list.size() == 0) {
            return;
        }

        BoardState first = list.get(0);

        // skip if the board is already the first one
        if (first.getSequence() == bs.getSequence()) {
            return;
        }

        // place the new board before the first one
        float seq = first.getOrder()
                - 100.0F;

        UserBoard.Builder ubob = UserBoard.newBuilder();
        ubob.setSequence(bs.getSequence());

        ubob.setOrder(String.valueOf(seq));

        LOG.debug("set board sequence=" + bs.getSequence()
                + ", order=" + ubob.getOrder());

        UserInfo.Builder uinfo = UserInfo.newBuilder();
        uinfo.addUserBoard(ubob.build());

        binderManager.getFeedManager().updateUserBoard(uinfo.build(), null, null);
    }

    /**
     * Identifies the board by sequence when that is non-zero, and by board uid otherwise. Moving
     * to a team category sets category 0, because getBoardsIn groups team boards by membership
     * rather than by category id. The reply is tagged BOARD.
     */
    @Override
    public int moveBoardToCategory(BoardState binderState, CategoryEntry newCategory) {
        if (binderManager == null || binderState == null || newCategory == null) {
            return 500;
        }

        UserBoard.Builder ubbp = UserBoard.newBuilder();
        if (binderState.getSequence() != 0L) {
            ubbp.setSequence(binderState.getSequence());
        } else {
            BoardInfo.Builder bi = BoardInfo.newBuilder();
            bi.setId(binderState.getBoardUid());
            ubbp.setBoard(bi.build());
        }
        if (newCategory.isTeamCategory()) {
            ubbp.setCategory(0L);
        } else {
            ubbp.setCategory(newCategory.getCategoryId());
        }

        UserInfo.Builder uinfo = UserInfo.newBuilder();
        uinfo.addUserBoard(ubbp.build());

        return binderManager.getFeedManager().updateUserBoard(uinfo.build(), this, "BOARD");
    }

    /**
     * Returns 500 without a manager or a keyword. The SEARCH reply goes to notifySearchResults,
     * with the keyword read back from the request.
     */
    @Override
    public int searchBoards(String keyword, int start, int maxNum) {

        if (binderManager == null || keyword == null) {
            return 500;
        }

        return binderManager.getFeedManager().searchBoard(null,
                keyword, start, maxNum, this,
                "SEARCH");
    }

    /**
     * Maps each hit to a local BoardState by board id, searching boards first, then orgBoards,
     * then the user session's queued user boards that are not deleted and have member status; a
     * queued match gets a fresh BoardState. Hits without an id or without a match are dropped, the
     * rest keep the reply's order, and an empty list is still reported.
     */
    private void notifySearchResults(Response response, String keyword) {
        Vector<BoardState> result = new Vector<BoardState>();

        if (response.getObject() != null && response.getObject().getUser() != null) {
            UserInfo userInfo = response.getObject().getUser();
            if (userInfo.getUserBoardCount() != 0) {

                for (UserBoard newUb : userInfo.getUserBoardList()) {

                    if (newUb.getBoard() == null) {
                        continue;
                    }

                    String boardId = newUb.getBoard().getId();
                    if (boardId == null || boardId.length() == 0) {
                        continue;
                    }

                    BoardState bs = null;
                    for (BoardState n : boards.values()) {
                        if (boardId.equals(n.getBoardId())) {
                            bs = n;
                            break;
                        }
                    }

                    if (bs == null) {
                        // not in boards, check organization boards
                        for (BoardState n : orgBoards.values()) {
                            if (boardId.equals(n.getBoardId())) {
                                bs = n;
                                break;
                            }
                        }
                    }

                    if (bs != null) {
                        result.add(bs);
                        continue;
                    }

                    // finally check the offline queue for boards not yet synced
                    OfflineRequestQueue q = binderManager.getUserSession().getUserInfo();
                    if (q != null && q.getUserInfo() != null) {

                        for (UserBoard ub : q.getUserInfo().getUserBoardList()) {
                            if (ub.getIsDeleted() || ub.getBoard().getIsDeleted()) {
                                continue;
                            }

                            if (ub.getStatus() != BoardUserStatus.BOARD_MEMBER) {
                                continue;
                            }

                            // find the board
                            if (ub.getBoard().getId().equals(boardId)) {
                                bs = new BoardState(binderManager);
                                // After attach, meetProvider is this controller, the same data
                                // source the other BoardStates get.
                                bs.setDataSource(meetProvider);
                                bs.setBoard(ub);
                                break;
                            }
                        }

                        if (bs != null) {
                            result.add(bs);
                        }
                    }

                }
            }
        }

        if (listener != null)
            listener.onSearchResults(result, keyword);
    }

    /**
     * Only the UploadBoardCover tag is handled; other keyed successes are ignored.
     */
    @Override
    public void onKeyedSuccess(Object context, String request_id, String key,
            OfflineRequest request, Response response) {
        if (context instanceof String) {
            if (((String) context).equals("UploadBoardCover")) {
                if (listener != null)
                    listener.onBoardsReloaded();
            }
        }
    }

    /**
     * A failed cover upload reports the response code to the listener; other failures are ignored.
     */
    @Override
    public void onTransferFailed(Object context, String request_id,
            OfflineRequest request, Response response) {
        if (context instanceof String) {
            if (((String) context).equals("UploadBoardCover")) {
                if (listener != null)
                    listener.onBoardRequestFailed(response.getCode().getNumber(),
                            response.getMessage());
            }
        }
    }

    /**
     * Always null, like the two lookups that follow.
     */
    @Override
    public FileInfo findBoard(long sequence) {
        return null;
    }

    @Override
    public FileInfo findMeet(long binderId, long meetId) {
        return null;
    }

    @Override
    public PageGroupItem findMeetItem(long groupId) {
        return null;
    }

    /**
     * Returns 400 for an empty path or a null board, and 404 unless the path is a non-empty
     * regular file; otherwise it returns the presence manager's result. The file is sent as a
     * CachedObject board with one FileInfo. The parameters mark the resource type as cover and,
     * when the board is flagged, turn push notifications off.
     */
    @Override
    public int uploadBoardCover(BoardState bs, String filePath) {
        if (StringUtils.isEmpty(filePath) || bs == null) {
            return 400;
        }

        File file = new File(filePath);
        if (!file.isFile() || !file.exists() || file.length() == 0) {
            return 404;
        }

        String fileName = file.getName();

        FileInfo.Builder finto = FileInfo.newBuilder();
        finto.setName(fileName);
        finto.setPath(filePath);
        finto.setClientUuid(UUID.randomUUID().toString());
        finto.setCreatedTime(System.currentTimeMillis());

        BoardInfo.Builder bi = BoardInfo.newBuilder();
        bi.setId(bs.getBoardUid());
        bi.addFiles(finto.build());

        CachedObject.Builder poib = CachedObject.newBuilder();
        poib.setBoard(bi.build());

        // whether notifications are muted for this board
        boolean silentOff = binderManager.getHeartbeatManager()
                .isFlagged(bs.getBoardUid());

        Vector<RequestItem> items = new Vector<RequestItem>();

        if (silentOff) {
            RequestItem.Builder rib = RequestItem.newBuilder();
            rib.setName(RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            items.add(rib.build());
        }

        RequestItem.Builder requestItemB = RequestItem.newBuilder();
        requestItemB
                .setName(RequestParamType.RESOURCE_REQUEST_RESOURCE_TYPE);
        requestItemB.setStringValue("cover");
        items.add(requestItemB.build());

        OfflineRequest.Builder req = OfflineRequest.newBuilder();
        req.setType(RequestType.BOARD_REQUEST_UPLOAD_RESOURCE);
        req.setId(UUID.randomUUID()
                .toString());
        req.setObject(poib.build());

        if (items.size() > 0) {
            req.addAllParams(items);
        }
        // The "UploadBoardCover" tag routes the reply to onKeyedSuccess and onTransferFailed.
        return binderManager.getPresenceManager().uploadResource(req.build(), this,
                "UploadBoardCover");
    }

    /**
     * Repopulates the model through loadBoards, which adds and replaces entries but clears none.
     */
    @Override
    public void onQueueUpdated(String userId, OfflineRequestQueue queue) {
        // user board list changed
        loadBoards();
    }

    /**
     * The user belongs to an org, whose boards get a category of their own.
     */
    private boolean isOrgEnabled() {
        return binderManager.getContactManager().getOrg() != null;
    }

    /**
     * Name of the user's org, "" without one.
     */
    private String getOrgName() {
        GroupInfo org = binderManager.getContactManager().getOrg();
        return org != null && org.hasName() ? org.getName() : "";
    }

    /**
     * Boards that are neither deleted nor hidden are listed.
     */
    private boolean isBoardVisible(UserBoard ub) {
        return ub != null && !ub.getIsDeleted() && !ub.getIsHidden();
    }
}
