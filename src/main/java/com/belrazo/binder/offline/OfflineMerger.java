package com.belrazo.binder.offline;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;
import com.belrazo.binder.BinderManager;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.BoardAccessLink;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardReferenceLink;
import com.belrazo.proto.BelrazoMessages.BoardSession;
import com.belrazo.proto.BelrazoMessages.BoardTag;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.BoardUser;
import com.belrazo.proto.BelrazoMessages.BoardViewToken;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupBoard;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupMember;
import com.belrazo.proto.BelrazoMessages.ObjectFeed;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.PageElement;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.PageGroupItem;
import com.belrazo.proto.BelrazoMessages.RequestParam;
import com.belrazo.proto.BelrazoMessages.RequestParamType;
import com.belrazo.proto.BelrazoMessages.TodoAttachment;
import com.belrazo.proto.BelrazoMessages.TodoReminder;
import com.belrazo.proto.BelrazoMessages.UserAgent;
import com.belrazo.proto.BelrazoMessages.UserAgentLink;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserBoardCategory;
import com.belrazo.proto.BelrazoMessages.UserBoardRef;
import com.belrazo.proto.BelrazoMessages.ContactsInfo;
import com.belrazo.proto.BelrazoMessages.UserGroup;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserResource;
import com.belrazo.proto.BelrazoMessages.UserTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for data merger.
 */
public class OfflineMerger {
    private static final Logger log = LoggerFactory.getLogger(OfflineMerger.class);

    /**
     * Applies an incoming user onto the local builder pendingUser and records only what changed in
     * pendingUserUpdate. List entries are matched by sequence and are only upgraded, never
     * downgraded, by revision. On a full update, boards, agents and board refs absent from the
     * update are marked deleted.
     */
    public static void mergeUser(UserInfo user, UserInfo.Builder pendingUser,
            UserInfo.Builder pendingUserUpdate) {
        // If any of these checks holds, no merge is attempted. The local copy is replaced
        // wholesale and the update receives the whole incoming user. An empty g() on the local
        // side is enough to force this path.
        if (pendingUser.az() || user.bu() || !pendingUser.f() || pendingUser.g().length() == 0) {
            pendingUser.clear();
            pendingUser.a(user);
            pendingUserUpdate.a(user);
        } else { //apply all the changes
            boolean isBoardsFullUpdate = false;
            if (user.br()) {
                // A previous revision of 0 (logged as prev_revsion) marks a full update: the
                // incoming lists are then the complete set, and local entries absent from them are
                // deleted further down.
                if (user.bs() == 0) {
                    isBoardsFullUpdate = true;
                    log.debug("full update, user=" + user.d() + ", existing_revision="
                            + pendingUser.ay() + ", new prev_revsion=" + user.bs()
                            + ", new revision=" + user.bq());
                }
            }
            if (user.bp()) {
                pendingUser.g(user.bq());
            }
            if (user.bz()) {
                pendingUser.k(user.bA());
            }

            if (user.c()) {
                pendingUserUpdate.a(user.d());
            }

            if (user.bp()) {
                pendingUserUpdate.g(user.bq());
            }

            if (user.bz()) {
                pendingUserUpdate.k(user.bA());
            }

            if (user.bx()) {
                pendingUserUpdate.j(pendingUser.aC());
            }

            // Scalar fields are copied only when the incoming value is strictly greater than the
            // local one, so an equal or replayed value leaves them untouched. When they are
            // copied, copyUser also clears every field the incoming user leaves unset.
            if (user.bw() > pendingUser.aA()) {
                copyUser(user, pendingUser);
                copyUser(user, pendingUserUpdate);
            }

            if (user.aa() > 0) {
                pendingUser.J().a(user.Z());
                pendingUserUpdate.a(user.Z());
            }

            // Stays null unless this is a full update. Collecting sequences only then keeps a
            // partial update from deleting anything.
            Set<Long> updatedUserBoardsSet = null;
            if (isBoardsFullUpdate) {
                updatedUserBoardsSet = new HashSet<Long>();
            }
            // apply user boards
            for (UserBoard board : user.az()) {
                long seq = board.G();
                if (updatedUserBoardsSet != null) {
                    updatedUserBoardsSet.add(seq);
                }
                // Lookup is a binary search, so pendingUser.Y() must stay ordered by sequence; new
                // boards are appended at its end.
                UserBoard b = findBySequence(pendingUser.Y(), seq);
                int index = pendingUser.Y().indexOf(b);
                if (b != null && index >= 0) {
                    // Should be only the same or newer. Doesn't allowed to
                    // downgrade
                    if (b.L() < board.L() || (board.c() && b.d().aJ() < board.d().aJ())) {
                        // Save the changes in the current list
                        UserBoard.Builder updatedBuilder = b.U().clear().a(board);
                        // Written back at the same index, so list order and positions stay fixed
                        // for the deletion sweep below. Example: incoming revision 4 against local
                        // 3 replaces. Equal revisions still replace when the incoming board
                        // carries its nested part with a higher aJ(), e.g. 9 against 8.
                        pendingUser.a(index, updatedBuilder);
                        pendingUserUpdate.a(board);
                    }
                } else {
                    // merge the board information
                    pendingUser.a(board);
                    pendingUserUpdate.a(board);
                }
            }

            if (updatedUserBoardsSet != null) {
                // Runs only on a full update and after the merge, so boards just added or updated
                // are in the set and are left alone. A deleted board stays in the list at its
                // index with the flag set; it is not removed.
                for (int index = 0; index < pendingUser.Z(); index++) {
                    UserBoard b = pendingUser.a(index);
                    long seq = b.G();
                    if (!updatedUserBoardsSet.contains(seq)) {
                        log.debug("user board deleted, sequence=" + seq + ", name="
                                + (b.c() ? b.d().x() : null));
                        UserBoard.Builder deletedBuilder = UserBoard.S();
                        deletedBuilder.a(b);
                        // Sets the flag the log above reports as deleted, on a copy of the local
                        // entry.
                        deletedBuilder.a(true);
                        UserBoard deletedBoard = deletedBuilder.d();
                        // Save the changes in the current list
                        pendingUser.a(index, deletedBoard);
                        pendingUserUpdate.a(deletedBoard);
                    }
                }
            }

            Vector<UserResource> delta;
            Vector<UserResource> update;
            Map<Integer, UserResource> repaces;
            // apply the resources
            delta = new Vector<UserResource>();
            update = new Vector<UserResource>();
            repaces = new HashMap<Integer, UserResource>();
            // Resources, tags, groups, categories and the two link lists go through
            // mergeLiteLists. A full update never deletes from them; it only adds or upgrades.
            mergeLiteLists(user.aB(), pendingUser.ab(), delta, update, repaces);
            // New items are appended before replacements are written back. Replacement indices
            // point at existing positions, which appending does not shift.
            pendingUser.b(delta);
            for (Integer index : repaces.keySet()) {
                UserResource ur = repaces.get(index);
                pendingUser.a(index, ur);
            }
            pendingUserUpdate.b(update);

            // apply the tags
            Vector<UserTag> tagsAdded = new Vector<UserTag>();
            Vector<UserTag> tagsUpdate = new Vector<UserTag>();
            Map<Integer, UserTag> tagsRepaces = new HashMap<Integer, UserTag>();
            mergeLiteLists(user.aD(), pendingUser.ad(), tagsAdded, tagsUpdate, tagsRepaces);
            pendingUser.c(tagsAdded);
            for (Integer index : tagsRepaces.keySet()) {
                UserTag ut = tagsRepaces.get(index);
                pendingUser.a(index, ut);
            }
            pendingUserUpdate.c(tagsUpdate);

            // Agents follow the same full-update deletion rule as boards.
            Set<Long> updatedUserAgentsSet = null;
            if (isBoardsFullUpdate) {
                updatedUserAgentsSet = new HashSet<Long>();
            }
            // apply the user agents
            for (UserAgent agent : user.aE()) {
                long seq = agent.f();
                if (updatedUserAgentsSet != null) {
                    updatedUserAgentsSet.add(seq);
                }
                UserAgent a = findBySequence(pendingUser.ae(), seq);
                int index = pendingUser.ae().indexOf(a);
                if (a != null && index >= 0) {
                    // Should be only the same or newer. Doesn't allowed to
                    // downgrade
                    if (a.k() < agent.k() || (agent.c() && a.d().bq() < agent.d().bq())) {
                        // Save the changes in the current list
                        UserAgent.Builder updatedBuilder = a.t().clear().a(agent);
                        // Replaced in place when the incoming revision is higher, or when its
                        // nested part carries a higher bq().
                        pendingUser.a(index, updatedBuilder);
                        pendingUserUpdate.a(agent);
                    }
                } else {
                    // merge the agents information
                    pendingUser.a(agent);
                    pendingUserUpdate.a(agent);
                }
            }
            if (updatedUserAgentsSet != null) {
                for (int index = 0; index < pendingUser.af(); index++) {
                    UserAgent a = pendingUser.e(index);
                    long seq = a.f();
                    if (!updatedUserAgentsSet.contains(seq)) {
                        log.debug("user agent deleted, sequence=" + seq + ", name="
                                + (a.c() ? a.d().g() : null));
                        UserAgent.Builder deletedBuilder = UserAgent.r();
                        deletedBuilder.a(a);
                        deletedBuilder.a(true);
                        UserAgent deletedAgent = deletedBuilder.d();
                        // Save the changes in the current list
                        pendingUser.a(index, deletedAgent);
                        pendingUserUpdate.a(deletedAgent);
                    }
                }
            }

            // apply the user groups
            Vector<UserGroup> userGroupDetlas = new Vector<UserGroup>();
            Vector<UserGroup> userGroupsUpdates = new Vector<UserGroup>();
            Map<Integer, UserGroup> userGroupsRepaces = new HashMap<Integer, UserGroup>();
            mergeLiteLists(user.aT(), pendingUser.aj(), userGroupDetlas, userGroupsUpdates,
                    userGroupsRepaces);
            pendingUser.d(userGroupDetlas);
            for (Integer index : userGroupsRepaces.keySet()) {
                UserGroup ug = userGroupsRepaces.get(index);
                pendingUser.a(index, ug);
            }
            pendingUserUpdate.d(userGroupsUpdates);

            // apply the user categories
            Vector<UserBoardCategory> userBoardCategoriesDetlas = new Vector<UserBoardCategory>();
            Vector<UserBoardCategory> userBoardCategoriesUpdates = new Vector<UserBoardCategory>();
            Map<Integer, UserBoardCategory> userBoardCategoriesRepaces = new HashMap<Integer, UserBoardCategory>();
            mergeLiteLists(user.aV(), pendingUser.al(), userBoardCategoriesDetlas,
                    userBoardCategoriesUpdates, userBoardCategoriesRepaces);
            pendingUser.e(userBoardCategoriesDetlas);
            for (Integer index : userBoardCategoriesRepaces.keySet()) {
                UserBoardCategory ubc = userBoardCategoriesRepaces.get(index);
                pendingUser.a(index, ubc);
            }
            pendingUserUpdate.e(userBoardCategoriesUpdates);

            Set<Long> updatedUserBoardRefsSet = null;
            if (isBoardsFullUpdate) {
                updatedUserBoardRefsSet = new HashSet<Long>();
            }

            // Board refs are touched only when the update carries at least one. A full update with
            // none leaves local refs as they are and marks none deleted.
            if (user.bk() > 0) {
                for (UserBoardRef ref : user.bj()) {
                    long seq = ref.j();
                    if (updatedUserBoardRefsSet != null) {
                        updatedUserBoardRefsSet.add(seq);
                    }
                    UserBoardRef ubc = findBySequence(pendingUser.at(), seq);
                    int index = pendingUser.at().indexOf(ubc);
                    if (ubc != null && index >= 0) {
                        // Should be only the same or newer. Doesn't allowed to
                        // downgrade
                        if (ubc.o() < ref.o()) {
                            // Save the changes in the current list
                            UserBoardRef.Builder updatedBuilder = ubc.x().clear().a(ref);
                            // Board refs compare only their own revision; there is no nested check
                            // as for boards and agents.
                            pendingUser.a(index, updatedBuilder);
                            pendingUserUpdate.a(ref);
                        }
                    } else {
                        // merge the user board info
                        pendingUser.a(ref);
                        pendingUserUpdate.a(ref);
                    }
                }

                if (updatedUserBoardRefsSet != null) {
                    for (int index = 0; index < pendingUser.au(); index++) {
                        UserBoardRef ubc = pendingUser.i(index);
                        if (!updatedUserBoardRefsSet.contains(ubc.j())) {
                            UserBoardRef.Builder deletedBuilder = UserBoardRef.v();
                            deletedBuilder.a(ubc);
                            // Board refs are flagged with b(true), not a(true) as boards and
                            // agents are.
                            deletedBuilder.b(true);
                            UserBoardRef deletedBoard = deletedBuilder.d();
                            // Save the changes in the current list
                            pendingUser.a(index, deletedBoard);
                            pendingUserUpdate.a(deletedBoard);
                        }
                    }
                }
            }

            // apply the board access links
            Vector<BoardAccessLink> baldelta = new Vector<BoardAccessLink>();
            Vector<BoardAccessLink> baludpdates = new Vector<BoardAccessLink>();
            Map<Integer, BoardAccessLink> balrepaces = new HashMap<Integer, BoardAccessLink>();
            mergeLiteLists(user.bn(), pendingUser.aw(), baldelta, baludpdates, balrepaces);
            pendingUser.f(baldelta);
            for (Integer index : balrepaces.keySet()) {
                BoardAccessLink bal = balrepaces.get(index);
                pendingUser.a(index, bal);
            }
            pendingUserUpdate.f(baludpdates);

            // apply the user agent links
            Vector<UserAgentLink> ualdelta = new Vector<UserAgentLink>();
            Vector<UserAgentLink> ualudpdates = new Vector<UserAgentLink>();
            Map<Integer, UserAgentLink> ualrepaces = new HashMap<Integer, UserAgentLink>();
            mergeLiteLists(user.bo(), pendingUser.ax(), ualdelta, ualudpdates, ualrepaces);
            pendingUser.g(ualdelta);
            for (Integer index : ualrepaces.keySet()) {
                UserAgentLink ual = ualrepaces.get(index);
                pendingUser.a(index, ual);
            }
            pendingUserUpdate.g(ualudpdates);

        }
    }

    /**
     * Mirrors each listed field from structUser onto dstUser. A field set in the source is copied
     * and an unset one is cleared, so afterwards these fields have exactly the source's presence.
     * Fields not listed, including all lists, are left as they are.
     */
    public static void copyUser(UserInfo structUser, UserInfo.Builder dstUser) {
        if (structUser.f()) {
            dstUser.b(structUser.g());
        } else {
            dstUser.i();
        }

        if (structUser.i()) {
            dstUser.c(structUser.j());
        } else {
            dstUser.k();
        }

        if (structUser.l()) {
            dstUser.d(structUser.m());
        } else {
            dstUser.m();
        }

        if (structUser.o()) {
            dstUser.a(structUser.p());
        } else {
            dstUser.o();
        }

        if (structUser.q()) {
            dstUser.e(structUser.r());
        } else {
            dstUser.q();
        }

        if (structUser.t()) {
            dstUser.a(structUser.u());
        } else {
            dstUser.s();
        }

        if (structUser.v()) {
            dstUser.a(structUser.w());
        } else {
            dstUser.u();
        }

        if (structUser.x()) {
            dstUser.b(structUser.y());
        } else {
            dstUser.w();
        }

        if (structUser.B()) {
            dstUser.f(structUser.C());
        } else {
            dstUser.y();
        }

        if (structUser.E()) {
            dstUser.g(structUser.F());
        } else {
            dstUser.A();
        }

        if (structUser.H()) {
            dstUser.h(structUser.I());
        } else {
            dstUser.C();
        }

        if (structUser.K()) {
            dstUser.i(structUser.L());
        } else {
            dstUser.E();
        }

        if (structUser.N()) {
            dstUser.j(structUser.O());
        } else {
            dstUser.G();
        }

        if (structUser.Q()) {
            dstUser.k(structUser.R());
        } else {
            dstUser.I();
        }

        if (structUser.ad()) {
            dstUser.d(structUser.ae());
        } else {
            dstUser.L();
        }

        if (structUser.aZ()) {
            dstUser.f(structUser.ba());
        } else {
            dstUser.ap();
        }

        if (structUser.bb()) {
            dstUser.p(structUser.bc());
        } else {
            dstUser.ar();
        }

        if (structUser.af()) {
            dstUser.a(structUser.ag());
        } else {
            dstUser.N();
        }

        if (structUser.ah()) {
            dstUser.b(structUser.ai());
        } else {
            dstUser.P();
        }

        if (structUser.aj()) {
            dstUser.c(structUser.ak());
        } else {
            dstUser.R();
        }

        if (structUser.aJ()) {
            dstUser.a(structUser.aK());
        } else {
            dstUser.ai();
        }

        if (structUser.bv()) {
            dstUser.i(structUser.bw());
        } else
            dstUser.aB();

        if (structUser.bg()) {
            dstUser.q(structUser.bh());
        } else {
            dstUser.as();
        }
    }

    /**
     * Merges incoming items into an existing list keyed by sequence. dstList holds the incoming
     * items and srcList the existing ones, searched with findBySequence, so srcList must be
     * ordered by sequence. Nothing is modified here; callers append news and write each
     * replacement back at its map index. An existing item is replaced only when its revision (type
     * 2) is lower than the incoming one, so a repeated or stale item changes nothing. A missing
     * sequence or revision counts as 0. Example: existing revision 5 with incoming 7 gives a
     * merged item; incoming 5 or 4 gives nothing.
     */
    public static <T1 extends GeneratedMessageLite, T2 extends GeneratedMessageLite> void mergeLiteLists(
            List<T1> dstList, List<T2> srcList, List<T1> news, List<T1> updates,
            Map<Integer, T1> repaces) {
        for (int i = 0; i < dstList.size(); i++) {
            T1 desItem = dstList.get(i);
            Object obj0 = OfflineMerger.getFieldValue(desItem, 0);
            Object obj2 = OfflineMerger.getFieldValue(desItem, 2);

            long seq0 = (obj0 == null ? 0 : (Long) obj0);
            long seq2 = (obj2 == null ? 0 : (Long) obj2);
            //find by sequence
            T2 srcItem = OfflineMerger.findBySequence(srcList, seq0);
            // The position is needed to write the replacement back. A found item whose position is
            // not found falls to the else branch and is treated as new.
            int srcIndex = srcList.indexOf(srcItem);

            if (srcItem != null && srcIndex >= 0) {
                //check if this list item is updated or not
                obj2 = OfflineMerger.getFieldValue(srcItem, 2);
                long revision = (obj2 != null ? (Long) obj2 : 0);
                if (revision < seq2) {
                    // merge the new item over the existing one
                    GeneratedMessageLite.Builder mergedBuilder = (GeneratedMessageLite.Builder) srcItem.newBuilderForType();
                    // Existing fields go in first, then the incoming ones. Fields set on the
                    // incoming item win, unset ones keep the existing value, and repeated fields
                    // are concatenated, as protobuf mergeFrom does.
                    mergedBuilder.mergeFrom(srcItem);
                    mergedBuilder.mergeFrom(desItem);
                    // Built from srcItem's type and cast to T1, so both lists must hold the same
                    // message type.
                    T1 mergedItem = (T1) mergedBuilder.build();
                    updates.add(mergedItem);
                    // Keyed by position in srcList. Callers only append news at the end, so these
                    // positions stay valid whichever is applied first.
                    repaces.put(srcIndex, mergedItem);
                }
            } else {
                // An unmatched incoming item goes both to news, to be appended locally, and to
                // updates, to be reported.
                news.add(desItem);
                updates.add(desItem);
            }
        }
    }

