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
import com.belrazo.proto.BelrazoMessages.BoardMember;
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
import com.belrazo.proto.BelrazoMessages.BoardPageElement;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.PageGroupItem;
import com.belrazo.proto.BelrazoMessages.RequestItem;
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
    /**
     * Shared logger; unmatched items, stale revisions and unsupported request types are reported
     * here instead of being thrown, so one bad entry does not stop the rest of a merge or replay.
     */
    private static final Logger log = LoggerFactory.getLogger(OfflineMerger.class);

    /**
     * Merges the server user record into the local builder pendingUser and gathers in
     * pendingUserUpdate only the parts that changed. The first argument is the incoming data and
     * is an immutable message; both builders are changed in place. Scalars come first, then
     * profile fields, contacts and each child list, every list by its own rule.
     */
    public static void mergeUser(UserInfo user, UserInfo.Builder pendingUser,
            UserInfo.Builder pendingUserUpdate) {
        // Reset path: when either side is flagged deleted, or the local copy has no id or an empty
        // one, there is nothing to merge field by field, so the local builder is wiped and
        // refilled from the server record and the whole record is merged into the update as well.
        // Example: on a first sync the local builder has no id yet, hasId() is false, and this
        // branch copies everything.
        if (pendingUser.getIsDeleted() || user.getIsDeleted() || !pendingUser.hasId() || pendingUser.getId().length() == 0) {
            pendingUser.clear();
            pendingUser.mergeFrom(user);
            pendingUserUpdate.mergeFrom(user);
        } else { //apply all the changes
            boolean isBoardsFullUpdate = false;
            // Only a prevRevision that is present and equal to 0 marks a full update; then every
            // local board, agent and board ref the server did not list is flagged deleted further
            // down. A nonzero or missing prevRevision means a partial update in which unlisted
            // entries are simply left alone.
            if (user.hasPrevRevision()) {
                if (user.getPrevRevision() == 0) {
                    isBoardsFullUpdate = true;
                    log.debug("full update, user=" + user.getId() + ", existing_revision="
                            + pendingUser.getRevision() + ", new prev_revsion=" + user.getPrevRevision()
                            + ", new revision=" + user.getRevision());
                }
            }
            // Revision and expiry follow the server whenever it sends them, independently of the
            // updated-time check below, so the local revision advances even when no profile field
            // changed.
            if (user.hasRevision()) {
                pendingUser.setRevision(user.getRevision());
            }
            if (user.hasExpiryTime()) {
                pendingUser.setExpiryTime(user.getExpiryTime());
            }

            // The delta carries id, revision and expiry explicitly so a consumer can tell which
            // user and which revision it describes, even when nothing else changed.
            if (user.hasId()) {
                pendingUserUpdate.setId(user.getId());
            }

            if (user.hasRevision()) {
                pendingUserUpdate.setRevision(user.getRevision());
            }

            if (user.hasExpiryTime()) {
                pendingUserUpdate.setExpiryTime(user.getExpiryTime());
            }

            // The delta gets the created time already held in the local builder, not the server's
            // value, and only when the server record has the field set.
            if (user.hasCreatedTime()) {
                pendingUserUpdate.setCreatedTime(pendingUser.getCreatedTime());
            }

            // Profile fields are copied only when the server's updated time is strictly newer than
            // the local one. copyUser sets or clears every profile field, so a field absent from
            // the newer server record is removed locally too. Example: local 1000 and server 1000
            // leave the profile untouched; server 1001 overwrites it.
            if (user.getUpdatedTime() > pendingUser.getUpdatedTime()) {
                copyUser(user, pendingUser);
                copyUser(user, pendingUserUpdate);
            }

            // Contacts are taken as a whole list: a non-empty server list replaces the local one,
            // while an empty list keeps the local contacts as they are. The delta receives the
            // server list appended to whatever it already held.
            if (user.getContactsCount() > 0) {
                pendingUser.clearContacts().addAllContacts(user.getContactsList());
                pendingUserUpdate.addAllContacts(user.getContactsList());
            }

            // The set exists only on a full update; leaving it null is what switches off the
            // deletion pass after the loop, so its creation and the later null check must stay in
            // step.
            Set<Long> updatedUserBoardsSet = null;
            if (isBoardsFullUpdate) {
                updatedUserBoardsSet = new HashSet<Long>();
            }
            // apply user boards
            for (UserBoard board : user.getBoardsList()) {
                // Every incoming sequence is recorded before matching, including boards that turn
                // out to be unchanged, so a board the server sent at an old revision still counts
                // as present and is not flagged deleted.
                long seq = board.getSequence();
                if (updatedUserBoardsSet != null) {
                    updatedUserBoardsSet.add(seq);
                }
                // findBySequence is a binary search and needs the local boards sorted ascending by
                // sequence; it returns the element rather than its position, so indexOf supplies
                // the index that setBoards needs.
                UserBoard b = findBySequence(pendingUser.getBoardsList(), seq);
                int index = pendingUser.getBoardsList().indexOf(b);
                // A matched board is replaced when its own revision is higher or when the incoming
                // board carries a nested board of higher revision; an incoming entry without a
                // nested board can only win on its own revision. Example: local 4 with nested 10
                // against incoming 4 with nested 11 is replaced; incoming 4 with nested 10 is
                // ignored and stays out of the delta.
                if (b != null && index >= 0) {
                    // Should be only the same or newer. Doesn't allowed to
                    // downgrade
                    if (b.getRevision() < board.getRevision() || (board.hasBoard() && b.getBoard().getRevision() < board.getBoard().getRevision())) {
                        // Save the changes in the current list
                        UserBoard.Builder updatedBuilder = b.toBuilder().clear().mergeFrom(board);
                        // The builder was cleared before merging, so the stored board is exactly
                        // the incoming one; no field of the old local entry survives a
                        // replacement, and the delta gets that same incoming board.
                        pendingUser.setBoards(index, updatedBuilder);
                        pendingUserUpdate.addBoards(board);
                    }
                } else {
                    // merge the board information
                    pendingUser.addBoards(board);
                    // A sequence the local list does not hold is appended there and sent whole in
                    // the delta; such a board is compared against nothing, so it always reaches
                    // the delta.
                    pendingUserUpdate.addBoards(board);
                }
            }

            // Full-update deletion pass: any local board whose sequence the server did not send
            // stays at its index but is replaced by a copy flagged isDeleted, and that copy goes
            // into the delta. Example: local sequences {3, 5, 8} with server {3, 8} flag board 5
            // only. A board that was already flagged and is still absent is flagged and sent
            // again.
            if (updatedUserBoardsSet != null) {
                for (int index = 0; index < pendingUser.getBoardsCount(); index++) {
                    UserBoard b = pendingUser.getBoards(index);
                    long seq = b.getSequence();
                    if (!updatedUserBoardsSet.contains(seq)) {
                        log.debug("user board deleted, sequence=" + seq + ", name="
                                + (b.hasBoard() ? b.getBoard().getName() : null));
                        // Protobuf messages are immutable, so the flag is set on a fresh builder
                        // seeded with the stored board; the result is swapped in at the same
                        // index, leaving the sequence order unchanged.
                        UserBoard.Builder deletedBuilder = UserBoard.newBuilder();
                        deletedBuilder.mergeFrom(b);
                        deletedBuilder.setIsDeleted(true);
                        UserBoard deletedBoard = deletedBuilder.build();
                        // Save the changes in the current list
                        pendingUser.setBoards(index, deletedBoard);
                        // The delta receives the flagged copy, so a consumer sees the board as
                        // deleted rather than merely missing.
                        pendingUserUpdate.addBoards(deletedBoard);
                    }
                }
            }

            // Resources use the generic merge: mergeLiteLists leaves both lists untouched and
            // returns its result in three containers, delta for entries with no local match,
            // update for everything the delta should carry, and repaces for merged values keyed by
            // their local index.
            Vector<UserResource> delta;
            Vector<UserResource> update;
            Map<Integer, UserResource> repaces;
            // apply the resources
            delta = new Vector<UserResource>();
            update = new Vector<UserResource>();
            repaces = new HashMap<Integer, UserResource>();
            mergeLiteLists(user.getResourcesList(), pendingUser.getResourcesList(), delta, update, repaces);
            // New entries are appended first and replacements set afterwards; appending never
            // moves existing entries, so the indexes held in repaces stay valid. HashMap key order
            // does not matter because each key names a distinct index.
            pendingUser.addAllResources(delta);
            for (Integer index : repaces.keySet()) {
                UserResource ur = repaces.get(index);
                pendingUser.setResources(index, ur);
            }
            // Only new or newer resources reach the delta; entries whose revision did not rise are
            // left out.
            pendingUserUpdate.addAllResources(update);

            // apply the favorites and mentions: an entry replaces the one held under its sequence,
            // or is added; each goes on as a change
            for (com.belrazo.proto.BelrazoMessages.BoardMeta favorite : user.getFavoritesList()) {
                // Favorites have no revision check: an incoming entry replaces the local one
                // holding its sequence whatever either contains. The scan is linear, runs
                // backwards from the last entry and ends at -1 on a miss. Example: local sequences
                // [4, 9], incoming 9 stops at index 1 and replaces it, incoming 12 ends at -1 and
                // is appended.
                int at = pendingUser.getFavoritesCount() - 1;
                while (at >= 0 && pendingUser.getFavorites(at).getSequence() != favorite.getSequence()) at--;
                if (at < 0) pendingUser.addFavorites(favorite); else pendingUser.setFavorites(at, favorite);
            }
            // The delta gets every favorite the server sent, replaced, new or identical alike,
            // because no comparison is made.
            pendingUserUpdate.addAllFavorites(user.getFavoritesList());
            for (com.belrazo.proto.BelrazoMessages.ResourceInfo mention : user.getMentionsList()) {
                // Mentions follow the same backward scan by sequence and the same unconditional
                // replacement as favorites.
                int at = pendingUser.getMentionsCount() - 1;
                while (at >= 0 && pendingUser.getMentions(at).getSequence() != mention.getSequence()) at--;
                if (at < 0) pendingUser.addMentions(mention); else pendingUser.setMentions(at, mention);
            }
            pendingUserUpdate.addAllMentions(user.getMentionsList());

            // apply the tags
            Vector<UserTag> tagsAdded = new Vector<UserTag>();
            Vector<UserTag> tagsUpdate = new Vector<UserTag>();
            Map<Integer, UserTag> tagsRepaces = new HashMap<Integer, UserTag>();
            // Tags go through the same three-container merge as resources: appended first, then
            // replaced by index, then added to the delta.
            mergeLiteLists(user.getTagsList(), pendingUser.getTagsList(), tagsAdded, tagsUpdate, tagsRepaces);
            pendingUser.addAllTags(tagsAdded);
            for (Integer index : tagsRepaces.keySet()) {
                UserTag ut = tagsRepaces.get(index);
                pendingUser.setTags(index, ut);
            }
            pendingUserUpdate.addAllTags(tagsUpdate);

            // Agents repeat the board scheme: on a full update the sequences that arrived are
            // gathered so unlisted agents can be flagged deleted afterwards.
            Set<Long> updatedUserAgentsSet = null;
            if (isBoardsFullUpdate) {
                updatedUserAgentsSet = new HashSet<Long>();
            }
            // apply the user agents
            for (UserAgent agent : user.getAgentsList()) {
                long seq = agent.getSequence();
                if (updatedUserAgentsSet != null) {
                    updatedUserAgentsSet.add(seq);
                }
                // Binary search over the local agents, which must be sorted ascending by sequence;
                // indexOf then gives the position.
                UserAgent a = findBySequence(pendingUser.getAgentsList(), seq);
                int index = pendingUser.getAgentsList().indexOf(a);
                // A matched agent is replaced when its own revision rises or when the incoming
                // agent carries a user whose revision is higher than the local agent's user; equal
                // or lower revisions leave it alone and keep it out of the delta.
                if (a != null && index >= 0) {
                    // Should be only the same or newer. Doesn't allowed to
                    // downgrade
                    if (a.getRevision() < agent.getRevision() || (agent.hasUser() && a.getUser().getRevision() < agent.getUser().getRevision())) {
                        // Save the changes in the current list
                        UserAgent.Builder updatedBuilder = a.toBuilder().clear().mergeFrom(agent);
                        // As with boards, the cleared builder makes the stored agent identical to
                        // the incoming one, and the delta gets the incoming agent.
                        pendingUser.setAgents(index, updatedBuilder);
                        pendingUserUpdate.addAgents(agent);
                    }
                } else {
                    // merge the agents information
                    pendingUser.addAgents(agent);
                    // An unknown sequence is appended locally and sent whole in the delta without
                    // any revision check.
                    pendingUserUpdate.addAgents(agent);
                }
            }
            // Full-update deletion pass for agents, with the same rule as for boards: unlisted
            // agents are flagged isDeleted in place and the flagged copies reach the delta.
            if (updatedUserAgentsSet != null) {
                for (int index = 0; index < pendingUser.getAgentsCount(); index++) {
                    UserAgent a = pendingUser.getAgents(index);
                    long seq = a.getSequence();
                    if (!updatedUserAgentsSet.contains(seq)) {
                        log.debug("user agent deleted, sequence=" + seq + ", name="
                                + (a.hasUser() ? a.getUser().getName() : null));
                        UserAgent.Builder deletedBuilder = UserAgent.newBuilder();
                        deletedBuilder.mergeFrom(a);
                        deletedBuilder.setIsDeleted(true);
                        UserAgent deletedAgent = deletedBuilder.build();
                        // Save the changes in the current list
                        pendingUser.setAgents(index, deletedAgent);
                        // The flagged copy goes into the delta so the removal is visible to
                        // consumers.
                        pendingUserUpdate.addAgents(deletedAgent);
                    }
                }
            }

            // apply the user groups
            Vector<UserGroup> userGroupDetlas = new Vector<UserGroup>();
            Vector<UserGroup> userGroupsUpdates = new Vector<UserGroup>();
            Map<Integer, UserGroup> userGroupsRepaces = new HashMap<Integer, UserGroup>();
            // Groups, categories, access links and agent links are merged by revision through
            // mergeLiteLists only; unlike boards, agents and board refs they get no full-update
            // deletion pass, so entries the server omits stay locally.
            mergeLiteLists(user.getGroupsList(), pendingUser.getGroupsList(), userGroupDetlas, userGroupsUpdates,
                    userGroupsRepaces);
            pendingUser.addAllGroups(userGroupDetlas);
            for (Integer index : userGroupsRepaces.keySet()) {
                UserGroup ug = userGroupsRepaces.get(index);
                pendingUser.setGroups(index, ug);
            }
            pendingUserUpdate.addAllGroups(userGroupsUpdates);

            // apply the user categories
            Vector<UserBoardCategory> userBoardCategoriesDetlas = new Vector<UserBoardCategory>();
            Vector<UserBoardCategory> userBoardCategoriesUpdates = new Vector<UserBoardCategory>();
            Map<Integer, UserBoardCategory> userBoardCategoriesRepaces = new HashMap<Integer, UserBoardCategory>();
            // Categories follow the same pattern: new ones appended, newer ones merged at their
            // local index, both sent in the delta.
            mergeLiteLists(user.getUserBoardCategoryList(), pendingUser.getUserBoardCategoryList(), userBoardCategoriesDetlas,
                    userBoardCategoriesUpdates, userBoardCategoriesRepaces);
            pendingUser.addAllUserBoardCategory(userBoardCategoriesDetlas);
            for (Integer index : userBoardCategoriesRepaces.keySet()) {
                UserBoardCategory ubc = userBoardCategoriesRepaces.get(index);
                pendingUser.setUserBoardCategory(index, ubc);
            }
            pendingUserUpdate.addAllUserBoardCategory(userBoardCategoriesUpdates);

            // Board refs track arrived sequences on a full update, like boards and agents.
            Set<Long> updatedUserBoardRefsSet = null;
            if (isBoardsFullUpdate) {
                updatedUserBoardRefsSet = new HashSet<Long>();
            }

            // The whole board-ref block, deletion pass included, runs only when the server sent at
            // least one ref; a full update carrying no refs therefore keeps every local ref
            // unflagged.
            if (user.getBoardRefsCount() > 0) {
                for (UserBoardRef ref : user.getBoardRefsList()) {
                    long seq = ref.getSequence();
                    if (updatedUserBoardRefsSet != null) {
                        updatedUserBoardRefsSet.add(seq);
                    }
                    UserBoardRef ubc = findBySequence(pendingUser.getBoardRefsList(), seq);
                    int index = pendingUser.getBoardRefsList().indexOf(ubc);
                    // Board refs are compared on their own revision only; there is no nested
                    // object whose revision could win.
                    if (ubc != null && index >= 0) {
                        // Should be only the same or newer. Doesn't allowed to
                        // downgrade
                        if (ubc.getRevision() < ref.getRevision()) {
                            // Save the changes in the current list
                            UserBoardRef.Builder updatedBuilder = ubc.toBuilder().clear().mergeFrom(ref);
                            // The cleared builder makes the stored ref identical to the incoming
                            // one, which also goes into the delta.
                            pendingUser.setBoardRefs(index, updatedBuilder);
                            pendingUserUpdate.addBoardRefs(ref);
                        }
                    } else {
                        // merge the user board info
                        pendingUser.addBoardRefs(ref);
                        pendingUserUpdate.addBoardRefs(ref);
                    }
                }

                // Refs the server left out of a full update are flagged deleted in place and sent
                // in the delta, as for boards and agents but without a log line.
                if (updatedUserBoardRefsSet != null) {
                    for (int index = 0; index < pendingUser.getBoardRefsCount(); index++) {
                        UserBoardRef ubc = pendingUser.getBoardRefs(index);
                        if (!updatedUserBoardRefsSet.contains(ubc.getSequence())) {
                            UserBoardRef.Builder deletedBuilder = UserBoardRef.newBuilder();
                            deletedBuilder.mergeFrom(ubc);
                            deletedBuilder.setIsDeleted(true);
                            UserBoardRef deletedBoard = deletedBuilder.build();
                            // Save the changes in the current list
                            pendingUser.setBoardRefs(index, deletedBoard);
                            pendingUserUpdate.addBoardRefs(deletedBoard);
                        }
                    }
                }
            }

            // apply the board access links
            Vector<BoardAccessLink> baldelta = new Vector<BoardAccessLink>();
            Vector<BoardAccessLink> baludpdates = new Vector<BoardAccessLink>();
            Map<Integer, BoardAccessLink> balrepaces = new HashMap<Integer, BoardAccessLink>();
            // Access links: same three-container merge as resources, with no deletion pass.
            mergeLiteLists(user.getAccessLinksList(), pendingUser.getAccessLinksList(), baldelta, baludpdates, balrepaces);
            pendingUser.addAllAccessLinks(baldelta);
            for (Integer index : balrepaces.keySet()) {
                BoardAccessLink bal = balrepaces.get(index);
                pendingUser.setAccessLinks(index, bal);
            }
            pendingUserUpdate.addAllAccessLinks(baludpdates);

            // apply the user agent links
            Vector<UserAgentLink> ualdelta = new Vector<UserAgentLink>();
            Vector<UserAgentLink> ualudpdates = new Vector<UserAgentLink>();
            Map<Integer, UserAgentLink> ualrepaces = new HashMap<Integer, UserAgentLink>();
            // Agent links, the last list; same merge, and nothing after this point touches the
            // user.
            mergeLiteLists(user.getAgentLinksList(), pendingUser.getAgentLinksList(), ualdelta, ualudpdates, ualrepaces);
            pendingUser.addAllAgentLinks(ualdelta);
            for (Integer index : ualrepaces.keySet()) {
                UserAgentLink ual = ualrepaces.get(index);
                pendingUser.setAgentLinks(index, ual);
            }
            pendingUserUpdate.addAllAgentLinks(ualudpdates);

        }
    }

    /**
     * Copies the profile fields of structUser onto dstUser one by one: a field set in the source
     * overwrites the destination, an unset one is cleared there. That is what sets it apart from
     * protobuf mergeFrom, which would keep the old destination value. Id, revision, created time,
     * picture paths and all lists are outside this set and are handled by the callers.
     */
    public static void copyUser(UserInfo structUser, UserInfo.Builder dstUser) {
        if (structUser.hasName()) {
            dstUser.setName(structUser.getName());
        } else {
            dstUser.clearName();
        }

        if (structUser.hasFirstName()) {
            dstUser.setFirstName(structUser.getFirstName());
        } else {
            dstUser.clearFirstName();
        }

        if (structUser.hasLastName()) {
            dstUser.setLastName(structUser.getLastName());
        } else {
            dstUser.clearLastName();
        }

        if (structUser.hasType()) {
            dstUser.setType(structUser.getType());
        } else {
            dstUser.clearType();
        }

        if (structUser.hasPhoneNumber()) {
            dstUser.setPhoneNumber(structUser.getPhoneNumber());
        } else {
            dstUser.clearPhoneNumber();
        }

        if (structUser.hasOnline()) {
            dstUser.setOnline(structUser.getOnline());
        } else {
            dstUser.clearOnline();
        }

        if (structUser.hasOsType()) {
            dstUser.setOsType(structUser.getOsType());
        } else {
            dstUser.clearOsType();
        }

        if (structUser.hasDisabled()) {
            dstUser.setDisabled(structUser.getDisabled());
        } else {
            dstUser.clearDisabled();
        }

        if (structUser.hasEmail()) {
            dstUser.setEmail(structUser.getEmail());
        } else {
            dstUser.clearEmail();
        }

        if (structUser.hasFacebookId()) {
            dstUser.setFacebookId(structUser.getFacebookId());
        } else {
            dstUser.clearFacebookId();
        }

        if (structUser.hasUniqueId()) {
            dstUser.setUniqueId(structUser.getUniqueId());
        } else {
            dstUser.clearUniqueId();
        }

        if (structUser.hasAppleDeviceToken()) {
            dstUser.setAppleDeviceToken(structUser.getAppleDeviceToken());
        } else {
            dstUser.clearAppleDeviceToken();
        }

        if (structUser.hasAgentUserId()) {
            dstUser.setAgentUserId(structUser.getAgentUserId());
        } else {
            dstUser.clearAgentUserId();
        }

        if (structUser.hasForceId()) {
            dstUser.setForceId(structUser.getForceId());
        } else {
            dstUser.clearForceId();
        }

        if (structUser.hasEmailVerified()) {
            dstUser.setEmailVerified(structUser.getEmailVerified());
        } else {
            dstUser.clearEmailVerified();
        }

        if (structUser.hasEnableDigestEmails()) {
            dstUser.setEnableDigestEmails(structUser.getEnableDigestEmails());
        } else {
            dstUser.clearEnableDigestEmails();
        }

        if (structUser.hasTimezone()) {
            dstUser.setTimezone(structUser.getTimezone());
        } else {
            dstUser.clearTimezone();
        }

        // The picture fields here are the long-valued ones that updateProfilePictures resets to 0;
        // the matching path fields are not copied.
        if (structUser.hasPicture()) {
            dstUser.setPicture(structUser.getPicture());
        } else {
            dstUser.clearPicture();
        }

        if (structUser.hasPicture2X()) {
            dstUser.setPicture2X(structUser.getPicture2X());
        } else {
            dstUser.clearPicture2X();
        }

        if (structUser.hasPicture4X()) {
            dstUser.setPicture4X(structUser.getPicture4X());
        } else {
            dstUser.clearPicture4X();
        }

        if (structUser.hasLevel()) {
            dstUser.setLevel(structUser.getLevel());
        } else {
            dstUser.clearLevel();
        }

        // Updated time is copied as well, so after a copy both sides hold the same time and the
        // same server record will not trigger a second copy.
        if (structUser.hasUpdatedTime()) {
            dstUser.setUpdatedTime(structUser.getUpdatedTime());
        } else
            dstUser.clearUpdatedTime();

        if (structUser.hasPreferredZone()) {
            dstUser.setPreferredZone(structUser.getPreferredZone());
        } else {
            dstUser.clearPreferredZone();
        }
    }

    /**
     * Generic sequence-keyed list merge used throughout this class. dstList holds the incoming
     * items and srcList the local ones; neither list is changed. Results go into news (incoming
     * items with no local match), updates (everything a delta should contain) and repaces (local
     * index to merged item). srcList must be sorted ascending by sequence for the lookup, and both
     * element types must be among those getFieldValue handles.
     */
    public static <T1 extends GeneratedMessageLite, T2 extends GeneratedMessageLite> void mergeLiteLists(
            List<T1> dstList, List<T2> srcList, List<T1> news, List<T1> updates,
            Map<Integer, T1> repaces) {
        // Example: local [seq 1 rev 3, seq 4 rev 2] and incoming [seq 4 rev 5, seq 7 rev 1] give
        // repaces {1: merged seq 4}, news [seq 7] and updates [merged seq 4, seq 7]; local seq 1
        // is untouched because the incoming list does not mention it.
        for (int i = 0; i < dstList.size(); i++) {
            T1 desItem = dstList.get(i);
            // Slot 0 gives the sequence and slot 2 the revision; a type getFieldValue does not
            // handle yields null, read below as 0.
            Object obj0 = OfflineMerger.getFieldValue(desItem, 0);
            Object obj2 = OfflineMerger.getFieldValue(desItem, 2);

            long seq0 = (obj0 == null ? 0 : (Long) obj0);
            long seq2 = (obj2 == null ? 0 : (Long) obj2);
            //find by sequence
            T2 srcItem = OfflineMerger.findBySequence(srcList, seq0);
            // findBySequence returns the element only; indexOf, which compares messages by value,
            // supplies the index stored in repaces.
            int srcIndex = srcList.indexOf(srcItem);

            if (srcItem != null && srcIndex >= 0) {
                //check if this list item is updated or not
                obj2 = OfflineMerger.getFieldValue(srcItem, 2);
                long revision = (obj2 != null ? (Long) obj2 : 0);
                // Only a strictly higher incoming revision counts: equal revisions are treated as
                // duplicates and skipped, lower ones never downgrade the local item, and neither
                // case reaches updates. Example: local revision 5 with incoming 5 is skipped,
                // incoming 6 is merged.
                if (revision < seq2) {
                    // merge the new item over the existing one
                    GeneratedMessageLite.Builder mergedBuilder = srcItem.newBuilderForType();
                    mergedBuilder.mergeFrom(srcItem);
                    mergedBuilder.mergeFrom(desItem);
                    // The builder comes from the local item's type, so the unchecked cast to T1
                    // relies on local and incoming items sharing one message type, as every call
                    // in this class does.
                    T1 mergedItem = (T1) mergedBuilder.build();
                    updates.add(mergedItem);
                    repaces.put(srcIndex, mergedItem);
                }
            } else {
                // An unmatched item goes into news so the caller appends it locally, and into
                // updates so it also appears in the delta.
                news.add(desItem);
                updates.add(desItem);
            }
        }
    }

    /**
     * Same matching and revision rule as mergeLiteLists, but a newer item replaces the local one
     * instead of being merged into it: the result is built from the incoming item alone, so local
     * fields and repeated entries the incoming item lacks are dropped. mergeBoard uses it for
     * feeds and folders.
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
                    GeneratedMessageLite.Builder mergedBuilder = srcItem.newBuilderForType();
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
     * Copies the scalar board fields of structBoard onto dstBoard, setting each present field and
     * clearing each absent one so the destination mirrors the source. Id, revision, version and
     * every child list are left to mergeBoard.
     */
    public static void copyBoard(BoardInfo structBoard, BoardInfo.Builder dstBoard) {
        if (structBoard.hasName()) {
            dstBoard.setName(structBoard.getName());
        } else {
            dstBoard.clearName();
        }

        if (structBoard.hasDescription()) {
            dstBoard.setDescription(structBoard.getDescription());
        } else {
            dstBoard.clearDescription();
        }

        if (structBoard.hasLocked()) {
            dstBoard.setLocked(structBoard.getLocked());
        } else {
            dstBoard.clearLocked();
        }

        if (structBoard.hasTimestamp()) {
            dstBoard.setTimestamp(structBoard.getTimestamp());
        } else {
            dstBoard.clearTimestamp();
        }

        if (structBoard.hasKey()) {
            dstBoard.setKey(structBoard.getKey());
        } else {
            dstBoard.clearKey();
        }

        if (structBoard.hasThumbnailSequence()) {
            dstBoard.setThumbnailSequence(structBoard.getThumbnailSequence());
        } else {
            dstBoard.clearThumbnailSequence();
        }

        if (structBoard.hasStartTime()) {
            dstBoard.setStartTime(structBoard.getStartTime());
        } else {
            dstBoard.clearStartTime();
        }

        if (structBoard.hasEndTime()) {
            dstBoard.setEndTime(structBoard.getEndTime());
        } else {
            dstBoard.clearEndTime();
        }

        if (structBoard.hasPageViews()) {
            dstBoard.setPageViews(structBoard.getPageViews());
        } else {
            dstBoard.clearPageViews();
        }

        // Updated time is copied along, so after the copy the destination no longer looks older
        // than this source.
        if (structBoard.hasUpdatedTime()) {
            dstBoard.setUpdatedTime(structBoard.getUpdatedTime());
        } else {
            dstBoard.clearUpdatedTime();
        }

        if (structBoard.hasPinned()) {
            dstBoard.setPinned(structBoard.getPinned());
        } else {
            dstBoard.clearPinned();
        }

        if (structBoard.hasReadOnly()) {
            dstBoard.setReadOnly(structBoard.getReadOnly());
        } else {
            dstBoard.clearReadOnly();
        }

        if (structBoard.hasArchived()) {
            dstBoard.setArchived(structBoard.getArchived());
        } else {
            dstBoard.clearArchived();
        }

        if (structBoard.hasPageViews()) {
            dstBoard.setPageViews(structBoard.getPageViews());
        } else {
            dstBoard.clearPageViews();
        }
    }

    /**
     * Merges an incoming board into the local one: pendingBoard holds the incoming data and is an
     * immutable message, newBoard is the local builder updated in place, and pendingBoardUpdate
     * gathers the delta. The content merge runs only for a strictly newer revision; pages, to-dos
     * and page groups are merged recursively so the delta holds only the nested parts that
     * changed.
     */
    public static void mergeBoard(BoardInfo pendingBoard, BoardInfo.Builder newBoard,
            BoardInfo.Builder pendingBoardUpdate) {
        // Reset path: a deletion on either side or a local board without an id replaces the local
        // builder with the incoming board, and the whole incoming board is merged into the delta.
        if (newBoard.getIsDeleted() || pendingBoard.getIsDeleted() || !newBoard.hasId() || newBoard.getId().length() == 0) {
            newBoard.clear();
            newBoard.mergeFrom(pendingBoard);
            pendingBoardUpdate.mergeFrom(pendingBoard);
        } else {
            //check this board
            if (!pendingBoard.hasRevision()) {
                // An incoming board without a revision is treated as carrying no change: nothing
                // is applied and the delta stays empty.
                log.debug("no changes, board_id=" + pendingBoard.getId() + ", existing revision="
                        + newBoard.getRevision());
            } else {
                // These prevRevision checks only log. Unlike mergeUser and mergeGroup, a full
                // update here flags nothing as deleted: pages, to-dos and other entries the server
                // omits stay local.
                if (pendingBoard.hasPrevRevision()) {
                    if (pendingBoard.getPrevRevision() == 0) {
                        log.debug("got full update, board_id=" + pendingBoard.getId()
                                + ", existing revision=" + newBoard.getRevision() + ", pre revision="
                                + pendingBoard.getPrevRevision() + ", new revision=" + pendingBoard.getRevision());
                    } else if (pendingBoard.getPrevRevision() != newBoard.getRevision()) {
                        log.debug("got part update, board_id=" + pendingBoard.getId()
                                + ", existing revision=" + newBoard.getRevision() + ", pre revision="
                                + pendingBoard.getPrevRevision() + ", new revision=" + pendingBoard.getRevision());
                    }
                }

                // The content merge requires the incoming revision to be strictly greater than the
                // local one. Example: local 12 with incoming 12 is logged as an old or duplicate
                // update and nothing changes; incoming 13 merges.
                if (pendingBoard.getRevision() <= newBoard.getRevision()) {
                    log.debug("old or duplicate update, board_id=" + pendingBoard.getId()
                            + ", existing revision=" + newBoard.getRevision() + ", pre revision="
                            + pendingBoard.getPrevRevision() + ", new revision=" + pendingBoard.getRevision());
                } else {
                    // Id and client uuid identify the board in the delta even when no field
                    // changed.
                    pendingBoardUpdate.setId(pendingBoard.getId());
                    pendingBoardUpdate.setClientUuid(pendingBoard.getClientUuid());

                    // Revision and version move to the incoming values on both builders before any
                    // content is compared.
                    newBoard.setRevision(pendingBoard.getRevision());
                    newBoard.setVersion(pendingBoard.getVersion());
                    pendingBoardUpdate.setRevision(pendingBoard.getRevision());
                    pendingBoardUpdate.setVersion(pendingBoard.getVersion());

                    // Board scalar fields are copied only when the incoming updated time is
                    // strictly newer, to both the local builder and the delta.
                    if (pendingBoard.getUpdatedTime() > newBoard.getUpdatedTime()) {
                        copyBoard(pendingBoard, newBoard);
                        copyBoard(pendingBoard, pendingBoardUpdate);
                    }

                    // Pages: a new page is appended whole; a matched page with a higher revision
                    // is merged by mergePage into a copy of the local page while a separate
                    // builder collects that page's delta, so unchanged elements, resources and
                    // comments are not repeated in the board delta.
                    for (int i = 0; i < pendingBoard.getPagesList().size(); i++) {
                        BoardPage page = pendingBoard.getPagesList().get(i);
                        long seq = page.getSequence();
                        //find by sequence
                        BoardPage p = OfflineMerger.findBySequence(newBoard.getPagesList(), seq);
                        int index = newBoard.getPagesList().indexOf(p);

                        if (p != null && index >= 0) {
                            //check if this page is updated or not
                            long revision = p.getRevision();
                            long seq2 = page.getRevision();
                            if (revision < seq2) {
                                // pageBuilder starts as a copy of the local page and receives the
                                // full merge; deltaPageBuilder starts empty so that whatever
                                // mergePage writes into it is exactly the change.
                                BoardPage.Builder pageBuilder = BoardPage.newBuilder().mergeFrom(p);
                                BoardPage.Builder deltaPageBuilder = BoardPage.newBuilder();
                                mergePage(page, pageBuilder, deltaPageBuilder);
                                // Clearing a builder of the local page and merging the built copy
                                // yields the merged page exactly; the clear keeps nothing of the
                                // old page.
                                BoardPage.Builder clearedPageBuilder = (p.toBuilder()).clear();
                                BoardPage.Builder mergedPage = clearedPageBuilder.mergeFrom(pageBuilder
                                        .build());
                                newBoard.setPages(index, mergedPage);
                                // Only the page's delta goes into the board delta, not the whole
                                // merged page.
                                pendingBoardUpdate.addPages(deltaPageBuilder.build());
                            }
                        } else {
                            // Unknown pages are appended whole to both builders without any
                            // revision check.
                            newBoard.addPages(page);
                            pendingBoardUpdate.addPages(page);
                        }
                    }

                    // To-dos follow the page scheme, merged by mergeTodo with a copy for the full
                    // result and an empty builder for the delta.
                    for (int i = 0; i < pendingBoard.getTodosList().size(); i++) {
                        BoardTodo todo = pendingBoard.getTodosList().get(i);
                        long seq = todo.getSequence();
                        //find by sequence
                        BoardTodo t = OfflineMerger.findBySequence(newBoard.getTodosList(), seq);
                        int index = newBoard.getTodosList().indexOf(t);

                        if (t != null && index >= 0) {
                            //check if this todo is updated or not
                            long revision = t.getRevision();
                            long seq2 = todo.getRevision();
                            if (revision < seq2) {
                                BoardTodo.Builder todoBuilder = BoardTodo.newBuilder().mergeFrom(t);
                                BoardTodo.Builder deltaPageBuilder = BoardTodo.newBuilder();
                                mergeTodo(todo, todoBuilder, deltaPageBuilder);
                                BoardTodo.Builder clearedTodoBuilder = (t.toBuilder()).clear();
                                BoardTodo.Builder mergedPage = clearedTodoBuilder.mergeFrom(todoBuilder
                                        .build());
                                newBoard.setTodos(index, mergedPage);
                                pendingBoardUpdate.addTodos(deltaPageBuilder.build());
                            }
                        } else {
                            newBoard.addTodos(todo);
                            pendingBoardUpdate.addTodos(todo);
                        }
                    }

                    // Page groups follow the same scheme through mergePageGroup, which also
                    // recurses into child groups.
                    for (int i = 0; i < pendingBoard.getPageGroupsList().size(); i++) {
                        BoardPageGroup group = pendingBoard.getPageGroupsList().get(i);
                        //find by sequence
                        long seq = group.getSequence();
                        BoardPageGroup g = OfflineMerger.findBySequence(newBoard.getPageGroupsList(), seq);
                        int index = newBoard.getPageGroupsList().indexOf(g);

                        if (g != null && index >= 0) {
                            //check if this page group is updated or not
                            long revision = g.getRevision();
                            long seq2 = group.getRevision();
                            if (revision < seq2) {
                                BoardPageGroup.Builder exitingBuilder = BoardPageGroup.newBuilder().mergeFrom(g);
                                BoardPageGroup.Builder changesBuilder = BoardPageGroup.newBuilder();
                                mergePageGroup(group, exitingBuilder, changesBuilder);
                                BoardPageGroup.Builder clearedGroupBuilder = g.toBuilder().clear();
                                BoardPageGroup.Builder mergedPageGroup = clearedGroupBuilder.mergeFrom(
                                        exitingBuilder.build());
                                newBoard.setPageGroups(index, mergedPageGroup);
                                pendingBoardUpdate.addPageGroups(changesBuilder.build());
                            }
                        } else {
                            newBoard.addPageGroups(group);
                            pendingBoardUpdate.addPageGroups(group);
                        }
                    }

                    // Files and the lists after them use mergeLiteLists: new entries appended,
                    // newer ones merged at their index, both sent in the delta; entries without a
                    // higher revision are skipped.
                    Vector<FileInfo> delta;
                    Vector<FileInfo> update;
                    Map<Integer, FileInfo> repaces;
                    delta = new Vector<FileInfo>();
                    update = new Vector<FileInfo>();
                    repaces = new HashMap<Integer, FileInfo>();
                    mergeLiteLists(pendingBoard.getFilesList(), newBoard.getFilesList(), delta, update, repaces);
                    // Appending before setting keeps the replacement indexes valid, since appended
                    // entries land after all existing ones.
                    newBoard.addAllFiles(delta);
                    for (Integer index : repaces.keySet()) {
                        FileInfo ur = repaces.get(index);
                        newBoard.setFiles(index, ur);
                    }
                    pendingBoardUpdate.addAllFiles(update);

                    // apply the tags
                    Vector<BoardTag> tagsAdded = new Vector<BoardTag>();
                    Vector<BoardTag> tagsUpdate = new Vector<BoardTag>();
                    Map<Integer, BoardTag> tagsRepaces = new HashMap<Integer, BoardTag>();
                    // Board tags: same three-container merge.
                    mergeLiteLists(pendingBoard.getBoardTagsList(), newBoard.getBoardTagsList(), tagsAdded, tagsUpdate,
                            tagsRepaces);
                    newBoard.addAllBoardTags(tagsAdded);
                    for (Integer index : tagsRepaces.keySet()) {
                        BoardTag ut = tagsRepaces.get(index);
                        newBoard.setBoardTags(index, ut);
                    }
                    pendingBoardUpdate.addAllBoardTags(tagsUpdate);

                    // apply the board users
                    Vector<BoardUser> delta4 = new Vector<BoardUser>();
                    Vector<BoardUser> update4 = new Vector<BoardUser>();
                    Map<Integer, BoardUser> repaces4 = new HashMap<Integer, BoardUser>();
                    // Board users: same merge keyed on each user's sequence and revision.
                    mergeLiteLists(pendingBoard.getBoardUsersList(), newBoard.getBoardUsersList(), delta4, update4, repaces4);
                    newBoard.addAllBoardUsers(delta4);
                    for (Integer index : repaces4.keySet()) {
                        BoardUser ur = repaces4.get(index);
                        newBoard.setBoardUsers(index, ur);
                    }
                    pendingBoardUpdate.addAllBoardUsers(update4);

                    // apply the board members
                    Vector<BoardMember> deltaMembers = new Vector<BoardMember>();
                    Vector<BoardMember> updateMembers = new Vector<BoardMember>();
                    Map<Integer, BoardMember> repacesMembers = new HashMap<Integer, BoardMember>();
                    // Members go through the same merge, but getFieldValue reads their version in
                    // the revision slot, so a member is merged only when its version rises.
                    mergeLiteLists(pendingBoard.getMembersList(), newBoard.getMembersList(), deltaMembers, updateMembers, repacesMembers);
                    newBoard.addAllMembers(deltaMembers);
                    for (Integer index : repacesMembers.keySet()) {
                        newBoard.setMembers(index, repacesMembers.get(index));
                    }
                    pendingBoardUpdate.addAllMembers(updateMembers);

                    // apply the board sessions
                    Vector<BoardSession> delta5 = new Vector<BoardSession>();
                    Vector<BoardSession> update5 = new Vector<BoardSession>();
                    Map<Integer, BoardSession> repaces5 = new HashMap<Integer, BoardSession>();
                    // Board sessions: same three-container merge.
                    mergeLiteLists(pendingBoard.getBoardSessionsList(), newBoard.getBoardSessionsList(), delta5, update5, repaces5);
                    newBoard.addAllBoardSessions(delta5);
                    for (Integer index : repaces5.keySet()) {
                        BoardSession ur = repaces5.get(index);
                        newBoard.setBoardSessions(index, ur);
                    }
                    pendingBoardUpdate.addAllBoardSessions(update5);

                    // apply the object feeds
                    Vector<ObjectFeed> delta6 = new Vector<ObjectFeed>();
                    Vector<ObjectFeed> update6 = new Vector<ObjectFeed>();
                    Map<Integer, ObjectFeed> repaces6 = new HashMap<Integer, ObjectFeed>();
                    // Feeds use the patch variant: a newer feed replaces the local feed whole
                    // instead of having its repeated fields appended to the local ones.
                    mergeLiteListsPatch(pendingBoard.getFeedsList(), newBoard.getFeedsList(), delta6, update6, repaces6);
                    newBoard.addAllFeeds(delta6);
                    for (Integer index : repaces6.keySet()) {
                        ObjectFeed ur = repaces6.get(index);
                        newBoard.setFeeds(index, ur);
                    }
                    pendingBoardUpdate.addAllFeeds(update6);

                    // apply the page group items
                    Vector<PageGroupItem> delta7 = new Vector<PageGroupItem>();
                    Vector<PageGroupItem> update7 = new Vector<PageGroupItem>();
                    Map<Integer, PageGroupItem> repaces7 = new HashMap<Integer, PageGroupItem>();
                    mergeLiteLists(pendingBoard.getPageGroupItemsList(), newBoard.getPageGroupItemsList(), delta7, update7, repaces7);
                    newBoard.addAllPageGroupItems(delta7);
                    for (Integer index : repaces7.keySet()) {
                        PageGroupItem ur = repaces7.get(index);
                        newBoard.setPageGroupItems(index, ur);
                    }
                    pendingBoardUpdate.addAllPageGroupItems(update7);

                    // apply the folders: a newer folder replaces the local one whole, with the
                    // files and folders it holds
                    Vector<BoardPageGroup> delta11 = new Vector<BoardPageGroup>();
                    Vector<BoardPageGroup> update11 = new Vector<BoardPageGroup>();
                    Map<Integer, BoardPageGroup> repaces11 = new HashMap<Integer, BoardPageGroup>();
                    // The patch variant is what makes the replacement whole; mergeLiteLists would
                    // concatenate the folder's nested lists with the local ones.
                    mergeLiteListsPatch(pendingBoard.getFoldersList(), newBoard.getFoldersList(), delta11, update11, repaces11);
                    newBoard.addAllFolders(delta11);
                    for (Integer index : repaces11.keySet()) {
                        newBoard.setFolders(index, repaces11.get(index));
                    }
                    pendingBoardUpdate.addAllFolders(update11);

                    // apply the board view tokens
                    Vector<BoardViewToken> delta8 = new Vector<BoardViewToken>();
                    Vector<BoardViewToken> update8 = new Vector<BoardViewToken>();
                    Map<Integer, BoardViewToken> repaces8 = new HashMap<Integer, BoardViewToken>();
                    // View tokens: same three-container merge.
                    mergeLiteLists(pendingBoard.getViewTokensList(), newBoard.getViewTokensList(), delta8, update8, repaces8);
                    newBoard.addAllViewTokens(delta8);
                    for (Integer index : repaces8.keySet()) {
                        BoardViewToken ur = repaces8.get(index);
                        newBoard.setViewTokens(index, ur);
                    }
                    pendingBoardUpdate.addAllViewTokens(update8);

                    // apply the comments on board
                    Vector<Comment> delta9 = new Vector<Comment>();
                    Vector<Comment> update9 = new Vector<Comment>();
                    Map<Integer, Comment> repaces9 = new HashMap<Integer, Comment>();
                    // Board comments: same merge by sequence and revision.
                    mergeLiteLists(pendingBoard.getCommentsList(), newBoard.getCommentsList(), delta9, update9, repaces9);
                    newBoard.addAllComments(delta9);
                    for (Integer index : repaces9.keySet()) {
                        Comment ur = repaces9.get(index);
                        newBoard.setComments(index, ur);
                    }
                    pendingBoardUpdate.addAllComments(update9);

                    Vector<BoardReferenceLink> delta10 = new Vector<BoardReferenceLink>();
                    Vector<BoardReferenceLink> update10 = new Vector<BoardReferenceLink>();
                    Map<Integer, BoardReferenceLink> repaces10 = new HashMap<Integer, BoardReferenceLink>();
                    // Reference links, the last list: same merge.
                    mergeLiteLists(pendingBoard.getReferenceLinksList(), newBoard.getReferenceLinksList(), delta10, update10, repaces10);
                    newBoard.addAllReferenceLinks(delta10);
                    for (Integer index : repaces10.keySet()) {
                        BoardReferenceLink ur = repaces10.get(index);
                        newBoard.setReferenceLinks(index, ur);
                    }
                    pendingBoardUpdate.addAllReferenceLinks(update10);
                }
            }
        }
    }

    /**
     * Merges an incoming page group into merged, a copy of the local group, and writes the delta
     * into changes, which starts empty. mergeBoard and this method itself call it, each time only
     * after finding that the incoming revision is higher than the local one.
     */
    private static void mergePageGroup(BoardPageGroup group, BoardPageGroup.Builder merged,
            BoardPageGroup.Builder changes) {

        // Reset: a deletion on either side, or a local group whose sequence is 0, makes the
        // incoming group replace the copy entirely and become the whole delta.
        if (merged.getDeleted() || group.getDeleted() || merged.getSequence() == 0) {
            merged.clear();
            merged.mergeFrom(group);
            changes.mergeFrom(group);
        } else {
            // The delta always carries sequence, client uuid, revision and id so the receiver can
            // locate the group whatever else changed; merged takes the new revision and id too.
            changes.setSequence(group.getSequence());
            changes.setClientUuid(group.getClientUuid());
            merged.setRevision(group.getRevision());
            merged.setId(group.getId());
            changes.setRevision(group.getRevision());
            changes.setId(group.getId());

            // Scalar fields are copied only for a strictly newer updated time.
            if (group.getUpdatedTime() > merged.getUpdatedTime()) {
                copyPageGroup(group, merged);
                copyPageGroup(group, changes);
            }

            // Child groups are merged by sequence the same way mergeBoard merges top-level groups,
            // one recursion level per nesting level; depth is limited only by the data.
            for (int i = 0; i < group.getChildrenList().size(); i++) {
                BoardPageGroup subGroup = group.getChildrenList().get(i);
                long seq = subGroup.getSequence();
                //find by sequence
                BoardPageGroup g = OfflineMerger.findBySequence(merged.getChildrenList(), seq);
                int index = merged.getChildrenList().indexOf(g);

                if (g != null && index >= 0) {
                    //check if this sub group is updated or not
                    long revision = g.getRevision();
                    long seq2 = subGroup.getRevision();
                    if (revision < seq2) {
                        // A working copy for the full merge and an empty builder for the child's
                        // delta, as in mergeBoard.
                        BoardPageGroup.Builder exitingBuilder = BoardPageGroup.newBuilder().mergeFrom(g);
                        BoardPageGroup.Builder changesBuilder = BoardPageGroup.newBuilder();
                        mergePageGroup(subGroup, exitingBuilder, changesBuilder);
                        BoardPageGroup.Builder clearedGroupBuilder = g.toBuilder().clear();
                        BoardPageGroup.Builder mergedPageGroup = clearedGroupBuilder.mergeFrom(
                                exitingBuilder.build());
                        merged.setChildren(index, mergedPageGroup);
                        changes.addChildren(changesBuilder.build());
                    }
                } else {
                    merged.addChildren(subGroup);
                    changes.addChildren(subGroup);
                }
            }

            // apply subgroup items
            Vector<PageGroupItem> delta = new Vector<PageGroupItem>();
            Vector<PageGroupItem> update = new Vector<PageGroupItem>();
            Map<Integer, PageGroupItem> repaces = new HashMap<Integer, PageGroupItem>();
            // Items use mergeLiteLists: new ones appended, newer ones merged at their index, both
            // sent in the delta.
            mergeLiteLists(group.getItemsList(), merged.getItemsList(), delta, update, repaces);
            merged.addAllItems(delta);
            for (Integer index : repaces.keySet()) {
                PageGroupItem ur = repaces.get(index);
                merged.setItems(index, ur);
            }
            changes.addAllItems(update);
        }
    }

    /**
     * Copies client uuid, name, hidden flag, sequence, revision, updated time, deleted flag, order
     * and id, setting present fields and clearing absent ones; children and items are left to
     * mergePageGroup.
     */
    private static void copyPageGroup(BoardPageGroup structBoard, BoardPageGroup.Builder dstBoard) {
        if (structBoard.hasClientUuid()) {
            dstBoard.setClientUuid(structBoard.getClientUuid());
        } else {
            dstBoard.clearClientUuid();
        }

        if (structBoard.hasName()) {
            dstBoard.setName(structBoard.getName());
        } else {
            dstBoard.clearName();
        }

        if (structBoard.hasHidden()) {
            dstBoard.setHidden(structBoard.getHidden());
        } else {
            dstBoard.clearHidden();
        }

        if (structBoard.hasSequence()) {
            dstBoard.setSequence(structBoard.getSequence());
        } else {
            dstBoard.clearSequence();
        }

        if (structBoard.hasRevision()) {
            dstBoard.setRevision(structBoard.getRevision());
        } else {
            dstBoard.clearRevision();
        }

        if (structBoard.hasUpdatedTime()) {
            dstBoard.setUpdatedTime(structBoard.getUpdatedTime());
        } else {
            dstBoard.clearUpdatedTime();
        }

        if (structBoard.hasDeleted()) {
            dstBoard.setDeleted(structBoard.getDeleted());
        } else {
            dstBoard.clearDeleted();
        }

        if (structBoard.hasOrder()) {
            dstBoard.setOrder(structBoard.getOrder());
        } else {
            dstBoard.clearOrder();
        }

        if (structBoard.hasId()) {
            dstBoard.setId(structBoard.getId());
        } else {
            dstBoard.clearId();
        }
    }

    /**
     * Merges an incoming to-do into merged, a copy of the local one, and writes the delta into
     * changes; mergeBoard calls it only when the incoming revision is higher.
     */
    private static void mergeTodo(BoardTodo todo, BoardTodo.Builder merged,
            BoardTodo.Builder changes) {

        // Reset: a deletion on either side or a local to-do with sequence 0 makes the incoming
        // to-do replace the copy and become the whole delta.
        if (merged.getIsDeleted() || todo.getIsDeleted() || (merged.getSequence() == 0)) {
            merged.clear();
            merged.mergeFrom(todo);
            changes.mergeFrom(todo);
        } else {
            // The delta always carries sequence and client uuid, and both builders take revision
            // and created time, so the receiver can place the change.
            changes.setSequence(todo.getSequence());
            changes.setClientUuid(todo.getClientUuid());
            merged.setRevision(todo.getRevision());
            // Created time follows the incoming to-do even when its updated time is not newer.
            merged.setCreatedTime(todo.getCreatedTime());
            changes.setRevision(todo.getRevision());
            changes.setCreatedTime(todo.getCreatedTime());

            // Scalar fields are copied only for a strictly newer updated time.
            if (todo.getUpdatedTime() > merged.getUpdatedTime()) {
                copyTodo(todo, merged);
                copyTodo(todo, changes);
            }

            // apply file attachments item
            Vector<FileInfo> delta4 = new Vector<FileInfo>();
            Vector<FileInfo> update4 = new Vector<FileInfo>();
            Map<Integer, FileInfo> repaces4 = new HashMap<Integer, FileInfo>();
            // File resources, attachments, comments and reminders below each go through
            // mergeLiteLists: new entries appended, newer ones merged at their index, both sent in
            // the delta.
            mergeLiteLists(todo.getResourcesList(), merged.getResourcesList(), delta4, update4, repaces4);
            merged.addAllResources(delta4);
            for (Integer index : repaces4.keySet()) {
                FileInfo ur = repaces4.get(index);
                merged.setResources(index, ur);
            }
            changes.addAllResources(update4);

            // apply attachments item
            Vector<TodoAttachment> delta2 = new Vector<TodoAttachment>();
            Vector<TodoAttachment> update2 = new Vector<TodoAttachment>();
            Map<Integer, TodoAttachment> repaces2 = new HashMap<Integer, TodoAttachment>();
            // Attachments: same merge by sequence and revision.
            mergeLiteLists(todo.getAttachmentsList(), merged.getAttachmentsList(), delta2, update2, repaces2);
            merged.addAllAttachments(delta2);
            for (Integer index : repaces2.keySet()) {
                TodoAttachment ur = repaces2.get(index);
                merged.setAttachments(index, ur);
            }
            changes.addAllAttachments(update2);

            // apply comments item
            Vector<Comment> delta3 = new Vector<Comment>();
            Vector<Comment> update3 = new Vector<Comment>();
            Map<Integer, Comment> repaces3 = new HashMap<Integer, Comment>();
            // Comments: same merge.
            mergeLiteLists(todo.getCommentsList(), merged.getCommentsList(), delta3, update3, repaces3);
            merged.addAllComments(delta3);
            for (Integer index : repaces3.keySet()) {
                Comment ur = repaces3.get(index);
                merged.setComments(index, ur);
            }
            changes.addAllComments(update3);

            // apply reminder items
            Vector<TodoReminder> delta = new Vector<TodoReminder>();
            Vector<TodoReminder> update = new Vector<TodoReminder>();
            Map<Integer, TodoReminder> repaces = new HashMap<Integer, TodoReminder>();
            // Reminders: same merge.
            mergeLiteLists(todo.getRemindersList(), merged.getRemindersList(), delta, update, repaces);
            merged.addAllReminders(delta);
            for (Integer index : repaces.keySet()) {
                TodoReminder ur = repaces.get(index);
                merged.setReminders(index, ur);
            }
            changes.addAllReminders(update);

            // the server's references (the files and pages attached) are the to-do's whole list
            if (todo.getReferencesCount() > 0) {
                // An empty incoming reference list leaves the local references in place; a
                // non-empty one replaces them all, and the delta gets the full list.
                merged.clearReferences().addAllReferences(todo.getReferencesList());
                changes.addAllReferences(todo.getReferencesList());
            }
        }
    }

    /**
     * Copies the scalar to-do fields, setting present fields and clearing absent ones; resources,
     * attachments, comments, reminders and references are left to mergeTodo.
     */
    private static void copyTodo(BoardTodo structBoard, BoardTodo.Builder dstBoard) {
        if (structBoard.hasClientUuid()) {
            dstBoard.setClientUuid(structBoard.getClientUuid());
        } else {
            dstBoard.clearClientUuid();
        }

        if (structBoard.hasName()) {
            dstBoard.setName(structBoard.getName());
        } else {
            dstBoard.clearName();
        }

        if (structBoard.hasIsHidden()) {
            dstBoard.setIsHidden(structBoard.getIsHidden());
        } else {
            dstBoard.clearIsHidden();
        }

        if (structBoard.hasAssignee()) {
            dstBoard.setAssignee(structBoard.getAssignee());
        } else {
            dstBoard.clearAssignee();
        }

        if (structBoard.hasDueDate()) {
            dstBoard.setDueDate(structBoard.getDueDate());
        } else {
            dstBoard.clearDueDate();
        }

        if (structBoard.hasIsCompleted()) {
            dstBoard.setIsCompleted(structBoard.getIsCompleted());
        } else {
            dstBoard.clearIsCompleted();
        }

        if (structBoard.hasFlagged()) {
            dstBoard.setFlagged(structBoard.getFlagged());
        } else {
            dstBoard.clearFlagged();
        }

        if (structBoard.hasRank()) {
            dstBoard.setRank(structBoard.getRank());
        } else {
            dstBoard.clearRank();
        }

        if (structBoard.hasNote()) {
            dstBoard.setNote(structBoard.getNote());
        } else {
            dstBoard.clearNote();
        }

        if (structBoard.hasTimestamp()) {
            dstBoard.setTimestamp(structBoard.getTimestamp());
        } else {
            dstBoard.clearTimestamp();
        }

        if (structBoard.hasOwnerId()) {
            dstBoard.setOwnerId(structBoard.getOwnerId());
        } else {
            dstBoard.clearOwnerId();
        }

        if (structBoard.hasCreatedTime()) {
            dstBoard.setCreatedTime(structBoard.getCreatedTime());
        } else {
            dstBoard.clearCreatedTime();
        }

        if (structBoard.hasAssigneeId()) {
            dstBoard.setAssigneeId(structBoard.getAssigneeId());
        } else {
            dstBoard.clearAssigneeId();
        }

        if (structBoard.hasUpdatedTime()) {
            dstBoard.setUpdatedTime(structBoard.getUpdatedTime());
        } else {
            dstBoard.clearUpdatedTime();
        }

        if (structBoard.hasModified()) {
            dstBoard.setModified(structBoard.getModified());
        } else {
            dstBoard.clearModified();
        }
    }

    /**
     * Copies the scalar page fields, setting present ones and clearing absent ones. Sequence,
     * revision, page id, elements, resources, tags and comments are not copied; mergePage handles
     * them.
     */
    public static void copyPage(BoardPage structPage, BoardPage.Builder dstPage) {
        if (structPage.hasClientUuid()) {
            dstPage.setClientUuid(structPage.getClientUuid());
        } else {
            dstPage.clearClientUuid();
        }

        if (structPage.hasName()) {
            dstPage.setName(structPage.getName());
        } else {
            dstPage.clearName();
        }

        if (structPage.hasSize()) {
            dstPage.setSize(structPage.getSize());
        } else {
            dstPage.clearSize();
        }

        if (structPage.hasVector()) {
            dstPage.setVector(structPage.getVector());
        } else {
            dstPage.clearVector();
        }

        if (structPage.hasBackground()) {
            dstPage.setBackground(structPage.getBackground());
        } else {
            dstPage.clearBackground();
        }

        if (structPage.hasThumbnail()) {
            dstPage.setThumbnail(structPage.getThumbnail());
        } else {
            dstPage.clearThumbnail();
        }

        if (structPage.hasThumbnailId()) {
            dstPage.setThumbnailId(structPage.getThumbnailId());
        } else {
            dstPage.clearThumbnailId();
        }

        if (structPage.hasVectorId()) {
            dstPage.setVectorId(structPage.getVectorId());
        } else {
            dstPage.clearVectorId();
        }

        if (structPage.hasOriginal()) {
            dstPage.setOriginal(structPage.getOriginal());
        } else {
            dstPage.clearOriginal();
        }

        if (structPage.hasPageGroupUuid()) {
            dstPage.setPageGroupUuid(structPage.getPageGroupUuid());
        } else {
            dstPage.clearPageGroupUuid();
        }

        if (structPage.hasLabel()) {
            dstPage.setLabel(structPage.getLabel());
        } else {
            dstPage.clearLabel();
        }

        if (structPage.hasPageType()) {
            dstPage.setPageType(structPage.getPageType());
        } else {
            dstPage.clearPageType();
        }

        if (structPage.hasBackgroundId()) {
            dstPage.setBackgroundId(structPage.getBackgroundId());
        } else {
            dstPage.clearBackgroundId();
        }

        if (structPage.hasOriginalId()) {
            dstPage.setOriginalId(structPage.getOriginalId());
        } else {
            dstPage.clearOriginalId();
        }

        if (structPage.hasLength()) {
            dstPage.setLength(structPage.getLength());
        } else {
            dstPage.clearLength();
        }

        if (structPage.hasWidth()) {
            dstPage.setWidth(structPage.getWidth());
        } else {
            dstPage.clearWidth();
        }

        if (structPage.hasHeight()) {
            dstPage.setHeight(structPage.getHeight());
        } else {
            dstPage.clearHeight();
        }

        if (structPage.hasScale()) {
            dstPage.setScale(structPage.getScale());
        } else {
            dstPage.clearScale();
        }

        if (structPage.hasRotation()) {
            dstPage.setRotation(structPage.getRotation());
        } else {
            dstPage.clearRotation();
        }

        if (structPage.hasUpdatedTime()) {
            dstPage.setUpdatedTime(structPage.getUpdatedTime());
        } else {
            dstPage.clearUpdatedTime();
        }
    }

    /**
     * Merges an incoming page into merged, a copy of the local page, and writes the delta into
     * changes; mergeBoard calls it only when the incoming revision is higher.
     */
    public static void mergePage(BoardPage page, BoardPage.Builder merged,
            BoardPage.Builder changes) {
        // Reset: a deletion on either side or a local page with sequence 0 makes the incoming page
        // replace the copy and become the whole delta.
        if (merged.getIsDeleted() || page.getIsDeleted() || (merged.getSequence() == 0)) {
            merged.clear();
            merged.mergeFrom(page);
            changes.mergeFrom(page);
        } else {
            // The delta always carries sequence, client uuid, revision and page id; merged takes
            // revision and page id too.
            changes.setSequence(page.getSequence());
            changes.setClientUuid(page.getClientUuid());
            merged.setRevision(page.getRevision());
            merged.setPageId(page.getPageId());
            changes.setRevision(page.getRevision());
            changes.setPageId(page.getPageId());

            // Scalar fields are copied only for a strictly newer updated time.
            if (page.getUpdatedTime() > merged.getUpdatedTime()) {
                copyPage(page, merged);
                copyPage(page, changes);
            }

            // Elements are matched by sequence and merged through mergePageElement when their
            // revision rises, using a copy of the local element and an empty delta builder;
            // unknown elements are appended whole to both.
            for (int i = 0; i < page.getElementsList().size(); i++) {
                BoardPageElement pageElement = page.getElementsList().get(i);
                long seq = pageElement.getSequence();
                //find by sequence
                BoardPageElement e = OfflineMerger.findBySequence(merged.getElementsList(), seq);
                int index = merged.getElementsList().indexOf(e);

                if (e != null && index >= 0) {
                    //check if this element is updated or not
                    long revision = e.getRevision();
                    long seq2 = pageElement.getRevision();
                    if (revision < seq2) {
                        // The copy receives the merged element and the empty builder collects the
                        // element's delta.
                        BoardPageElement.Builder elementBuilder = BoardPageElement.newBuilder().mergeFrom(e);
                        BoardPageElement.Builder deltaElementBuilder = BoardPageElement.newBuilder();
                        mergePageElement(pageElement, elementBuilder, deltaElementBuilder);
                        BoardPageElement.Builder clearedElementBuilder = (e.toBuilder()).clear();
                        BoardPageElement.Builder mergedElement = clearedElementBuilder
                                .mergeFrom(elementBuilder.build());
                        merged.setElements(index, mergedElement);
                        // Only the element's delta goes into the page delta.
                        changes.addElements(deltaElementBuilder.build());
                    }
                } else {
                    merged.addElements(pageElement);
                    changes.addElements(pageElement);
                }
            }

            // apply file attachments item
            Vector<FileInfo> delta4 = new Vector<FileInfo>();
            Vector<FileInfo> update4 = new Vector<FileInfo>();
            Map<Integer, FileInfo> repaces4 = new HashMap<Integer, FileInfo>();
            // File resources: three-container merge by sequence and revision.
            mergeLiteLists(page.getResourcesList(), merged.getResourcesList(), delta4, update4, repaces4);
            merged.addAllResources(delta4);
            for (Integer index : repaces4.keySet()) {
                FileInfo ur = repaces4.get(index);
                merged.setResources(index, ur);
            }
            changes.addAllResources(update4);

            // apply the tags
            Vector<BoardTag> tagsAdded = new Vector<BoardTag>();
            Vector<BoardTag> tagsUpdate = new Vector<BoardTag>();
            Map<Integer, BoardTag> tagsRepaces = new HashMap<Integer, BoardTag>();
            // Page tags: same merge.
            mergeLiteLists(page.getBoardTagsList(), merged.getBoardTagsList(), tagsAdded, tagsUpdate, tagsRepaces);
            merged.addAllBoardTags(tagsAdded);
            for (Integer index : tagsRepaces.keySet()) {
                BoardTag ut = tagsRepaces.get(index);
                merged.setBoardTags(index, ut);
            }
            changes.addAllBoardTags(tagsUpdate);

            // apply comments item
            Vector<Comment> delta = new Vector<Comment>();
            Vector<Comment> update = new Vector<Comment>();
            Map<Integer, Comment> repaces = new HashMap<Integer, Comment>();
            // Page comments: same merge.
            mergeLiteLists(page.getCommentsList(), merged.getCommentsList(), delta, update, repaces);
            merged.addAllComments(delta);
            for (Integer index : repaces.keySet()) {
                Comment ur = repaces.get(index);
                merged.setComments(index, ur);
            }
            changes.addAllComments(update);
        }
    }

    /**
     * Copies client uuid, text, created time, completion flag and updated time, setting present
     * fields and clearing absent ones; tags are left to mergePageElement.
     */
    public static void copyPageElement(BoardPageElement elem, BoardPageElement.Builder dstElem) {
        if (elem.hasClientUuid()) {
            dstElem.setClientUuid(elem.getClientUuid());
        } else {
            dstElem.clearClientUuid();
        }

        if (elem.hasElementText()) {
            dstElem.setElementText(elem.getElementText());
        } else {
            dstElem.clearElementText();
        }

        if (elem.hasCreatedTime()) {
            dstElem.setCreatedTime(elem.getCreatedTime());
        } else {
            dstElem.clearCreatedTime();
        }

        if (elem.hasComplete()) {
            dstElem.setComplete(elem.getComplete());
        } else {
            dstElem.clearComplete();
        }

        if (elem.hasUpdatedTime()) {
            dstElem.setUpdatedTime(elem.getUpdatedTime());
        } else {
            dstElem.clearUpdatedTime();
        }
    }

    /**
     * Merges an incoming page element into merged, a copy of the local element, and writes the
     * delta into changes; mergePage calls it only when the incoming revision is higher.
     */
    public static void mergePageElement(BoardPageElement elem, BoardPageElement.Builder merged,
            BoardPageElement.Builder changes) {
        // Reset: a deletion on either side or a local element with sequence 0 replaces the copy
        // with the incoming element and makes it the whole delta.
        if (merged.getIsDeleted() || elem.getIsDeleted() || (merged.getSequence() == 0)) {
            merged.clear();
            merged.mergeFrom(elem);
            changes.mergeFrom(elem);
        } else {
            // The delta always carries sequence, client uuid, revision and id; merged takes
            // revision and id as well.
            changes.setSequence(elem.getSequence());
            changes.setClientUuid(elem.getClientUuid());
            merged.setRevision(elem.getRevision());
            merged.setId(elem.getId());
            changes.setRevision(elem.getRevision());
            changes.setId(elem.getId());

            if (elem.getUpdatedTime() > merged.getUpdatedTime()) {
                copyPageElement(elem, merged);
                copyPageElement(elem, changes);
            }

            // apply the tags
            Vector<BoardTag> tagsAdded = new Vector<BoardTag>();
            Vector<BoardTag> tagsUpdate = new Vector<BoardTag>();
            Map<Integer, BoardTag> tagsRepaces = new HashMap<Integer, BoardTag>();
            // Element tags: three-container merge by sequence and revision.
            mergeLiteLists(elem.getBoardTagsList(), merged.getBoardTagsList(), tagsAdded, tagsUpdate, tagsRepaces);
            merged.addAllBoardTags(tagsAdded);
            for (Integer index : tagsRepaces.keySet()) {
                BoardTag ut = tagsRepaces.get(index);
                merged.setBoardTags(index, ut);
            }
            changes.addAllBoardTags(tagsUpdate);

        }
    }

    // type: 0 = sequence, 1 = client uuid, 2 = revision, 3 = user id
    private static Object getFieldValue(Object source, int type) {
        // Reads one key field from any of the message types used in list merges, so the generic
        // helpers work without a common interface. A null source, an unlisted class, or a slot the
        // class does not supply yields null, which callers read as 0 for sequence and revision or
        // as no match for uuids. Sequences and revisions come back boxed and callers cast them to
        // Long.
        Object end = null;

        if (source != null) {
            // A slot number other than 0 to 3 is logged as an error and yields null.
            if ((type == 0) || (type == 1) || (type == 3) || (type == 2)) {
                if (source instanceof UserBoard) {
                    UserBoard t = (UserBoard) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof UserResource) {
                    UserResource t = (UserResource) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof ObjectFeed) {
                    ObjectFeed t = (ObjectFeed) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof UserTag) {
                    UserTag t = (UserTag) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof UserAgent) {
                    UserAgent t = (UserAgent) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof UserGroup) {
                    UserGroup t = (UserGroup) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof UserBoardCategory) {
                    UserBoardCategory t = (UserBoardCategory) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof UserBoard) {
                    UserBoard t = (UserBoard) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof FileInfo) {
                    FileInfo t = (FileInfo) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof BoardTag) {
                    BoardTag t = (BoardTag) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof BoardUser) {
                    BoardUser t = (BoardUser) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof BoardMember) {
                    // For BoardMember the revision slot reads its version, so mergeLiteLists
                    // compares members by version.
                    BoardMember t = (BoardMember) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getVersion();
                } else if (source instanceof BoardSession) {
                    BoardSession t = (BoardSession) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof BoardViewToken) {
                    BoardViewToken t = (BoardViewToken) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof Comment) {
                    Comment t = (Comment) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof TodoReminder) {
                    TodoReminder t = (TodoReminder) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof TodoAttachment) {
                    TodoAttachment t = (TodoAttachment) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof FileInfo) {
                    FileInfo t = (FileInfo) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof GroupBoard) {
                    GroupBoard t = (GroupBoard) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof GroupMember) {
                    GroupMember t = (GroupMember) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof UserBoardRef) {
                    UserBoardRef t = (UserBoardRef) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof UserResource) {
                    UserResource t = (UserResource) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof BoardPage) {
                    BoardPage t = (BoardPage) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof PageGroupItem) {
                    PageGroupItem t = (PageGroupItem) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof BoardTodo) {
                    BoardTodo t = (BoardTodo) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof BoardPageGroup) {
                    BoardPageGroup t = (BoardPageGroup) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof BoardPageElement) {
                    BoardPageElement t = (BoardPageElement) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof BoardReferenceLink) {
                    BoardReferenceLink t = (BoardReferenceLink) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof BoardAccessLink) {
                    BoardAccessLink t = (BoardAccessLink) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof UserAgentLink) {
                    UserAgentLink t = (UserAgentLink) source;
                    if (type == 0)
                        end = t.getSequence();
                    else if (type == 1)
                        end = t.getClientUuid();
                    else if (type == 2)
                        end = t.getRevision();
                } else if (source instanceof UserInfo) {
                    // UserInfo supplies only slots 2 and 3; since slots 0 and 1 yield null,
                    // findByClientUuid never matches a user, while slot 3 lets findByOtherUuid
                    // match users by id.
                    UserInfo t = (UserInfo) source;
                    if (type == 3)
                        end = t.getId();
                    else if (type == 2)
                        end = t.getRevision();
                }
            } else {
                log.error("incorrect field type!");
                end = null;
            }
        }

        return end;
    }


    /**
     * Binary search over feeds by sequence: returns the index of a feed with that sequence, or -1,
     * also for a null list. The list must be sorted ascending by sequence; among equal sequences
     * any one may be returned.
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
            // start + (end - start) / 2 cannot overflow int the way start + end could. Example:
            // sequences [2, 5, 9] and seq 9: start 0, end 2, middle 1 holds 5 < 9 so start becomes
            // 2; middle 2 holds 9 and index 2 is returned.
            middle = start + (end - start) / 2;
            seqMiddle = resources.get(middle).getSequence();
            if (seqMiddle < seq) {

                start = middle + 1;
            } else if (seqMiddle > seq) {

                end = middle - 1;
            } else {

                return middle;
            }
        }

        // Reached once the range is empty, including at once for an empty list, where end starts
        // at -1.
        return -1;
    }

    /**
     * Same binary search over files, returning an index so diffTodo and diffPage can remove
     * entries directly.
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
            seqMiddle = resources.get(middle).getSequence();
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
     * Generic binary search by sequence returning the element or null. Sequences come from
     * getFieldValue slot 0, so the list must be sorted ascending by that value and its element
     * type must be one getFieldValue handles. Callers that need the position call indexOf
     * afterwards.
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
            T object = resources.get(middle);
            Object obj = OfflineMerger.getFieldValue(object, 0);
            // A type getFieldValue does not handle counts as sequence 0 at every position.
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
     * Tries the binary search first and falls back to a linear scan, so it also finds items in a
     * list that is not sorted, such as a feed list with locally created feeds appended at the end.
     */
    public static <T extends MessageLite> T findBySequenceOrScan(List<T> resources, long seq) {
        if (resources == null) {
            return null;
        }
        T object = OfflineMerger.findBySequence(resources, seq);
        if (object == null) {
            // Linear fallback: the first entry whose sequence equals seq wins; entries without a
            // readable sequence are skipped.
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
     * Linear scan returning the first element whose client uuid, read through getFieldValue slot
     * 1, equals uuid; a null list or uuid gives null. It works on unsorted lists and on items that
     * have no sequence yet.
     */
    public static <T extends MessageLite> T findByClientUuid(List<T> resources, String uuid) {
        if (resources == null || uuid == null) {
            return null;
        }
        for (int i = 0; i < resources.size(); i++) {
            T object = resources.get(i);
            // Null elements are skipped rather than passed to getFieldValue.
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
     * Linear scan on getFieldValue slot 3, which only UserInfo supplies, so it matches users by
     * id; mergeContacts relies on it.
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
     * Replays a queued offline user request on the local user builder so the local copy reflects
     * the change before the server confirms it. The request must carry an object holding a user,
     * otherwise nothing happens; unknown request types are logged and ignored.
     */
    public static void applyUserRequest(OfflineRequest request, UserInfo.Builder user) {
        if (!(request.hasObject() && request.getObject().hasUser())) {
            return;
        }
        UserInfo newUser = request.getObject().getUser();

        // Each request type maps to exactly one handler, which reads from the request's user only
        // the fields it patches.
        switch (request.getType()) {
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
                log.error("not supported offline request type: " + request.getType());
                break;
        }
    }

    /**
     * Applies only the favorite flag and accessed time of each requested board to the matching
     * local board; every other board field stays as it is.
     */
    private static void updateUserBoards(UserInfo newUser, UserInfo.Builder user) {
        if (newUser.getBoardsCount() > 0) {
            for (UserBoard b : newUser.getBoardsList()) {
                long seq = b.getSequence();
                // A board with sequence 0 is logged and skipped rather than looked up.
                if (seq == 0) {
                    log.error("UserBoard sequence=" + seq);
                    continue;
                }
                List<UserBoard> resources = user.getBoardsList();
                UserBoard board = OfflineMerger.findBySequence(resources, seq);
                int index = resources.indexOf(board);
                if (board != null && index >= 0) {
                    // The working copy starts from the local board and only fields present in the
                    // request are set, so an absent favorite flag or time keeps its local value.
                    UserBoard.Builder builder = UserBoard.newBuilder().mergeFrom(board);
                    if (b.hasIsFavorite()) {
                        builder.setIsFavorite(b.getIsFavorite());
                    }
                    if (b.hasAccessedTime()) {
                        builder.setAccessedTime(b.getAccessedTime());
                    }

                    // Clearing and merging the built copy stores exactly the patched board at the
                    // same index.
                    user.setBoards(index, board.toBuilder().clear().mergeFrom(builder.build()));
                } else {
                    log.error("UserBoard not found, sequence=" + seq);
                }
            }
        }
    }

    /**
     * For each picture size with a non-empty path in the request, stores that path locally and
     * resets the matching picture value to 0. updatePictures does the reverse, setting the value
     * and clearing the path.
     */
    private static void updateProfilePictures(UserInfo newUser, UserInfo.Builder user) {
        if (newUser.hasPicturePath()) {
            String path = newUser.getPicturePath();
            // An empty path leaves both the value and the path of that size untouched.
            if (path != null && path.length() > 0) {
                user.setPicture(0L);
                user.setPicturePath(path);
            }
        }

        if (newUser.hasPicture2XPath()) {
            String path = newUser.getPicture2XPath();
            if (path != null && path.length() > 0) {
                user.setPicture2X(0L);
                user.setPicture2XPath(path);
            }
        }

        if (newUser.hasPicture4XPath()) {
            String path = newUser.getPicture4XPath();
            if (path != null && path.length() > 0) {
                user.setPicture4X(0L);
                user.setPicture4XPath(path);
            }
        }

    }

    /**
     * Applies each picture value present in the request and clears the matching path, so a path
     * set by updateProfilePictures no longer shows.
     */
    private static void updatePictures(UserInfo newUser, UserInfo.Builder user) {

        if (newUser.hasPicture()) {
            user.setPicture(newUser.getPicture());
            user.clearPicturePath();
        }

        if (newUser.hasPicture2X()) {
            user.setPicture2X(newUser.getPicture2X());
            user.clearPicture2XPath();
        }

        if (newUser.hasPicture4X()) {
            user.setPicture4X(newUser.getPicture4X());
            user.clearPicture4XPath();
        }
    }

    /**
     * Only name fields present in the request are applied; absent ones keep the local value,
     * unlike copyUser, which would clear them.
     */
    private static void updateName(UserInfo newUser, UserInfo.Builder user) {

        if (newUser.hasName()) {
            user.setName(newUser.getName());
        }

        if (newUser.hasFirstName()) {
            user.setFirstName(newUser.getFirstName());
        }

        if (newUser.hasLastName()) {
            user.setLastName(newUser.getLastName());
        }
    }

    /**
     * The phone number changes only when the request carries one.
     */
    private static void updatePhone(UserInfo newUser, UserInfo.Builder user) {

        if (newUser.hasPhoneNumber()) {
            user.setPhoneNumber(newUser.getPhoneNumber());
        }
    }

    /**
     * Replays a queued offline board request on the local board builder. The request must carry an
     * object holding a board, otherwise nothing happens; unknown request types are logged and
     * ignored.
     */
    public static void applyBoardRequest(OfflineRequest request, BoardInfo.Builder pendingBoard) {
        if (!(request.hasObject() && request.getObject().hasBoard())) {
            return;
        }
        BoardInfo newBoard = request.getObject().getBoard();

        // Several request types share a handler: upload requests run the matching create handler,
        // the to-do assignee, due-date and completed setters run updateBoardTodos, and the three
        // reminder requests run updateTodoReminders.
        switch (request.getType()) {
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
            // Only resource uploads receive the whole request, since createResource reads the
            // resource type from the request parameters.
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
            case BOARD_REQUEST_UPDATE_TODO:
            case BOARD_REQUEST_SET_TODO_ASSIGNEE:
            case BOARD_REQUEST_SET_TODO_DUE_DATE:
            case BOARD_REQUEST_SET_TODO_COMPLETED:
                updateBoardTodos(newBoard, pendingBoard);
                break;
            case BOARD_REQUEST_DELETE_TODO:
                deleteBoardTodos(newBoard, pendingBoard);
                break;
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
                log.error("not supported offline request type: " + request.getType());
                break;
        }
    }

    /**
     * Applies only the pinned flag of each requested feed to the local feed with the same
     * sequence; unknown sequences are logged.
     */
    private static void pinBoardFeeds(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (ObjectFeed o : newBoard.getFeedsList()) {
            long seq = o.getSequence();

            // findBySequenceOrScan also reaches feeds that createFeed appended with sequence 0 at
            // the end of the list, outside the ascending order a plain binary search needs.
            ObjectFeed object = OfflineMerger.findBySequenceOrScan(pendingBoard.getFeedsList(), seq);
            int index = pendingBoard.getFeedsList().indexOf(object);
            if (object != null && index >= 0) {
                ObjectFeed.Builder objectBuilder = ObjectFeed.newBuilder().mergeFrom(object);

                // Only a pinned value present in the request is applied; everything else in the
                // feed stays.
                if (o.hasPinned()) {
                    objectBuilder.setPinned(o.getPinned());
                }

                pendingBoard.setFeeds(index, object.toBuilder().clear().mergeFrom(objectBuilder.build()));
            } else {
                log.error("offline update pin feed with non-exiting sequence=" + seq);
            }
        }
    }

    //Patch todo
    private static void updateTodoAttachments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        // Matches requested to-dos by client uuid and, inside each, attachments by client uuid:
        // unknown attachments are appended, known ones are replaced by the incoming attachment. A
        // request without to-dos returns at once, and unknown to-dos are logged.
        if (newBoard.getTodosCount() == 0) {
            return;
        }
        for (BoardTodo t : newBoard.getTodosList()) {
            String uuid = t.getClientUuid();
            // Lookup by client uuid works even for a to-do that has no sequence yet.
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.getTodosList(), uuid);
            int index = pendingBoard.getTodosList().indexOf(todo);

            if (todo != null && index >= 0) {
                BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();
                todoBuilder.mergeFrom(todo);
                for (TodoAttachment a : t.getAttachmentsList()) {
                    String clientUuid = a.getClientUuid();
                    TodoAttachment ci = OfflineMerger.findByClientUuid(todoBuilder.getAttachmentsList(), clientUuid);
                    int ia = todoBuilder.getAttachmentsList().indexOf(ci);
                    // A new attachment is appended as sent.
                    if (ci == null || ia < 0) {
                        todoBuilder.addAttachments(a);
                    } else {
                        //merge a to ci
                        TodoAttachment.Builder deltaBuilder = TodoAttachment.newBuilder();
                        deltaBuilder.mergeFrom(a);
                        // The cleared builder keeps nothing of the local attachment, so the stored
                        // attachment equals the incoming one.
                        TodoAttachment.Builder clearedBuilder = (ci.toBuilder()).clear();
                        TodoAttachment.Builder mergedTodoAttachment = clearedBuilder
                                .mergeFrom(deltaBuilder.build());
                        todoBuilder.setAttachments(ia, mergedTodoAttachment);
                    }
                }
                // The to-do is rebuilt once after all its attachments and written back at its
                // index.
                BoardTodo.Builder clearedBuilder = (todo.toBuilder()).clear();
                BoardTodo.Builder mergedTodo = clearedBuilder.mergeFrom(todoBuilder.build());
                pendingBoard.setTodos(index, mergedTodo);
            } else {
                log.error("offline upate todo attachment with non-exiting todo clientUuid=" + uuid);
            }
        }
    }

    /**
     * patch todo comments
     */
    private static void deleteTodoComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        // Flags the requested comments of each matched to-do as deleted; they stay in the list.
        // Unknown to-dos or comments are logged.
        if (newBoard.getTodosCount() == 0) {
            return;
        }
        // Patch todo comments
        for (BoardTodo t : newBoard.getTodosList()) {
            String uuid = t.getClientUuid();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.getTodosList(), uuid);
            int index = pendingBoard.getTodosList().indexOf(todo);

            if (todo != null && index >= 0) {

                BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();
                todoBuilder.mergeFrom(todo);

                for (Comment c : t.getCommentsList()) {
                    String clientUuid = c.getClientUuid();
                    Comment comment = OfflineMerger.findByClientUuid(todoBuilder.getCommentsList(), clientUuid);
                    int ci = todoBuilder.getCommentsList().indexOf(comment);
                    if (comment != null && ci >= 0) {

                        // Update local copy with request
                        Comment.Builder commentBuilder = Comment.newBuilder();
                        commentBuilder.mergeFrom(comment);
                        // The flag goes on a copy of the local comment; nothing else about it
                        // changes.
                        commentBuilder.setDeleted(true);

                        todoBuilder.setComments(ci, comment.toBuilder().clear().mergeFrom(commentBuilder.build()));
                    } else {
                        log.error("offline delete todo comment with non-exiting comment clientUuid=" + clientUuid);
                    }
                }

                // The rebuilt to-do is written back once after all its comments.
                pendingBoard.setTodos(index, todo.toBuilder().clear().mergeFrom(todoBuilder.build()));
            } else {
                log.error("offline delete todo comment with non-exiting todo clientUuid=" + uuid);
            }
        }
    }

    /**
     * patch todo comments
     */
    private static void updateTodoComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        // Merges each requested comment over the matching local comment of the matched to-do;
        // unknown to-dos or comments are logged.
        if (newBoard.getTodosCount() == 0) {
            return;
        }
        // Patch todo comments
        for (BoardTodo t : newBoard.getTodosList()) {
            String uuid = t.getClientUuid();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.getTodosList(), uuid);
            int index = pendingBoard.getTodosList().indexOf(todo);

            if (todo != null && index >= 0) {

                BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();
                todoBuilder.mergeFrom(todo);

                for (Comment c : t.getCommentsList()) {
                    String clientUuid = c.getClientUuid();
                    Comment comment = OfflineMerger.findByClientUuid(todoBuilder.getCommentsList(), clientUuid);
                    int ci = todoBuilder.getCommentsList().indexOf(comment);
                    if (comment != null && ci >= 0) {

                        // Update local copy with request
                        Comment.Builder commentBuilder = Comment.newBuilder();
                        commentBuilder.mergeFrom(comment);
                        // Local comment first, request second: fields set in the request
                        // overwrite, fields it leaves unset keep their local value, and repeated
                        // fields are concatenated.
                        commentBuilder.mergeFrom(c);

                        todoBuilder.setComments(ci, comment.toBuilder().clear().mergeFrom(commentBuilder.build()));
                    } else {
                        log.error("offline update todo comment with non-exiting comment clientUuid=" + clientUuid);
                    }
                }

                pendingBoard.setTodos(index, todo.toBuilder().clear().mergeFrom(todoBuilder.build()));
            } else {
                log.error("offline update todo comment with non-exiting todo clientUuid=" + uuid);
            }
        }
    }

    /**
     * Adds each requested comment that the matched to-do does not already hold, and for each
     * addition appends a FEED_TODO_COMMENT feed to the board; comments already present are left
     * alone.
     */
    private static void createTodoComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.getTodosCount() == 0) {
            return;
        }
        // Patch todo comments
        for (BoardTodo t : newBoard.getTodosList()) {
            String todoClientUuid = t.getClientUuid();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.getTodosList(), todoClientUuid);
            int todo_index = pendingBoard.getTodosList().indexOf(todo);

            if (todo != null && todo_index >= 0) {

                BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();
                todoBuilder.mergeFrom(todo);

                for (Comment c : t.getCommentsList()) {
                    String commentClientUuid = c.getClientUuid();
                    Comment comment = OfflineMerger.findByClientUuid(todoBuilder.getCommentsList(), commentClientUuid);
                    // A comment whose client uuid is already present on the to-do is not added a
                    // second time.
                    if (comment == null) {
                        // Add the new comment, keeping its client uuid (a fresh random one when it has none)
                        Comment.Builder commentBuilder = Comment.newBuilder();
                        commentBuilder.mergeFrom(c);
                        commentBuilder.setClientUuid(StringUtils.isEmpty(commentClientUuid) ? UUID.randomUUID().toString() : commentClientUuid);
                        Comment comment1 = commentBuilder.build();
                        todoBuilder.addComments(comment1);

                        // Create the feed for this new comment
                        BoardInfo.Builder objectDetailsBuilder = BoardInfo.newBuilder();
                        // The feed payload is a minimal board: the board id, plus a to-do carrying
                        // only its client uuid and the one new comment.
                        objectDetailsBuilder.setId(pendingBoard.getId());
                        BoardTodo.Builder todoObjectBuilder = BoardTodo.newBuilder();
                        if (t.hasClientUuid()) {
                            todoObjectBuilder.setClientUuid(t.getClientUuid());
                        }
                        todoObjectBuilder.addComments(comment1);
                        objectDetailsBuilder.addTodos(todoObjectBuilder.build());
                        // createFeed adds nothing when there is no session key, while the comment
                        // itself is still added.
                        createFeed(FeedType.FEED_TODO_COMMENT, objectDetailsBuilder, pendingBoard);
                    } else if (!todo.hasSequence()) {
                        log.error("offline create todo  with exiting clientUuid=" + commentClientUuid);
                    }
                }

                // The to-do is written back once with all new comments.
                pendingBoard.setTodos(todo_index, todo.toBuilder().clear().mergeFrom(todoBuilder.build()));
            } else {
                log.error("offline create todo reminder on a non-exiting todo clientUuid=" + todoClientUuid);
            }
        }
    }

    /**
     * Applies requested reminders to the matched to-do: a reminder with a known client uuid is
     * merged over the local one, an unknown one is appended. Create, update and delete requests
     * all take this path, so whatever fields the request's reminder carries decide the result.
     */
    private static void updateTodoReminders(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.getTodosCount() == 0) {
            return;
        }
        // Patch todo reminders
        for (BoardTodo t : newBoard.getTodosList()) {
            String puuid = t.getClientUuid();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.getTodosList(), puuid);
            int index = pendingBoard.getTodosList().indexOf(todo);

            if (todo != null && index >= 0) {

                BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();
                todoBuilder.mergeFrom(todo);

                for (TodoReminder c : t.getRemindersList()) {
                    String clientUuid = c.getClientUuid();
                    TodoReminder r = OfflineMerger.findByClientUuid(todoBuilder.getRemindersList(), clientUuid);
                    int ci = todoBuilder.getRemindersList().indexOf(r);
                    if (r != null && ci >= 0) {
                        // No clear() here: the local reminder is the base and the request's
                        // reminder is laid over it, so set fields overwrite and repeated fields
                        // concatenate.
                        todoBuilder.setReminders(ci, r.toBuilder().mergeFrom(c));
                    } else {
                        // An unmatched reminder is appended as sent.
                        todoBuilder.addReminders(c);
                    }
                }

                pendingBoard.setTodos(index, todo.toBuilder().clear().mergeFrom(todoBuilder.build()));
            } else {
                log.error("offline update todo reminder on a non-exiting todo clientUuid=" + puuid);
            }
        }
    }

    /**
     * Flags each requested to-do as deleted in place; it stays in the list. Unknown client uuids
     * are logged.
     */
    private static void deleteBoardTodos(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.getTodosCount() == 0) {
            return;
        }
        for (BoardTodo newTodo : newBoard.getTodosList()) {
            String clientUuid = newTodo.getClientUuid();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.getTodosList(), clientUuid);
            int index = pendingBoard.getTodosList().indexOf(todo);
            if (todo != null && index >= 0) {
                //copy the todo and mark delete
                BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();
                todoBuilder.mergeFrom(todo);
                // The flag goes on a copy of the local to-do; all other fields stay.
                todoBuilder.setIsDeleted(true);

                pendingBoard.setTodos(index, todo.toBuilder().clear().mergeFrom(todoBuilder.build()));
            } else {
                log.error("offline delete board todo with non-exiting comment clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Patches matched to-dos with the request's fields. Update, set-assignee, set-due-date and
     * set-completed requests all land here, and each changes only the fields it carries.
     */
    private static void updateBoardTodos(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.getTodosCount() == 0) {
            return;
        }
        for (BoardTodo newTodo : newBoard.getTodosList()) {
            String clientUuid = newTodo.getClientUuid();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.getTodosList(), clientUuid);
            int index = pendingBoard.getTodosList().indexOf(todo);
            if (todo != null && index >= 0) {
                BoardTodo.Builder todoBuilder = BoardTodo.newBuilder();
                // Only name, note, timestamp, assignee id, assignee, due date, completed flag and
                // rank are applied, each only when present; comments, attachments and other fields
                // stay local.
                todoBuilder.mergeFrom(todo);
                // Update details
                if (newTodo.hasName()) {
                    todoBuilder.setName(newTodo.getName());
                }
                if (newTodo.hasNote()) {
                    todoBuilder.setNote(newTodo.getNote());
                }
                if (newTodo.hasTimestamp()) {
                    todoBuilder.setTimestamp(newTodo.getTimestamp());
                }
                if (newTodo.hasAssigneeId()) {
                    todoBuilder.setAssigneeId(newTodo.getAssigneeId());
                }
                if (newTodo.hasAssignee()) {
                    todoBuilder.setAssignee(newTodo.getAssignee());
                }
                if (newTodo.hasDueDate()) {
                    todoBuilder.setDueDate(newTodo.getDueDate());
                }
                if (newTodo.hasIsCompleted()) {
                    todoBuilder.setIsCompleted(newTodo.getIsCompleted());
                }
                if (newTodo.hasRank()) {
                    todoBuilder.setRank(newTodo.getRank());
                }

                // Clearing and merging the patched copy stores it at the same index.
                pendingBoard.setTodos(index, todo.toBuilder().clear().mergeFrom(todoBuilder.build()));
            } else {
                log.error("offline update board todo with non-exiting comment clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Adds each requested to-do that is not yet on the board and appends a FEED_TODO_CREATE feed
     * for it.
     */
    private static void createBoardTodos(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.getTodosCount() == 0) {
            return;
        }
        for (BoardTodo newTodo : newBoard.getTodosList()) {
            String clientUuid = newTodo.getClientUuid();
            BoardTodo todo = OfflineMerger.findByClientUuid(pendingBoard.getTodosList(), clientUuid);

            // The client uuid decides whether the to-do is new; an existing one is not added
            // again.
            if (todo == null) {
                //add the new todo
                pendingBoard.addTodos(newTodo);

                // The feed payload is the board id plus the new to-do.
                BoardInfo.Builder objectDetailsBuilder = BoardInfo.newBuilder();
                objectDetailsBuilder.setId(pendingBoard.getId());
                objectDetailsBuilder.addTodos(newTodo);
                createFeed(FeedType.FEED_TODO_CREATE, objectDetailsBuilder, pendingBoard);
            } else if (!todo.hasSequence()) {
                log.error("offline create todo  with exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Flags each requested file deleted in place; it stays in the list. Unmatched client uuids are
     * logged.
     */
    private static void deleteResources(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.getFilesCount() == 0) {
            return;
        }
        for (FileInfo newPageR : newBoard.getFilesList()) {
            String clientUuid = newPageR.getClientUuid();
            FileInfo uberResource = OfflineMerger.findByClientUuid(pendingBoard.getFilesList(), clientUuid);
            int uberRIndex = pendingBoard.getFilesList().indexOf(uberResource);
            if (uberResource != null && uberRIndex >= 0) {
                //copy the resource and mark delete
                FileInfo.Builder uberRBuilder = FileInfo.newBuilder().mergeFrom(uberResource);
                // The flag goes on a copy of the local file; the cleared builder then stores that
                // copy unchanged.
                uberRBuilder.setIsDeleted(true);
                pendingBoard.setFiles(uberRIndex, uberResource.toBuilder().clear().mergeFrom(uberRBuilder.build()));
            } else {
                log.error("offline delete resource with exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Records an offline resource upload: updates the thumbnail sequence, applies page groups and
     * their items from the request, then adds each new file and, unless the resource type is
     * "cover", a FEED_PAGES_CREATE feed for it.
     */
    private static void createResource(BoardInfo newBoard, BoardInfo.Builder pendingBoard, OfflineRequest request) {
        if (newBoard.getFilesCount() == 0) {
            return;
        }
        // The thumbnail sequence is applied whenever the request carries one, even if every file
        // already exists.
        if (newBoard.hasThumbnailSequence()) {
            pendingBoard.setThumbnailSequence(newBoard.getThumbnailSequence());
        }
        //Find the requested resource type
        String resourceType = null;
        // The first parameter of the resource-type kind wins; without one resourceType stays null.
        for (RequestItem param : request.getParamsList()) {
            if (param.getType() == RequestParamType.RESOURCE_REQUEST_RESOURCE_TYPE) {
                resourceType = param.getStringValue();
                break;
            }
        }
        // Page groups and their items from the request are applied before any file is added.
        createPageGroups(newBoard, pendingBoard);
        for (FileInfo newPageR : newBoard.getFilesList()) {
            String clientUuid = newPageR.getClientUuid();
            FileInfo uberResource = OfflineMerger.findByClientUuid(pendingBoard.getFilesList(), clientUuid);
            // A file is new when no local file has its client uuid; existing files are left alone.
            if (uberResource == null) {
                pendingBoard.addFiles(newPageR);

                // The feed payload is the board id plus the new file; the feed is skipped only
                // when the resource type equals "cover".
                BoardInfo.Builder objectDetailsBuilder = BoardInfo.newBuilder();
                objectDetailsBuilder.setId(pendingBoard.getId());
                objectDetailsBuilder.addFiles(newPageR);
                //Don't create cover page creation feed
                if (StringUtils.isEmpty(resourceType) || !resourceType.equals("cover")) {
                    createFeed(FeedType.FEED_PAGES_CREATE, objectDetailsBuilder, pendingBoard);
                }
            } else if (!uberResource.hasSequence()) {
                log.error("offline create resource with exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Flags each requested board comment deleted in place; it stays in the list. Unknown client
     * uuids are logged.
     */
    private static void deleteBoardComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.getCommentsCount() == 0) {
            return;
        }
        for (Comment newDbComment : newBoard.getCommentsList()) {
            String clientUuid = newDbComment.getClientUuid();
            Comment uberComment = OfflineMerger.findByClientUuid(pendingBoard.getCommentsList(), clientUuid);
            int uberCIndex = pendingBoard.getCommentsList().indexOf(uberComment);
            if (uberComment != null && uberCIndex >= 0) {
                //copy the comment and mark delete
                Comment.Builder uberCommentBuilder = Comment.newBuilder();
                uberCommentBuilder.mergeFrom(uberComment);
                // The flag goes on a copy of the local comment; everything else is kept.
                uberCommentBuilder.setDeleted(true);
                pendingBoard.setComments(uberCIndex, uberComment.toBuilder().clear()
                        .mergeFrom(uberCommentBuilder.build()));
            } else {
                log.error("offline delete board comment with non-exiting comment clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Merges each requested board comment over the local one with the same client uuid; unknown
     * client uuids are logged.
     */
    private static void updateBoardComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.getCommentsCount() == 0) {
            return;
        }
        for (Comment newDbComment : newBoard.getCommentsList()) {
            String clientUuid = newDbComment.getClientUuid();
            Comment uberComment = OfflineMerger.findByClientUuid(pendingBoard.getCommentsList(), clientUuid);
            int uberCIndex = pendingBoard.getCommentsList().indexOf(uberComment);
            if (uberComment != null && uberCIndex >= 0) {
                Comment.Builder uberCommentBuilder = Comment.newBuilder();
                uberCommentBuilder.mergeFrom(uberComment);
                // Request second: set fields overwrite, unset ones keep their local value,
                // repeated fields concatenate.
                uberCommentBuilder.mergeFrom(newDbComment);
                pendingBoard.setComments(uberCIndex, uberComment.toBuilder().clear()
                        .mergeFrom(uberCommentBuilder.build()));
            } else {
                log.error("offline update board comment with non-exiting comment clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Uploading a board comment is recorded exactly like creating one, feed included.
     */
    private static void uploadBoardComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        createBoardComments(newBoard, pendingBoard);
    }

    /**
     * Adds each requested board comment not yet present and appends a FEED_BOARD_COMMENT feed for
     * it.
     */
    private static void createBoardComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.getCommentsCount() == 0) {
            return;
        }
        for (Comment newDbComment : newBoard.getCommentsList()) {
            String clientUuid = newDbComment.getClientUuid();
            Comment uberComment = OfflineMerger.findByClientUuid(pendingBoard.getCommentsList(), clientUuid);
            if (uberComment == null) {
                pendingBoard.addComments(newDbComment);
                BoardInfo.Builder objectDetailsBuilder = BoardInfo.newBuilder();
                objectDetailsBuilder.setId(pendingBoard.getId());
                objectDetailsBuilder.addComments(newDbComment);
                // The feed payload is the board id plus the new comment.
                createFeed(FeedType.FEED_BOARD_COMMENT, objectDetailsBuilder, pendingBoard);
            } else if (!uberComment.hasSequence()) {
                log.error("offline create page resource with exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Appends a locally made feed of the given type to the board. It needs a session key from
     * BinderManager; without one no feed is added.
     */
    private static void createFeed(FeedType feedType, BoardInfo.Builder objectDetailsBuilder, BoardInfo.Builder pendingBoard) {
        String sessionKey = BinderManager.getSessionKey();
        // The session key doubles as the id of the user the feed is attributed to.
        if (sessionKey != null) {
            UserInfo.Builder userBuilder = UserInfo.newBuilder();
            userBuilder.setId(sessionKey);
            ObjectFeed.Builder feedBuilder = ObjectFeed.newBuilder();
            feedBuilder.setBoard(objectDetailsBuilder.build());
            feedBuilder.setUser(userBuilder.build());
            // One clock reading is used for created time, updated time and timestamp, so all three
            // match.
            long tmsDate = System.currentTimeMillis();
            feedBuilder.setCreatedTime(tmsDate);
            feedBuilder.setUpdatedTime(tmsDate);
            feedBuilder.setTimestamp(tmsDate);
            feedBuilder.setType(feedType);
            // No sequence or revision is set, so the appended feed reads as sequence 0.
            pendingBoard.addFeeds(feedBuilder.build());
            log.debug("OFFLINE_FEED, create new feed type=" + feedType.name() + ". total feeds in board=" + pendingBoard.getFeedsCount());
        }
    }

    /**
     * Only the board name is replayed, and only when the request carries one.
     */
    private static void updateBoard(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        if (newBoard.hasName()) {
            pendingBoard.setName(newBoard.getName());
        }
    }

    /**
     * Applies page groups from the request, then adds each page whose client uuid is not yet
     * present and appends a FEED_PAGES_CREATE feed for it.
     */
    private static void createPages(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        // Page groups and their items go in first, before any page.
        createPageGroups(newBoard, pendingBoard);
        for (BoardPage newPage : newBoard.getPagesList()) {
            String clientUuid = newPage.getClientUuid();
            BoardPage page = OfflineMerger.findByClientUuid(pendingBoard.getPagesList(), clientUuid);

            // A page with a known client uuid is not added again.
            if (page == null) {
                pendingBoard.addPages(newPage);
                BoardInfo.Builder objectDetailsBuilder = BoardInfo.newBuilder();
                objectDetailsBuilder.setId(pendingBoard.getId());
                objectDetailsBuilder.addPages(newPage);
                createFeed(FeedType.FEED_PAGES_CREATE, objectDetailsBuilder, pendingBoard);
            } else if (!page.hasSequence()) {
                log.error("offline create page with existing client_uuid=" + clientUuid);
            }
        }
    }

    /**
     * Uploading pages is recorded exactly like creating them, feeds included.
     */
    private static void uploadPages(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        createPages(newBoard, pendingBoard);
    }

    /**
     * Patches name, page group uuid, rotation and label of matched pages, each only when present;
     * unknown client uuids are logged.
     */
    private static void updatePages(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newDBPage : newBoard.getPagesList()) {
            String clientUuid = newDBPage.getClientUuid();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.getPagesList(), clientUuid);
            int uberPIndex = pendingBoard.getPagesList().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                BoardPage.Builder uberPageBuilder = BoardPage.newBuilder().mergeFrom(uberPage);
                if (newDBPage.hasName()) {
                    uberPageBuilder.setName(newDBPage.getName());
                }
                if (newDBPage.hasPageGroupUuid()) {
                    uberPageBuilder.setPageGroupUuid(newDBPage.getPageGroupUuid());
                }
                if (newDBPage.hasRotation()) {
                    uberPageBuilder.setRotation(newDBPage.getRotation());
                }
                if (newDBPage.hasLabel()) {
                    uberPageBuilder.setLabel(newDBPage.getLabel());
                }
                // Clearing and merging the patched copy stores it at the same index.
                pendingBoard.setPages(uberPIndex, uberPage.toBuilder().clear().mergeFrom(uberPageBuilder.build()));
            } else {
                log.error("offline update page with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Flags each matched page deleted in place; it stays in the list. Unknown client uuids are
     * logged.
     */
    private static void deletePages(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newDBPage : newBoard.getPagesList()) {
            String clientUuid = newDBPage.getClientUuid();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.getPagesList(), clientUuid);
            int uberPIndex = pendingBoard.getPagesList().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                //mark delete
                pendingBoard.setPages(uberPIndex, uberPage.toBuilder().setIsDeleted(true).build());
            } else {
                log.error("offline delete page with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Adds to matched pages the elements and resources from the request that they do not hold yet;
     * no feed is created. Unknown pages are logged.
     */
    private static void createPageElements(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newPage : newBoard.getPagesList()) {
            String clientUuid = newPage.getClientUuid();
            BoardPage page = OfflineMerger.findByClientUuid(pendingBoard.getPagesList(), clientUuid);
            int index = pendingBoard.getPagesList().indexOf(page);

            if (page != null && index >= 0) {
                BoardPage.Builder pageBuilder = BoardPage.newBuilder().mergeFrom(page);

                for (BoardPageElement newElement : newPage.getElementsList()) {
                    String elemClientUuid = newElement.getClientUuid();
                    BoardPageElement element = OfflineMerger.findByClientUuid(pageBuilder.getElementsList(),
                            elemClientUuid);
                    // An element counts as new when no element of the working copy has its client
                    // uuid.
                    if (element == null) {
                        pageBuilder.addElements(newElement);
                    } else if (!element.hasSequence()) {
                        log.error("offline create page element with exiting clientUuid=" + elemClientUuid);
                    }
                }

                for (FileInfo r : newPage.getResourcesList()) {
                    // Resources without a client uuid are skipped entirely, since matching here
                    // goes by client uuid.
                    if (r.hasClientUuid()) {
                        String resClientUuid = r.getClientUuid();
                        FileInfo res = OfflineMerger.findByClientUuid(pageBuilder.getResourcesList(),
                                resClientUuid);
                        if (res == null) {
                            pageBuilder.addResources(r);
                        } else if (!r.hasSequence()) {
                            log.error("offline create page resource with exiting clientUuid=" + resClientUuid);
                        }
                    }
                }

                // The page is written back once with all additions.
                pendingBoard.setPages(index, page.toBuilder().clear().mergeFrom(pageBuilder.build()).build());
            } else {
                log.error("offline create page element with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Uploading page elements is recorded exactly like creating them.
     */
    private static void uploadPageElements(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        createPageElements(newBoard, pendingBoard);
    }

    /**
     * Patches only the text of matched elements on matched pages; unknown pages or elements are
     * logged.
     */
    private static void updatePageElements(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newDBPage : newBoard.getPagesList()) {
            String clientUuid = newDBPage.getClientUuid();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.getPagesList(), clientUuid);
            int uberPIndex = pendingBoard.getPagesList().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                BoardPage.Builder uberPageBuilder = BoardPage.newBuilder().mergeFrom(uberPage);
                for (BoardPageElement newDBElement : newDBPage.getElementsList()) {
                    String clientUuid4Element = newDBElement.getClientUuid();
                    BoardPageElement uPageElement = OfflineMerger.findByClientUuid(uberPageBuilder.getElementsList(),
                            clientUuid4Element);
                    int uPIndex = uberPageBuilder.getElementsList().indexOf(uPageElement);
                    if (uPageElement != null && uPIndex >= 0) {
                        BoardPageElement.Builder uPEBuilder = uPageElement.toBuilder();
                        // Only a text present in the request is applied.
                        if (newDBElement.hasElementText()) {
                            uPEBuilder.setElementText(newDBElement.getElementText());
                        }
                        uberPageBuilder.setElements(uPIndex, uPageElement.toBuilder().clear().mergeFrom(uPEBuilder.build())
                                .build());
                    } else {
                        log.error("offline update page element with non-exiting clientUuid=" + clientUuid4Element);
                    }
                }
                pendingBoard.setPages(uberPIndex, uberPage.toBuilder().clear().mergeFrom(uberPageBuilder.build()).build());
            } else {
                log.error("offline update page element with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Flags matched elements of matched pages deleted in place; unknown pages or elements are
     * logged.
     */
    private static void deletePageElements(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newDBPage : newBoard.getPagesList()) {
            String clientUuid = newDBPage.getClientUuid();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.getPagesList(), clientUuid);
            int uberPIndex = pendingBoard.getPagesList().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                BoardPage.Builder uberPageBuilder = BoardPage.newBuilder().mergeFrom(uberPage);
                for (BoardPageElement newDBElement : newDBPage.getElementsList()) {
                    String clientUuid4Element = newDBElement.getClientUuid();
                    BoardPageElement uPageElement = OfflineMerger.findByClientUuid(uberPageBuilder.getElementsList(),
                            clientUuid4Element);
                    int uPIndex = uberPageBuilder.getElementsList().indexOf(uPageElement);
                    if (uPageElement != null && uPIndex >= 0) {
                        BoardPageElement.Builder uPEBuilder = uPageElement.toBuilder();
                        // deleted is the flag that the page and the binder read
                        uPEBuilder.setIsDeleted(true).setDeleted(true);
                        // The flagged copy replaces the element at its index; its other fields
                        // stay.
                        uberPageBuilder.setElements(uPIndex, uPEBuilder.build());
                    } else {
                        log.error("offline delete page element with non-exiting clientUuid=" + clientUuid4Element);
                    }
                }
                // The page is written back once after all its elements.
                pendingBoard.setPages(uberPIndex, uberPage.toBuilder().clear().mergeFrom(uberPageBuilder.build()).build());
            } else {
                log.error("offline delete page element with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Adds to matched pages the comments from the request that they do not hold yet; no feed is
     * created here, unlike board and to-do comments.
     */
    private static void createPageComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (BoardPage newPage : newBoard.getPagesList()) {
            String clientUuid = newPage.getClientUuid();
            BoardPage page = OfflineMerger.findByClientUuid(pendingBoard.getPagesList(), clientUuid);
            int index = pendingBoard.getPagesList().indexOf(page);

            if (page != null && index >= 0) {
                BoardPage.Builder pageBuilder = BoardPage.newBuilder().mergeFrom(page);

                for (Comment cmm : newPage.getCommentsList()) {
                    String cmmClientUuid = cmm.getClientUuid();
                    Comment comment = OfflineMerger.findByClientUuid(pageBuilder.getCommentsList(), cmmClientUuid);
                    if (comment == null) {
                        pageBuilder.addComments(cmm);
                    } else if (!comment.hasSequence()) {
                        log.error("offline create page comment with exiting clientUuid=" + cmmClientUuid);
                    }
                }
                // The working copy, with all added comments, replaces the page at its index.
                pendingBoard.setPages(index, pageBuilder.build());
            } else {
                log.error("offline create page comment with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    private static void uploadPageComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        createPageComments(newBoard, pendingBoard);
    }

    /**
     * Patches only the text of matched comments on matched pages; unknown pages or comments are
     * logged.
     */
    private static void updatePageComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {

        for (BoardPage newDBPage : newBoard.getPagesList()) {
            String clientUuid = newDBPage.getClientUuid();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.getPagesList(), clientUuid);
            int uberPIndex = pendingBoard.getPagesList().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                BoardPage.Builder uberPageBuilder = BoardPage.newBuilder().mergeFrom(uberPage);
                for (Comment newdbCmm : newDBPage.getCommentsList()) {
                    String cmmClientUuid = newdbCmm.getClientUuid();
                    Comment uberCmm = OfflineMerger.findByClientUuid(uberPageBuilder.getCommentsList(),
                            cmmClientUuid);
                    int uCIndex = uberPageBuilder.getCommentsList().indexOf(uberCmm);
                    if (uberCmm != null && uCIndex >= 0) {
                        Comment.Builder uberCmmBuilder = Comment.newBuilder().mergeFrom(uberCmm);
                        // Only a text present in the request is applied.
                        if (newdbCmm.hasText()) {
                            uberCmmBuilder.setText(newdbCmm.getText());
                        }

                        uberPageBuilder.setComments(uCIndex, uberCmmBuilder.build());
                    } else {
                        log.error("offline update page comment with non-exiting clientUuid=" + cmmClientUuid);
                    }
                }
                pendingBoard.setPages(uberPIndex, uberPageBuilder.build());
            } else {
                log.error("offline update page comment with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Flags matched comments of matched pages deleted in place; unknown pages or comments are
     * logged.
     */
    private static void deletePageComments(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {

        for (BoardPage newDBPage : newBoard.getPagesList()) {
            String clientUuid = newDBPage.getClientUuid();
            BoardPage uberPage = OfflineMerger.findByClientUuid(pendingBoard.getPagesList(), clientUuid);
            int uberPIndex = pendingBoard.getPagesList().indexOf(uberPage);
            if (uberPage != null && uberPIndex >= 0) {
                BoardPage.Builder uberPageBuilder = BoardPage.newBuilder().mergeFrom(uberPage);
                for (Comment newdbCmm : newDBPage.getCommentsList()) {
                    String cmmClientUuid = newdbCmm.getClientUuid();
                    Comment uberCmm = OfflineMerger.findByClientUuid(uberPageBuilder.getCommentsList(),
                            cmmClientUuid);
                    int uCIndex = uberPageBuilder.getCommentsList().indexOf(uberCmm);
                    if (uberCmm != null && uCIndex >= 0) {
                        Comment.Builder uberCmmBuilder = Comment.newBuilder().mergeFrom(uberCmm);
                        uberCmmBuilder.setDeleted(true);

                        uberPageBuilder.setComments(uCIndex, uberCmmBuilder.build());
                    } else {
                        log.error("offline delete page comment with non-exiting clientUuid=" + cmmClientUuid);
                    }
                }
                pendingBoard.setPages(uberPIndex, uberPageBuilder.build());
            } else {
                log.error("offline delete page comment with non-exiting clientUuid=" + clientUuid);
            }
        }
    }

    /**
     * Applies page-group data from a create request. Board-level items with an unknown client uuid
     * are appended. Requested groups are only matched against groups already on the board: a
     * matched group receives the items it lacks, and fillPageGroup then descends through the
     * request group's children. A requested group not present locally is not added.
     */
    private static void createPageGroups(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        // Board-level items: an item with a known client uuid is not added again.
        for (PageGroupItem newItem : newBoard.getPageGroupItemsList()) {
            String clientUuid = newItem.getClientUuid();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(pendingBoard.getPageGroupItemsList(), clientUuid);
            if (pgi == null) {
                pendingBoard.addPageGroupItems(newItem);
            } else if (!pgi.hasSequence()) {
                log.error("offline create page group with existing client_uuid=" + clientUuid);
            }
        }
        for (BoardPageGroup g : newBoard.getPageGroupsList()) {
            BoardPageGroup pg = OfflineMerger.findByClientUuid(pendingBoard.getPageGroupsList(), g.getClientUuid());
            // Only groups already present locally are touched.
            if (pg != null) {

                int idx = pendingBoard.getPageGroupsList().indexOf(pg);
                for (PageGroupItem item : g.getItemsList()) {
                    String clientUuid = item.getClientUuid();
                    PageGroupItem pgi = OfflineMerger.findByClientUuid(pg.getItemsList(), clientUuid);
                    // Each added item rebuilds the group and stores it at once; pg is reassigned
                    // so later lookups in this loop see the item.
                    if (pgi == null) {
                        BoardPageGroup.Builder pgb = BoardPageGroup.newBuilder();
                        pgb.mergeFrom(pg);
                        pgb.addItems(item);
                        pg = pgb.build();
                        pendingBoard.setPageGroups(idx, pg);
                    } else if (!pgi.hasSequence()) {
                        log.error("offline create page group with existing client_uuid=" + clientUuid);
                    }
                }

                BoardPageGroup.Builder pgb = BoardPageGroup.newBuilder();
                pgb.mergeFrom(pg);
                // fillPageGroup checks the same items again and finds those just added, so none is
                // doubled; it also descends into the children.
                fillPageGroup(g, pgb);
                pg = pgb.build();
                pendingBoard.setPageGroups(idx, pg);
            }
        }
    }

    /**
     * Recursively adds to pgb the items of g it does not hold yet, then does the same for each
     * child of g that already exists under pgb, matched by client uuid. Child groups missing
     * locally are not added.
     */
    private static void fillPageGroup(BoardPageGroup g, BoardPageGroup.Builder pgb) {
        for (PageGroupItem item : g.getItemsList()) {
            String clientUuid = item.getClientUuid();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(pgb.getItemsList(), clientUuid);
            if (pgi == null) {
                pgb.addItems(item);
            } else if (!pgi.hasSequence()) {
                log.error("offline create page group with existing client_uuid=" + clientUuid);
            }
        }
        // Each existing child is rebuilt with its own additions and stored back at its index.
        for (BoardPageGroup c : g.getChildrenList()) {
            BoardPageGroup pc = OfflineMerger.findByClientUuid(pgb.getChildrenList(), c.getClientUuid());
            if (pc != null) {
                int idx = pgb.getChildrenList().indexOf(pc);
                BoardPageGroup.Builder pgcb = BoardPageGroup.newBuilder();
                pgcb.mergeFrom(pc);
                fillPageGroup(c, pgcb);
                pc = pgcb.build();
                pgb.setChildren(idx, pc);
            }
        }
    }

    /**
     * Patches name and description of page-group items, first board-level items, then items inside
     * matched groups, then recursively through their children; unknown items are logged.
     */
    private static void updatePageGroups(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        // Board-level items: only a name and description present in the request are applied.
        for (PageGroupItem newItem : newBoard.getPageGroupItemsList()) {
            String clientUuid = newItem.getClientUuid();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(pendingBoard.getPageGroupItemsList(), clientUuid);
            int pgiIndex = pendingBoard.getPageGroupItemsList().indexOf(pgi);
            if (pgi != null && pgiIndex >= 0) {
                PageGroupItem.Builder itemBuilder = PageGroupItem.newBuilder().mergeFrom(pgi);
                if (newItem.hasName()) {
                    itemBuilder.setName(newItem.getName());
                }
                if (newItem.hasDescription()) {
                    itemBuilder.setDescription(newItem.getDescription());
                }
                pendingBoard.setPageGroupItems(pgiIndex, itemBuilder.build());
            } else {
                log.error("offline update page group with non-exiting clientUuid=" + clientUuid);
            }
        }

        // Requested groups are matched against groups already on the board by client uuid;
        // unmatched groups are skipped.
        for (BoardPageGroup group : newBoard.getPageGroupsList()) {
            BoardPageGroup pg = OfflineMerger.findByClientUuid(pendingBoard.getPageGroupsList(), group.getClientUuid());
            if (pg != null) {

                int idx = pendingBoard.getPageGroupsList().indexOf(pg);
                for (PageGroupItem pi : group.getItemsList()) {
                    String clientUuid = pi.getClientUuid();
                    PageGroupItem pgi = OfflineMerger.findByClientUuid(pg.getItemsList(), clientUuid);
                    int pgiIndex = pg.getItemsList().indexOf(pgi);
                    // The group is rebuilt and stored after each item so later lookups see the
                    // patched item.
                    if (pgi != null) {
                        BoardPageGroup.Builder b = BoardPageGroup.newBuilder();
                        b.mergeFrom(pg);
                        PageGroupItem.Builder builder = PageGroupItem.newBuilder().mergeFrom(pgi);
                        builder.mergeFrom(pg.getItems(pgiIndex));
                        if (pi.hasName()) {
                            builder.setName(pi.getName());
                        }
                        if (pi.hasDescription()) {
                            builder.setDescription(pi.getDescription());
                        }
                        b.setItems(pgiIndex, builder.build());
                        pg = b.build();

                        pendingBoard.setPageGroups(idx, pg);
                    } else {
                        log.error("offline update page group with non-exiting clientUuid=" + clientUuid);
                    }
                }

                BoardPageGroup.Builder g = BoardPageGroup.newBuilder();
                g.mergeFrom(pg);
                // updatePageGroupChildren applies the same item patches again at this level,
                // setting the same values, and then descends into the children.
                updatePageGroupChildren(group, g);
                pg = g.build();
                pendingBoard.setPageGroups(idx, pg);
            }
        }
    }

    /**
     * Recursively patches name and description of the items of g that group names, then does the
     * same for each child of group that exists under g.
     */
    private static void updatePageGroupChildren(BoardPageGroup group, BoardPageGroup.Builder g) {
        for (PageGroupItem item : group.getItemsList()) {
            String clientUuid = item.getClientUuid();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(g.getItemsList(), clientUuid);
            int pgiIndex = g.getItemsList().indexOf(pgi);
            if (pgi != null && pgiIndex >= 0) {
                PageGroupItem.Builder itemBuilder = PageGroupItem.newBuilder().mergeFrom(pgi);
                if (item.hasName()) {
                    itemBuilder.setName(item.getName());
                }
                if (item.hasDescription()) {
                    itemBuilder.setDescription(item.getDescription());
                }
                g.setItems(pgiIndex, itemBuilder.build());
            } else {
                log.error("offline update page group with non-exiting clientUuid=" + clientUuid);
            }
        }
        // Only children present locally are descended into.
        for (BoardPageGroup c : group.getChildrenList()) {
            BoardPageGroup pc = OfflineMerger.findByClientUuid(g.getChildrenList(), c.getClientUuid());
            if (pc != null) {
                int idx = g.getChildrenList().indexOf(pc);
                BoardPageGroup.Builder pgb = BoardPageGroup.newBuilder();
                pgb.mergeFrom(pc);
                updatePageGroupChildren(c, pgb);
                pc = pgb.build();
                g.setChildren(idx, pc);
            }
        }
    }

    /**
     * Recursively flags deleted the items of g that group names, then descends into each child
     * that exists under g. The groups themselves are not flagged.
     */
    private static void deletePageGroupChildren(BoardPageGroup group, BoardPageGroup.Builder g) {
        for (PageGroupItem item : group.getItemsList()) {
            String clientUuid = item.getClientUuid();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(g.getItemsList(), clientUuid);
            int pgiIndex = g.getItemsList().indexOf(pgi);
            if (pgi != null) {
                PageGroupItem.Builder itemBuilder = PageGroupItem.newBuilder().mergeFrom(pgi);
                itemBuilder.setIsDeleted(true);
                g.setItems(pgiIndex, itemBuilder.build());
            } else {
                log.error("offline delete page group with non-exiting clientUuid=" + clientUuid);
            }
        }
        for (BoardPageGroup c : group.getChildrenList()) {
            BoardPageGroup pc = OfflineMerger.findByClientUuid(g.getChildrenList(), c.getClientUuid());
            if (pc != null) {
                int idx = g.getChildrenList().indexOf(pc);
                BoardPageGroup.Builder pgb = BoardPageGroup.newBuilder();
                pgb.mergeFrom(pc);
                deletePageGroupChildren(c, pgb);
                pc = pgb.build();
                g.setChildren(idx, pc);
            }
        }
    }

    /**
     * Flags deleted the requested board-level items and the named items inside matched groups and
     * their children; no group's own deleted flag is set here.
     */
    private static void deletePageGroups(BoardInfo newBoard, BoardInfo.Builder pendingBoard) {
        for (PageGroupItem newItem : newBoard.getPageGroupItemsList()) {
            String clientUuid = newItem.getClientUuid();
            PageGroupItem pgi = OfflineMerger.findByClientUuid(pendingBoard.getPageGroupItemsList(), clientUuid);
            int pgiIndex = pendingBoard.getPageGroupItemsList().indexOf(pgi);
            if (pgi != null) {
                PageGroupItem.Builder itemBuilder = PageGroupItem.newBuilder().mergeFrom(pgi);
                itemBuilder.setIsDeleted(true);
                pendingBoard.setPageGroupItems(pgiIndex, itemBuilder.build());
            } else {
                log.error("offline delete page group with non-exiting clientUuid=" + clientUuid);
            }
        }

        // Requested groups are matched against local ones by client uuid; unmatched groups are
        // skipped.
        for (BoardPageGroup group : newBoard.getPageGroupsList()) {
            BoardPageGroup pg = OfflineMerger.findByClientUuid(pendingBoard.getPageGroupsList(), group.getClientUuid());
            if (pg != null) {
                int idx = pendingBoard.getPageGroupsList().indexOf(pg);
                for (PageGroupItem pi : group.getItemsList()) {
                    String clientUuid = pi.getClientUuid();
                    PageGroupItem pgi = OfflineMerger.findByClientUuid(pg.getItemsList(), clientUuid);
                    int pgiIndex = pg.getItemsList().indexOf(pgi);
                    if (pgi != null) {
                        BoardPageGroup.Builder b = BoardPageGroup.newBuilder();
                        b.mergeFrom(pg);
                        PageGroupItem.Builder builder = PageGroupItem.newBuilder().mergeFrom(pgi);
                        builder.mergeFrom(pg.getItems(pgiIndex));
                        builder.setIsDeleted(true);
                        b.setItems(pgiIndex, builder.build());
                        pg = b.build();

                        pendingBoard.setPageGroups(idx, pg);
                    } else {
                        log.error("offline update page group with non-exiting clientUuid=" + clientUuid);
                    }
                }

                BoardPageGroup.Builder g = BoardPageGroup.newBuilder();
                g.mergeFrom(pg);
                // Descends through the children and flags the named items there too.
                deletePageGroupChildren(group, g);
                pg = g.build();
                pendingBoard.setPageGroups(idx, pg);
            }
        }
    }


    /**
     * Check if we have received duplicate data from server or not
     *
     * @return true if the builder still holds changes that the server data does not include
     */
    public static boolean diffUser(UserInfo structUser, UserInfo.Builder batchRec) {
        // Trims batchRec, a builder of pending local user changes, against structUser, the
        // server's record: list entries the server already has at the same or a newer revision are
        // removed, and the return value says whether anything new remains. batchRec is changed in
        // place; structUser is only read.
        boolean result = true;
        boolean hasNew = false;

        StringBuffer message = new StringBuffer();
        // For a pending deletion the whole record counts as new unless the server already shows
        // the user deleted; nothing is trimmed.
        if (batchRec.getIsDeleted()) {//this is full update
            hasNew = !structUser.getIsDeleted();
        } else {
            //check user basic properties firstly
            if (diffUserFields(structUser, batchRec)) {
                // diffUserFields also clears batchRec's updated time when no profile field
                // differs.
                hasNew = true;
            }

            // Boards are looked up in the pending list by sequence; a server board with no pending
            // counterpart is logged and skipped.
            for (UserBoard board : structUser.getBoardsList()) {
                // for each of user boards
                long seq = board.getSequence();
                UserBoard i = findBySequence(batchRec.getBoardsList(), seq);
                if (i == null) {
                    log.error("UserBoard not found, sequence=" + seq);
                    continue;
                }
                // A pending board stays when its own revision is higher and, if the server board
                // carries a nested board, its nested revision is higher too. Example: pending 7
                // with nested 20 against server 6 with nested 19 stays; against server 6 with
                // nested 20 it falls through to the field check.
                if (i.getRevision() > board.getRevision() && (!board.hasBoard() || i.getBoard().getRevision() > board.getBoard().getRevision())) {
                    message.append("UserBoard=" + seq + "(" + i.getRevision() + ":" + board.getRevision() + ")"
                            + ", board=(" + i.getBoard().getRevision() + ":"
                            + (board.hasBoard() ? board.getBoard().getRevision() : "null") + "), ");
                    continue;
                }
                // Otherwise the pending board is dropped unless its favorite flag or accessed time
                // differs from the server's, the two fields updateUserBoards changes offline.
                boolean hasUpdates = false;
                if (i.getIsFavorite() != board.getIsFavorite()) hasUpdates = true;
                if (i.getAccessedTime() != board.getAccessedTime()) hasUpdates = true;
                // Removing an element keeps the remaining list sorted, so the next binary search
                // still works.
                if (!hasUpdates) batchRec.removeBoards(batchRec.getBoardsList().indexOf(i));
            }
            // Pending boards never matched by any server board also keep the count above zero and
            // therefore count as new.
            if (batchRec.getBoardsList().size() > 0) {
                message.append("size=" + batchRec.getBoardsList().size() + ", ");
                hasNew = true;
            }
            // Resources, tags, groups and categories share one rule: the pending entry is removed
            // when its revision is not higher than the server's, and kept otherwise.
            for (UserResource resource : structUser.getResourcesList()) {
                // for each of user resources
                long seq = resource.getSequence();
                UserResource i = findBySequence(batchRec.getResourcesList(), seq);
                if (i == null) {
                    log.error("UserResource not found, sequence=" + seq);
                    continue;
                }
                // Example: pending revision 4 against server 4 is removed as a duplicate; pending
                // 5 is kept and logged.
                if (i.getRevision() <= resource.getRevision()) {
                    int index = batchRec.getResourcesList().indexOf(i);
                    batchRec.removeResources(index);
                } else {
                    message.append("UserResource=" + seq + "(" + i.getRevision() + ":" + resource.getRevision() + "), ");
                }
            }
            if (batchRec.getResourcesList().size() > 0) {
                message.append(", size=" + batchRec.getResourcesList().size() + ", ");
                hasNew = true;
            }
            // Tags: same rule, removed unless the pending revision is higher.
            for (UserTag tag : structUser.getTagsList()) {
                // for each of user tags
                long seq = tag.getSequence();
                UserTag i = findBySequence(batchRec.getTagsList(), seq);
                if (i == null) {
                    log.error("UserTag not found, sequence=" + seq);
                    continue;
                }
                if (i.getRevision() <= tag.getRevision()) {
                    int index = batchRec.getTagsList().indexOf(i);
                    batchRec.removeTags(index);
                } else {
                    message.append("UserTag=" + seq + "(" + i.getRevision() + ":" + tag.getRevision() + "), ");
                }
            }
            if (batchRec.getTagsList().size() > 0) {
                message.append(", size=" + batchRec.getTagsList().size() + ", ");
                hasNew = true;
            }
            // Agents follow the board rule: kept only when their own revision and, if the server
            // agent carries a user, that user's revision are both higher.
            for (UserAgent agent : structUser.getAgentsList()) {
                // for each of user agents
                long seq = agent.getSequence();
                UserAgent i = findBySequence(batchRec.getAgentsList(), seq);
                if (i == null) {
                    log.error("UserAgent not found, sequence=" + seq);
                    continue;
                }
                if (i.getRevision() > agent.getRevision() && (!agent.hasUser() || i.getUser().getRevision() > agent.getUser().getRevision())) {
                    message.append("UserAgent=" + seq + "(" + i.getRevision() + ":" + agent.getRevision() + ")"
                            + ", board=(" + i.getUser().getRevision() + ":"
                            + (agent.hasUser() ? agent.getUser().getRevision() : "null") + "), ");
                    continue;
                }
                // Any agent that is not newer on both counts is removed here, with no field
                // comparison.
                int index = batchRec.getAgentsList().indexOf(i);
                batchRec.removeAgents(index);
            }
            if (batchRec.getAgentsList().size() > 0) {
                message.append(", size=" + batchRec.getAgentsList().size() + ", ");
                hasNew = true;
            }
            // Groups: same rule as resources.
            for (UserGroup g : structUser.getGroupsList()) {
                // for each of user groups
                long seq = g.getSequence();
                UserGroup i = findBySequence(batchRec.getGroupsList(), seq);
                if (i == null) {
                    log.error("UserGroup not found, sequence=" + seq);
                    continue;
                }
                if (i.getRevision() <= g.getRevision()) {
                    int index = batchRec.getGroupsList().indexOf(i);
                    batchRec.removeGroups(index);
                } else {
                    message.append("UserGroup=" + seq + "(" + i.getRevision() + ":" + g.getRevision() + "), ");
                }
            }
            if (batchRec.getGroupsList().size() > 0) {
                message.append(", size=" + batchRec.getGroupsList().size() + ", ");
                hasNew = true;
            }
            // Categories: same rule as resources.
            for (UserBoardCategory c : structUser.getUserBoardCategoryList()) {
                // for each of user board categories
                long seq = c.getSequence();
                UserBoardCategory i = findBySequence(batchRec.getUserBoardCategoryList(), seq);
                if (i == null) {
                    log.error("UserBoardCategory not found, sequence=" + seq);
                    continue;
                }
                if (i.getRevision() <= c.getRevision()) {
                    int index = batchRec.getUserBoardCategoryList().indexOf(i);
                    batchRec.removeUserBoardCategory(index);
                } else {
                    message.append("UserBoardCategory=" + seq + "(" + i.getRevision() + ":" + c.getRevision() + "), ");
                }
            }
            if (batchRec.getUserBoardCategoryList().size() > 0) {
                message.append(", size=" + batchRec.getUserBoardCategoryList().size() + ", ");
                hasNew = true;
            }
            // The message only feeds this debug line; it affects no result.
            if (message.length() > 0) {
                log.debug("message: " + message.toString());
            }
        }
        // A changed profile field or any non-empty list makes the result true.
        result = hasNew;
        return result;
    }

    /*
     * Check if we need to add changed user field to update
     */
    private static boolean diffUserFields(UserInfo structUser, UserInfo.Builder batchRec) {
        // Compares the profile fields of batchRec with the server's, picture paths included, and
        // returns true if any differ. Getters return defaults for unset fields, so unset and
        // default count as equal. Every field is checked, so the log lists all differences.
        boolean result = true;
        boolean hasNew = false;

        StringBuffer message = new StringBuffer();

        // equalStrings treats two nulls as equal and one null as different.
        if (!equalStrings(structUser.getName(), batchRec.getName())) {
            message.append("name=" + batchRec.getName() + "(" + structUser.getName() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.getFirstName(), batchRec.getFirstName())) {
            message.append("firstName=" + batchRec.getFirstName() + "(" + structUser.getFirstName() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.getLastName(), batchRec.getLastName())) {
            message.append("lastName=" + batchRec.getLastName() + "(" + structUser.getLastName() + "), ");
            hasNew = true;
        }
        if (structUser.getType() != batchRec.getType()) {
            message.append("type=" + batchRec.getType() + "(" + structUser.getType() + "), ");
            hasNew = true;
        }

        if (!equalStrings(structUser.getPhoneNumber(), batchRec.getPhoneNumber())) {
            message.append("phoneNumber=" + batchRec.getPhoneNumber() + "(" + structUser.getPhoneNumber() + "), ");
            hasNew = true;
        }

        if (structUser.getOnline() != batchRec.getOnline()) {
            message.append("online=" + batchRec.getOnline() + "(" + structUser.getOnline() + "), ");
            hasNew = true;
        }

        if (structUser.getOsType() != batchRec.getOsType()) {
            message.append("osType=" + batchRec.getOsType() + "(" + structUser.getOsType() + "), ");
            hasNew = true;
        }

        if (structUser.getDisabled() != batchRec.getDisabled()) {
            message.append("disabled=" + batchRec.getDisabled() + "(" + structUser.getDisabled() + "), ");
            hasNew = true;
        }

        if (!equalStrings(structUser.getEmail(), batchRec.getEmail())) {
            message.append("email=" + batchRec.getEmail() + "(" + structUser.getEmail() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.getFacebookId(), batchRec.getFacebookId())) {
            message.append("facebookId=" + batchRec.getFacebookId() + "(" + structUser.getFacebookId() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.getUniqueId(), batchRec.getUniqueId())) {
            message.append("uniqueId=" + batchRec.getUniqueId() + "(" + structUser.getUniqueId() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.getAppleDeviceToken(), batchRec.getAppleDeviceToken())) {
            message.append("appleDeviceToken=" + batchRec.getAppleDeviceToken() + "(" + structUser.getAppleDeviceToken() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.getAgentUserId(), batchRec.getAgentUserId())) {
            message.append("agentUserId=" + batchRec.getAgentUserId() + "(" + structUser.getAgentUserId() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.getForceId(), batchRec.getForceId())) {
            message.append("forceId=" + batchRec.getForceId() + "(" + structUser.getForceId() + "), ");
            hasNew = true;
        }
        if (structUser.getEmailVerified() != batchRec.getEmailVerified()) {
            message.append("emailVerified=" + batchRec.getEmailVerified() + "(" + structUser.getEmailVerified() + "), ");
            hasNew = true;
        }
        if (structUser.getEnableDigestEmails() != batchRec.getEnableDigestEmails()) {
            message.append("enableDigestEmails=" + batchRec.getEnableDigestEmails() + "(" + structUser.getEnableDigestEmails() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.getTimezone(), batchRec.getTimezone())) {
            message.append("timezone=" + batchRec.getTimezone() + "(" + structUser.getTimezone() + "), ");
            hasNew = true;
        }
        if (structUser.getPicture() != batchRec.getPicture()) {
            message.append("picture=" + batchRec.getPicture() + "(" + structUser.getPicture() + "), ");
            hasNew = true;
        }
        if (structUser.getPicture2X() != batchRec.getPicture2X()) {
            message.append("picture2X=" + batchRec.getPicture2X() + "(" + structUser.getPicture2X() + "), ");
            hasNew = true;
        }
        if (structUser.getPicture4X() != batchRec.getPicture4X()) {
            message.append("picture4X=" + batchRec.getPicture4X() + "(" + structUser.getPicture4X() + "), ");
            hasNew = true;
        }
        if (structUser.getLevel() != batchRec.getLevel()) {
            message.append("level=" + batchRec.getLevel() + "(" + structUser.getLevel() + "), ");
            hasNew = true;
        }
        // Picture paths count here even though copyUser leaves them alone, so a path set by
        // updateProfilePictures keeps the record new until the server holds the same path.
        if (!equalStrings(structUser.getPicturePath(), batchRec.getPicturePath())) {
            message.append("picturePath=" + batchRec.getPicturePath() + "(" + structUser.getPicturePath() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.getPicture2XPath(), batchRec.getPicture2XPath())) {
            message.append("picture2XPath=" + batchRec.getPicture2XPath() + "(" + structUser.getPicture2XPath() + "), ");
            hasNew = true;
        }
        if (!equalStrings(structUser.getPicture4XPath(), batchRec.getPicture4XPath())) {
            message.append("picture4XPath=" + batchRec.getPicture4XPath() + "(" + structUser.getPicture4XPath() + "), ");
            hasNew = true;
        }
        // With no difference the pending record loses its updated time; otherwise the differences
        // are logged.
        result = hasNew;
        if (!result) {
            batchRec.clearUpdatedTime();
        } else {
            log.debug("message: " + message);
        }
        return result;
    }

    /**
     * Trims batchRec, a builder of pending local board changes, against structBoard, the server's
     * board, and returns true when anything remains to send. Pages, page groups and to-dos are
     * paired by client uuid and trimmed recursively, server entries the pending record lacks are
     * added to it as deleted copies, and most other lists drop entries whose revision is not
     * higher than the server's.
     */
    public static boolean diffBoard(BoardInfo structBoard, BoardInfo.Builder batchRec) {
        boolean result = false;
        boolean hasNew = true;
        // A pending deletion counts as new unless the server board is already deleted; nothing is
        // trimmed then.
        if (batchRec.getIsDeleted()) {
            //full update
            hasNew = !structBoard.getIsDeleted();
            if (hasNew) {
                result = true;
            }
        } else {
            //check the basic board fields firstly
            if (diffBoardFields(structBoard, batchRec)) {
                result = true;
            }
            // The map holds server pages keyed by client uuid; entries are removed as they pair,
            // so what remains afterwards is the server pages the pending list does not mention.
            HashMap<String, BoardPage> map = OfflineMerger.toMapById(structBoard.getPagesList());
            int pageIndex = batchRec.getPagesCount();
            // Iterating backwards lets removePages(i) drop an entry without shifting the ones
            // still to visit.
            for (int i = pageIndex - 1; i >= 0; i--) {
                BoardPage page = batchRec.getPages(i);
                String uuid = page.getClientUuid();
                // A pending page without a client uuid is never paired and always stays.
                if (uuid != null && uuid.length() != 0) {
                    BoardPage p = map.get(uuid);
                    if (p != null) {
                        //check if this page is updated or not
                        BoardPage.Builder t = BoardPage.newBuilder().mergeFrom(page);
                        // diffPage trims a copy; the trimmed copy replaces the pending page when
                        // something differs, otherwise the page is removed.
                        if (diffPage(p, t)) {
                            result = true;
                            batchRec.setPages(i, t.build());
                        } else {
                            batchRec.removePages(i);
                        }
                        // Removing the pair from the map keeps this page out of the deletion pass
                        // below.
                        map.remove(uuid);
                    }
                }
            }
            // Each unpaired server page not already deleted is appended to the pending list as a
            // deleted copy. Example: server pages A, B, C and pending pages A, B add C with
            // isDeleted set.
            for (String uuid : map.keySet()) {
                BoardPage h = map.get(uuid);
                if (!h.getIsDeleted()) {
                    BoardPage.Builder b = BoardPage.newBuilder();
                    b.mergeFrom(h);
                    b.setIsDeleted(true);
                    batchRec.addPages(b.build());
                }
            }
            // Any remaining or added page makes the board new.
            if (batchRec.getPagesList().size() > 0) {
                result = true;
            }

            // Page groups: same pairing through diffPageGroup, using the deleted flag instead of
            // isDeleted.
            HashMap<String, BoardPageGroup> map2 = OfflineMerger.toMapById(structBoard.getPageGroupsList());
            pageIndex = batchRec.getPageGroupsCount();
            for (int i = pageIndex - 1; i >= 0; i--) {
                BoardPageGroup group = batchRec.getPageGroups(i);
                String uuid = group.getClientUuid();
                if (uuid != null && uuid.length() != 0) {
                    BoardPageGroup p = map2.get(uuid);
                    if (p != null) {
                        //check if this page group is updated or not
                        BoardPageGroup.Builder t = BoardPageGroup.newBuilder().mergeFrom(group);
                        if (diffPageGroup(p, t)) {
                            result = true;
                            batchRec.setPageGroups(i, t.build());
                        } else {
                            batchRec.removePageGroups(i);
                        }
                        map2.remove(uuid);
                    }
                }
            }
            for (String uuid : map2.keySet()) {
                BoardPageGroup h = map2.get(uuid);
                // Unpaired server groups not yet deleted are added as deleted copies.
                if (!h.getDeleted()) {
                    BoardPageGroup.Builder b = BoardPageGroup.newBuilder();
                    b.mergeFrom(h);
                    b.setDeleted(true);
                    batchRec.addPageGroups(b.build());
                }
            }
            if (batchRec.getPageGroupsList().size() > 0) {
                result = true;
            }

            // a folder goes whole, with the files and folders it holds, while it differs
            HashMap<String, BoardPageGroup> folders = OfflineMerger.toMapById(structBoard.getFoldersList());
            // Folders are compared whole: a pending folder equal by value to the one the map
            // returns for it is removed, and one without a server counterpart stays. Backwards
            // iteration keeps indexes valid during removal.
            for (int i = batchRec.getFoldersCount() - 1; i >= 0; i--) {
                if (batchRec.getFolders(i).equals(folders.get(batchRec.getFolders(i).getUuid()))) {
                    batchRec.removeFolders(i);
                }
            }
            // Any folder left makes the board new.
            if (batchRec.getFoldersCount() > 0) {
                result = true;
            }

            // Files, tags, users, sessions, view tokens and reference links share one rule: a
            // pending entry is removed when its revision is not higher than the server's; server
            // entries with no pending counterpart are logged and skipped.
            for (FileInfo item : structBoard.getFilesList()) {
                long seq = item.getSequence();
                FileInfo i = findBySequence(batchRec.getFilesList(), seq);
                if (i == null) {
                    log.error("BoardResource not found, sequence=" + seq);
                    continue;
                }
                // Example: pending revision 3 against server 3 is removed; pending 4 stays.
                if (i.getRevision() <= item.getRevision()) {
                    int index = batchRec.getFilesList().indexOf(i);
                    batchRec.removeFiles(index);
                }
            }
            if (batchRec.getFilesList().size() > 0) {
                result = true;
            }

            // Board tags: same revision rule.
            for (BoardTag item : structBoard.getBoardTagsList()) {
                long seq = item.getSequence();
                BoardTag i = findBySequence(batchRec.getBoardTagsList(), seq);
                if (i == null) {
                    log.error("BoardTag not found, sequence=" + seq);
                    continue;
                }
                if (i.getRevision() <= item.getRevision()) {
                    int index = batchRec.getBoardTagsList().indexOf(i);
                    batchRec.removeBoardTags(index);
                }
            }
            if (batchRec.getBoardTagsList().size() > 0) {
                result = true;
            }

            // Board users: same revision rule.
            for (BoardUser item : structBoard.getBoardUsersList()) {
                long seq = item.getSequence();
                BoardUser i = findBySequence(batchRec.getBoardUsersList(), seq);
                if (i == null) {
                    log.error("BoardUser not found, sequence=" + seq);
                    continue;
                }
                if (i.getRevision() <= item.getRevision()) {
                    int index = batchRec.getBoardUsersList().indexOf(i);
                    batchRec.removeBoardUsers(index);
                }
            }
            if (batchRec.getBoardUsersList().size() > 0) {
                result = true;
            }

            // Board sessions: same revision rule.
            for (BoardSession item : structBoard.getBoardSessionsList()) {
                long seq = item.getSequence();
                BoardSession i = findBySequence(batchRec.getBoardSessionsList(), seq);
                if (i == null) {
                    log.error("BoardSession not found, sequence=" + seq);
                    continue;
                }
                if (i.getRevision() <= item.getRevision()) {
                    int index = batchRec.getBoardSessionsList().indexOf(i);
                    batchRec.removeBoardSessions(index);
                }
            }
            if (batchRec.getBoardSessionsList().size() > 0) {
                result = true;
            }

            // Feeds: a pending feed whose revision is not higher stays only when feedChanged finds
            // a difference in pin, sequence or hidden state; otherwise it is removed. A pending
            // feed with a higher revision always stays.
            for (ObjectFeed item : structBoard.getFeedsList()) {
                long seq = item.getSequence();
                // findFeedIndex needs the pending feed list sorted by sequence; a miss is only a
                // debug message here.
                int index = findFeedIndex(batchRec.getFeedsList(), seq);
                if (index == -1) {
                    log.debug("ObjectFeed not found, sequence=" + seq);
                    continue;
                }
                if (batchRec.getFeeds(index).getRevision() <= item.getRevision()) {
                    ObjectFeed i = batchRec.getFeeds(index);
                    ObjectFeed.Builder b = ObjectFeed.newBuilder();
                    b.mergeFrom(i);
                    // feedChanged compares the server feed with a copy of the pending one; when
                    // they differ, the pending feed is written back unchanged at its index.
                    if (feedChanged(item, b)) {
                        batchRec.setFeeds(index, i);
                    } else {
                        batchRec.removeFeeds(index);
                    }
                }
            }
            if (batchRec.getFeedsList().size() > 0) {
                result = true;
            }

            // Page-group items are paired by client uuid; a server item with no pending
            // counterpart is added as a deleted copy unless it is already deleted.
            for (PageGroupItem item : structBoard.getPageGroupItemsList()) {
                String uuid = item.getClientUuid();
                PageGroupItem i = OfflineMerger.findByClientUuid(batchRec.getPageGroupItemsList(), uuid);
                if (i == null) {
                    if (!item.getIsDeleted()) {
                        //copy the item and mark delete
                        PageGroupItem.Builder uberMBuilder = PageGroupItem.newBuilder().mergeFrom(item);
                        uberMBuilder.setIsDeleted(true);
                        batchRec.addPageGroupItems(uberMBuilder.build());
                    }
                    continue;
                }
                // A pending item is removed when its revision is not higher and its name equals
                // the server's.
                if (i.getRevision() <= item.getRevision() && equalStrings(i.getName(), item.getName())) {
                    int index = batchRec.getPageGroupItemsList().indexOf(i);
                    batchRec.removePageGroupItems(index);
                }
            }
            if (batchRec.getPageGroupItemsList().size() > 0) {
                result = true;
            }

            // View tokens: same revision rule as files.
            for (BoardViewToken item : structBoard.getViewTokensList()) {
                long seq = item.getSequence();
                BoardViewToken i = OfflineMerger.findBySequence(batchRec.getViewTokensList(), seq);
                if (i == null) {
                    log.error("BoardViewToken not found, sequence=" + seq);
                    continue;
                }
                if (i.getRevision() <= item.getRevision()) {
                    int index = batchRec.getViewTokensList().indexOf(i);
                    batchRec.removeViewTokens(index);
                }
            }
            if (batchRec.getViewTokensList().size() > 0) {
                result = true;
            }

            // Board comments are paired by client uuid; a server comment missing from the pending
            // list is added as a deleted copy unless already deleted.
            for (Comment item : structBoard.getCommentsList()) {
                item.getSequence();
                String uuid = item.getClientUuid();
                Comment i = OfflineMerger.findByClientUuid(batchRec.getCommentsList(), uuid);
                if (i == null) {
                    if (!item.getDeleted()) {
                        //copy the comment and mark delete
                        Comment.Builder uberMBuilder = Comment.newBuilder();
                        uberMBuilder.mergeFrom(item);
                        uberMBuilder.setDeleted(true);
                        batchRec.addComments(uberMBuilder.build());
                    }
                    continue;
                }
                // A pending comment is removed only when its revision is not higher, its text is
                // the same and its deleted flag matches.
                if (i.getRevision() <= item.getRevision() && i.getText().equals(item.getText()) && i.getDeleted() == item.getDeleted()) {
                    int index = batchRec.getCommentsList().indexOf(i);
                    batchRec.removeComments(index);
                }
            }
            if (batchRec.getCommentsList().size() > 0) {
                result = true;
            }

            // Reference links: same revision rule as files.
            for (BoardReferenceLink item : structBoard.getReferenceLinksList()) {
                long seq = item.getSequence();
                BoardReferenceLink i = OfflineMerger.findBySequence(batchRec.getReferenceLinksList(), seq);
                if (i == null) {
                    log.error("BoardReferenceLink not found, sequence=" + seq);
                    continue;
                }
                if (i.getRevision() <= item.getRevision()) {
                    int index = batchRec.getReferenceLinksList().indexOf(i);
                    batchRec.removeReferenceLinks(index);
                }
            }
            if (batchRec.getReferenceLinksList().size() > 0) {
                result = true;
            }

            //check this todo
            HashMap<String, BoardTodo> map3 = OfflineMerger.toMapById(structBoard.getTodosList());
            // To-dos: same pairing by client uuid as pages, trimmed through diffTodo.
            pageIndex = batchRec.getTodosCount();
            for (int i = pageIndex - 1; i >= 0; i--) {
                BoardTodo todo = batchRec.getTodos(i);
                String uuid = todo.getClientUuid();
                if (uuid != null && uuid.length() != 0) {
                    BoardTodo p = map3.get(uuid);
                    if (p != null) {
                        //check if this todo is updated or not
                        BoardTodo.Builder t = BoardTodo.newBuilder().mergeFrom(todo);
                        // diffTodo trims a copy; a changed copy replaces the pending to-do, an
                        // unchanged one is removed.
                        if (diffTodo(p, t)) {
                            result = true;
                            batchRec.setTodos(i, t.build());
                        } else {
                            batchRec.removeTodos(i);
                        }
                        map3.remove(uuid);
                    }
                }
            }
            // Each unpaired server to-do not already deleted is appended as a deleted copy.
            for (String uuid : map3.keySet()) {
                BoardTodo h = map3.get(uuid);
                if (!h.getIsDeleted()) {
                    BoardTodo.Builder b = BoardTodo.newBuilder();
                    b.mergeFrom(h);
                    b.setIsDeleted(true);
                    batchRec.addTodos(b.build());
                }
            }
            if (batchRec.getTodosList().size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /*
     * Check if we need to add changed page group to update
     */
    private static boolean diffPageGroup(BoardPageGroup structPage, BoardPageGroup.Builder batchRec) {
        // Trims a pending page group against the server's group, recursing into children, and
        // returns true when anything remains. It mirrors diffBoard's page handling: pairing by
        // client uuid and deleted copies for unpaired server children and items.
        boolean result = false;
        boolean hasNew = true;
        // A pending deletion counts as new unless the server group is already deleted.
        if (batchRec.getDeleted()) {
            //full update
            hasNew = !structPage.getDeleted();
            if (hasNew) {
                result = true;
            }
        } else {
            //check page group basic properties firstly
            if (diffPageGroupFields(structPage, batchRec)) {
                result = true;
            }

            // Children are paired by client uuid through a map that loses each pair, leaving
            // unpaired server children for the deletion pass.
            HashMap<String, BoardPageGroup> map = OfflineMerger.toMapById(structPage.getChildrenList());
            int pageIndex = batchRec.getChildrenCount();
            for (int i = pageIndex - 1; i >= 0; i--) {
                BoardPageGroup group = batchRec.getChildren(i);
                String uuid = group.getClientUuid();
                if (uuid != null && uuid.length() != 0) {
                    BoardPageGroup p = map.get(uuid);
                    if (p != null) {
                        //check if this sub group is updated or not
                        BoardPageGroup.Builder t = BoardPageGroup.newBuilder().mergeFrom(group);
                        // Recursive trim of the child; a changed child is stored, an unchanged one
                        // removed.
                        if (diffPageGroup(p, t)) {
                            result = true;
                            batchRec.setChildren(i, t.build());
                        } else {
                            batchRec.removeChildren(i);
                        }
                        map.remove(uuid);
                    }
                }
            }
            // Unpaired server children not yet deleted are appended as deleted copies.
            for (String uuid : map.keySet()) {
                BoardPageGroup h = map.get(uuid);
                if (!h.getDeleted()) {
                    BoardPageGroup.Builder b = BoardPageGroup.newBuilder();
                    b.mergeFrom(h);
                    b.setDeleted(true);
                    batchRec.addChildren(b.build());
                }
            }
            if (batchRec.getChildrenList().size() > 0) {
                result = true;
            }

            // Items: paired by client uuid; unpaired server items become deleted copies; a pending
            // item is removed when its revision is not higher and its name matches.
            for (PageGroupItem mi : structPage.getItemsList()) {
                String uuid = mi.getClientUuid();
                PageGroupItem i = OfflineMerger.findByClientUuid(batchRec.getItemsList(), uuid);
                if (i == null) {
                    if (!mi.getIsDeleted()) {
                        //copy the item and mark delete
                        PageGroupItem.Builder uberMBuilder = PageGroupItem.newBuilder().mergeFrom(mi);
                        uberMBuilder.setIsDeleted(true);
                        batchRec.addItems(uberMBuilder.build());
                    }
                    continue;
                }
                if (i.getRevision() <= mi.getRevision() && equalStrings(i.getName(), mi.getName())) {
                    int index = batchRec.getItemsList().indexOf(i);
                    batchRec.removeItems(index);
                }
            }
            if (batchRec.getItemsList().size() > 0) {
                result = true;
            }
        }
        return result;
    }

    //Check if we need to add changed page group field to update
    private static boolean diffPageGroupFields(BoardPageGroup structPage, BoardPageGroup.Builder batchRec) {
        // Returns true at the first differing field among name, hidden, deleted, sequence and id;
        // for each, a field set on one side only counts as different, and when both are set the
        // values are compared. When nothing differs the pending updated time is cleared.
        boolean result = true;
        boolean hasNew = false;

        // XOR is true when exactly one side has the field. Example: pending has a name and the
        // server group has none, so the result is true; both having the same name moves on to the
        // hidden flag.
        if (batchRec.hasName() ^ structPage.hasName()) {
            hasNew = true;
        } else if (batchRec.hasName() && !equalStrings(batchRec.getName(), structPage.getName())) {
            hasNew = true;
        } else if (batchRec.hasHidden() ^ structPage.hasHidden()) {
            hasNew = true;
        } else if (batchRec.hasHidden() && (batchRec.getHidden() != structPage.getHidden())) {
            hasNew = true;
        } else if (batchRec.hasDeleted() ^ structPage.hasDeleted()) {
            hasNew = true;
        } else if (batchRec.hasDeleted() && (batchRec.getDeleted() != structPage.getDeleted())) {
            hasNew = true;
        } else if (batchRec.hasSequence() ^ structPage.hasSequence()) {
            hasNew = true;
        } else if (batchRec.hasSequence() && (batchRec.getSequence() != structPage.getSequence())) {
            hasNew = true;
        } else if (batchRec.hasId() ^ structPage.hasId()) {
            hasNew = true;
        } else if (batchRec.hasId() && (batchRec.getId() != structPage.getId())) {
            hasNew = true;
        }
        // The else-if chain stops at the first difference, so later fields are not examined once
        // one differs.
        result = hasNew;
        if (!result) {
            batchRec.clearUpdatedTime();
        }
        return result;
    }

    /**
     * Trims a pending to-do against the server's and returns true when anything remains: scalar
     * fields through diffTodoFields, then resources, reminders, comments and attachments.
     */
    private static boolean diffTodo(BoardTodo structPage, BoardTodo.Builder deltaRec) {
        boolean result = false;
        boolean hasNew = true;

        // A pending deletion counts as new unless the server to-do is already deleted.
        if (deltaRec.getIsDeleted()) {
            //full update
            hasNew = !structPage.getIsDeleted();
            if (hasNew) {
                result = true;
            }
        } else {
            //check todo basic properties firstly
            if (diffTodoFields(structPage, deltaRec)) {
                result = true;
            }

            // Resources: binary search by sequence on the pending list; removed when the pending
            // revision is not higher.
            for (FileInfo item : structPage.getResourcesList()) {
                long seq = item.getSequence();
                // findResourceIndex returns the position directly, so removal needs no indexOf.
                int i = findResourceIndex(deltaRec.getResourcesList(), seq);
                if (i == -1) {
                    log.error("BoardResource not found, sequence=" + seq);
                    continue;
                }
                if (deltaRec.getResources(i).getRevision() <= item.getRevision()) {
                    deltaRec.removeResources(i);
                }
            }
            if (deltaRec.getResourcesList().size() > 0) {
                result = true;
            }

            // Reminders: the pending entry is removed when its revision is not higher and its
            // deleted flag and remind time match the server's.
            for (TodoReminder r : structPage.getRemindersList()) {
                TodoReminder lastRem = null;
                if (deltaRec.getRemindersCount() > 0) {
                    lastRem = deltaRec.getReminders(deltaRec.getRemindersCount() - 1);
                }
                // Try to match with last reminder if it is synced sequence is 0 for all unsynced reminders
                TodoReminder i;
                // Sequence matching is used only when the server reminder and the last pending
                // reminder both have positive sequences; otherwise matching falls back to client
                // uuid. Example: a server reminder with sequence 5 against a pending list ending
                // in a sequence-0 reminder is matched by client uuid.
                if (r.getSequence() > 0 && lastRem != null && lastRem.getSequence() > 0) {
                    // Both old synced reminders should compare with seq
                    i = findBySequence(deltaRec.getRemindersList(), r.getSequence());
                } else {
                    // One of the reminders is not synced should compare with client uuid
                    i = OfflineMerger.findByClientUuid(deltaRec.getRemindersList(), r.getClientUuid());
                }

                // A server reminder with no pending counterpart is skipped; nothing is added.
                if (i == null) {
                    if (!r.getIsDeleted()) {
                    }
                    continue;
                }
                if (i.getRevision() <= r.getRevision() && i.getIsDeleted() == r.getIsDeleted() && i.getRemindTime() == r.getRemindTime()) {
                    int index = deltaRec.getRemindersList().indexOf(i);
                    deltaRec.removeReminders(index);
                }
            }
            if (deltaRec.getRemindersList().size() > 0) {
                result = true;
            }

            // Comments: matched by sequence when the server comment has one, by client uuid
            // otherwise.
            for (Comment c : structPage.getCommentsList()) {
                Comment i;
                if (c.getSequence() > 0) {
                    i = OfflineMerger.findBySequence(deltaRec.getCommentsList(), c.getSequence());
                } else {
                    i = OfflineMerger.findByClientUuid(deltaRec.getCommentsList(), c.getClientUuid());
                }
                // A server comment the pending list lacks is added as a deleted copy unless
                // already deleted.
                if (i == null) {
                    if (!c.getDeleted()) {
                        //copy the comment and mark delete
                        Comment.Builder uberMBuilder = Comment.newBuilder().mergeFrom(c);
                        uberMBuilder.setDeleted(true);
                        deltaRec.addComments(uberMBuilder.build());
                    }
                    continue;
                }
                // A pending comment is removed when its revision is not higher, its text equal and
                // its deleted flag the same.
                if (i.getRevision() <= c.getRevision() && OfflineMerger.equalStrings(i.getText(), c.getText()) && i.getDeleted() == c.getDeleted()) {
                    int index = deltaRec.getCommentsList().indexOf(i);
                    deltaRec.removeComments(index);
                }
            }
            if (deltaRec.getCommentsList().size() > 0) {
                result = true;
            }

            // Attachments use the reminder matching rule and are removed when the revision is not
            // higher and the deleted flag matches; unmatched server attachments are skipped.
            for (TodoAttachment c : structPage.getAttachmentsList()) {
                TodoAttachment i;
                int count = deltaRec.getAttachmentsCount();
                TodoAttachment lastAtt = null;
                if (count > 0)
                    lastAtt = deltaRec.getAttachments(count - 1);

                // Try to match with last attachment if it is synced sequence is 0 for all unsynced attachments
                if (c.getSequence() > 0 && lastAtt != null && lastAtt.getSequence() > 0) {
                    // Two synced attachments should compare with seq
                    i = findBySequence(deltaRec.getAttachmentsList(), c.getSequence());
                } else {
                    // One of the attachments is not synced should compare with client uuid
                    i = OfflineMerger.findByClientUuid(deltaRec.getAttachmentsList(), c.getClientUuid());
                }

                if (i == null) {
                    if (!c.getIsDeleted()) {
                    }
                    continue;
                }
                if (i.getRevision() <= c.getRevision() && i.getIsDeleted() == c.getIsDeleted()) {
                    int index = deltaRec.getAttachmentsList().indexOf(i);
                    deltaRec.removeAttachments(index);
                }
            }
            if (deltaRec.getAttachmentsList().size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true at the first difference among pinned, sequence and hidden; for each, presence
     * on one side only counts, and when both are set the values are compared. No other feed field
     * is checked.
     */
    private static boolean feedChanged(ObjectFeed structFeed, ObjectFeed.Builder objectF) {
        boolean changed = false;

        if (objectF.hasPinned() ^ structFeed.hasPinned()) {
            changed = true;
        } else if (objectF.hasPinned() && (objectF.getPinned() != structFeed.getPinned())) {
            changed = true;
        } else if (objectF.hasSequence() ^ structFeed.hasSequence()) {
            changed = true;
        } else if (objectF.hasSequence() && (objectF.getSequence() != structFeed.getSequence())) {
            changed = true;
        } else if (objectF.hasIsHidden() ^ structFeed.hasIsHidden()) {
            changed = true;
        } else if (objectF.hasIsHidden() && (objectF.getIsHidden() != structFeed.getIsHidden())) {
            changed = true;
        }

        return changed;
    }

    //Check if we need to add changed todo field to update
    private static boolean diffTodoFields(BoardTodo structPage, BoardTodo.Builder objectF) {
        // Returns true at the first differing to-do field among name, note, due date, rank,
        // completed, sequence, created time, timestamp, assignee id and assignee, checking
        // presence on one side first and then values. When nothing differs the pending updated
        // time is cleared.
        boolean result = true;
        boolean changed = false;

        if (objectF.hasName() ^ structPage.hasName()) {
            changed = true;
        } else if (objectF.hasName() && !OfflineMerger.equalStrings(objectF.getName(), structPage.getName())) {
            changed = true;
        } else if (objectF.hasNote() ^ structPage.hasNote()) {
            changed = true;
        } else if (objectF.hasNote() && !OfflineMerger.equalStrings(objectF.getNote(), structPage.getNote())) {
            changed = true;
        } else if (objectF.hasDueDate() ^ structPage.hasDueDate()) {
            changed = true;
        } else if (objectF.hasDueDate() && (objectF.getDueDate() != structPage.getDueDate())) {
            changed = true;
        } else if (objectF.hasRank() ^ structPage.hasRank()) {
            changed = true;
        } else if (objectF.hasRank() && !OfflineMerger.equalStrings(objectF.getRank(), structPage.getRank())) {
            changed = true;
        } else if (objectF.hasIsCompleted() ^ structPage.hasIsCompleted()) {
            changed = true;
        } else if (objectF.hasIsCompleted() && (objectF.getIsCompleted() != structPage.getIsCompleted())) {
            changed = true;
        } else if (objectF.hasSequence() ^ structPage.hasSequence()) {
            changed = true;
        } else if (objectF.hasSequence() && (objectF.getSequence() != structPage.getSequence())) {
            changed = true;
        } else if (objectF.hasCreatedTime() ^ structPage.hasCreatedTime()) {
            changed = true;
        } else if (objectF.hasCreatedTime() && (objectF.getCreatedTime() != structPage.getCreatedTime())) {
            changed = true;
        } else if (objectF.hasTimestamp() ^ structPage.hasTimestamp()) {
            changed = true;
        } else if (objectF.hasTimestamp() && (objectF.getTimestamp() != structPage.getTimestamp())) {
            changed = true;
        } else if (objectF.hasAssigneeId() ^ structPage.hasAssigneeId()) {
            changed = true;
        } else if (objectF.hasAssigneeId() && (objectF.getAssigneeId() != structPage.getAssigneeId())) {
            changed = true;
        } else if (objectF.hasAssignee() ^ structPage.hasAssignee()) {
            // The assignee is compared only by the id of its group and the id of its user; other
            // assignee fields do not count.
            changed = true;
        } else if (objectF.hasAssignee()) {
            // Group and user are checked separately, each first by presence and then by id.
            if (objectF.getAssignee().hasGroup() ^ structPage.getAssignee().hasGroup()) {
                changed = true;
            } else if (objectF.getAssignee().hasGroup() && !objectF.getAssignee().getGroup().getId().equals(structPage.getAssignee().getGroup().getId())) {
                changed = true;
            }

            if (objectF.getAssignee().hasUser() ^ structPage.getAssignee().hasUser()) {
                changed = true;
            } else if (objectF.getAssignee().hasUser() && !objectF.getAssignee().getUser().getId().equals(structPage.getAssignee().getUser().getId())) {
                changed = true;
            }
        }

        // The result is true if any check above found a difference; otherwise the updated time
        // goes.
        result = changed;
        if (!result) {
            objectF.clearUpdatedTime();
        }
        return result;
    }

    /**
     * Compares board scalar fields: name and description by presence and value, then locked,
     * timestamp, start time, end time and page views by value only, so unset and default count as
     * equal for those. Stops at the first difference and clears the pending updated time when none
     * is found.
     */
    private static boolean diffBoardFields(BoardInfo structBoard, BoardInfo.Builder batchRec) {
        boolean result = false;
        boolean hasNew = false;

        if (batchRec.hasName() ^ structBoard.hasName()) {
            hasNew = true;
        } else if (batchRec.hasName() && !equalStrings(batchRec.getName(), structBoard.getName())) {
            hasNew = true;
        } else if (batchRec.hasDescription() ^ structBoard.hasDescription()) {
            hasNew = true;
        } else if (batchRec.hasDescription() && !equalStrings(batchRec.getDescription(), structBoard.getDescription())) {
            hasNew = true;
        } else if (batchRec.getLocked() != structBoard.getLocked()) {
            hasNew = true;
        } else if (batchRec.getTimestamp() != structBoard.getTimestamp()) {
            hasNew = true;
        } else if (batchRec.getStartTime() != structBoard.getStartTime()) {
            hasNew = true;
        } else if (batchRec.getEndTime() != structBoard.getEndTime()) {
            hasNew = true;
        } else if (batchRec.getPageViews() != structBoard.getPageViews()) {
            hasNew = true;
        }
        result = hasNew;
        if (!result) {
            batchRec.clearUpdatedTime();
        }
        return result;
    }

    /**
     * Trims a pending page against the server's: scalar fields, then elements paired by client
     * uuid, resources and tags by sequence, and comments by sequence or client uuid. Returns true
     * when anything remains.
     */
    private static boolean diffPage(BoardPage structPage, BoardPage.Builder deltaRec) {
        boolean result = false;
        boolean hasNew = true;

        // A pending deletion counts as new unless the server page is already deleted.
        if (deltaRec.getIsDeleted()) {
            //full update
            hasNew = !structPage.getIsDeleted();
            if (hasNew) {
                result = true;
            }
        } else {
            //check page basic properties firstly
            if (diffPageFields(structPage, deltaRec)) {
                result = true;
            }

            // Elements are paired through a map keyed by client uuid; pairs leave the map so
            // unpaired server elements can become deleted copies.
            HashMap<String, BoardPageElement> map = OfflineMerger.toMapByUuid(structPage.getElementsList());
            for (int i = deltaRec.getElementsCount() - 1; i >= 0; i--) {
                BoardPageElement e = deltaRec.getElements(i);
                String uuid = e.getClientUuid();
                if (uuid != null && uuid.length() != 0) {
                    BoardPageElement p = map.get(uuid);
                    if (p != null) {
                        //check if this element is updated or not
                        BoardPageElement.Builder t = BoardPageElement.newBuilder().mergeFrom(e);
                        // A changed element is stored trimmed and an unchanged one removed; the
                        // result turns true only through the non-empty check after the loop.
                        if (diffPageElement(p, t)) {
                            deltaRec.setElements(i, t.build());
                        } else {
                            deltaRec.removeElements(i);
                        }
                        map.remove(uuid);
                    }
                }
            }
            // Unpaired server elements not already deleted are appended as deleted copies.
            for (String uuid : map.keySet()) {
                BoardPageElement h = map.get(uuid);
                if (!h.getIsDeleted()) {
                    BoardPageElement.Builder b = BoardPageElement.newBuilder();
                    b.mergeFrom(h);
                    b.setIsDeleted(true);
                    deltaRec.addElements(b.build());
                }
            }
            if (deltaRec.getElementsList().size() > 0) {
                result = true;
            }

            // Resources: binary search by sequence on the pending list; removed when the pending
            // revision is not higher.
            for (FileInfo item : structPage.getResourcesList()) {
                long seq = item.getSequence();
                int i = findResourceIndex(deltaRec.getResourcesList(), seq);
                if (i == -1) {
                    log.error("BoardResource not found, sequence=" + seq);
                    continue;
                }
                if (deltaRec.getResources(i).getRevision() <= item.getRevision()) {
                    deltaRec.removeResources(i);
                }
            }
            if (deltaRec.getResourcesList().size() > 0) {
                result = true;
            }

            // Tags: removed when the pending revision is not higher; server tags with no pending
            // counterpart are logged.
            for (BoardTag item : structPage.getBoardTagsList()) {
                long seq = item.getSequence();
                BoardTag i = OfflineMerger.findBySequence(deltaRec.getBoardTagsList(), seq);
                if (i == null) {
                    log.error("BoardTag not found, sequence=" + seq);
                    continue;
                }
                if (i.getRevision() <= item.getRevision()) {
                    int index = deltaRec.getBoardTagsList().indexOf(i);
                    deltaRec.removeBoardTags(index);
                }
            }
            if (deltaRec.getBoardTagsList().size() > 0) {
                result = true;
            }

            // Comments: matched by sequence when the server comment has one, else by client uuid;
            // missing ones are added as deleted copies, and a pending comment is removed when its
            // revision is not higher and its text and deleted flag match.
            for (Comment c : structPage.getCommentsList()) {
                Comment i;
                if (c.getSequence() > 0) {
                    i = OfflineMerger.findBySequence(deltaRec.getCommentsList(), c.getSequence());
                } else {
                    i = OfflineMerger.findByClientUuid(deltaRec.getCommentsList(), c.getClientUuid());
                }
                if (i == null) {
                    if (!c.getDeleted()) {
                        //copy the comment and mark delete
                        Comment.Builder uberMBuilder = Comment.newBuilder().mergeFrom(c);
                        uberMBuilder.setDeleted(true);
                        deltaRec.addComments(uberMBuilder.build());
                    }
                    continue;
                }
                if (i.getRevision() <= c.getRevision() && equalStrings(i.getText(), c.getText()) && i.getDeleted() == c.getDeleted()) {
                    int index = deltaRec.getCommentsList().indexOf(i);
                    deltaRec.removeComments(index);
                }
            }
            if (deltaRec.getCommentsList().size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /*
     * Check if we need to add changed page field to update
     */
    private static boolean diffPageFields(BoardPage structPage, BoardPage.Builder batchRec) {
        // Returns true at the first differing page field. Vector, background, thumbnail, original,
        // page group uuid, sequence, name and scale are checked by presence and value; label,
        // vector id, page type, background id, original id, length, width, height and rotation by
        // value only. Clears the pending updated time when nothing differs.
        boolean result = true;
        boolean hasNew = false;

        if (batchRec.hasVector() ^ structPage.hasVector()) {
            hasNew = true;
        } else if (batchRec.hasVector() && (!equalStrings(batchRec.getVector(), structPage.getVector()))) {
            hasNew = true;
        } else if (batchRec.hasBackground() ^ structPage.hasBackground()) {
            hasNew = true;
        } else if (batchRec.hasBackground() && (!equalStrings(batchRec.getBackground(), structPage.getBackground()))) {
            hasNew = true;
        } else if (batchRec.hasThumbnail() ^ structPage.hasThumbnail()) {
            hasNew = true;
        } else if (batchRec.hasThumbnail() && (!equalStrings(batchRec.getThumbnail(), structPage.getThumbnail()))) {
            hasNew = true;
        } else if (batchRec.getVectorId() != structPage.getVectorId()) {
            hasNew = true;
        } else if (batchRec.hasOriginal() ^ structPage.hasOriginal()) {
            hasNew = true;
        } else if (batchRec.hasOriginal() && (!equalStrings(batchRec.getOriginal(), structPage.getOriginal()))) {
            hasNew = true;
        } else if (batchRec.hasPageGroupUuid() ^ structPage.hasPageGroupUuid()) {
            hasNew = true;
        } else if (batchRec.hasPageGroupUuid() && (!equalStrings(batchRec.getPageGroupUuid(), structPage.getPageGroupUuid()))) {
            hasNew = true;
        } else if (batchRec.hasSequence() ^ structPage.hasSequence()) {
            hasNew = true;
        } else if (batchRec.hasSequence() && (batchRec.getSequence() != structPage.getSequence())) {
            hasNew = true;
        } else if (batchRec.hasName() ^ structPage.hasName()) {
            hasNew = true;
        } else if (batchRec.hasName() && (!equalStrings(batchRec.getName(), structPage.getName()))) {
            hasNew = true;
        } else if (!equalStrings(batchRec.getLabel(), structPage.getLabel())) {
            hasNew = true;
        } else if (batchRec.getPageType() != structPage.getPageType()) {
            hasNew = true;
        } else if (batchRec.getBackgroundId() != structPage.getBackgroundId()) {
            hasNew = true;
        } else if (batchRec.getOriginalId() != structPage.getOriginalId()) {
            hasNew = true;
        } else if (batchRec.getLength() != structPage.getLength()) {
            hasNew = true;
        } else if (batchRec.getWidth() != structPage.getWidth()) {
            hasNew = true;
        } else if (batchRec.getHeight() != structPage.getHeight()) {
            hasNew = true;

        } else if (batchRec.hasScale() ^ structPage.hasScale()) {
            hasNew = true;
        } else if (batchRec.hasScale() && (!equalStrings(batchRec.getScale(), structPage.getScale()))) {
            hasNew = true;

        } else if (batchRec.getRotation() != structPage.getRotation()) {
            hasNew = true;
        }
        // The else-if chain stops at the first difference.
        result = hasNew;
        if (!result) {
            batchRec.clearUpdatedTime();
        }
        return result;
    }

    /**
     * Trims a pending element: scalar fields through diffPageElementFields and tags by sequence;
     * returns true when anything remains.
     */
    private static boolean diffPageElement(BoardPageElement structPage, BoardPageElement.Builder deltaRec) {
        boolean result = false;
        boolean hasNew = false;

        if (deltaRec.getIsDeleted()) {
            //full update
            hasNew = !structPage.getIsDeleted();
            if (hasNew) {
                result = true;
            }
        } else {
            //check element basic properties firstly
            if (diffPageElementFields(structPage, deltaRec)) {
                result = true;
            }

            // Tags: removed when the pending revision is not higher than the server's; unmatched
            // server tags are logged.
            for (BoardTag item : structPage.getBoardTagsList()) {
                long seq = item.getSequence();
                BoardTag i = OfflineMerger.findBySequence(deltaRec.getBoardTagsList(), seq);
                if (i == null) {
                    log.error("BoardTag not found, sequence=" + seq);
                    continue;
                }
                if (i.getRevision() <= item.getRevision()) {
                    int index = deltaRec.getBoardTagsList().indexOf(i);
                    deltaRec.removeBoardTags(index);
                }
            }
            if (deltaRec.getBoardTagsList().size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /*
     * Check if we need to add changed element field to update
     */
    private static boolean diffPageElementFields(BoardPageElement structPage,
                                                 BoardPageElement.Builder batchRec) {
        // Compares element text by presence and value and the completion flag by value; clears the
        // pending updated time when neither differs.
        boolean result = true;
        boolean hasNew = false;

        if (batchRec.hasElementText() ^ structPage.hasElementText()) {
            hasNew = true;
        } else if (batchRec.hasElementText() && (!equalStrings(batchRec.getElementText(), structPage.getElementText()))) {
            hasNew = true;
        } else if (batchRec.getComplete() != structPage.getComplete()) {
            hasNew = true;
        }
        result = hasNew;
        if (!result) {
            batchRec.clearUpdatedTime();
        }
        return result;
    }

    /**
     * Null-safe string equality: two nulls are equal, a null and a non-null are not, otherwise
     * String.equals decides.
     */
    static public boolean equalStrings(String aThis, String anotherThis) {
        // && binds tighter than ||, so this reads (both null) or (first non-null and equal).
        // Example: (null, null) gives true, ("a", null) false, (null, "a") false.
        return aThis == null && anotherThis == null || aThis != null && aThis.equals(anotherThis);
    }


    /**
     * Indexes a list by client uuid read through getFieldValue slot 1. Entries without a client
     * uuid are left out, and with duplicate client uuids the later entry wins. A null list yields
     * an empty map, as does a type for which slot 1 gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends MessageLite> HashMap<String, T> toMapById(List<T> src) {

        // The capacity of 1 for a null list only lets the map be constructed.
        int capacity = src != null ? src.size() : 1;
        HashMap<String, T> map = new HashMap<>(capacity);
        if (src != null) {
            for (int i = 0; i < src.size(); i++) {
                T t = src.get(i);
                Object obj = OfflineMerger.getFieldValue(t, 1);
                // Slot 1 gives null for unhandled types, which are skipped.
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
     * Same as toMapById for page elements, reading the client uuid directly.
     */
    public static HashMap<String, BoardPageElement> toMapByUuid(List<BoardPageElement> src) {
        int capacity = src != null ? src.size() : 1;
        HashMap<String, BoardPageElement> map = new HashMap<>(capacity);
        if (src != null) {
            for (int i = 0; i < src.size(); i++) {
                BoardPageElement t = src.get(i);
                String uuid = t.getClientUuid();
                if (uuid != null && uuid.length() != 0) {
                    map.put(uuid, t);
                }
            }
        }
        return map;
    }

    /**
     * Merges an incoming group (dstGroup) into the local builder group and gathers the delta in
     * updates, along the lines of mergeUser: reset on deletion or empty id, scalars, boards and
     * members by sequence with a full-update deletion pass, then resources and tags through
     * mergeLiteLists.
     */
    @SuppressWarnings("unchecked")
    public static void mergeGroup(GroupInfo dstGroup, GroupInfo.Builder group, GroupInfo.Builder updates) {
        // Reset path: a deletion on either side or an empty local id makes the incoming group
        // replace the local one and merges it whole into the delta.
        if (group.getIsDeleted() || dstGroup.getIsDeleted() || StringUtils.isEmpty(group.getId())) {
            group.clear();
            group.mergeFrom(dstGroup);
            updates.mergeFrom(dstGroup);
        } else { //apply all the changes
            boolean isFullUpdate = false;
            //check the revision base to determine if it is an update or full update.
            if (dstGroup.hasPrevRevision() && dstGroup.getPrevRevision() == 0) {
                // A prevRevision present and equal to 0 is a full update; only then are local
                // boards and members the server did not list flagged deleted.
                isFullUpdate = true;
                log.debug("MergeGroup, got full update, uid=" + dstGroup.getId()
                        + ", existing revision=" + group.getRevision() + ", new revision base="
                        + dstGroup.getPrevRevision() + ", new revision=" + dstGroup.getRevision());
            } else {
                log.debug("MergeGroup, got update, uid=" + dstGroup.getId()
                        + ", existing revision=" + group.getRevision() + ", new revision base="
                        + dstGroup.getPrevRevision() + ", new revision=" + dstGroup.getRevision());
            }

            // Revision and expiry follow the incoming group whenever present.
            if (dstGroup.hasRevision()) {
                group.setRevision(dstGroup.getRevision());
            }

            if (dstGroup.hasExpiryTime()) {
                group.setExpiryTime(dstGroup.getExpiryTime());
            }

            // The delta carries id, revision and expiry so it identifies the group and revision.
            if (dstGroup.hasId()) {
                updates.setId(dstGroup.getId());
            }

            if (dstGroup.hasRevision()) {
                updates.setRevision(dstGroup.getRevision());
            }

            if (dstGroup.hasExpiryTime()) {
                updates.setExpiryTime(dstGroup.getExpiryTime());
            }

            // The delta takes the created time already held locally, and only when the incoming
            // group carries one.
            if (dstGroup.hasCreatedTime()) {
                updates.setCreatedTime(group.getCreatedTime());
            }

            // Group scalar fields are copied only for a strictly newer updated time.
            if (dstGroup.getUpdatedTime() > group.getUpdatedTime()) {
                copyGroup(dstGroup, group);
                copyGroup(dstGroup, updates);
            }

            // apply the group boards
            Set<Long> updatedUserBoardsSet = null;
            // The set exists only on a full update; null switches off the deletion pass.
            if (isFullUpdate) {
                updatedUserBoardsSet = new HashSet<Long>();
            }
            for (GroupBoard board : dstGroup.getBoardsList()) {
                long seq = board.getSequence();
                if (updatedUserBoardsSet != null) {
                    updatedUserBoardsSet.add(seq);
                }
                // Binary search; the local boards must be sorted ascending by sequence.
                GroupBoard b = OfflineMerger.findBySequence(group.getBoardsList(), seq);
                int index = group.getBoardsList().indexOf(b);
                // A matched board is replaced when its own revision or its nested board's revision
                // is higher.
                if (b != null && index >= 0) {
                    // Should be only the same or newer. Doesn't allowed to
                    // downgrade
                    if (b.getRevision() < board.getRevision() || b.getBoard().getRevision() < board.getBoard().getRevision()) {
                        log.debug("MergeGroup, group board updated, sequence=" + seq + ", id="
                                + (board.hasBoard() ? board.getBoard().getId() : null) + ", name="
                                + (board.hasBoard() ? board.getBoard().getBoard().getName() : null));
                        // Save the changes in the current list
                        group.setBoards(index, b.toBuilder().mergeFrom(board));
                        // Unlike mergeUser, the local board is not cleared first: the incoming
                        // board is merged over it, so local fields it leaves unset survive and
                        // repeated fields concatenate. The delta gets the incoming board as sent.
                        updates.addBoards(board);
                    }
                } else {
                    log.debug("MergeGroup, group board added, sequence=" + seq + ", id="
                            + (board.hasBoard() ? board.getBoard().getId() : null) + ", name="
                            + (board.hasBoard() ? board.getBoard().getBoard().getName() : null));
                    // New board. Merge
                    group.addBoards(board);
                    // An unknown board is appended locally and sent whole in the delta.
                    updates.addBoards(board);
                }
            }
            // Full-update deletion pass: local boards whose sequence the server did not send are
            // flagged isDeleted in place and the flagged copies go into the delta.
            if (updatedUserBoardsSet != null) {
                for (int index = 0; index < group.getBoardsCount(); index++) {
                    GroupBoard b = group.getBoards(index);
                    long seq = b.getSequence();
                    if (!updatedUserBoardsSet.contains(seq)) {
                        log.debug("MergeGroup, group board deleted, "
                                + " sequence=" + seq + ", name="
                                + (b.hasBoard() ? b.getBoard().getBoard().getName() : null));
                        GroupBoard.Builder builder = GroupBoard.newBuilder();
                        builder.mergeFrom(b);
                        // The flag goes on a fresh copy, swapped in at the same index.
                        builder.setIsDeleted(true);
                        GroupBoard deletedBoard = builder.build();
                        // Save the changes in the current list
                        group.setBoards(index, deletedBoard);
                        updates.addBoards(deletedBoard);
                    }
                }
            }

            // apply the group users
            Set<Long> updatedUserGroupsSet = null;
            if (isFullUpdate) {
                updatedUserGroupsSet = new HashSet<Long>();
            }

            // Members are matched by sequence; every incoming sequence is recorded for the
            // deletion pass.
            for (GroupMember u : dstGroup.getMembersList()) {
                long seq = u.getSequence();
                if (updatedUserGroupsSet != null) {
                    updatedUserGroupsSet.add(seq);
                }
                GroupMember a = OfflineMerger.findBySequence(group.getMembersList(), seq);
                int index = group.getMembersList().indexOf(a);
                if (a != null && index >= 0) {
                    // Only a strictly higher revision updates a member; the delta gets the
                    // incoming member and the local entry gets the incoming one merged over the
                    // old.
                    if (a.getRevision() < u.getRevision()) {
                        updates.addMembers(u);
                        GroupMember.Builder _GroupUserBuilder = a.toBuilder();
                        _GroupUserBuilder.mergeFrom(u);
                        group.setMembers(index, _GroupUserBuilder);
                    }
                } else {
                    // merge the group user
                    group.addMembers(u);
                    updates.addMembers(u);
                }
            }
            // Full-update deletion pass for members: unlisted members are flagged deleted locally
            // and the flagged copies go into the delta.
            if (updatedUserGroupsSet != null) {
                for (int index = 0; index < group.getMembersCount(); index++) {
                    GroupMember a = group.getMembers(index);
                    long seq = a.getSequence();
                    if (!updatedUserGroupsSet.contains(seq)) {
                        log.debug("MergeGroup, group user deleted, "
                                + " sequence=" + seq + ", name="
                                + (a.hasUser() ? a.getUser().getName() : null));
                        GroupMember.Builder builder = GroupMember.newBuilder();
                        builder.mergeFrom(a);
                        builder.setIsDeleted(true);
                        GroupMember deletedAgent = builder.build();
                        // Save the changes in the current list
                        GroupMember orig = OfflineMerger.findBySequence(group.getMembersList(), seq);
                        // The member is looked up again by sequence; when found, the flagged copy
                        // is merged onto it, otherwise the flagged copy is stored at the current
                        // index.
                        int userIndex = group.getMembersList().indexOf(orig);
                        if (orig != null && userIndex >= 0) {
                            GroupMember.Builder _GroupUserBuilder = orig.toBuilder();
                            _GroupUserBuilder.mergeFrom(deletedAgent);
                            group.setMembers(userIndex, _GroupUserBuilder);
                        } else {
                            group.setMembers(index, deletedAgent);
                        }

                        updates.addMembers(deletedAgent);
                    }
                }
            }

            // apply the resources
            Vector<UserResource> resourcesAdded = new Vector<UserResource>();
            // Resources and tags go through mergeLiteLists with no deletion pass, so entries the
            // server omits stay.
            Vector<UserResource> resourcesUpdate = new Vector<UserResource>();
            Map<Integer, UserResource> resourcesRepaces = new HashMap<Integer, UserResource>();
            mergeLiteLists(dstGroup.getResourcesList(), group.getResourcesList(), resourcesAdded, resourcesUpdate, resourcesRepaces);
            group.addAllResources(resourcesAdded);
            for (Integer index : resourcesRepaces.keySet()) {
                UserResource ur = resourcesRepaces.get(index);
                group.setResources(index, ur);
            }
            updates.addAllResources(resourcesUpdate);

            // apply the tags
            Vector<UserTag> delta = new Vector<UserTag>();
            Vector<UserTag> update = new Vector<UserTag>();
            Map<Integer, UserTag> repaces = new HashMap<Integer, UserTag>();
            // Tags: same three-container merge.
            mergeLiteLists(dstGroup.getTagsList(), group.getTagsList(), delta, update, repaces);
            group.addAllTags(delta);
            for (Integer index : repaces.keySet()) {
                UserTag ur = repaces.get(index);
                group.setTags(index, ur);
            }
            updates.addAllTags(update);
        }
    }

    /**
     * Copies name, type, group name, settings, member count, updated time and last modified,
     * setting present fields and clearing absent ones; boards, members, resources and tags are
     * left to mergeGroup.
     */
    public static void copyGroup(GroupInfo structUser, GroupInfo.Builder dstUser) {
        if (structUser.hasName()) {
            dstUser.setName(structUser.getName());
        } else {
            dstUser.clearName();
        }

        if (structUser.hasType()) {
            dstUser.setType(structUser.getType());
        } else {
            dstUser.clearType();
        }

        if (structUser.hasGroupName()) {
            dstUser.setGroupName(structUser.getGroupName());
        } else {
            dstUser.clearGroupName();
        }

        if (structUser.hasSettings()) {
            dstUser.setSettings(structUser.getSettings());
        } else {
            dstUser.clearSettings();
        }

        if (structUser.hasMemberCount()) {
            dstUser.setMemberCount(structUser.getMemberCount());
        } else {
            dstUser.clearMemberCount();
        }

        if (structUser.hasUpdatedTime()) {
            dstUser.setUpdatedTime(structUser.getUpdatedTime());
        } else {
            dstUser.clearUpdatedTime();
        }

        if (structUser.hasLastModified()) {
            dstUser.setLastModified(structUser.getLastModified());
        } else {
            dstUser.clearLastModified();
        }
    }

    /**
     * Merges the server's contact list into the local one and gathers changes in updates. Contacts
     * are matched by user id; an existing contact changes only when its online status differs. On
     * a full update, local contacts the server omitted are reported as deleted in updates and the
     * local list is replaced by the server's.
     */
    @SuppressWarnings("unchecked")
    public static void mergeContacts(ContactsInfo serverContacts, ContactsInfo.Builder localContacts, ContactsInfo.Builder updates) {
        //Check if this is a full update for contact
        boolean isFullUpdate = false;
        // A prevRevision present and equal to 0 marks a full update.
        if (serverContacts.hasPrevRevision() && serverContacts.getPrevRevision() == 0) {
            isFullUpdate = true;
            log.debug("MergeContacts, got full update,  existing revision=" + localContacts.getRevision()
                    + ", new revision base=" + serverContacts.getPrevRevision() + ", new revision=" + serverContacts.getRevision());
        } else {
            log.debug("MergeContacts, got update,  existing revision=" + localContacts.getRevision()
                    + ", new revision base=" + serverContacts.getPrevRevision() + ", new revision=" + serverContacts.getRevision());
        }

        //update revision
        if (serverContacts.hasRevision()) {
            // The revision is set on the local builder before contacts are processed, so deleted
            // copies below take the new revision.
            localContacts.setRevision(serverContacts.getRevision());
            updates.setRevision(serverContacts.getRevision());
        }

        // ids of the contacts sent by the server on full update
        Set<String> deletedContactsSet = null;
        // The set of server ids exists only on a full update.
        if (isFullUpdate) {
            deletedContactsSet = new HashSet<String>();
        }

        // The contact block runs only when the server sent at least one contact; a full update
        // with none changes only the revision.
        if (serverContacts.getUsersCount() > 0) {
            for (UserInfo newContact : serverContacts.getUsersList()) {
                String uniqueId = newContact.getId();
                // Every server id is recorded before matching, so unchanged contacts also count as
                // present.
                if (deletedContactsSet != null) {
                    deletedContactsSet.add(uniqueId);
                }
                // find out if this is a new contact or updated contact
                UserInfo orig = OfflineMerger.findByOtherUuid(localContacts.getUsersList(), uniqueId);
                // findByOtherUuid matches by id through getFieldValue slot 3.
                int index = localContacts.getUsersList().indexOf(orig);
                if (orig != null && index >= 0) {
                    // Only online status changing is considered as valid update
                    if (orig.getOnline() != newContact.getOnline()) {
                        // When online differs, the server contact is merged over the local one, so
                        // its other set fields come along too; the delta receives the server
                        // contact.
                        localContacts.setUsers(index, orig.toBuilder().mergeFrom(newContact));
                        updates.addUsers(newContact);
                    } else {
                        // Any other change with the same online status is skipped.
                        log.info("MergeContacts, contact skipped, id=" + uniqueId + ", online=" + newContact.getOnline());
                    }
                } else {
                    // Merge this contact information to local contact list
                    localContacts.addUsers(newContact);
                    // An unknown id is appended locally and sent in the delta.
                    updates.addUsers(newContact);
                }
            }

            // Full update: local contacts whose id the server did not send go into updates as
            // deleted copies; the local list itself is replaced afterwards.
            if (isFullUpdate) {
                for (int index = 0; index < localContacts.getUsersCount(); index++) {
                    UserInfo user = localContacts.getUsers(index);
                    String uniqueId = user.getId();
                    if (deletedContactsSet != null && !deletedContactsSet.contains(uniqueId)) {
                        UserInfo.Builder deletedContact = UserInfo.newBuilder();
                        deletedContact.mergeFrom(user);
                        deletedContact.setOnline(false); // Reset online status
                        deletedContact.setIsDeleted(true);
                        // The deleted copy takes the revision just set from the server.
                        deletedContact.setRevision(localContacts.getRevision());
                        updates.addUsers(deletedContact.build());
                    }
                }
                // Replace the local contacts with the server list
                localContacts.clearUsers();
                // The local list becomes exactly the server's list, so contacts merged above by
                // online status are replaced by the server versions and deleted contacts vanish
                // locally.
                localContacts.addAllUsers(serverContacts.getUsersList());
            }
        }
    }
}