    /**
     * Same as mergeLiteLists, except that a newer incoming item replaces the existing one
     * outright. Fields the incoming item leaves unset are dropped rather than kept, and repeated
     * fields are not concatenated with the old ones.
     */
    public static <T1 extends GeneratedMessageLite, T2 extends GeneratedMessageLite> void mergeLiteListsPatch(
            List<T1> dstList, List<T2> srcList, List<T1> news, List<T1> updates,
            Map<Integer, T1> repaces) {
        for (int i = 0; i < dstList.size(); i++) {
            T1 desItem = dstList.get(i);
            Object obj0 = OfflineMerger.getFieldValue(desItem, 0);
            Object obj2 = OfflineMerger.getFieldValue(desItem, 2);

            long seq0 = (obj0 == null ? 0 : (Long) obj0);
            long seq2 = (obj2 == null ? 0 : (Long) obj2);
            //find by sequence
            T2 srcItem = OfflineMerger.findBySequence(srcList, seq0);
            int srcIndex = srcList.indexOf(srcItem);

            if (srcItem != null && srcIndex >= 0) {
                //check if this list item is updated or not
                obj2 = OfflineMerger.getFieldValue(srcItem, 2);
                long revision = (obj2 != null ? (Long) obj2 : 0);
                if (revision < seq2) {
                    // replace the existing item with the new one
                    GeneratedMessageLite.Builder mergedBuilder = (GeneratedMessageLite.Builder) srcItem.newBuilderForType();
                    mergedBuilder.mergeFrom(desItem);
                    T1 mergedItem = (T1) mergedBuilder.build();
                    updates.add(mergedItem);
                    repaces.put(srcIndex, mergedItem);
                }
            } else {
                news.add(desItem);
                updates.add(desItem);
            }
        }
    }

    /**
     * Mirrors each listed board field: a field set in the source is copied, an unset one is
     * cleared. Lists are left as they are.
     */
    public static void copyBoard(BoardInfo structBoard, BoardInfo.Builder dstBoard) {
        if (structBoard.w()) {
            dstBoard.c(structBoard.x());
        } else {
            dstBoard.o();
        }

        if (structBoard.z()) {
            dstBoard.d(structBoard.A());
        } else {
            dstBoard.r();
        }

        if (structBoard.i()) {
            dstBoard.a(structBoard.j());
        } else {
            dstBoard.i();
        }

        if (structBoard.E()) {
            dstBoard.a(structBoard.F());
        } else {
            dstBoard.t();
        }

        if (structBoard.T()) {
            dstBoard.e(structBoard.U());
        } else {
            dstBoard.B();
        }

        if (structBoard.R()) {
            dstBoard.f(structBoard.S());
        } else {
            dstBoard.A();
        }

        if (structBoard.J()) {
            dstBoard.b(structBoard.K());
        } else {
            dstBoard.v();
        }

        if (structBoard.L()) {
            dstBoard.c(structBoard.M());
        } else {
            dstBoard.x();
        }

        if (structBoard.N()) {
            dstBoard.d(structBoard.O());
        } else {
            dstBoard.z();
        }

        if (structBoard.aO()) {
            dstBoard.o(structBoard.aP());
        } else {
            dstBoard.ag();
        }

        if (structBoard.k()) {
            dstBoard.b(structBoard.l());
        } else {
            dstBoard.j();
        }

        if (structBoard.o()) {
            dstBoard.d(structBoard.p());
        } else {
            dstBoard.k();
        }

        if (structBoard.u()) {
            dstBoard.g(structBoard.v());
        } else {
            dstBoard.l();
        }

        if (structBoard.N()) {
            dstBoard.d(structBoard.O());
        } else {
            dstBoard.z();
        }
    }

    /**
     * pendingBoard is the incoming board and newBoard the local builder updated in place;
     * pendingBoardUpdate collects only what changed. An incoming revision that is not above the
     * local one is ignored entirely.
     */
    public static void mergeBoard(BoardInfo pendingBoard, BoardInfo.Builder newBoard,
            BoardInfo.Builder pendingBoardUpdate) {
        // Same wholesale-replacement rule as mergeUser. When any check holds, the local board and
        // the update both become the incoming board.
        if (newBoard.ae() || pendingBoard.aN() || !newBoard.f() || newBoard.g().length() == 0) {
            newBoard.clear();
            newBoard.a(pendingBoard);
            pendingBoardUpdate.a(pendingBoard);
        } else {
            //check this board
            if (!pendingBoard.aI()) {
                // When aI() is false nothing is applied; only this debug line is written.
                log.debug("no changes, board_id=" + pendingBoard.d() + ", existing revision="
                        + newBoard.ad());
            } else {
                if (pendingBoard.aK()) {
                    // A previous revision of 0, or one that does not match the local revision, is
                    // only logged. Unlike mergeUser no entries are marked deleted, and the merge
                    // proceeds the same way.
                    if (pendingBoard.aL() == 0) {
                        log.debug("got full update, board_id=" + pendingBoard.d()
                                + ", existing revision=" + newBoard.ad() + ", pre revision="
                                + pendingBoard.aL() + ", new revision=" + pendingBoard.aJ());
                    } else if (pendingBoard.aL() != newBoard.ad()) {
                        log.debug("got part update, board_id=" + pendingBoard.d()
                                + ", existing revision=" + newBoard.ad() + ", pre revision="
                                + pendingBoard.aL() + ", new revision=" + pendingBoard.aJ());
                    }
                }

                // An incoming revision equal to or below the local one changes nothing. Example:
                // local 12 with incoming 12 is skipped; incoming 13 is applied.
                if (pendingBoard.aJ() <= newBoard.ad()) {
                    log.debug("old or duplicate update, board_id=" + pendingBoard.d()
                            + ", existing revision=" + newBoard.ad() + ", pre revision="
                            + pendingBoard.aL() + ", new revision=" + pendingBoard.aJ());
                } else {
                    // The update always carries board_id, g() and the new revision values, even
                    // when nothing else in the board changed.
                    pendingBoardUpdate.a(pendingBoard.d());
                    pendingBoardUpdate.b(pendingBoard.g());

                    newBoard.m(pendingBoard.aJ());
                    newBoard.r(pendingBoard.aV());
                    pendingBoardUpdate.m(pendingBoard.aJ());
                    pendingBoardUpdate.r(pendingBoard.aV());

                    // Same gate as in mergeUser: scalar fields are copied only when the incoming
                    // aP() is strictly above the local af(). copyBoard then clears fields the
                    // incoming board leaves unset.
                    if (pendingBoard.aP() > newBoard.af()) {
                        copyBoard(pendingBoard, newBoard);
                        copyBoard(pendingBoard, pendingBoardUpdate);
                    }

                    // Pages are matched by sequence with a binary search over newBoard.C(), which
                    // must stay ordered by it. A match with a higher incoming revision is merged
                    // recursively, and only the delta is reported.
                    for (int i = 0; i < pendingBoard.Y().size(); i++) {
                        BoardPage page = pendingBoard.Y().get(i);
                        long seq = page.aR();
                        //find by sequence
                        BoardPage p = OfflineMerger.findBySequence(newBoard.C(), seq);
                        int index = newBoard.C().indexOf(p);

                        if (p != null && index >= 0) {
                            //check if this page is updated or not
                            long revision = p.aW();
                            long seq2 = page.aW();
                            if (revision < seq2) {
                                BoardPage.Builder pageBuilder = BoardPage.bf().a(p);
                                BoardPage.Builder deltaPageBuilder = BoardPage.bf();
                                mergePage(page, pageBuilder, deltaPageBuilder);
                                BoardPage.Builder clearedPageBuilder = (p.bh()).clear();
                                BoardPage.Builder mergedPage = clearedPageBuilder.a(pageBuilder
                                        .d());
                                // The merged page is written back at the same index, so page
                                // positions do not move.
                                newBoard.a(index, mergedPage);
                                // Only the delta built by mergePage is reported, not the whole
                                // merged page.
                                pendingBoardUpdate.a(deltaPageBuilder.d());
                            }
                        } else {
                            // A page not found locally is added whole to both the local board and
                            // the update.
                            newBoard.a(page);
                            pendingBoardUpdate.a(page);
                        }
                    }

                    for (int i = 0; i < pendingBoard.as().size(); i++) {
                        BoardTodo todo = pendingBoard.as().get(i);
                        long seq = todo.R();
                        //find by sequence
                        BoardTodo t = OfflineMerger.findBySequence(newBoard.Y(), seq);
                        int index = newBoard.Y().indexOf(t);

                        if (t != null && index >= 0) {
                            //check if this todo is updated or not
                            long revision = t.W();
                            long seq2 = todo.W();
                            if (revision < seq2) {
                                BoardTodo.Builder todoBuilder = BoardTodo.af().a(t);
                                BoardTodo.Builder deltaPageBuilder = BoardTodo.af();
                                mergeTodo(todo, todoBuilder, deltaPageBuilder);
                                BoardTodo.Builder clearedTodoBuilder = (t.ah()).clear();
                                BoardTodo.Builder mergedPage = clearedTodoBuilder.a(todoBuilder
                                        .d());
                                newBoard.a(index, mergedPage);
                                pendingBoardUpdate.a(deltaPageBuilder.d());
                            }
                        } else {
                            newBoard.a(todo);
                            pendingBoardUpdate.a(todo);
                        }
                    }

                    // Page groups follow the same rule, recursing through mergePageGroup for
                    // nested subgroups.
                    for (int i = 0; i < pendingBoard.ai().size(); i++) {
                        BoardPageGroup group = pendingBoard.ai().get(i);
                        //find by sequence
                        long seq = group.m();
                        BoardPageGroup g = OfflineMerger.findBySequence(newBoard.N(), seq);
                        int index = newBoard.N().indexOf(g);

                        if (g != null && index >= 0) {
                            //check if this page group is updated or not
                            long revision = g.r();
                            long seq2 = group.r();
                            if (revision < seq2) {
                                BoardPageGroup.Builder exitingBuilder = BoardPageGroup.E().a(g);
                                BoardPageGroup.Builder changesBuilder = BoardPageGroup.E();
                                mergePageGroup(group, exitingBuilder, changesBuilder);
                                BoardPageGroup.Builder clearedGroupBuilder = g.G().clear();
                                BoardPageGroup.Builder mergedPageGroup = clearedGroupBuilder.a(
                                        exitingBuilder.d());
                                newBoard.a(index, mergedPageGroup);
                                pendingBoardUpdate.a(changesBuilder.d());
                            }
                        } else {
                            newBoard.a(group);
                            pendingBoardUpdate.a(group);
                        }
                    }

                    Vector<FileInfo> delta;
                    Vector<FileInfo> update;
                    Map<Integer, FileInfo> repaces;
                    delta = new Vector<FileInfo>();
                    update = new Vector<FileInfo>();
                    repaces = new HashMap<Integer, FileInfo>();
                    mergeLiteLists(pendingBoard.aa(), newBoard.F(), delta, update, repaces);
                    newBoard.a(delta);
                    for (Integer index : repaces.keySet()) {
                        FileInfo ur = repaces.get(index);
                        newBoard.a(index, ur);
                    }
                    pendingBoardUpdate.a(update);

                    // apply the tags
                    Vector<BoardTag> tagsAdded = new Vector<BoardTag>();
                    Vector<BoardTag> tagsUpdate = new Vector<BoardTag>();
                    Map<Integer, BoardTag> tagsRepaces = new HashMap<Integer, BoardTag>();
                    mergeLiteLists(pendingBoard.ac(), newBoard.H(), tagsAdded, tagsUpdate,
                            tagsRepaces);
                    newBoard.b(tagsAdded);
                    for (Integer index : tagsRepaces.keySet()) {
                        BoardTag ut = tagsRepaces.get(index);
                        newBoard.a(index, ut);
                    }
                    pendingBoardUpdate.b(tagsUpdate);

                    // apply the board users
                    Vector<BoardUser> delta4 = new Vector<BoardUser>();
                    Vector<BoardUser> update4 = new Vector<BoardUser>();
                    Map<Integer, BoardUser> repaces4 = new HashMap<Integer, BoardUser>();
                    mergeLiteLists(pendingBoard.am(), newBoard.S(), delta4, update4, repaces4);
                    newBoard.f(delta4);
                    for (Integer index : repaces4.keySet()) {
                        BoardUser ur = repaces4.get(index);
                        newBoard.a(index, ur);
                    }
                    pendingBoardUpdate.f(update4);

                    // apply the board sessions
                    Vector<BoardSession> delta5 = new Vector<BoardSession>();
                    Vector<BoardSession> update5 = new Vector<BoardSession>();
                    Map<Integer, BoardSession> repaces5 = new HashMap<Integer, BoardSession>();
                    mergeLiteLists(pendingBoard.ao(), newBoard.U(), delta5, update5, repaces5);
                    newBoard.g(delta5);
                    for (Integer index : repaces5.keySet()) {
                        BoardSession ur = repaces5.get(index);
                        newBoard.a(index, ur);
                    }
                    pendingBoardUpdate.g(update5);

                    // apply the object feeds
                    Vector<ObjectFeed> delta6 = new Vector<ObjectFeed>();
                    Vector<ObjectFeed> update6 = new Vector<ObjectFeed>();
                    Map<Integer, ObjectFeed> repaces6 = new HashMap<Integer, ObjectFeed>();
                    // Object feeds use the patch variant. A newer feed replaces the local one
                    // instead of being combined with it, so its repeated fields are not
                    // concatenated with the old ones.
                    mergeLiteListsPatch(pendingBoard.au(), newBoard.ab(), delta6, update6, repaces6);
                    newBoard.i(delta6);
                    for (Integer index : repaces6.keySet()) {
                        ObjectFeed ur = repaces6.get(index);
                        newBoard.a(index, ur);
                    }
                    pendingBoardUpdate.i(update6);

                    // apply the page group items
                    Vector<PageGroupItem> delta7 = new Vector<PageGroupItem>();
                    Vector<PageGroupItem> update7 = new Vector<PageGroupItem>();
                    Map<Integer, PageGroupItem> repaces7 = new HashMap<Integer, PageGroupItem>();
                    mergeLiteLists(pendingBoard.ae(), newBoard.J(), delta7, update7, repaces7);
                    newBoard.c(delta7);
                    for (Integer index : repaces7.keySet()) {
                        PageGroupItem ur = repaces7.get(index);
                        newBoard.a(index, ur);
                    }
                    pendingBoardUpdate.c(update7);

                    // apply the board view tokens
                    Vector<BoardViewToken> delta8 = new Vector<BoardViewToken>();
                    Vector<BoardViewToken> update8 = new Vector<BoardViewToken>();
                    Map<Integer, BoardViewToken> repaces8 = new HashMap<Integer, BoardViewToken>();
                    mergeLiteLists(pendingBoard.ag(), newBoard.L(), delta8, update8, repaces8);
                    newBoard.d(delta8);
                    for (Integer index : repaces8.keySet()) {
                        BoardViewToken ur = repaces8.get(index);
                        newBoard.a(index, ur);
                    }
                    pendingBoardUpdate.d(update8);

                    // apply the comments on board
                    Vector<Comment> delta9 = new Vector<Comment>();
                    Vector<Comment> update9 = new Vector<Comment>();
                    Map<Integer, Comment> repaces9 = new HashMap<Integer, Comment>();
                    mergeLiteLists(pendingBoard.aq(), newBoard.W(), delta9, update9, repaces9);
                    newBoard.h(delta9);
                    for (Integer index : repaces9.keySet()) {
                        Comment ur = repaces9.get(index);
                        newBoard.a(index, ur);
                    }
                    pendingBoardUpdate.h(update9);

                    Vector<BoardReferenceLink> delta10 = new Vector<BoardReferenceLink>();
                    Vector<BoardReferenceLink> update10 = new Vector<BoardReferenceLink>();
                    Map<Integer, BoardReferenceLink> repaces10 = new HashMap<Integer, BoardReferenceLink>();
                    mergeLiteLists(pendingBoard.ak(), newBoard.Q(), delta10, update10, repaces10);
                    newBoard.e(delta10);
                    for (Integer index : repaces10.keySet()) {
                        BoardReferenceLink ur = repaces10.get(index);
                        newBoard.a(index, ur);
                    }
                    pendingBoardUpdate.e(update10);
                }
            }
        }
    }

    /**
     * Merges the incoming group into merged and writes the delta into changes; merged must start
     * as a copy of the local group. Subgroups recurse through this same method.
     */
    private static void mergePageGroup(BoardPageGroup group, BoardPageGroup.Builder merged,
            BoardPageGroup.Builder changes) {

        // Falls back to wholesale replacement when either side has x() set or merged.p() is 0.
        if (merged.x() || group.x() || merged.p() == 0) {
            merged.clear();
            merged.a(group);
            changes.a(group);
        } else {
            // changes always carries the group's sequence m() and client uuid o(), as
            // getFieldValue reads them, so the delta can be located. Both sides take the new r()
            // and D().
            changes.a(group.m());
            changes.b(group.o());
            merged.b(group.r());
            merged.f(group.D());
            changes.b(group.r());
            changes.f(group.D());

            // Scalar fields are copied only when the incoming v() is strictly above the local u().
            if (group.v() > merged.u()) {
                copyPageGroup(group, merged);
                copyPageGroup(group, changes);
            }

            for (int i = 0; i < group.h().size(); i++) {
                BoardPageGroup subGroup = group.h().get(i);
                long seq = subGroup.m();
                //find by sequence
                BoardPageGroup g = OfflineMerger.findBySequence(merged.l(), seq);
                int index = merged.l().indexOf(g);

                if (g != null && index >= 0) {
                    //check if this sub group is updated or not
                    long revision = g.r();
                    long seq2 = subGroup.r();
                    if (revision < seq2) {
                        BoardPageGroup.Builder exitingBuilder = BoardPageGroup.E().a(g);
                        BoardPageGroup.Builder changesBuilder = BoardPageGroup.E();
                        mergePageGroup(subGroup, exitingBuilder, changesBuilder);
                        BoardPageGroup.Builder clearedGroupBuilder = g.G().clear();
                        BoardPageGroup.Builder mergedPageGroup = clearedGroupBuilder.a(
                                exitingBuilder.d());
                        merged.a(index, mergedPageGroup);
                        changes.b(changesBuilder.d());
                    }
                } else {
                    merged.b(subGroup);
                    changes.b(subGroup);
                }
            }

            // apply subgroup items
            Vector<PageGroupItem> delta = new Vector<PageGroupItem>();
            Vector<PageGroupItem> update = new Vector<PageGroupItem>();
            Map<Integer, PageGroupItem> repaces = new HashMap<Integer, PageGroupItem>();
            mergeLiteLists(group.j(), merged.n(), delta, update, repaces);
            merged.a(delta);
            for (Integer index : repaces.keySet()) {
                PageGroupItem ur = repaces.get(index);
                merged.a(index, ur);
            }
            changes.a(update);
        }
    }

    /**
     * Mirrors each listed page group field, clearing those unset in the source.
     */
    private static void copyPageGroup(BoardPageGroup structBoard, BoardPageGroup.Builder dstBoard) {
        if (structBoard.n()) {
            dstBoard.b(structBoard.o());
        } else {
            dstBoard.s();
        }

        if (structBoard.c()) {
            dstBoard.a(structBoard.d());
        } else {
            dstBoard.h();
        }

        if (structBoard.f()) {
            dstBoard.a(structBoard.g());
        } else {
            dstBoard.k();
        }

        if (structBoard.l()) {
            dstBoard.a(structBoard.m());
        } else {
            dstBoard.q();
        }

        if (structBoard.q()) {
            dstBoard.b(structBoard.r());
        } else {
            dstBoard.t();
        }

        if (structBoard.u()) {
            dstBoard.d(structBoard.v());
        } else {
            dstBoard.v();
        }

        if (structBoard.w()) {
            dstBoard.b(structBoard.x());
        } else {
            dstBoard.y();
        }

        if (structBoard.A()) {
            dstBoard.e(structBoard.B());
        } else {
            dstBoard.z();
        }

        if (structBoard.C()) {
            dstBoard.f(structBoard.D());
        } else {
            dstBoard.C();
        }
    }

    private static void mergeTodo(BoardTodo todo, BoardTodo.Builder merged,
            BoardTodo.Builder changes) {

        if (merged.R() || todo.aa() || (merged.M() == 0)) {
            merged.clear();
            merged.a(todo);
            changes.a(todo);
        } else {
            // changes always carries sequence R() and client uuid T(), the type 0 and type 1
            // fields getFieldValue reads for BoardTodo. Both sides take the new W() and ae().
            changes.f(todo.R());
            changes.d(todo.T());
            merged.g(todo.W());
            merged.j(todo.ae());
            changes.g(todo.W());
            changes.j(todo.ae());

            // Scalar fields are copied only when the incoming Y() is strictly above the local P().
            if (todo.Y() > merged.P()) {
                copyTodo(todo, merged);
                copyTodo(todo, changes);
            }

            // apply file attachments item
            Vector<FileInfo> delta4 = new Vector<FileInfo>();
            Vector<FileInfo> update4 = new Vector<FileInfo>();
            Map<Integer, FileInfo> repaces4 = new HashMap<Integer, FileInfo>();
            mergeLiteLists(todo.J(), merged.F(), delta4, update4, repaces4);
            merged.a(delta4);
            for (Integer index : repaces4.keySet()) {
                FileInfo ur = repaces4.get(index);
                merged.a(index, ur);
            }
            changes.a(update4);

            // apply attachments item
            Vector<TodoAttachment> delta2 = new Vector<TodoAttachment>();
            Vector<TodoAttachment> update2 = new Vector<TodoAttachment>();
            Map<Integer, TodoAttachment> repaces2 = new HashMap<Integer, TodoAttachment>();
            mergeLiteLists(todo.M(), merged.H(), delta2, update2, repaces2);
            merged.c(delta2);
            for (Integer index : repaces2.keySet()) {
                TodoAttachment ur = repaces2.get(index);
                merged.a(index, ur);
            }
            changes.c(update2);

            // apply comments item
            Vector<Comment> delta3 = new Vector<Comment>();
            Vector<Comment> update3 = new Vector<Comment>();
            Map<Integer, Comment> repaces3 = new HashMap<Integer, Comment>();
            mergeLiteLists(todo.K(), merged.G(), delta3, update3, repaces3);
            merged.b(delta3);
            for (Integer index : repaces3.keySet()) {
                Comment ur = repaces3.get(index);
                merged.a(index, ur);
            }
            changes.b(update3);

            // apply reminder items
            Vector<TodoReminder> delta = new Vector<TodoReminder>();
            Vector<TodoReminder> update = new Vector<TodoReminder>();
            Map<Integer, TodoReminder> repaces = new HashMap<Integer, TodoReminder>();
            mergeLiteLists(todo.O(), merged.J(), delta, update, repaces);
            merged.d(delta);
            for (Integer index : repaces.keySet()) {
                TodoReminder ur = repaces.get(index);
                merged.a(index, ur);
            }
            changes.d(update);
        }
    }

    private static void copyTodo(BoardTodo structBoard, BoardTodo.Builder dstBoard) {
        if (structBoard.S()) {
            dstBoard.d(structBoard.T());
        } else {
            dstBoard.O();
        }

        if (structBoard.i()) {
            dstBoard.a(structBoard.j());
        } else {
            dstBoard.i();
        }

        if (structBoard.c()) {
            dstBoard.a(structBoard.d());
        } else {
            dstBoard.f();
        }

        if (structBoard.s()) {
            dstBoard.b(structBoard.t());
        } else {
            dstBoard.u();
        }

        if (structBoard.o()) {
            dstBoard.a(structBoard.p());
        } else {
            dstBoard.o();
        }

        if (structBoard.C()) {
            dstBoard.b(structBoard.D());
        } else {
            dstBoard.B();
        }

        if (structBoard.E()) {
            dstBoard.c(structBoard.F());
        } else {
            dstBoard.E();
        }

        if (structBoard.l()) {
            dstBoard.b(structBoard.m());
        } else {
            dstBoard.l();
        }

        if (structBoard.q()) {
            dstBoard.b(structBoard.r());
        } else {
            dstBoard.r();
        }

        if (structBoard.w()) {
            dstBoard.d(structBoard.x());
        } else {
            dstBoard.y();
        }

        if (structBoard.ad()) {
            dstBoard.j(structBoard.ae());
        } else {
            dstBoard.U();
        }

        if (structBoard.u()) {
            dstBoard.c(structBoard.v());
        } else {
            dstBoard.x();
        }

        if (structBoard.X()) {
            dstBoard.h(structBoard.Y());
        } else {
            dstBoard.Q();
        }
    }

    /**
     * Mirrors each listed page field, clearing those unset in the source.
     */
    public static void copyPage(BoardPage structPage, BoardPage.Builder dstPage) {
        if (structPage.aS()) {
            dstPage.m(structPage.aT());
        } else {
            dstPage.ad();
        }

        if (structPage.i()) {
            dstPage.a(structPage.j());
        } else {
            dstPage.i();
        }

        if (structPage.c()) {
            dstPage.a(structPage.d());
        } else {
            dstPage.f();
        }

        if (structPage.l()) {
            dstPage.b(structPage.m());
        } else {
            dstPage.l();
        }

        if (structPage.q()) {
            dstPage.c(structPage.r());
        } else {
            dstPage.q();
        }

        if (structPage.t()) {
            dstPage.d(structPage.u());
        } else {
            dstPage.t();
        }

        if (structPage.B()) {
            dstPage.c(structPage.C());
        } else {
            dstPage.z();
        }

        if (structPage.w()) {
            dstPage.b(structPage.x());
        } else {
            dstPage.v();
        }

        if (structPage.y()) {
            dstPage.e(structPage.z());
        } else {
            dstPage.y();
        }

        if (structPage.M()) {
            dstPage.f(structPage.N());
        } else {
            dstPage.E();
        }

        if (structPage.P()) {
            dstPage.g(structPage.Q());
        } else {
            dstPage.G();
        }

        if (structPage.S()) {
            dstPage.a(structPage.T());
        } else {
            dstPage.I();
        }

        if (structPage.W()) {
            dstPage.f(structPage.X());
        } else {
            dstPage.K();
        }

        if (structPage.Y()) {
            dstPage.g(structPage.Z());
        } else {
            dstPage.M();
        }

        if (structPage.aa()) {
            dstPage.h(structPage.ab());
        } else {
            dstPage.O();
        }

        if (structPage.av()) {
            dstPage.k(structPage.aw());
        } else {
            dstPage.Q();
        }

        if (structPage.ax()) {
            dstPage.l(structPage.ay());
        } else {
            dstPage.S();
        }

        if (structPage.az()) {
            dstPage.l(structPage.aA());
        } else {
            dstPage.V();
        }

        if (structPage.aC()) {
            dstPage.m(structPage.aD());
        } else {
            dstPage.X();
        }

        if (structPage.aX()) {
            dstPage.s(structPage.aY());
        } else {
            dstPage.af();
        }
    }

    /**
     * Page counterpart of mergePageGroup. merged must start as the local page; elements recurse
     * through mergePageElement, and the other lists go through mergeLiteLists.
     */
    public static void mergePage(BoardPage page, BoardPage.Builder merged,
            BoardPage.Builder changes) {
        if (merged.ag() || page.ba() || (merged.ab() == 0)) {
            merged.clear();
            merged.a(page);
            changes.a(page);
        } else {
            // changes always carries sequence aR() and client uuid aT(), as getFieldValue reads
            // them for BoardPage. Both sides take the new aW() and be().
            changes.q(page.aR());
            changes.m(page.aT());
            merged.r(page.aW());
            merged.u(page.be());
            changes.r(page.aW());
            changes.u(page.be());

            // Scalar fields are copied only when the incoming aY() is strictly above the local
            // ae().
            if (page.aY() > merged.ae()) {
                copyPage(page, merged);
                copyPage(page, changes);
            }

            for (int i = 0; i < page.o().size(); i++) {
                PageElement pageElement = page.o().get(i);
                long seq = pageElement.w();
                //find by sequence
                PageElement e = OfflineMerger.findBySequence(merged.m(), seq);
                int index = merged.m().indexOf(e);

                if (e != null && index >= 0) {
                    //check if this element is updated or not
                    long revision = e.B();
                    long seq2 = pageElement.B();
                    if (revision < seq2) {
                        PageElement.Builder elementBuilder = PageElement.K().a(e);
                        PageElement.Builder deltaElementBuilder = PageElement.K();
                        mergePageElement(pageElement, elementBuilder, deltaElementBuilder);
                        PageElement.Builder clearedElementBuilder = (e.M()).clear();
                        PageElement.Builder mergedElement = clearedElementBuilder
                                .a(elementBuilder.d());
                        merged.a(index, mergedElement);
                        changes.a(deltaElementBuilder.d());
                    }
                } else {
                    merged.a(pageElement);
                    changes.a(pageElement);
                }
            }

            // apply file attachments item
            Vector<FileInfo> delta4 = new Vector<FileInfo>();
            Vector<FileInfo> update4 = new Vector<FileInfo>();
            Map<Integer, FileInfo> repaces4 = new HashMap<Integer, FileInfo>();
            mergeLiteLists(page.F(), merged.A(), delta4, update4, repaces4);
            merged.a(delta4);
            for (Integer index : repaces4.keySet()) {
                FileInfo ur = repaces4.get(index);
                merged.a(index, ur);
            }
            changes.a(update4);

            // apply the tags
            Vector<BoardTag> tagsAdded = new Vector<BoardTag>();
            Vector<BoardTag> tagsUpdate = new Vector<BoardTag>();
            Map<Integer, BoardTag> tagsRepaces = new HashMap<Integer, BoardTag>();
            mergeLiteLists(page.L(), merged.B(), tagsAdded, tagsUpdate, tagsRepaces);
            merged.b(tagsAdded);
            for (Integer index : tagsRepaces.keySet()) {
                BoardTag ut = tagsRepaces.get(index);
                merged.a(index, ut);
            }
            changes.b(tagsUpdate);

            // apply comments item
            Vector<Comment> delta = new Vector<Comment>();
            Vector<Comment> update = new Vector<Comment>();
            Map<Integer, Comment> repaces = new HashMap<Integer, Comment>();
            mergeLiteLists(page.aE(), merged.Y(), delta, update, repaces);
            merged.c(delta);
            for (Integer index : repaces.keySet()) {
                Comment ur = repaces.get(index);
                merged.a(index, ur);
            }
            changes.c(update);
        }
    }

    /**
     * Mirrors each listed element field, clearing those unset in the source.
     */
    public static void copyPageElement(PageElement elem, PageElement.Builder dstElem) {
        if (elem.x()) {
            dstElem.b(elem.y());
        } else {
            dstElem.o();
        }

        if (elem.c()) {
            dstElem.a(elem.d());
        } else {
            dstElem.h();
        }

        if (elem.h()) {
            dstElem.a(elem.i());
        } else {
            dstElem.k();
        }

        if (elem.f()) {
            dstElem.a(elem.g());
        } else {
            dstElem.j();
        }

        if (elem.C()) {
            dstElem.e(elem.D());
        } else {
            dstElem.q();
        }
    }

    /**
     * Element counterpart: wholesale replacement on either flag or a zero m(); otherwise identity
     * and revision are set and tags are merged by sequence.
     */
    public static void mergePageElement(PageElement elem, PageElement.Builder merged,
            PageElement.Builder changes) {
        if (merged.r() || elem.F() || (merged.m() == 0)) {
            merged.clear();
            merged.a(elem);
            changes.a(elem);
        } else {
            // changes always carries sequence w() and client uuid y(), as getFieldValue reads them
            // for PageElement.
            changes.c(elem.w());
            changes.b(elem.y());
            merged.d(elem.B());
            merged.g(elem.J());
            changes.d(elem.B());
            changes.g(elem.J());

            if (elem.D() > merged.p()) {
                copyPageElement(elem, merged);
                copyPageElement(elem, changes);
            }

            // apply the tags
            Vector<BoardTag> tagsAdded = new Vector<BoardTag>();
            Vector<BoardTag> tagsUpdate = new Vector<BoardTag>();
            Map<Integer, BoardTag> tagsRepaces = new HashMap<Integer, BoardTag>();
            mergeLiteLists(elem.t(), merged.l(), tagsAdded, tagsUpdate, tagsRepaces);
            merged.a(tagsAdded);
            for (Integer index : tagsRepaces.keySet()) {
                BoardTag ut = tagsRepaces.get(index);
                merged.a(index, ut);
            }
            changes.a(tagsUpdate);

        }
    }

    // type: 0 = sequence, 1 = client uuid, 2 = revision, 3 = user id
    private static Object getFieldValue(Object source, int type) {
        Object end = null;

        if (source != null) {
            // Any type outside 0 to 3 is logged and gives null. UserInfo answers only types 3 and
            // 2, and type 3 is answered only for UserInfo. A class not listed gives null, which
            // the callers read as sequence or revision 0.
            if ((type == 0) || (type == 1) || (type == 3) || (type == 2)) {
                if (source instanceof UserBoard) {
                    UserBoard t = (UserBoard) source;
                    if (type == 0)
                        end = t.G();
                    else if (type == 1)
                        end = t.I();
                    else if (type == 2)
                        end = t.L();
                } else if (source instanceof UserResource) {
                    UserResource t = (UserResource) source;
                    if (type == 0)
                        end = t.o();
                    else if (type == 1)
                        end = t.q();
                    else if (type == 2)
                        end = t.t();
                } else if (source instanceof ObjectFeed) {
                    ObjectFeed t = (ObjectFeed) source;
                    if (type == 0)
                        end = t.n();
                    else if (type == 1)
                        end = t.p();
                    else if (type == 2)
                        end = t.s();
                } else if (source instanceof UserTag) {
                    UserTag t = (UserTag) source;
                    if (type == 0)
                        end = t.l();
                    else if (type == 1)
                        end = t.n();
                    else if (type == 2)
                        end = t.q();
                } else if (source instanceof UserAgent) {
                    UserAgent t = (UserAgent) source;
                    if (type == 0)
                        end = t.f();
                    else if (type == 1)
                        end = t.h();
                    else if (type == 2)
                        end = t.k();
                } else if (source instanceof UserGroup) {
                    UserGroup t = (UserGroup) source;
                    if (type == 0)
                        end = t.r();
                    else if (type == 1)
                        end = t.t();
                    else if (type == 2)
                        end = t.w();
                } else if (source instanceof UserBoardCategory) {
                    UserBoardCategory t = (UserBoardCategory) source;
                    if (type == 0)
                        end = t.g();
                    else if (type == 1)
                        end = t.i();
                    else if (type == 2)
                        end = t.l();
                } else if (source instanceof UserBoard) {
                    UserBoard t = (UserBoard) source;
                    if (type == 0)
                        end = t.G();
                    else if (type == 1)
                        end = t.I();
                    else if (type == 2)
                        end = t.L();
                } else if (source instanceof FileInfo) {
                    FileInfo t = (FileInfo) source;
                    if (type == 0)
                        end = t.ah();
                    else if (type == 1)
                        end = t.aj();
                    else if (type == 2)
                        end = t.am();
                } else if (source instanceof BoardTag) {
                    BoardTag t = (BoardTag) source;
                    if (type == 0)
                        end = t.l();
                    else if (type == 1)
                        end = t.n();
                    else if (type == 2)
                        end = t.q();
                } else if (source instanceof BoardUser) {
                    BoardUser t = (BoardUser) source;
                    if (type == 0)
                        end = t.n();
                    else if (type == 1)
                        end = t.p();
                    else if (type == 2)
                        end = t.s();
                } else if (source instanceof BoardSession) {
                    BoardSession t = (BoardSession) source;
                    if (type == 0)
                        end = t.f();
                    else if (type == 1)
                        end = t.h();
                    else if (type == 2)
                        end = t.k();
                } else if (source instanceof BoardViewToken) {
                    BoardViewToken t = (BoardViewToken) source;
                    if (type == 0)
                        end = t.s();
                    else if (type == 1)
                        end = t.u();
                    else if (type == 2)
                        end = t.x();
                } else if (source instanceof Comment) {
                    Comment t = (Comment) source;
                    if (type == 0)
                        end = t.L();
                    else if (type == 1)
                        end = t.N();
                    else if (type == 2)
                        end = t.Q();
                } else if (source instanceof TodoReminder) {
                    TodoReminder t = (TodoReminder) source;
                    if (type == 0)
                        end = t.l();
                    else if (type == 1)
                        end = t.n();
                    else if (type == 2)
                        end = t.q();
                } else if (source instanceof TodoAttachment) {
                    TodoAttachment t = (TodoAttachment) source;
                    if (type == 0)
                        end = t.l();
                    else if (type == 1)
                        end = t.n();
                    else if (type == 2)
                        end = t.q();
                } else if (source instanceof FileInfo) {
                    FileInfo t = (FileInfo) source;
                    if (type == 0)
                        end = t.ah();
                    else if (type == 1)
                        end = t.aj();
                    else if (type == 2)
                        end = t.am();
                } else if (source instanceof GroupBoard) {
                    GroupBoard t = (GroupBoard) source;
                    if (type == 0)
                        end = t.f();
                    else if (type == 1)
                        end = t.h();
                    else if (type == 2)
                        end = t.k();
                } else if (source instanceof GroupMember) {
                    GroupMember t = (GroupMember) source;
                    if (type == 0)
                        end = t.r();
                    else if (type == 1)
                        end = t.t();
                    else if (type == 2)
                        end = t.w();
                } else if (source instanceof UserBoardRef) {
                    UserBoardRef t = (UserBoardRef) source;
                    if (type == 0)
                        end = t.j();
                    else if (type == 1)
                        end = t.l();
                    else if (type == 2)
                        end = t.o();
                } else if (source instanceof UserResource) {
                    UserResource t = (UserResource) source;
                    if (type == 0)
                        end = t.o();
                    else if (type == 1)
                        end = t.q();
                    else if (type == 2)
                        end = t.t();
                } else if (source instanceof BoardPage) {
                    BoardPage t = (BoardPage) source;
                    if (type == 0)
                        end = t.aR();
                    else if (type == 1)
                        end = t.aT();
                    else if (type == 2)
                        end = t.aW();
                } else if (source instanceof PageGroupItem) {
                    PageGroupItem t = (PageGroupItem) source;
                    if (type == 0)
                        end = t.r();
                    else if (type == 1)
                        end = t.t();
                    else if (type == 2)
                        end = t.w();
                } else if (source instanceof BoardTodo) {
                    BoardTodo t = (BoardTodo) source;
                    if (type == 0)
                        end = t.R();
                    else if (type == 1)
                        end = t.T();
                    else if (type == 2)
                        end = t.W();
                } else if (source instanceof BoardPageGroup) {
                    BoardPageGroup t = (BoardPageGroup) source;
                    if (type == 0)
                        end = t.m();
                    else if (type == 1)
                        end = t.o();
                    else if (type == 2)
                        end = t.r();
                } else if (source instanceof PageElement) {
                    PageElement t = (PageElement) source;
                    if (type == 0)
                        end = t.w();
                    else if (type == 1)
                        end = t.y();
                    else if (type == 2)
                        end = t.B();
                } else if (source instanceof BoardReferenceLink) {
                    BoardReferenceLink t = (BoardReferenceLink) source;
                    if (type == 0)
                        end = t.f();
                    else if (type == 1)
                        end = t.h();
                    else if (type == 2)
                        end = t.k();
                } else if (source instanceof BoardAccessLink) {
                    BoardAccessLink t = (BoardAccessLink) source;
                    if (type == 0)
                        end = t.f();
                    else if (type == 1)
                        end = t.h();
                    else if (type == 2)
                        end = t.k();
                } else if (source instanceof UserAgentLink) {
                    UserAgentLink t = (UserAgentLink) source;
                    if (type == 0)
                        end = t.f();
                    else if (type == 1)
                        end = t.h();
                    else if (type == 2)
                        end = t.k();
                } else if (source instanceof UserInfo) {
                    UserInfo t = (UserInfo) source;
                    if (type == 3)
                        end = t.d();
                    else if (type == 2)
                        end = t.bq();
                }
            } else {
                log.error("incorrect field type!");
                end = null;
            }
        }

        return end;
    }


    /**
     * Binary search on n(), the field getFieldValue reads as type 0 for ObjectFeed, so the list
     * must be sorted ascending by it. Returns -1 for a null list or when nothing matches.
     */
    public static int findFeedIndex(List<ObjectFeed> resources, long seq) {
        if (resources == null) {
            return -1;
        }

        int start = 0;
        int end = resources.size() - 1;
        int middle;
        long seqMiddle;

        while (end >= start) {
            middle = start + (end - start) / 2;
            seqMiddle = ((ObjectFeed) resources.get(middle)).n();
            if (seqMiddle < seq) {

                start = middle + 1;
            } else if (seqMiddle > seq) {

                end = middle - 1;
            } else {

                return middle;
            }
        }

        return -1;
    }

    /**
     * Same binary search over FileInfo by ah(), its type 0 field. The list must be sorted by it;
     * -1 when the list is null or nothing matches.
     */
    public static int findResourceIndex(List<FileInfo> resources, long seq) {
        if (resources == null) {
            return -1;
        }

        int start = 0;
        int end = resources.size() - 1;
        int middle;
        long seqMiddle;

        while (end >= start) {
            middle = start + (end - start) / 2;
            seqMiddle = ((FileInfo) resources.get(middle)).ah();
            if (seqMiddle < seq) {
                start = middle + 1;
            } else if (seqMiddle > seq) {
                end = middle - 1;
            } else {
                return middle;
            }
        }

        return -1;
    }

    /**
     * Binary search on the value getFieldValue returns for type 0, so the list must already be
     * sorted ascending by that value. On an unsorted list an entry that is present can come back
     * as null. An entry whose value is null counts as 0. A null list returns null. Example: keys
     * [2, 5, 9] and seq 5 match on the first probe at index 1; seq 6 narrows to an empty range and
     * returns null.
     */
    public static <T extends MessageLite> T findBySequence(List<T> resources, long seq) {
        if (resources == null) {
            return null;
        }

        int start = 0;
        int end = resources.size() - 1;
        int middle;
        long seqMiddle;

        while (end >= start) {
            middle = start + (end - start) / 2;
            T object = (T) resources.get(middle);
            Object obj = OfflineMerger.getFieldValue(object, 0);
            if (obj == null) {
                seqMiddle = 0;
            } else {
                seqMiddle = (Long) obj;
            }

            if (seqMiddle < seq) {
                start = middle + 1;
            } else if (seqMiddle > seq) {
                end = middle - 1;
            } else {
                return object;
            }
        }

        return null;
    }

    /**
     * Tries the binary search first and falls back to a linear scan, so a list that is not ordered
     * by sequence still matches. In the scan an entry with no key value never matches, not even
     * for seq 0.
     */
    public static <T extends MessageLite> T findBySequenceOrScan(List<T> resources, long seq) {
        if (resources == null) {
            return null;
        }
        T object = OfflineMerger.findBySequence(resources, seq);
        if (object == null) {
            for (int i = 0; i < resources.size(); i++) {
                object = resources.get(i);
                Object obj = OfflineMerger.getFieldValue(object, 0);
                if (obj != null && ((Long) obj).longValue() == seq) {
                    return object;
                }
            }
        } else {
            return object;
        }
        return null;
    }

    /**
     * Linear scan on the type 1 value, so list order does not matter. Null entries, entries
     * without that value and a null uuid never match; the first match wins.
     */
    public static <T extends MessageLite> T findByClientUuid(List<T> resources, String uuid) {
        if (resources == null || uuid == null) {
            return null;
        }
        for (int i = 0; i < resources.size(); i++) {
            T object = resources.get(i);
            if (object != null) {
                Object obj = OfflineMerger.getFieldValue(object, 1);
                if (obj != null && uuid.equals(obj)) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan on the type 3 value, which getFieldValue yields only for UserInfo; lists of any
     * other type never match.
     */
    public static <T extends MessageLite> T findByOtherUuid(List<T> resources, String uuid) {
        if (resources == null || uuid == null) {
            return null;
        }
        for (int i = 0; i < resources.size(); i++) {
            T object = resources.get(i);
            if (object != null) {
                Object obj = OfflineMerger.getFieldValue(object, 3);
                if (obj != null && uuid.equals(obj)) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * Replays one queued offline user request onto the local builder. A request without the nested
     * user payload is ignored silently; an unsupported type is logged and ignored.
     */
    public static void applyUserRequest(OfflineRequest request, UserInfo.Builder user) {
        if (!(request.j() && request.k().c())) {
            return;
        }
        UserInfo newUser = request.k().d();

        switch (request.d()) {
            case USER_REQUEST_UPLOAD_PROFILE_PICTURES:
                updateProfilePictures(newUser, user);
                break;
            case USER_REQUEST_UPDATE_PICTURES:
                updatePictures(newUser, user);
                break;
            case USER_REQUEST_UPDATE_NAME:
                updateName(newUser, user);
                break;
            case USER_REQUEST_UPDATE_PHONE:
                updatePhone(newUser, user);
                break;
            case USER_REQUEST_UPDATE_USER_BOARD:
                updateUserBoards(newUser, user);
                break;
            default:
                log.error("not supported offline request type: " + request.d());
                break;
        }
    }

    /**
     * Only two board fields, u() and C(), are taken from the request; the rest of the local board
     * is kept.
     */
    private static void updateUserBoards(UserInfo newUser, UserInfo.Builder user) {
        if (newUser.aA() > 0) {
            for (UserBoard b : newUser.az()) {
                long seq = b.G();
                // A board without a sequence is logged and skipped, not looked up.
                if (seq == 0) {
                    log.error("UserBoard sequence=" + seq);
                    continue;
                }
                List<UserBoard> resources = user.Y();
                UserBoard board = OfflineMerger.findBySequence(resources, seq);
                int index = resources.indexOf(board);
                if (board != null && index >= 0) {
                    UserBoard.Builder builder = UserBoard.S().a(board);
                    if (b.t()) {
                        builder.b(b.u());
                    }
                    if (b.B()) {
                        builder.c(b.C());
                    }

                    user.a(index, board.U().clear().a(builder.d()));
                } else {
                    log.error("UserBoard not found, sequence=" + seq);
                }
            }
        }
    }

    /**
     * Each non-empty path is stored and its paired numeric field is reset to 0. A missing or empty
     * path leaves both unchanged.
     */
    private static void updateProfilePictures(UserInfo newUser, UserInfo.Builder user) {
        if (newUser.al()) {
            String path = newUser.am();
            if (path != null && path.length() > 0) {
                user.a(0L);
                user.m(path);
            }
        }

        if (newUser.ao()) {
            String path = newUser.ap();
            if (path != null && path.length() > 0) {
                user.b(0L);
                user.n(path);
            }
        }

        if (newUser.ar()) {
            String path = newUser.as();
            if (path != null && path.length() > 0) {
                user.c(0L);
                user.o(path);
            }
        }

    }

    /**
     * Each value present in the request is stored, and its paired field is cleared.
     */
    private static void updatePictures(UserInfo newUser, UserInfo.Builder user) {

        if (newUser.af()) {
            user.a(newUser.ag());
            user.T();
        }

        if (newUser.ah()) {
            user.b(newUser.ai());
            user.V();
        }

        if (newUser.aj()) {
            user.c(newUser.ak());
            user.X();
        }
    }

    /**
     * Only fields present in the request are written; absent ones keep the local value.
     */
    private static void updateName(UserInfo newUser, UserInfo.Builder user) {

        if (newUser.f()) {
            user.b(newUser.g());
        }

        if (newUser.i()) {
            user.c(newUser.j());
        }

        if (newUser.l()) {
            user.d(newUser.m());
        }
    }

    private static void updatePhone(UserInfo newUser, UserInfo.Builder user) {

        if (newUser.q()) {
            user.e(newUser.r());
        }
    }

    /**
     * Replays one queued offline board request onto the local board. Entries are found by client
     * uuid with a linear scan, which works for entries that are not synced yet and whose sequence
     * is still 0. A request without the nested board payload is ignored; an unsupported type is
     * logged.
     */
    public static void applyBoardRequest(OfflineRequest request, BoardInfo.Builder pendingBoard) {
        if (!(request.j() && request.k().g())) {
            return;
        }
        BoardInfo newBoard = request.k().h();

        switch (request.d()) {
            case BOARD_REQUEST_UPLOAD_COMMENT:
                uploadBoardComments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_CREATE_COMMENT:
                createBoardComments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPDATE_COMMENT:
                updateBoardComments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_DELETE_COMMENT:
                deleteBoardComments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPLOAD_RESOURCE:
                createResource(newBoard, pendingBoard, request);
                break;
            case BOARD_REQUEST_CREATE_PAGE:
                createPages(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPDATE_PAGE:
                updatePages(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_DELETE_PAGE:
                deletePages(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_CREATE_PAGE_ELEMENT:
                createPageElements(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPLOAD_PAGE_ELEMENT:
                uploadPageElements(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPDATE_PAGE_ELEMENT:
                updatePageElements(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_DELETE_PAGE_ELEMENT:
                deletePageElements(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_CREATE_PAGE_COMMENT:
                createPageComments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPLOAD_PAGE_COMMENT:
                uploadPageComments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPDATE_PAGE_COMMENT:
                updatePageComments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_DELETE_PAGE_COMMENT:
                deletePageComments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPLOAD_PAGE:
                uploadPages(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_CREATE_PAGE_GROUP:
                createPageGroups(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPDATE_PAGE_GROUP:
                updatePageGroups(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_DELETE_PAGE_GROUP:
                deletePageGroups(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_CREATE_TODO:
                createBoardTodos(newBoard, pendingBoard);
                break;
            // These four request types share one handler, which copies only the fields the request
            // sets, so each variant needs to set only its own.
            case BOARD_REQUEST_UPDATE_TODO:
            case BOARD_REQUEST_SET_TODO_ASSIGNEE:
            case BOARD_REQUEST_SET_TODO_DUE_DATE:
            case BOARD_REQUEST_SET_TODO_COMPLETED:
                updateBoardTodos(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_DELETE_TODO:
                deleteBoardTodos(newBoard, pendingBoard);
                break;
            // Create, update and delete reminder requests all go through the same upsert by client
            // uuid.
            case BOARD_REQUEST_CREATE_TODO_REMINDER:
            case BOARD_REQUEST_UPDATE_TODO_REMINDER:
            case BOARD_REQUEST_DELETE_TODO_REMINDER:
                updateTodoReminders(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_CREATE_TODO_COMMENT:
                createTodoComments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPDATE_TODO_COMMENT:
                updateTodoComments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_DELETE_TODO_COMMENT:
                deleteTodoComments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPDATE_TODO_ATTACHMENT:
                updateTodoAttachments(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_UPDATE_BOARD:
                updateBoard(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_PIN:
                pinBoardFeeds(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_DELETE_RESOURCE:
                deleteResources(newBoard, pendingBoard);
                break;
            default:
                log.error("not supported offline request type: " + request.d());
                break;
        }
    }

    /**
     * Feeds are looked up with the scanning fallback, so an unordered feed list still matches.
     * Only the field read by l() is applied.
     */
    private static void pinBoardFeeds(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (ObjectFeed o : newBoard.au()) {
            long seq = o.n();

            ObjectFeed object = OfflineMerger.findBySequenceOrScan(pendingBoard.ab(), seq);
            int index = pendingBoard.ab().indexOf(object);
            if (object != null && index >= 0) {
                ObjectFeed.Builder objectBuilder = ObjectFeed.z().a(object);

                if (o.k()) {
                    objectBuilder.a(o.l());
                }

                pendingBoard.a(index, object.B().clear().a(objectBuilder.d()));
            } else {
                log.error("offline update pin feed with non-exiting sequence=" + seq);
            }
        }
    }

    //Patch todo
    private static void updateTodoAttachments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        // Upsert of attachments by client uuid: unknown ones are appended, known ones are replaced
        // by the request's attachment.
        if (newBoard.at() == 0) {
            return;
        }
        for (BoardTodo t : newBoard.as()) {
            String uuid = t.T();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.Y(), uuid);
            int index = pendingBoard.Y().indexOf(todo);

            if (todo != null && index >= 0) {
                BoardTodo.Builder todoBuilder = BoardTodo.af();
                todoBuilder.a(todo);
                for (TodoAttachment a : t.M()) {
                    String clientUuid = a.n();
                    TodoAttachment ci = OfflineMerger.findByClientUuid(todoBuilder.H(), clientUuid);
                    int ia = todoBuilder.H().indexOf(ci);
                    if (ci == null || ia < 0) {
                        todoBuilder.a(a);
                    } else {
                        //merge a to ci
                        TodoAttachment.Builder deltaBuilder = TodoAttachment.B();
                        deltaBuilder.a(a);
                        // The cleared builder is filled only from the request's attachment, so
                        // fields the request leaves unset are dropped, not kept.
                        TodoAttachment.Builder clearedBuilder = (ci.D()).clear();
                        TodoAttachment.Builder mergedTodoAttachment = clearedBuilder
                                .a(deltaBuilder.d());
                        todoBuilder.a(ia, mergedTodoAttachment);
                    }
                }
                BoardTodo.Builder clearedBuilder = (todo.ah()).clear();
                BoardTodo.Builder mergedTodo = clearedBuilder.a(todoBuilder.d());
                pendingBoard.a(index, mergedTodo);
            } else {
                log.error("offline upate todo attachment with non-exiting todo clientUuid=" + uuid);
            }
        }
    }

    /**
     * patch todo comments
     */
    private static void deleteTodoComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.at() == 0) {
            return;
        }
        // Patch todo comments
        for (BoardTodo t : newBoard.as()) {
            String uuid = t.T();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.Y(), uuid);
            int index = pendingBoard.Y().indexOf(todo);

            if (todo != null && index >= 0) {

                BoardTodo.Builder todoBuilder = BoardTodo.af();
                todoBuilder.a(todo);

                for (Comment c : t.K()) {
                    String clientUuid = c.N();
                    Comment comment = OfflineMerger.findByClientUuid(todoBuilder.G(), clientUuid);
                    int ci = todoBuilder.G().indexOf(comment);
                    if (comment != null && ci >= 0) {

                        // Update local copy with request
                        Comment.Builder commentBuilder = Comment.X();
                        commentBuilder.a(comment);
                        commentBuilder.a(true);

                        todoBuilder.a(ci, comment.Z().clear().a(commentBuilder.d()));
                    } else {
                        log.error("offline delete todo comment with non-exiting comment clientUuid=" + clientUuid);
                    }
                }

                pendingBoard.a(index, todo.ah().clear().a(todoBuilder.d()));
            } else {
                log.error("offline delete todo comment with non-exiting todo clientUuid=" + uuid);
            }
        }
    }

    /**
     * patch todo comments
     */
    private static void updateTodoComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.at() == 0) {
            return;
        }
        // Patch todo comments
        for (BoardTodo t : newBoard.as()) {
            String uuid = t.T();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.Y(), uuid);
            int index = pendingBoard.Y().indexOf(todo);

            if (todo != null && index >= 0) {

                BoardTodo.Builder todoBuilder = BoardTodo.af();
                todoBuilder.a(todo);

                for (Comment c : t.K()) {
                    String clientUuid = c.N();
                    Comment comment = OfflineMerger.findByClientUuid(todoBuilder.G(), clientUuid);
                    int ci = todoBuilder.G().indexOf(comment);
                    if (comment != null && ci >= 0) {

                        // Update local copy with request
                        Comment.Builder commentBuilder = Comment.X();
                        commentBuilder.a(comment);
                        commentBuilder.a(c);

                        todoBuilder.a(ci, comment.Z().clear().a(commentBuilder.d()));
                    } else {
                        log.error("offline update todo comment with non-exiting comment clientUuid=" + clientUuid);
                    }
                }

                pendingBoard.a(index, todo.ah().clear().a(todoBuilder.d()));
            } else {
                log.error("offline update todo comment with non-exiting todo clientUuid=" + uuid);
            }
        }
    }

    private static void createTodoComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.at() == 0) {
            return;
        }
        // Patch todo comments
        for (BoardTodo t : newBoard.as()) {
            String todoClientUuid = t.T();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.Y(), todoClientUuid);
            int todo_index = pendingBoard.Y().indexOf(todo);

            if (todo != null && todo_index >= 0) {

                BoardTodo.Builder todoBuilder = BoardTodo.af();
                todoBuilder.a(todo);

                for (Comment c : t.K()) {
                    String commentClientUuid = c.N();
                    Comment comment = OfflineMerger.findByClientUuid(todoBuilder.G(), commentClientUuid);
                    if (comment == null) {
                        // Add the new comment with a fresh random uuid
                        Comment.Builder commentBuilder = Comment.X();
                        commentBuilder.a(c);
                        commentBuilder.d(UUID.randomUUID().toString());
                        Comment comment1 = commentBuilder.d();
                        todoBuilder.a(comment1);

                        // Create the feed for this new comment
                        BoardInfo.Builder objectDetailsBuilder = BoardInfo.aW();
                        objectDetailsBuilder.a(pendingBoard.g());
                        BoardTodo.Builder todoObjectBuilder = BoardTodo.af();
                        if (t.S()) {
                            todoObjectBuilder.d(t.T());
                        }
                        todoObjectBuilder.a(comment1);
                        objectDetailsBuilder.a(todoObjectBuilder.d());
                        createFeed(FeedType.FEED_TODO_COMMENT, objectDetailsBuilder, pendingBoard);
                    } else if (!todo.Q()) {
                        log.error("offline create todo  with exiting clientUuid=" + commentClientUuid);
                    }
                }

                pendingBoard.a(todo_index, todo.ah().clear().a(todoBuilder.d()));
            } else {
                log.error("offline create todo reminder on a non-exiting todo clientUuid=" + todoClientUuid);
            }
        }
    }

    /**
     * Reminders found by client uuid are combined with the request's version; unknown ones are
     * appended.
     */
    private static void updateTodoReminders(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.at() == 0) {
            return;
        }
        // Patch todo reminders
        for (BoardTodo t : newBoard.as()) {
            String puuid = t.T();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.Y(), puuid);
            int index = pendingBoard.Y().indexOf(todo);

            if (todo != null && index >= 0) {

                BoardTodo.Builder todoBuilder = BoardTodo.af();
                todoBuilder.a(todo);

                for (TodoReminder c : t.O()) {
                    String clientUuid = c.n();
                    TodoReminder r = OfflineMerger.findByClientUuid(todoBuilder.J(), clientUuid);
                    int ci = todoBuilder.J().indexOf(r);
                    if (r != null && ci >= 0) {
                        todoBuilder.a(ci, r.z().a(c));
                    } else {
                        todoBuilder.a(c);
                    }
                }

                pendingBoard.a(index, todo.ah().clear().a(todoBuilder.d()));
            } else {
                log.error("offline update todo reminder on a non-exiting todo clientUuid=" + puuid);
            }
        }
    }

    private static void deleteBoardTodos(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.at() == 0) {
            return;
        }
        for (BoardTodo newTodo : newBoard.as()) {
            String clientUuid = newTodo.T();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.Y(), clientUuid);
            int index = pendingBoard.Y().indexOf(todo);
            if (todo != null && index >= 0) {
                //copy the todo and mark delete
                BoardTodo.Builder todoBuilder = BoardTodo.af();
                todoBuilder.a(todo);
                todoBuilder.c(true);

                pendingBoard.a(index, todo.ah().clear().a(todoBuilder.d()));
            } else {
                log.error("offline delete board todo with non-exiting comment clientUuid=" + clientUuid);
            }
        }
    }

    private static void updateBoardTodos(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.at() == 0) {
            return;
        }
        for (BoardTodo newTodo : newBoard.as()) {
            String clientUuid = newTodo.T();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.Y(), clientUuid);
            int index = pendingBoard.Y().indexOf(todo);
            if (todo != null && index >= 0) {
                BoardTodo.Builder todoBuilder = BoardTodo.af();
                todoBuilder.a(todo);
                // Update details
                if (newTodo.i()) {
                    todoBuilder.a(newTodo.j());
                }
                if (newTodo.l()) {
                    todoBuilder.b(newTodo.m());
                }
                if (newTodo.q()) {
                    todoBuilder.b(newTodo.r());
                }
                if (newTodo.u()) {
                    todoBuilder.c(newTodo.v());
                }
                if (newTodo.s()) {
                    todoBuilder.b(newTodo.t());
                }
                if (newTodo.o()) {
                    todoBuilder.a(newTodo.p());
                }
                if (newTodo.C()) {
                    todoBuilder.b(newTodo.D());
                }
                if (newTodo.E()) {
                    todoBuilder.c(newTodo.F());
                }

                pendingBoard.a(index, todo.ah().clear().a(todoBuilder.d()));
            } else {
                log.error("offline update board todo with non-exiting comment clientUuid=" + clientUuid);
            }
        }
    }

    private static void createBoardTodos(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.at() == 0) {
            return;
        }
        for (BoardTodo newTodo : newBoard.as()) {
            String clientUuid = newTodo.T();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.Y(), clientUuid);

            if (todo == null) {
                //add the new todo
                pendingBoard.a(newTodo);

                BoardInfo.Builder objectDetailsBuilder = BoardInfo.aW();
                objectDetailsBuilder.a(pendingBoard.g());
                objectDetailsBuilder.a(newTodo);
                createFeed(FeedType.FEED_TODO_CREATE, objectDetailsBuilder, pendingBoard);
            } else if (!todo.Q()) {
                log.error("offline create todo  with exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Resources are flagged with b(true) and kept at their index, not removed.
     */
    private static void deleteResources(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.ab() == 0) {
            return;
        }
        for (FileInfo newPageR : newBoard.aa()) {
            String clientUuid = newPageR.aj();
            FileInfo uberResource = OfflineMerger.findByClientUuid(pendingBoard.F(), clientUuid);
            int uberRIndex = pendingBoard.F().indexOf(uberResource);
            if (uberResource != null && uberRIndex >= 0) {
                //copy the resource and mark delete
                FileInfo.Builder uberRBuilder = FileInfo.ax().a(uberResource);
                uberRBuilder.b(true);
                pendingBoard.a(uberRIndex, uberResource.az().clear().a(uberRBuilder.d()));
            } else {
                log.error("offline delete resource with exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * The board field behind S() and the request's page group items are applied before the
     * resources. The resource type comes from the first matching request param.
     */
    private static void createResource(BoardInfo newBoard, BoardInfo.Builder pendingBoard, OfflineRequest request) {
        if (newBoard.ab() == 0) {
            return;
        }
        if (newBoard.R()) {
            pendingBoard.f(newBoard.S());
        }
        //Find the requested resource type
        String resourceType = null;
        for (RequestParam param : request.h()) {
            if (param.d() == RequestParamType.RESOURCE_REQUEST_RESOURCE_TYPE) {
                resourceType = param.f();
                break;
            }
        }
        createPageGroups(newBoard, pendingBoard);
        for (FileInfo newPageR : newBoard.aa()) {
            String clientUuid = newPageR.aj();
            FileInfo uberResource = OfflineMerger.findByClientUuid(pendingBoard.F(), clientUuid);
            if (uberResource == null) {
                pendingBoard.a(newPageR);

                BoardInfo.Builder objectDetailsBuilder = BoardInfo.aW();
                objectDetailsBuilder.a(pendingBoard.g());
                objectDetailsBuilder.a(newPageR);
                //Don't create cover page creation feed
                if (StringUtils.isEmpty(resourceType) || !resourceType.equals("cover")) {
                    createFeed(FeedType.FEED_PAGES_CREATE, objectDetailsBuilder, pendingBoard);
                }
            } else if (!uberResource.ag()) {
                log.error("offline create resource with exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Comments are flagged with a(true) and kept at their index.
     */
    private static void deleteBoardComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.ar() == 0) {
            return;
        }
        for (Comment newDbComment : newBoard.aq()) {
            String clientUuid = newDbComment.N();
            Comment uberComment = OfflineMerger.findByClientUuid(pendingBoard.W(), clientUuid);
            int uberCIndex = pendingBoard.W().indexOf(uberComment);
            if (uberComment != null && uberCIndex >= 0) {
                //copy the comment and mark delete
                Comment.Builder uberCommentBuilder = Comment.X();
                uberCommentBuilder.a(uberComment);
                uberCommentBuilder.a(true);
                pendingBoard.a(uberCIndex, uberComment.Z().clear()
                        .a(uberCommentBuilder.d()));
            } else {
                log.error("offline delete board comment with non-exiting comment clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * The request's comment is combined over the local one, and the result is written back at the
     * same index.
     */
    private static void updateBoardComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.ar() == 0) {
            return;
        }
        for (Comment newDbComment : newBoard.aq()) {
            String clientUuid = newDbComment.N();
            Comment uberComment = OfflineMerger.findByClientUuid(pendingBoard.W(), clientUuid);
            int uberCIndex = pendingBoard.W().indexOf(uberComment);
            if (uberComment != null && uberCIndex >= 0) {
                Comment.Builder uberCommentBuilder = Comment.X();
                uberCommentBuilder.a(uberComment);
                uberCommentBuilder.a(newDbComment);
                pendingBoard.a(uberCIndex, uberComment.Z().clear()
                        .a(uberCommentBuilder.d()));
            } else {
                log.error("offline update board comment with non-exiting comment clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Upload and create share one path; the same holds for pages, page elements and page comments.
     */
    private static void uploadBoardComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        createBoardComments(newBoard, pendingBoard);
    }

    /**
     * A comment whose client uuid already exists is not added again. A new one gets a
     * FEED_BOARD_COMMENT feed.
     */
    private static void createBoardComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.ar() == 0) {
            return;
        }
        for (Comment newDbComment : newBoard.aq()) {
            String clientUuid = newDbComment.N();
            Comment uberComment = OfflineMerger.findByClientUuid(pendingBoard.W(), clientUuid);
            if (uberComment == null) {
                pendingBoard.a(newDbComment);
                BoardInfo.Builder objectDetailsBuilder = BoardInfo.aW();
                objectDetailsBuilder.a(pendingBoard.g());
                objectDetailsBuilder.a(newDbComment);
                createFeed(FeedType.FEED_BOARD_COMMENT, objectDetailsBuilder, pendingBoard);
            } else if (!uberComment.K()) {
                log.error("offline create page resource with exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Without a session key, no feed is created and no error is raised. The feed's user carries
     * only the session key, and the feed is appended at the end of the board's feed list.
     */
    private static void createFeed(FeedType feedType, BoardInfo.Builder objectDetailsBuilder, BoardInfo.Builder pendingBoard) {
        String sessionKey = BinderManager.getSessionKey();
        if (sessionKey != null) {
            UserInfo.Builder userBuilder = UserInfo.bB();
            userBuilder.a(sessionKey);
            ObjectFeed.Builder feedBuilder = ObjectFeed.z();
            feedBuilder.a(objectDetailsBuilder.d());
            feedBuilder.a(userBuilder.d());
            // Read once so that all three timestamp fields hold the same millisecond value.
            long tmsDate = System.currentTimeMillis();
            feedBuilder.d(tmsDate);
            feedBuilder.e(tmsDate);
            feedBuilder.a(tmsDate);
            feedBuilder.a(feedType);
            pendingBoard.a(feedBuilder.d());
            log.debug("OFFLINE_FEED, create new feed type=" + feedType.name() + ". total feeds in board=" + pendingBoard.ac());
        }
    }

    /**
     * Only the field read by x() is applied.
     */
    private static void updateBoard(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.w()) {
            pendingBoard.c(newBoard.x());
        }
    }

    /**
     * Page groups go first. A page whose client uuid already exists is not added again; each new
     * page gets a FEED_PAGES_CREATE feed.
     */
    private static void createPages(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        createPageGroups(newBoard, pendingBoard);
        for (BoardPage newPage : newBoard.Y()) {
            String clientUuid = newPage.aT();
            BoardPage page = OfflineMerger.findByClientUuid(pendingBoard.C(), clientUuid);

            if (page == null) {
                pendingBoard.a(newPage);
                BoardInfo.Builder objectDetailsBuilder = BoardInfo.aW();
                objectDetailsBuilder.a(pendingBoard.g());
                objectDetailsBuilder.a(newPage);
                createFeed(FeedType.FEED_PAGES_CREATE, objectDetailsBuilder, pendingBoard);
            } else if (!page.aQ()) {
                log.error("offline create page with existing client_uuid=" + clientUuid);
            }
        }
    }

    private static void uploadPages(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        createPages(newBoard, pendingBoard);
    }

    /**
     * Only four page fields are taken from the request; the rest of the local page is kept.
     */
    private static void updatePages(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newDBPage : newBoard.Y()) {
            String clientUuid = newDBPage.aT();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.C(), clientUuid);
            int uberPIndex = pendingBoard.C().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                BoardPage.Builder uberPageBuilder = BoardPage.bf().a(uberPage);
                if (newDBPage.i()) {
                    uberPageBuilder.a(newDBPage.j());
                }
                if (newDBPage.M()) {
                    uberPageBuilder.f(newDBPage.N());
                }
                if (newDBPage.aC()) {
                    uberPageBuilder.m(newDBPage.aD());
                }
                if (newDBPage.P()) {
                    uberPageBuilder.g(newDBPage.Q());
                }
                pendingBoard.a(uberPIndex, uberPage.bh().clear().a(uberPageBuilder.d()));
            } else {
                log.error("offline update page with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * The page is flagged with a(true) and kept at its index.
     */
    private static void deletePages(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newDBPage : newBoard.Y()) {
            String clientUuid = newDBPage.aT();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.C(), clientUuid);
            int uberPIndex = pendingBoard.C().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                //mark delete
                pendingBoard.a(uberPIndex, uberPage.bh().a(true).d());
            } else {
                log.error("offline delete page with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Elements, and resources for which ai() holds, are appended to an existing page unless their
     * client uuid is already there. An unknown page is logged and skipped.
     */
    private static void createPageElements(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newPage : newBoard.Y()) {
            String clientUuid = newPage.aT();
            BoardPage page = OfflineMerger.findByClientUuid(pendingBoard.C(), clientUuid);
            int index = pendingBoard.C().indexOf(page);

            if (page != null && index >= 0) {
                BoardPage.Builder pageBuilder = BoardPage.bf().a(page);

                for (PageElement newElement : newPage.o()) {
                    String elemClientUuid = newElement.y();
                    PageElement element = OfflineMerger.findByClientUuid(pageBuilder.m(),
                            elemClientUuid);
                    if (element == null) {
                        pageBuilder.a(newElement);
                    } else if (!element.v()) {
                        log.error("offline create page element with exiting clientUuid=" + elemClientUuid);
                    }
                }

                for (FileInfo r : newPage.F()) {
                    if (r.ai()) {
                        String resClientUuid = r.aj();
                        FileInfo res = OfflineMerger.findByClientUuid(pageBuilder.A(),
                                resClientUuid);
                        if (res == null) {
                            pageBuilder.a(r);
                        } else if (!r.ag()) {
                            log.error("offline create page resource with exiting clientUuid=" + resClientUuid);
                        }
                    }
                }

                pendingBoard.a(index, page.bg().a(pageBuilder.d()).d());
            } else {
                log.error("offline create page element with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    private static void uploadPageElements(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        createPageElements(newBoard, pendingBoard);
    }

    /**
     * Only the element field read by d() is applied.
     */
    private static void updatePageElements(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newDBPage : newBoard.Y()) {
            String clientUuid = newDBPage.aT();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.C(), clientUuid);
            int uberPIndex = pendingBoard.C().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                BoardPage.Builder uberPageBuilder = BoardPage.bf().a(uberPage);
                for (PageElement newDBElement : newDBPage.o()) {
                    String clientUuid4Element = newDBElement.y();
                    PageElement uPageElement = OfflineMerger.findByClientUuid(uberPageBuilder.m(),
                            clientUuid4Element);
                    int uPIndex = uberPageBuilder.m().indexOf(uPageElement);
                    if (uPageElement != null && uPIndex >= 0) {
                        PageElement.Builder uPEBuilder = uPageElement.M();
                        if (newDBElement.c()) {
                            uPEBuilder.a(newDBElement.d());
                        }
                        uberPageBuilder.a(uPIndex, uPageElement.L().a(uPEBuilder.d())
                                .d());
                    } else {
                        log.error("offline update page element with non-exiting clientUuid=" + clientUuid4Element);
                    }
                }
                pendingBoard.a(uberPIndex, uberPage.bg().a(uberPageBuilder.d()).d());
            } else {
                log.error("offline update page element with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Elements are flagged with b(true) inside the page, which is then written back at its index.
     */
    private static void deletePageElements(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newDBPage : newBoard.Y()) {
            String clientUuid = newDBPage.aT();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.C(), clientUuid);
            int uberPIndex = pendingBoard.C().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                BoardPage.Builder uberPageBuilder = BoardPage.bf().a(uberPage);
                for (PageElement newDBElement : newDBPage.o()) {
                    String clientUuid4Element = newDBElement.y();
                    PageElement uPageElement = OfflineMerger.findByClientUuid(uberPageBuilder.m(),
                            clientUuid4Element);
                    int uPIndex = uberPageBuilder.m().indexOf(uPageElement);
                    if (uPageElement != null && uPIndex >= 0) {
                        PageElement.Builder uPEBuilder = uPageElement.M();
                        uPEBuilder.b(true);
                        uberPageBuilder.a(uPIndex, uPEBuilder.d());
                    } else {
                        log.error("offline delete page element with non-exiting clientUuid=" + clientUuid4Element);
                    }
                }
                pendingBoard.a(uberPIndex, uberPage.bg().a(uberPageBuilder.d()).d());
            } else {
                log.error("offline delete page element with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * A comment is appended unless its client uuid already exists on the page.
     */
    private static void createPageComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newPage : newBoard.Y()) {
            String clientUuid = newPage.aT();
            BoardPage page = OfflineMerger.findByClientUuid(pendingBoard.C(), clientUuid);
            int index = pendingBoard.C().indexOf(page);

            if (page != null && index >= 0) {
                BoardPage.Builder pageBuilder = BoardPage.bf().a(page);

                for (Comment cmm : newPage.aE()) {
                    String cmmClientUuid = cmm.N();
                    Comment comment = OfflineMerger.findByClientUuid(pageBuilder.Y(), cmmClientUuid);
                    if (comment == null) {
                        pageBuilder.a(cmm);
                    } else if (!comment.K()) {
                        log.error("offline create page comment with exiting clientUuid=" + cmmClientUuid);
                    }
                }
                pendingBoard.a(index, pageBuilder.d());
            } else {
                log.error("offline create page comment with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    private static void uploadPageComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        createPageComments(newBoard, pendingBoard);
    }

    /**
     * Only the comment field read by l() is applied.
     */
    private static void updatePageComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {

        for (BoardPage newDBPage : newBoard.Y()) {
            String clientUuid = newDBPage.aT();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.C(), clientUuid);
            int uberPIndex = pendingBoard.C().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                BoardPage.Builder uberPageBuilder = BoardPage.bf().a(uberPage);
                for (Comment newdbCmm : newDBPage.aE()) {
                    String cmmClientUuid = newdbCmm.N();
                    Comment uberCmm = OfflineMerger.findByClientUuid(uberPageBuilder.Y(),
                            cmmClientUuid);
                    int uCIndex = uberPageBuilder.Y().indexOf(uberCmm);
                    if (uberCmm != null && uCIndex >= 0) {
                        Comment.Builder uberCmmBuilder = Comment.X().a(uberCmm);
                        if (newdbCmm.k()) {
                            uberCmmBuilder.a(newdbCmm.l());
                        }

                        uberPageBuilder.a(uCIndex, uberCmmBuilder.d());
                    } else {
                        log.error("offline update page comment with non-exiting clientUuid=" + cmmClientUuid);
                    }
                }
                pendingBoard.a(uberPIndex, uberPageBuilder.d());
            } else {
                log.error("offline update page comment with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Page comments are flagged with a(true) and kept at their index.
     */
    private static void deletePageComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {

        for (BoardPage newDBPage : newBoard.Y()) {
            String clientUuid = newDBPage.aT();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.C(), clientUuid);
            int uberPIndex = pendingBoard.C().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                BoardPage.Builder uberPageBuilder = BoardPage.bf().a(uberPage);
                for (Comment newdbCmm : newDBPage.aE()) {
                    String cmmClientUuid = newdbCmm.N();
                    Comment uberCmm = OfflineMerger.findByClientUuid(uberPageBuilder.Y(),
                            cmmClientUuid);
                    int uCIndex = uberPageBuilder.Y().indexOf(uberCmm);
                    if (uberCmm != null && uCIndex >= 0) {
                        Comment.Builder uberCmmBuilder = Comment.X().a(uberCmm);
                        uberCmmBuilder.a(true);

                        uberPageBuilder.a(uCIndex, uberCmmBuilder.d());
                    } else {
                        log.error("offline delete page comment with non-exiting clientUuid=" + cmmClientUuid);
                    }
                }
                pendingBoard.a(uberPIndex, uberPageBuilder.d());
            } else {
                log.error("offline delete page comment with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Board-level items are appended unless their client uuid exists. For each group already
     * present locally, its items are added and its child groups filled recursively. Groups not yet
     * local are ignored.
     */
    private static void createPageGroups(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (PageGroupItem newItem : newBoard.ae()) {
            String clientUuid = newItem.t();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(pendingBoard.J(), clientUuid);
            if (pgi == null) {
                pendingBoard.a(newItem);
            } else if (!pgi.q()) {
                log.error("offline create page group with existing client_uuid=" + clientUuid);
            }
        }
        for (BoardPageGroup g : newBoard.ai()) {
            BoardPageGroup pg = OfflineMerger.findByClientUuid(pendingBoard.N(), g.o());
            if (pg != null) {

                int idx = pendingBoard.N().indexOf(pg);
                for (PageGroupItem item : g.j()) {
                    String clientUuid = item.t();
                    PageGroupItem pgi = OfflineMerger.findByClientUuid(pg.j(), clientUuid);
                    if (pgi == null) {
                        BoardPageGroup.Builder pgb = BoardPageGroup.E();
                        pgb.a(pg);
                        pgb.a(item);
                        // pg is rebuilt and written back after each added item, so a repeated
                        // client uuid later in the same request is found and not added twice.
                        pg = pgb.d();
                        pendingBoard.a(idx, pg);
                    } else if (!pgi.q()) {
                        log.error("offline create page group with existing client_uuid=" + clientUuid);
                    }
                }

                BoardPageGroup.Builder pgb = BoardPageGroup.E();
                pgb.a(pg);
                // fillPageGroup sees the items just added and skips them, then descends into the
                // child groups.
                fillPageGroup(g, pgb);
                pg = pgb.d();
                pendingBoard.a(idx, pg);
            }
        }
    }

    /**
     * Adds the group's items unless their client uuid exists, then recurses into child groups that
     * exist locally. Child groups not yet present are not created.
     */
    private static void fillPageGroup(BoardPageGroup g, BoardPageGroup.Builder pgb) {
        for (PageGroupItem item : g.j()) {
            String clientUuid = item.t();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(pgb.n(), clientUuid);
            if (pgi == null) {
                pgb.a(item);
            } else if (!pgi.q()) {
                log.error("offline create page group with existing client_uuid=" + clientUuid);
            }
        }
        for (BoardPageGroup c : g.h()) {
            BoardPageGroup pc = OfflineMerger.findByClientUuid(pgb.l(), c.o());
            if (pc != null) {
                int idx = pgb.l().indexOf(pc);
                BoardPageGroup.Builder pgcb = BoardPageGroup.E();
                pgcb.a(pc);
                fillPageGroup(c, pgcb);
                pc = pgcb.d();
                pgb.a(idx, pc);
            }
        }
    }

    /**
     * Only d() and g() of each item are applied, both at board level and inside groups. Groups not
     * found locally are ignored.
     */
    private static void updatePageGroups(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (PageGroupItem newItem : newBoard.ae()) {
            String clientUuid = newItem.t();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(pendingBoard.J(), clientUuid);
            int pgiIndex = pendingBoard.J().indexOf(pgi);
            if (pgi != null && pgiIndex >= 0) {
                PageGroupItem.Builder itemBuilder = PageGroupItem.H().a(pgi);
                if (newItem.c()) {
                    itemBuilder.a(newItem.d());
                }
                if (newItem.f()) {
                    itemBuilder.b(newItem.g());
                }
                pendingBoard.a(pgiIndex, itemBuilder.d());
            } else {
                log.error("offline update page group with non-exiting clientUuid=" + clientUuid);
            }
        }

        for (BoardPageGroup group : newBoard.ai()) {
            BoardPageGroup pg = OfflineMerger.findByClientUuid(pendingBoard.N(), group.o());
            if (pg != null) {

                int idx = pendingBoard.N().indexOf(pg);
                for (PageGroupItem pi : group.j()) {
                    String clientUuid = pi.t();
                    PageGroupItem pgi = OfflineMerger.findByClientUuid(pg.j(), clientUuid);
                    int pgiIndex = pg.j().indexOf(pgi);
                    if (pgi != null) {
                        BoardPageGroup.Builder b = BoardPageGroup.E();
                        b.a(pg);
                        PageGroupItem.Builder builder = PageGroupItem.H().a(pgi);
                        builder.a(pg.a(pgiIndex));
                        if (pi.c()) {
                            builder.a(pi.d());
                        }
                        if (pi.f()) {
                            builder.b(pi.g());
                        }
                        b.a(pgiIndex, builder.d());
                        pg = b.d();

                        pendingBoard.a(idx, pg);
                    } else {
                        log.error("offline update page group with non-exiting clientUuid=" + clientUuid);
                    }
                }

                BoardPageGroup.Builder g = BoardPageGroup.E();
                g.a(pg);
                updatePageGroupChildren(group, g);
                pg = g.d();
                pendingBoard.a(idx, pg);
            }
        }
    }

    /**
     * Applies d() and g() to known items by client uuid, then recurses into child groups that
     * exist locally.
     */
    private static void updatePageGroupChildren(BoardPageGroup group, BoardPageGroup.Builder g) {
        for (PageGroupItem item : group.j()) {
            String clientUuid = item.t();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(g.n(), clientUuid);
            int pgiIndex = g.n().indexOf(pgi);
            if (pgi != null && pgiIndex >= 0) {
                PageGroupItem.Builder itemBuilder = PageGroupItem.H().a(pgi);
                if (item.c()) {
                    itemBuilder.a(item.d());
                }
                if (item.f()) {
                    itemBuilder.b(item.g());
                }
                g.a(pgiIndex, itemBuilder.d());
            } else {
                log.error("offline update page group with non-exiting clientUuid=" + clientUuid);
            }
        }
        for (BoardPageGroup c : group.h()) {
            BoardPageGroup pc = OfflineMerger.findByClientUuid(g.l(), c.o());
            if (pc != null) {
                int idx = g.l().indexOf(pc);
                BoardPageGroup.Builder pgb = BoardPageGroup.E();
                pgb.a(pc);
                updatePageGroupChildren(c, pgb);
                pc = pgb.d();
                g.a(idx, pc);
            }
        }
    }

    /**
     * Flags each listed item of the group with b(true), keeping it at its index.
     */
    private static void deletePageGroupChildren(BoardPageGroup group, BoardPageGroup.Builder g) {
        for (PageGroupItem item : group.j()) {
            String clientUuid = item.t();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(g.n(), clientUuid);
            int pgiIndex = g.n().indexOf(pgi);
            if (pgi != null) {
                PageGroupItem.Builder itemBuilder = PageGroupItem.H().a(pgi);
                itemBuilder.b(true);
                g.a(pgiIndex, itemBuilder.d());
            } else {
                log.error("offline delete page group with non-exiting clientUuid=" + clientUuid);
            }
        }
        for (BoardPageGroup c : group.h()) {
            BoardPageGroup pc = OfflineMerger.findByClientUuid(g.l(), c.o());
            if (pc != null) {
                int idx = g.l().indexOf(pc);
                BoardPageGroup.Builder pgb = BoardPageGroup.E();
                pgb.a(pc);
                updatePageGroupChildren(c, pgb);
                pc = pgb.d();
                g.a(idx, pc);
            }
        }
    }

    /**
     * Items are flagged with b(true), at board level and inside each known group, and kept at
     * their index.
     */
    private static void deletePageGroups(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (PageGroupItem newItem : newBoard.ae()) {
            String clientUuid = newItem.t();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(pendingBoard.J(), clientUuid);
            int pgiIndex = pendingBoard.J().indexOf(pgi);
            if (pgi != null) {
                PageGroupItem.Builder itemBuilder = PageGroupItem.H().a(pgi);
                itemBuilder.b(true);
                pendingBoard.a(pgiIndex, itemBuilder.d());
            } else {
                log.error("offline delete page group with non-exiting clientUuid=" + clientUuid);
            }
        }

        for (BoardPageGroup group : newBoard.ai()) {
            BoardPageGroup pg = OfflineMerger.findByClientUuid(pendingBoard.N(), group.o());
            if (pg != null) {
                int idx = pendingBoard.N().indexOf(pg);
                for (PageGroupItem pi : group.j()) {
                    String clientUuid = pi.t();
                    PageGroupItem pgi = OfflineMerger.findByClientUuid(pg.j(), clientUuid);
                    int pgiIndex = pg.j().indexOf(pgi);
                    if (pgi != null) {
                        BoardPageGroup.Builder b = BoardPageGroup.E();
                        b.a(pg);
                        PageGroupItem.Builder builder = PageGroupItem.H().a(pgi);
                        builder.a(pg.a(pgiIndex));
                        builder.b(true);
                        b.a(pgiIndex, builder.d());
                        pg = b.d();

                        pendingBoard.a(idx, pg);
                    } else {
                        log.error("offline update page group with non-exiting clientUuid=" + clientUuid);
                    }
                }

                BoardPageGroup.Builder g = BoardPageGroup.E();
                g.a(pg);
                deletePageGroupChildren(group, g);
                pg = g.d();
                pendingBoard.a(idx, pg);
            }
        }
    }


    /**
     * Check if we have received duplicate data from server or not
     *
     * @return true if the builder still holds changes that the server data does not include
     */
    public static boolean diffUser(UserInfo structUser, UserInfo.Builder batchRec) {
        // Besides returning the answer, this prunes batchRec. Entries the server data already
        // covers are removed, so what remains is the set of local changes still outstanding.
        boolean result = true;
        boolean hasNew = false;

        StringBuffer message = new StringBuffer();
        if (batchRec.az()) {//this is full update
            // On a full update the answer depends only on bu() of the server user, and nothing is
            // pruned.
            hasNew = !structUser.bu();
        } else {
            //check user basic properties firstly
            if (diffUserFields(structUser, batchRec)) {
                hasNew = true;
            }

            for (UserBoard board : structUser.az()) {
                // for each of user boards
                long seq = board.G();
                UserBoard i = findBySequence(batchRec.Y(), seq);
                if (i == null) {
                    log.error("UserBoard not found, sequence=" + seq);
                    continue;
                }
                // A local board stays pending untouched only when its revision is above the
                // server's and the server's nested board is either absent or older.
                if (i.L() > board.L() && (!board.c() || i.d().aJ() > board.d().aJ())) {
                    message.append("UserBoard=" + seq + "(" + i.L() + ":" + board.L() + ")"
                            + ", board=(" + i.d().aJ() + ":"
                            + (board.c() ? board.d().aJ() : "null") + "), ");
                    continue;
                }
                boolean hasUpdates = false;
                // Otherwise the board is dropped only when u() and C() agree. These are the two
                // fields updateUserBoards applies locally, so a difference keeps the board
                // pending.
                if (i.u() != board.u()) hasUpdates = true;
                if (i.C() != board.C()) hasUpdates = true;
                // Removing by index keeps the remaining order, so later binary searches on
                // batchRec.Y() still work.
                if (!hasUpdates) batchRec.b(batchRec.Y().indexOf(i));
            }
            if (batchRec.Y().size() > 0) {
                message.append("size=" + batchRec.Y().size() + ", ");
                hasNew = true;
            }
            for (UserResource resource : structUser.aB()) {
                // for each of user resources
                long seq = resource.o();
                UserResource i = findBySequence(batchRec.ab(), seq);
                if (i == null) {
                    log.error("UserResource not found, sequence=" + seq);
                    continue;
                }
                // Dropped when the local revision is not above the server's. Example: local 4
                // against server 4 is dropped; local 5 against server 4 stays.
                if (i.t() <= resource.t()) {
                    int index = batchRec.ab().indexOf(i);
                    batchRec.c(index);
                } else {
                    message.append("UserResource=" + seq + "(" + i.t() + ":" + resource.t() + "), ");
                }
            }
            if (batchRec.ab().size() > 0) {
                message.append(", size=" + batchRec.ab().size() + ", ");
                hasNew = true;
            }
            for (UserTag tag : structUser.aD()) {
                // for each of user tags
                long seq = tag.l();
                UserTag i = findBySequence(batchRec.ad(), seq);
                if (i == null) {
                    log.error("UserTag not found, sequence=" + seq);
                    continue;
                }
                if (i.q() <= tag.q()) {
                    int index = batchRec.ad().indexOf(i);
                    batchRec.d(index);
                } else {
                    message.append("UserTag=" + seq + "(" + i.q() + ":" + tag.q() + "), ");
                }
            }
            if (batchRec.ad().size() > 0) {
                message.append(", size=" + batchRec.ad().size() + ", ");
                hasNew = true;
            }
            for (UserAgent agent : structUser.aE()) {
                // for each of user agents
                long seq = agent.f();
                UserAgent i = findBySequence(batchRec.ae(), seq);
                if (i == null) {
                    log.error("UserAgent not found, sequence=" + seq);
                    continue;
                }
                // Agents keep the same rule as boards but with no field comparison: anything not
                // strictly newer is dropped.
                if (i.k() > agent.k() && (!agent.c() || i.d().bq() > agent.d().bq())) {
                    message.append("UserAgent=" + seq + "(" + i.k() + ":" + agent.k() + ")"
                            + ", board=(" + i.d().bq() + ":"
                            + (agent.c() ? agent.d().bq() : "null") + "), ");
                    continue;
                }
                int index = batchRec.ae().indexOf(i);
                batchRec.f(index);
            }
            if (batchRec.ae().size() > 0) {
                message.append(", size=" + batchRec.ae().size() + ", ");
                hasNew = true;
            }
            for (UserGroup g : structUser.aT()) {
                // for each of user groups
                long seq = g.r();
                UserGroup i = findBySequence(batchRec.aj(), seq);
                if (i == null) {
                    log.error("UserGroup not found, sequence=" + seq);
                    continue;
                }
                if (i.w() <= g.w()) {
                    int index = batchRec.aj().indexOf(i);
                    batchRec.g(index);
                } else {
                    message.append("UserGroup=" + seq + "(" + i.w() + ":" + g.w() + "), ");
                }
            }
            if (batchRec.aj().size() > 0) {
                message.append(", size=" + batchRec.aj().size() + ", ");
                hasNew = true;
            }
            for (UserBoardCategory c : structUser.aV()) {
                // for each of user board categories
                long seq = c.g();
                UserBoardCategory i = findBySequence(batchRec.al(), seq);
                if (i == null) {
                    log.error("UserBoardCategory not found, sequence=" + seq);
                    continue;
                }
                if (i.l() <= c.l()) {
                    int index = batchRec.al().indexOf(i);
                    batchRec.h(index);
                } else {
                    message.append("UserBoardCategory=" + seq + "(" + i.l() + ":" + c.l() + "), ");
                }
            }
            if (batchRec.al().size() > 0) {
                message.append(", size=" + batchRec.al().size() + ", ");
                hasNew = true;
            }
            if (message.length() > 0) {
                log.debug("message: " + message.toString());
            }
        }
        result = hasNew;
        return result;
    }

    /*
     * Check if we need to add changed user field to update
     */
    private static boolean diffUserFields(UserInfo structUser, UserInfo.Builder batchRec) {
        // True if any scalar user field differs. When none differs, aB() clears the field copyUser
        // fills from bw(), the value mergeUser compares before copying scalar fields, so the
        // pruned delta no longer carries it.
        boolean result = true;
        boolean hasNew = false;

        StringBuffer message = new StringBuffer();

        // equalStrings treats null and "" as different, so a field that is unset on one side and
        // empty on the other counts as changed.
        if (!equalStrings(structUser.g(), batchRec.h())) {
            message.append("name=" + batchRec.h() + "(" + structUser.g() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.j(), batchRec.j())) {
            message.append("firstName=" + batchRec.j() + "(" + structUser.j() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.m(), batchRec.l())) {
            message.append("lastName=" + batchRec.l() + "(" + structUser.m() + "), ");
            hasNew = true;
        }
        if (structUser.p() != batchRec.n()) {
            message.append("type=" + batchRec.n() + "(" + structUser.p() + "), ");
            hasNew = true;
        }

        if (!equalStrings(structUser.r(), batchRec.p())) {
            message.append("phoneNumber=" + batchRec.p() + "(" + structUser.r() + "), ");
            hasNew = true;
        }

        if (structUser.u() != batchRec.r()) {
            message.append("online=" + batchRec.r() + "(" + structUser.u() + "), ");
            hasNew = true;
        }

        if (structUser.w() != batchRec.t()) {
            message.append("osType=" + batchRec.t() + "(" + structUser.w() + "), ");
            hasNew = true;
        }

        if (structUser.y() != batchRec.v()) {
            message.append("disabled=" + batchRec.v() + "(" + structUser.y() + "), ");
            hasNew = true;
        }

        if (!equalStrings(structUser.C(), batchRec.x())) {
            message.append("email=" + batchRec.x() + "(" + structUser.C() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.F(), batchRec.z())) {
            message.append("facebookId=" + batchRec.z() + "(" + structUser.F() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.I(), batchRec.B())) {
            message.append("uniqueId=" + batchRec.B() + "(" + structUser.I() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.L(), batchRec.D())) {
            message.append("appleDeviceToken=" + batchRec.D() + "(" + structUser.L() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.O(), batchRec.F())) {
            message.append("agentUserId=" + batchRec.F() + "(" + structUser.O() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.R(), batchRec.H())) {
            message.append("forceId=" + batchRec.H() + "(" + structUser.R() + "), ");
            hasNew = true;
        }
        if (structUser.ae() != batchRec.K()) {
            message.append("emailVerified=" + batchRec.K() + "(" + structUser.ae() + "), ");
            hasNew = true;
        }
        if (structUser.ba() != batchRec.ao()) {
            message.append("enableDigestEmails=" + batchRec.ao() + "(" + structUser.ba() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.bc(), batchRec.aq())) {
            message.append("timezone=" + batchRec.aq() + "(" + structUser.bc() + "), ");
            hasNew = true;
        }
        if (structUser.ag() != batchRec.M()) {
            message.append("picture=" + batchRec.M() + "(" + structUser.ag() + "), ");
            hasNew = true;
        }
        if (structUser.ai() != batchRec.O()) {
            message.append("picture2X=" + batchRec.O() + "(" + structUser.ai() + "), ");
            hasNew = true;
        }
        if (structUser.ak() != batchRec.Q()) {
            message.append("picture4X=" + batchRec.Q() + "(" + structUser.ak() + "), ");
            hasNew = true;
        }
        if (structUser.aK() != batchRec.ah()) {
            message.append("level=" + batchRec.ah() + "(" + structUser.aK() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.am(), batchRec.S())) {
            message.append("picturePath=" + batchRec.S() + "(" + structUser.am() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.ap(), batchRec.U())) {
            message.append("picture2XPath=" + batchRec.U() + "(" + structUser.ap() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.as(), batchRec.W())) {
            message.append("picture4XPath=" + batchRec.W() + "(" + structUser.as() + "), ");
            hasNew = true;
        }
        result = hasNew;
        if (!result) {
            batchRec.aB();
        } else {
            log.debug("message: " + message);
        }
        return result;
    }

    /**
     * Board counterpart of diffUser. It prunes batchRec down to what the server data lacks and
     * returns true if anything is left. Server entries that the batch no longer holds are added
     * back flagged deleted.
     */
    public static boolean diffBoard(BoardInfo structBoard, BoardInfo.Builder batchRec) {
        boolean result = false;
        boolean hasNew = true;
        if (batchRec.ae()) {
            //full update
            hasNew = !structBoard.aN();
            if (hasNew) {
                result = true;
            }
        } else {
            //check the basic board fields firstly
            if (diffBoardFields(structBoard, batchRec)) {
                result = true;
            }
            HashMap<String, BoardPage> map = OfflineMerger.toMapById(structBoard.Y());
            int pageIndex = batchRec.D();
            // Walks backwards so that removing index i does not shift entries still to be visited.
            // Example: a batch of 3 is visited at 2, 1, then 0.
            for (int i = pageIndex - 1; i >= 0; i--) {
                BoardPage page = batchRec.a(i);
                String uuid = page.aT();
                if (uuid != null && uuid.length() != 0) {
                    BoardPage p = map.get(uuid);
                    if (p != null) {
                        //check if this page is updated or not
                        BoardPage.Builder t = BoardPage.bf().a(page);
                        if (diffPage(p, t)) {
                            result = true;
                            batchRec.a(i, t.d());
                        } else {
                            batchRec.b(i);
                        }
                        // Matched server pages leave the map, so whatever remains afterwards
                        // exists on the server but not in the batch.
                        map.remove(uuid);
                    }
                }
            }
            for (String uuid : map.keySet()) {
                BoardPage h = map.get(uuid);
                // Each leftover server page not already flagged is added to the batch with
                // a(true), the same call deletePages uses to mark a delete.
                if (!h.ba()) {
                    BoardPage.Builder b = BoardPage.bf();
                    b.a(h);
                    b.a(true);
                    batchRec.a(b.d());
                }
            }
            if (batchRec.C().size() > 0) {
                result = true;
            }

            HashMap<String, BoardPageGroup> map2 = OfflineMerger.toMapById(structBoard.ai());
            pageIndex = batchRec.O();
            for (int i = pageIndex - 1; i >= 0; i--) {
                BoardPageGroup group = batchRec.g(i);
                String uuid = group.o();
                if (uuid != null && uuid.length() != 0) {
                    BoardPageGroup p = map2.get(uuid);
                    if (p != null) {
                        //check if this page group is updated or not
                        BoardPageGroup.Builder t = BoardPageGroup.E().a(group);
                        if (diffPageGroup(p, t)) {
                            result = true;
                            batchRec.a(i, t.d());
                        } else {
                            batchRec.h(i);
                        }
                        map2.remove(uuid);
                    }
                }
            }
            for (String uuid : map2.keySet()) {
                BoardPageGroup h = map2.get(uuid);
                // Leftover server groups are added flagged with b(true), the flag mergePageGroup
                // checks with x().
                if (!h.x()) {
                    BoardPageGroup.Builder b = BoardPageGroup.E();
                    b.a(h);
                    b.b(true);
                    batchRec.a(b.d());
                }
            }
            if (batchRec.N().size() > 0) {
                result = true;
            }

            for (FileInfo item : structBoard.aa()) {
                long seq = item.ah();
                FileInfo i = findBySequence(batchRec.F(), seq);
                if (i == null) {
                    log.error("BoardResource not found, sequence=" + seq);
                    continue;
                }
                // Resources, tags, users, sessions, view tokens and reference links are dropped
                // once the batch revision is not above the server's.
                if (i.am() <= item.am()) {
                    int index = batchRec.F().indexOf(i);
                    batchRec.c(index);
                }
            }
            if (batchRec.F().size() > 0) {
                result = true;
            }

            for (BoardTag item : structBoard.ac()) {
                long seq = item.l();
                BoardTag i = findBySequence(batchRec.H(), seq);
                if (i == null) {
                    log.error("BoardTag not found, sequence=" + seq);
                    continue;
                }
                if (i.q() <= item.q()) {
                    int index = batchRec.H().indexOf(i);
                    batchRec.d(index);
                }
            }
            if (batchRec.H().size() > 0) {
                result = true;
            }

            for (BoardUser item : structBoard.am()) {
                long seq = item.n();
                BoardUser i = findBySequence(batchRec.S(), seq);
                if (i == null) {
                    log.error("BoardUser not found, sequence=" + seq);
                    continue;
                }
                if (i.s() <= item.s()) {
                    int index = batchRec.S().indexOf(i);
                    batchRec.j(index);
                }
            }
            if (batchRec.S().size() > 0) {
                result = true;
            }

            for (BoardSession item : structBoard.ao()) {
                long seq = item.f();
                BoardSession i = findBySequence(batchRec.U(), seq);
                if (i == null) {
                    log.error("BoardSession not found, sequence=" + seq);
                    continue;
                }
                if (i.k() <= item.k()) {
                    int index = batchRec.U().indexOf(i);
                    batchRec.k(index);
                }
            }
            if (batchRec.U().size() > 0) {
                result = true;
            }

            for (ObjectFeed item : structBoard.au()) {
                long seq = item.n();
                int index = findFeedIndex(batchRec.ab(), seq);
                if (index == -1) {
                    log.debug("ObjectFeed not found, sequence=" + seq);
                    continue;
                }
                // A feed is pruned only when its batch revision is not above the server's and
                // feedChanged finds no difference. A newer batch revision always keeps it.
                if (batchRec.o(index).s() <= item.s()) {
                    ObjectFeed i = batchRec.o(index);
                    ObjectFeed.Builder b = ObjectFeed.z();
                    b.a(i);
                    if (feedChanged(item, b)) {
                        batchRec.a(index, i);
                    } else {
                        batchRec.p(index);
                    }
                }
            }
            if (batchRec.ab().size() > 0) {
                result = true;
            }

            for (PageGroupItem item : structBoard.ae()) {
                String uuid = item.t();
                PageGroupItem i = OfflineMerger.findByClientUuid(batchRec.J(), uuid);
                if (i == null) {
                    // A server item missing from the batch is added to it flagged deleted, unless
                    // the server already flags it.
                    if (!item.C()) {
                        //copy the item and mark delete
                        PageGroupItem.Builder uberMBuilder = PageGroupItem.H().a(item);
                        uberMBuilder.b(true);
                        batchRec.a(uberMBuilder.d());
                    }
                    continue;
                }
                // Pruned only when the revision is not newer and d() agrees as well.
                if (i.w() <= item.w() && equalStrings(i.d(), item.d())) {
                    int index = batchRec.J().indexOf(i);
                    batchRec.e(index);
                }
            }
            if (batchRec.J().size() > 0) {
                result = true;
            }

            for (BoardViewToken item : structBoard.ag()) {
                long seq = item.s();
                BoardViewToken i = OfflineMerger.findBySequence(batchRec.L(), seq);
                if (i == null) {
                    log.error("BoardViewToken not found, sequence=" + seq);
                    continue;
                }
                if (i.x() <= item.x()) {
                    int index = batchRec.L().indexOf(i);
                    batchRec.f(index);
                }
            }
            if (batchRec.L().size() > 0) {
                result = true;
            }

            for (Comment item : structBoard.aq()) {
                item.L();
                String uuid = item.N();
                Comment i = OfflineMerger.findByClientUuid(batchRec.W(), uuid);
                if (i == null) {
                    if (!item.S()) {
                        //copy the comment and mark delete
                        Comment.Builder uberMBuilder = Comment.X();
                        uberMBuilder.a(item);
                        uberMBuilder.a(true);
                        batchRec.a(uberMBuilder.d());
                    }
                    continue;
                }
                if (i.Q() <= item.Q() && i.l().equals(item.l()) && i.S() == item.S()) {
                    int index = batchRec.W().indexOf(i);
                    batchRec.l(index);
                }
            }
            if (batchRec.W().size() > 0) {
                result = true;
            }

            for (BoardReferenceLink item : structBoard.ak()) {
                long seq = item.f();
                BoardReferenceLink i = OfflineMerger.findBySequence(batchRec.Q(), seq);
                if (i == null) {
                    log.error("BoardReferenceLink not found, sequence=" + seq);
                    continue;
                }
                if (i.k() <= item.k()) {
                    int index = batchRec.Q().indexOf(i);
                    batchRec.i(index);
                }
            }
            if (batchRec.Q().size() > 0) {
                result = true;
            }

            //check this todo
            HashMap<String, BoardTodo> map3 = OfflineMerger.toMapById(structBoard.as());
            pageIndex = batchRec.Z();
            for (int i = pageIndex - 1; i >= 0; i--) {
                BoardTodo todo = batchRec.m(i);
                String uuid = todo.T();
                if (uuid != null && uuid.length() != 0) {
                    BoardTodo p = map3.get(uuid);
                    if (p != null) {
                        //check if this todo is updated or not
                        BoardTodo.Builder t = BoardTodo.af().a(todo);
                        if (diffTodo(p, t)) {
                            result = true;
                            batchRec.a(i, t.d());
                        } else {
                            batchRec.n(i);
                        }
                        map3.remove(uuid);
                    }
                }
            }
            for (String uuid : map3.keySet()) {
                BoardTodo h = map3.get(uuid);
                if (!h.aa()) {
                    BoardTodo.Builder b = BoardTodo.af();
                    b.a(h);
                    b.c(true);
                    batchRec.a(b.d());
                }
            }
            if (batchRec.Y().size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /*
     * Check if we need to add changed page group to update
     */
    private static boolean diffPageGroup(BoardPageGroup structPage, BoardPageGroup.Builder batchRec) {
        // Page group counterpart of diffBoard. It recurses into subgroups by client uuid and adds
        // server subgroups and items missing from the batch as deleted.
        boolean result = false;
        boolean hasNew = true;
        if (batchRec.x()) {
            //full update
            hasNew = !structPage.x();
            if (hasNew) {
                result = true;
            }
        } else {
            //check page group basic properties firstly
            if (diffPageGroupFields(structPage, batchRec)) {
                result = true;
            }

            HashMap<String, BoardPageGroup> map = OfflineMerger.toMapById(structPage.h());
            int pageIndex = batchRec.m();
            // Walks backwards so removals do not shift unvisited subgroups.
            for (int i = pageIndex - 1; i >= 0; i--) {
                BoardPageGroup group = batchRec.a(i);
                String uuid = group.o();
                if (uuid != null && uuid.length() != 0) {
                    BoardPageGroup p = map.get(uuid);
                    if (p != null) {
                        //check if this sub group is updated or not
                        BoardPageGroup.Builder t = BoardPageGroup.E().a(group);
                        if (diffPageGroup(p, t)) {
                            result = true;
                            batchRec.a(i, t.d());
                        } else {
                            batchRec.b(i);
                        }
                        map.remove(uuid);
                    }
                }
            }
            for (String uuid : map.keySet()) {
                BoardPageGroup h = map.get(uuid);
                if (!h.x()) {
                    BoardPageGroup.Builder b = BoardPageGroup.E();
                    b.a(h);
                    b.b(true);
                    batchRec.b(b.d());
                }
            }
            if (batchRec.l().size() > 0) {
                result = true;
            }

            for (PageGroupItem mi : structPage.j()) {
                String uuid = mi.t();
                PageGroupItem i = OfflineMerger.findByClientUuid(batchRec.n(), uuid);
                if (i == null) {
                    if (!mi.C()) {
                        //copy the item and mark delete
                        PageGroupItem.Builder uberMBuilder = PageGroupItem.H().a(mi);
                        uberMBuilder.b(true);
                        batchRec.a(uberMBuilder.d());
                    }
                    continue;
                }
                if (i.w() <= mi.w() && equalStrings(i.d(), mi.d())) {
                    int index = batchRec.n().indexOf(i);
                    batchRec.c(index);
                }
            }
            if (batchRec.n().size() > 0) {
                result = true;
            }
        }
        return result;
    }

    //Check if we need to add changed page group field to update
    private static boolean diffPageGroupFields(BoardPageGroup structPage, BoardPageGroup.Builder batchRec) {
        // Each field is checked for presence first; ^ is true when exactly one side has it set.
        // The value is compared only when both sides have it, and checking stops at the first
        // difference. When nothing differs, v() clears the field mergePageGroup compares before
        // copyPageGroup.
        boolean result = true;
        boolean hasNew = false;

        if (batchRec.f() ^ structPage.c()) {
            hasNew = true;
        } else if (batchRec.f() && !equalStrings(batchRec.g(), structPage.d())) {
            hasNew = true;
        } else if (batchRec.i() ^ structPage.f()) {
            hasNew = true;
        } else if (batchRec.i() && (batchRec.j() != structPage.g())) {
            hasNew = true;
        } else if (batchRec.w() ^ structPage.w()) {
            hasNew = true;
        } else if (batchRec.w() && (batchRec.x() != structPage.x())) {
            hasNew = true;
        } else if (batchRec.o() ^ structPage.l()) {
            hasNew = true;
        } else if (batchRec.o() && (batchRec.p() != structPage.m())) {
            hasNew = true;
        } else if (batchRec.A() ^ structPage.C()) {
            hasNew = true;
        } else if (batchRec.A() && (batchRec.B() != structPage.D())) {
            hasNew = true;
        }
        result = hasNew;
        if (!result) {
            batchRec.v();
        }
        return result;
    }

    private static boolean diffTodo(BoardTodo structPage, BoardTodo.Builder deltaRec) {
        boolean result = false;
        boolean hasNew = true;

        if (deltaRec.R()) {
            //full update
            hasNew = !structPage.aa();
            if (hasNew) {
                result = true;
            }
        } else {
            //check todo basic properties firstly
            if (diffTodoFields(structPage, deltaRec)) {
                result = true;
            }

            for (FileInfo item : structPage.J()) {
                long seq = item.ah();
                // findResourceIndex is a binary search, so deltaRec.F() must be ordered by
                // sequence.
                int i = findResourceIndex(deltaRec.F(), seq);
                if (i == -1) {
                    log.error("BoardResource not found, sequence=" + seq);
                    continue;
                }
                if (deltaRec.a(i).am() <= item.am()) {
                    deltaRec.b(i);
                }
            }
            if (deltaRec.F().size() > 0) {
                result = true;
            }

            for (TodoReminder r : structPage.O()) {
                TodoReminder lastRem = null;
                if (deltaRec.K() > 0) {
                    lastRem = deltaRec.f(deltaRec.K() - 1);
                }
                // Try to match with last reminder if it is synced sequence is 0 for all unsynced reminders
                TodoReminder i;
                if (r.l() > 0 && lastRem != null && lastRem.l() > 0) {
                    // Both old synced reminders should compare with seq
                    i = findBySequence(deltaRec.J(), r.l());
                } else {
                    // One of the reminders is not synced should compare with client uuid
                    i = OfflineMerger.findByClientUuid(deltaRec.J(), r.n());
                }

                if (i == null) {
                    if (!r.s()) {
                    }
                    continue;
                }
                // A reminder is pruned only when its revision is not newer and both s() and j()
                // agree.
                if (i.q() <= r.q() && i.s() == r.s() && i.j() == r.j()) {
                    int index = deltaRec.J().indexOf(i);
                    deltaRec.g(index);
                }
            }
            if (deltaRec.J().size() > 0) {
                result = true;
            }

            for (Comment c : structPage.K()) {
                Comment i;
                // Comments with a sequence above 0 are matched by sequence; the others, which are
                // not yet synced, are matched by client uuid.
                if (c.L() > 0) {
                    i = OfflineMerger.findBySequence(deltaRec.G(), c.L());
                } else {
                    i = OfflineMerger.findByClientUuid(deltaRec.G(), c.N());
                }
                if (i == null) {
                    if (!c.S()) {
                        //copy the comment and mark delete
                        Comment.Builder uberMBuilder = Comment.X().a(c);
                        uberMBuilder.a(true);
                        deltaRec.a(uberMBuilder.d());
                    }
                    continue;
                }
                if (i.Q() <= c.Q() && OfflineMerger.equalStrings(i.l(), c.l()) && i.S() == c.S()) {
                    int index = deltaRec.G().indexOf(i);
                    deltaRec.c(index);
                }
            }
            if (deltaRec.G().size() > 0) {
                result = true;
            }

            for (TodoAttachment c : structPage.M()) {
                TodoAttachment i;
                int count = deltaRec.I();
                TodoAttachment lastAtt = null;
                if (count > 0)
                    lastAtt = deltaRec.d(count - 1);

                // Try to match with last attachment if it is synced sequence is 0 for all unsynced attachments
                if (c.l() > 0 && lastAtt != null && lastAtt.l() > 0) {
                    // Two synced attachments should compare with seq
                    i = findBySequence(deltaRec.H(), c.l());
                } else {
                    // One of the attachments is not synced should compare with client uuid
                    i = OfflineMerger.findByClientUuid(deltaRec.H(), c.n());
                }

                if (i == null) {
                    if (!c.s()) {
                    }
                    continue;
                }
                // An attachment is pruned only when its revision is not newer and s() agrees.
                if (i.q() <= c.q() && i.s() == c.s()) {
                    int index = deltaRec.H().indexOf(i);
                    deltaRec.e(index);
                }
            }
            if (deltaRec.H().size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares three feed fields, presence first and then value, and returns true at the first
     * difference.
     */
    private static boolean feedChanged(ObjectFeed structFeed, ObjectFeed.Builder objectF) {
        boolean changed = false;

        if (objectF.f() ^ structFeed.k()) {
            changed = true;
        } else if (objectF.f() && (objectF.g() != structFeed.l())) {
            changed = true;
        } else if (objectF.h() ^ structFeed.m()) {
            changed = true;
        } else if (objectF.h() && (objectF.i() != structFeed.n())) {
            changed = true;
        } else if (objectF.k() ^ structFeed.x()) {
            changed = true;
        } else if (objectF.k() && (objectF.l() != structFeed.y())) {
            changed = true;
        }

        return changed;
    }

    //Check if we need to add changed todo field to update
    private static boolean diffTodoFields(BoardTodo structPage, BoardTodo.Builder objectF) {
        boolean result = true;
        boolean changed = false;

        if (objectF.g() ^ structPage.i()) {
            changed = true;
        } else if (objectF.g() && !OfflineMerger.equalStrings(objectF.h(), structPage.j())) {
            changed = true;
        } else if (objectF.j() ^ structPage.l()) {
            changed = true;
        } else if (objectF.j() && !OfflineMerger.equalStrings(objectF.k(), structPage.m())) {
            changed = true;
        } else if (objectF.m() ^ structPage.o()) {
            changed = true;
        } else if (objectF.m() && (objectF.n() != structPage.p())) {
            changed = true;
        } else if (objectF.C() ^ structPage.E()) {
            changed = true;
        } else if (objectF.C() && !OfflineMerger.equalStrings(objectF.D(), structPage.F())) {
            changed = true;
        } else if (objectF.z() ^ structPage.C()) {
            changed = true;
        } else if (objectF.z() && (objectF.A() != structPage.D())) {
            changed = true;
        } else if (objectF.L() ^ structPage.Q()) {
            changed = true;
        } else if (objectF.L() && (objectF.M() != structPage.R())) {
            changed = true;
        } else if (objectF.S() ^ structPage.ad()) {
            changed = true;
        } else if (objectF.S() && (objectF.T() != structPage.ae())) {
            changed = true;
        } else if (objectF.p() ^ structPage.q()) {
            changed = true;
        } else if (objectF.p() && (objectF.q() != structPage.r())) {
            changed = true;
        } else if (objectF.v() ^ structPage.u()) {
            changed = true;
        } else if (objectF.v() && (objectF.w() != structPage.v())) {
            changed = true;
        } else if (objectF.s() ^ structPage.s()) {
            changed = true;
        } else if (objectF.s()) {
            // Both nested parts are compared, presence first, then by their d() values.
            if (objectF.t().e() ^ structPage.t().e()) {
                changed = true;
            } else if (objectF.t().e() && !objectF.t().f().d().equals(structPage.t().f().d())) {
                changed = true;
            }

            if (objectF.t().c() ^ structPage.t().c()) {
                changed = true;
            } else if (objectF.t().c() && !objectF.t().d().d().equals(structPage.t().d().d())) {
                changed = true;
            }
        }

        result = changed;
        if (!result) {
            objectF.Q();
        }
        return result;
    }

    /**
     * The last five fields are compared by value only, without a presence check. When nothing
     * differs, ag() clears the field mergeBoard compares before copyBoard.
     */
    private static boolean diffBoardFields(BoardInfo structBoard, BoardInfo.Builder batchRec) {
        boolean result = false;
        boolean hasNew = false;

        if (batchRec.m() ^ structBoard.w()) {
            hasNew = true;
        } else if (batchRec.m() && !equalStrings(batchRec.n(), structBoard.x())) {
            hasNew = true;
        } else if (batchRec.p() ^ structBoard.z()) {
            hasNew = true;
        } else if (batchRec.p() && !equalStrings(batchRec.q(), structBoard.A())) {
            hasNew = true;
        } else if (batchRec.h() != structBoard.j()) {
            hasNew = true;
        } else if (batchRec.s() != structBoard.F()) {
            hasNew = true;
        } else if (batchRec.u() != structBoard.K()) {
            hasNew = true;
        } else if (batchRec.w() != structBoard.M()) {
            hasNew = true;
        } else if (batchRec.y() != structBoard.O()) {
            hasNew = true;
        }
        result = hasNew;
        if (!result) {
            batchRec.ag();
        }
        return result;
    }

    /**
     * Page counterpart of diffBoard. Elements are matched by client uuid through toMapByUuid;
     * comments with a sequence are matched by sequence, the others by client uuid.
     */
    private static boolean diffPage(BoardPage structPage, BoardPage.Builder deltaRec) {
        boolean result = false;
        boolean hasNew = true;

        if (deltaRec.ag()) {
            //full update
            hasNew = !structPage.ba();
            if (hasNew) {
                result = true;
            }
        } else {
            //check page basic properties firstly
            if (diffPageFields(structPage, deltaRec)) {
                result = true;
            }

            HashMap<String, PageElement> map = OfflineMerger.toMapByUuid(structPage.o());
            // Walks backwards so removals do not shift unvisited elements.
            for (int i = deltaRec.n() - 1; i >= 0; i--) {
                PageElement e = deltaRec.a(i);
                String uuid = e.y();
                if (uuid != null && uuid.length() != 0) {
                    PageElement p = map.get(uuid);
                    if (p != null) {
                        //check if this element is updated or not
                        PageElement.Builder t = PageElement.K().a(e);
                        if (diffPageElement(p, t)) {
                            deltaRec.a(i, t.d());
                        } else {
                            deltaRec.b(i);
                        }
                        map.remove(uuid);
                    }
                }
            }
            for (String uuid : map.keySet()) {
                PageElement h = map.get(uuid);
                if (!h.F()) {
                    PageElement.Builder b = PageElement.K();
                    b.a(h);
                    b.b(true);
                    deltaRec.a(b.d());
                }
            }
            if (deltaRec.m().size() > 0) {
                result = true;
            }

            for (FileInfo item : structPage.F()) {
                long seq = item.ah();
                int i = findResourceIndex(deltaRec.A(), seq);
                if (i == -1) {
                    log.error("BoardResource not found, sequence=" + seq);
                    continue;
                }
                if (deltaRec.c(i).am() <= item.am()) {
                    deltaRec.d(i);
                }
            }
            if (deltaRec.A().size() > 0) {
                result = true;
            }

            for (BoardTag item : structPage.L()) {
                long seq = item.l();
                BoardTag i = OfflineMerger.findBySequence(deltaRec.B(), seq);
                if (i == null) {
                    log.error("BoardTag not found, sequence=" + seq);
                    continue;
                }
                if (i.q() <= item.q()) {
                    int index = deltaRec.A().indexOf(i);
                    deltaRec.d(index);
                }
            }
            if (deltaRec.B().size() > 0) {
                result = true;
            }

            for (Comment c : structPage.aE()) {
                Comment i;
                if (c.L() > 0) {
                    i = OfflineMerger.findBySequence(deltaRec.Y(), c.L());
                } else {
                    i = OfflineMerger.findByClientUuid(deltaRec.Y(), c.N());
                }
                if (i == null) {
                    if (!c.S()) {
                        //copy the comment and mark delete
                        Comment.Builder uberMBuilder = Comment.X().a(c);
                        uberMBuilder.a(true);
                        deltaRec.a(uberMBuilder.d());
                    }
                    continue;
                }
                if (i.Q() <= c.Q() && equalStrings(i.l(), c.l()) && i.S() == c.S()) {
                    int index = deltaRec.Y().indexOf(i);
                    deltaRec.f(index);
                }
            }
            if (deltaRec.Y().size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /*
     * Check if we need to add changed page field to update
     */
    private static boolean diffPageFields(BoardPage structPage, BoardPage.Builder batchRec) {
        // Presence-then-value checks over the page fields, stopping at the first difference. When
        // nothing differs, af() clears the field mergePage compares before copyPage.
        boolean result = true;
        boolean hasNew = false;

        if (batchRec.j() ^ structPage.l()) {
            hasNew = true;
        } else if (batchRec.j() && (!equalStrings(batchRec.k(), structPage.m()))) {
            hasNew = true;
        } else if (batchRec.o() ^ structPage.q()) {
            hasNew = true;
        } else if (batchRec.o() && (!equalStrings(batchRec.p(), structPage.r()))) {
            hasNew = true;
        } else if (batchRec.r() ^ structPage.t()) {
            hasNew = true;
        } else if (batchRec.r() && (!equalStrings(batchRec.s(), structPage.u()))) {
            hasNew = true;
        } else if (batchRec.u() != structPage.x()) {
            hasNew = true;
        } else if (batchRec.w() ^ structPage.y()) {
            hasNew = true;
        } else if (batchRec.w() && (!equalStrings(batchRec.x(), structPage.z()))) {
            hasNew = true;
        } else if (batchRec.C() ^ structPage.M()) {
            hasNew = true;
        } else if (batchRec.C() && (!equalStrings(batchRec.D(), structPage.N()))) {
            hasNew = true;
        } else if (batchRec.aa() ^ structPage.aQ()) {
            hasNew = true;
        } else if (batchRec.aa() && (batchRec.ab() != structPage.aR())) {
            hasNew = true;
        } else if (batchRec.g() ^ structPage.i()) {
            hasNew = true;
        } else if (batchRec.g() && (!equalStrings(batchRec.h(), structPage.j()))) {
            hasNew = true;
        } else if (!equalStrings(batchRec.F(), structPage.Q())) {
            hasNew = true;
        } else if (batchRec.H() != structPage.T()) {
            hasNew = true;
        } else if (batchRec.J() != structPage.X()) {
            hasNew = true;
        } else if (batchRec.L() != structPage.Z()) {
            hasNew = true;
        } else if (batchRec.N() != structPage.ab()) {
            hasNew = true;
        } else if (batchRec.P() != structPage.aw()) {
            hasNew = true;
        } else if (batchRec.R() != structPage.ay()) {
            hasNew = true;

        } else if (batchRec.T() ^ structPage.az()) {
            hasNew = true;
        } else if (batchRec.T() && (!equalStrings(batchRec.U(), structPage.aA()))) {
            hasNew = true;

        } else if (batchRec.W() != structPage.aD()) {
            hasNew = true;
        }
        result = hasNew;
        if (!result) {
            batchRec.af();
        }
        return result;
    }

    /**
     * Element counterpart of diffPage. It compares the element fields and prunes tags whose batch
     * revision is not newer.
     */
    private static boolean diffPageElement(PageElement structPage, PageElement.Builder deltaRec) {
        boolean result = false;
        boolean hasNew = false;

        if (deltaRec.r()) {
            //full update
            hasNew = !structPage.F();
            if (hasNew) {
                result = true;
            }
        } else {
            //check element basic properties firstly
            if (diffPageElementFields(structPage, deltaRec)) {
                result = true;
            }

            for (BoardTag item : structPage.t()) {
                long seq = item.l();
                BoardTag i = OfflineMerger.findBySequence(deltaRec.l(), seq);
                if (i == null) {
                    log.error("BoardTag not found, sequence=" + seq);
                    continue;
                }
                if (i.q() <= item.q()) {
                    int index = deltaRec.l().indexOf(i);
                    deltaRec.a(index);
                }
            }
            if (deltaRec.l().size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /*
     * Check if we need to add changed element field to update
     */
    private static boolean diffPageElementFields(PageElement structPage,
                                                 PageElement.Builder batchRec) {
        // When nothing differs, q() clears the field mergePageElement compares before
        // copyPageElement.
        boolean result = true;
        boolean hasNew = false;

        if (batchRec.f() ^ structPage.c()) {
            hasNew = true;
        } else if (batchRec.f() && (!equalStrings(batchRec.g(), structPage.d()))) {
            hasNew = true;
        } else if (batchRec.i() != structPage.g()) {
            hasNew = true;
        }
        result = hasNew;
        if (!result) {
            batchRec.q();
        }
        return result;
    }

    /**
     * Both null gives true and exactly one null gives false; otherwise String.equals decides.
     * Example: equalStrings(null, "") is false.
     */
    static public boolean equalStrings(String aThis, String anotherThis) {
        return aThis == null && anotherThis == null || aThis != null && aThis.equals(anotherThis);
    }


    /**
     * Keys entries by their type 1 value; entries without one, or with an empty one, are left out.
     * When a uuid repeats, the later entry wins. A null list gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public static <T extends MessageLite> HashMap<String, T> toMapById(List<T> src) {

        int capacity = src != null ? src.size() : 1;
        HashMap<String, T> map = new HashMap<>(capacity);
        if (src != null) {
            for (int i = 0; i < src.size(); i++) {
                T t = src.get(i);
                Object obj = OfflineMerger.getFieldValue(t, 1);
                if (obj != null) { // getClientUuid
                    String uuid = (String) obj;
                    if (uuid != null && uuid.length() != 0) {
                        map.put(uuid, t);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Same as toMapById for page elements, reading y() directly, which is the type 1 field
     * getFieldValue reads for PageElement.
     */
    public static HashMap<String, PageElement> toMapByUuid(List<PageElement> src) {
        int capacity = src != null ? src.size() : 1;
        HashMap<String, PageElement> map = new HashMap<>(capacity);
        if (src != null) {
            for (int i = 0; i < src.size(); i++) {
                PageElement t = src.get(i);
                String uuid = t.y();
                if (uuid != null && uuid.length() != 0) {
                    map.put(uuid, t);
                }
            }
        }
        return map;
    }

    /**
     * Group counterpart of mergeUser. The group is replaced wholesale when a flag holds or f() is
     * empty. A full update is signalled by S() together with a revision base T() of 0; group
     * boards and group users absent from it are then marked deleted. Resources and tags are only
     * added or upgraded.
     */
    @SuppressWarnings("unchecked")
    public static void mergeGroup(GroupInfo dstGroup, GroupInfo.Builder group, GroupInfo.Builder updates) {
        if (group.t() || dstGroup.V() || StringUtils.isEmpty(group.f())) {
            group.clear();
            group.a(dstGroup);
            updates.a(dstGroup);
        } else { //apply all the changes
            boolean isFullUpdate = false;
            //check the revision base to determine if it is an update or full update.
            if (dstGroup.S() && dstGroup.T() == 0) {
                isFullUpdate = true;
                log.debug("MergeGroup, got full update, uid=" + dstGroup.d()
                        + ", existing revision=" + group.s() + ", new revision base="
                        + dstGroup.T() + ", new revision=" + dstGroup.R());
            } else {
                log.debug("MergeGroup, got update, uid=" + dstGroup.d()
                        + ", existing revision=" + group.s() + ", new revision base="
                        + dstGroup.T() + ", new revision=" + dstGroup.R());
            }

            if (dstGroup.Q()) {
                group.f(dstGroup.R());
            }

            if (dstGroup.aa()) {
                group.j(dstGroup.ab());
            }

            if (dstGroup.c()) {
                updates.a(dstGroup.d());
            }

            if (dstGroup.Q()) {
                updates.f(dstGroup.R());
            }

            if (dstGroup.aa()) {
                updates.j(dstGroup.ab());
            }

            if (dstGroup.Y()) {
                updates.i(group.w());
            }

            // Scalar fields are copied only when the incoming X() is strictly above the local u().
            if (dstGroup.X() > group.u()) {
                copyGroup(dstGroup, group);
                copyGroup(dstGroup, updates);
            }

            // apply the group boards
            Set<Long> updatedUserBoardsSet = null;
            if (isFullUpdate) {
                updatedUserBoardsSet = new HashSet<Long>();
            }
            for (GroupBoard board : dstGroup.I()) {
                long seq = board.f();
                if (updatedUserBoardsSet != null) {
                    updatedUserBoardsSet.add(seq);
                }
                // Binary search, so group.o() must stay ordered by sequence; new boards are
                // appended at its end.
                GroupBoard b = OfflineMerger.findBySequence(group.o(), seq);
                int index = group.o().indexOf(b);
                if (b != null && index >= 0) {
                    // Should be only the same or newer. Doesn't allowed to
                    // downgrade
                    if (b.k() < board.k() || b.d().aJ() < board.d().aJ()) {
                        log.debug("MergeGroup, group board updated, sequence=" + seq + ", id="
                                + (board.c() ? board.d().d() : null) + ", name="
                                + (board.c() ? board.d().x() : null));
                        // Save the changes in the current list
                        group.a(index, b.t().a(board));
                        updates.a(board);
                    }
                } else {
                    log.debug("MergeGroup, group board added, sequence=" + seq + ", id="
                            + (board.c() ? board.d().d() : null) + ", name="
                            + (board.c() ? board.d().x() : null));
                    // New board. Merge
                    group.a(board);
                    updates.a(board);
                }
            }
            if (updatedUserBoardsSet != null) {
                for (int index = 0; index < group.p(); index++) {
                    GroupBoard b = group.b(index);
                    long seq = b.f();
                    if (!updatedUserBoardsSet.contains(seq)) {
                        log.debug("MergeGroup, group board deleted, "
                                + " sequence=" + seq + ", name="
                                + (b.c() ? b.d().x() : null));
                        GroupBoard.Builder builder = GroupBoard.r();
                        builder.a(b);
                        builder.a(true);
                        GroupBoard deletedBoard = builder.d();
                        // Save the changes in the current list
                        group.a(index, deletedBoard);
                        updates.a(deletedBoard);
                    }
                }
            }

            // apply the group users
            Set<Long> updatedUserGroupsSet = null;
            if (isFullUpdate) {
                updatedUserGroupsSet = new HashSet<Long>();
            }

            for (GroupMember u : dstGroup.u()) {
                long seq = u.r();
                if (updatedUserGroupsSet != null) {
                    updatedUserGroupsSet.add(seq);
                }
                GroupMember a = OfflineMerger.findBySequence(group.l(), seq);
                int index = group.l().indexOf(a);
                if (a != null && index >= 0) {
                    // Group users are replaced only when the incoming revision w() is higher;
                    // there is no nested check.
                    if (a.w() < u.w()) {
                        updates.a(u);
                        GroupMember.Builder _GroupUserBuilder = a.F();
                        _GroupUserBuilder.a(u);
                        group.a(index, _GroupUserBuilder);
                    }
                } else {
                    // merge the group user
                    group.a(u);
                    updates.a(u);
                }
            }
            if (updatedUserGroupsSet != null) {
                for (int index = 0; index < group.m(); index++) {
                    GroupMember a = group.a(index);
                    long seq = a.r();
                    if (!updatedUserGroupsSet.contains(seq)) {
                        log.debug("MergeGroup, group user deleted, "
                                + " sequence=" + seq + ", name="
                                + (a.c() ? a.d().g() : null));
                        GroupMember.Builder builder = GroupMember.D();
                        builder.a(a);
                        builder.a(true);
                        GroupMember deletedAgent = builder.d();
                        // Save the changes in the current list
                        GroupMember orig = OfflineMerger.findBySequence(group.l(), seq);
                        int userIndex = group.l().indexOf(orig);
                        if (orig != null && userIndex >= 0) {
                            GroupMember.Builder _GroupUserBuilder = orig.F();
                            _GroupUserBuilder.a(deletedAgent);
                            group.a(userIndex, _GroupUserBuilder);
                        } else {
                            group.a(index, deletedAgent);
                        }

                        updates.a(deletedAgent);
                    }
                }
            }

            // apply the resources
            Vector<UserResource> resourcesAdded = new Vector<UserResource>();
            Vector<UserResource> resourcesUpdate = new Vector<UserResource>();
            Map<Integer, UserResource> resourcesRepaces = new HashMap<Integer, UserResource>();
            // Goes through mergeLiteLists, so group.q() and group.r() must be ordered by sequence.
            mergeLiteLists(dstGroup.O(), group.q(), resourcesAdded, resourcesUpdate, resourcesRepaces);
            group.a(resourcesAdded);
            for (Integer index : resourcesRepaces.keySet()) {
                UserResource ur = resourcesRepaces.get(index);
                group.a(index, ur);
            }
            updates.a(resourcesUpdate);

            // apply the tags
            Vector<UserTag> delta = new Vector<UserTag>();
            Vector<UserTag> update = new Vector<UserTag>();
            Map<Integer, UserTag> repaces = new HashMap<Integer, UserTag>();
            mergeLiteLists(dstGroup.P(), group.r(), delta, update, repaces);
            group.b(delta);
            for (Integer index : repaces.keySet()) {
                UserTag ur = repaces.get(index);
                group.a(index, ur);
            }
            updates.b(update);
        }
    }

    /**
     * Mirrors each listed group field, clearing those unset in the source; lists are left as they
     * are.
     */
    public static void copyGroup(GroupInfo structUser, GroupInfo.Builder dstUser) {
        if (structUser.f()) {
            dstUser.b(structUser.g());
        } else {
            dstUser.g();
        }

        if (structUser.i()) {
            dstUser.a(structUser.j());
        } else {
            dstUser.h();
        }

        if (structUser.o()) {
            dstUser.c(structUser.p());
        } else {
            dstUser.j();
        }

        if (structUser.s()) {
            dstUser.a(structUser.t());
        } else {
            dstUser.k();
        }

        if (structUser.w()) {
            dstUser.a(structUser.x());
        } else {
            dstUser.n();
        }

        if (structUser.W()) {
            dstUser.h(structUser.X());
        } else {
            dstUser.v();
        }

        if (structUser.m()) {
            dstUser.a(structUser.n());
        } else {
            dstUser.i();
        }
    }

    /**
     * Contacts are matched by user id (getFieldValue type 3) with a linear scan. The revision is
     * taken whenever present, before any contact is applied.
     */
    @SuppressWarnings("unchecked")
    public static void mergeContacts(ContactsInfo serverContacts, ContactsInfo.Builder localContacts, ContactsInfo.Builder updates) {
        //Check if this is a full update for contact
        boolean isFullUpdate = false;
        if (serverContacts.g() && serverContacts.h() == 0) {
            isFullUpdate = true;
            log.debug("MergeContacts, got full update,  existing revision=" + localContacts.i()
                    + ", new revision base=" + serverContacts.h() + ", new revision=" + serverContacts.f());
        } else {
            log.debug("MergeContacts, got update,  existing revision=" + localContacts.i()
                    + ", new revision base=" + serverContacts.h() + ", new revision=" + serverContacts.f());
        }

        //update revision
        if (serverContacts.e()) {
            localContacts.a(serverContacts.f());
            updates.a(serverContacts.f());
        }

        // ids of the contacts sent by the server on full update
        Set<String> deletedContactsSet = null;
        if (isFullUpdate) {
            deletedContactsSet = new HashSet<String>();
        }

        // When the update carries no contacts, the local list is left untouched, even on a full
        // update.
        if (serverContacts.d() > 0) {
            for (UserInfo newContact : serverContacts.c()) {
                String uniqueId = newContact.d();
                if (deletedContactsSet != null) {
                    deletedContactsSet.add(uniqueId);
                }
                // find out if this is a new contact or updated contact
                UserInfo orig = OfflineMerger.findByOtherUuid(localContacts.f(), uniqueId);
                int index = localContacts.f().indexOf(orig);
                if (orig != null && index >= 0) {
                    // Only online status changing is considered as valid update
                    if (orig.u() != newContact.u()) {
                        localContacts.a(index, orig.bC().a(newContact));
                        updates.a(newContact);
                    } else {
                        log.info("MergeContacts, contact skipped, id=" + uniqueId + ", online=" + newContact.u());
                    }
                } else {
                    // Merge this contact information to local contact list
                    localContacts.a(newContact);
                    updates.a(newContact);
                }
            }

            // On a full update the local list ends up as exactly the server list. Local contacts
            // absent from it are removed rather than flagged, and the in-place merges above are
            // overwritten by the replacement.
            if (isFullUpdate) {
                for (int index = 0; index < localContacts.g(); index++) {
                    UserInfo user = localContacts.a(index);
                    String uniqueId = user.d();
                    if (deletedContactsSet != null && deletedContactsSet.contains(uniqueId) && user.u()) {
                        UserInfo.Builder deletedContact = UserInfo.bB();
                        deletedContact.a(user);
                        deletedContact.a(false); // Reset online status
                        deletedContact.g(localContacts.i());
                        updates.a(deletedContact.d());
                    }
                }
                // Replace the local contacts with the server list
                localContacts.h();
                localContacts.a(serverContacts.c());
            }
        }
    }
}
