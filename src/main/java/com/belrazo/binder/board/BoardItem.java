package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages;
import com.belrazo.binder.BinderManager;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.BoardEntry;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupMember;
import com.belrazo.proto.BelrazoMessages.OwnerInfo;
import com.belrazo.proto.BelrazoMessages.PageEntry;
import com.belrazo.proto.BelrazoMessages.ResourceItem;
import com.belrazo.proto.BelrazoMessages.TodoReminder;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserSelection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoardItem {
    private static final Logger log = LoggerFactory.getLogger(BoardItem.class);

    /**
     * Key bound with the sources; getPrimaryResource hands it to Member.setUser, and clearSources
     * resets it to null.
     */
    protected String key = null;
    protected BoardTodo item = null;
    protected Member fallbackResource = null;
    /**
     * Loader given to the Members and MemberEntries built here, and used by hasMatchingSource to
     * find files and resources; while it is null, hasMatchingSource accepts any file or resource.
     */
    protected MeetProvider cache = null;
    /**
     * Member lookup tried first by the resolver methods; while it is null, hasMatchingSource
     * accepts any page or page entry.
     */
    protected ResolverLookup resourceStore = null;

    protected Object tag = null;
    protected float progress = 0;
    protected boolean dirty = false;
    protected String path = null;

    protected BinderManager app = null;

    public BoardItem(BinderManager app) {
        this.app = app;
    }

    public void setSources(MeetProvider ds, ResolverLookup map, String key) {
        this.cache = ds;
        this.resourceStore = map;
        this.key = key;
    }

    public void setFallbackSources(MeetProvider ds, Member resource, String key)
    {
        // The fallback is set before setSources, which binds no store, so getPrimaryResource skips
        // the store lookup and goes to the creator data and then to this member.
        fallbackResource = resource;
        setSources(ds, (ResolverLookup) null, key);
    }

    public void bind(MeetProvider ds, ResolverLookup map, String key) {
        setSources(ds, map, key);
    }

    public void clearSources() {
        this.cache = null;
        this.resourceStore = null;
        this.key = null;
    }

    protected void setItem(BoardTodo entity) {
        this.item = entity;
    }

    /**
     * Partially update a board item by merging to existing
     */
    public void updateItem(BoardTodo entity) {
        mergeItem(entity, true);
    }

    /**
     * Update a board item's fields without merging its lists
     */
    public void replaceItem(BoardTodo entity) {
        mergeItem(entity, false);
    }

    /**
     * Merge two board items
     */
    private void mergeItem(BoardTodo entity, boolean partial) {

        BoardTodo.Builder builder = BoardTodo.newBuilder();

        if (item != null) {
            builder.mergeFrom(item);
        }

        // the todo's own fields (sequence, name, note, completion, assignee, due date, rank) follow
        // the entity; its lists are handled below
        builder.mergeFrom(entity.toBuilder().clearRefs().clearComments().clearMembers().clearSelections().clearEntries()
                .clearReminders().clearReferences().clearAttachments().clearResources().build());
        // an entity that carries the todo's fields (its updated time) and no due date has none: a merge keeps the old one
        if (entity.hasUpdatedTime() && !entity.hasDueDate()) {
            builder.clearDueDate();
        }

        // Each singular field the entity carries overwrites the held one; an unset field leaves
        // the held value, so neither update nor replace can clear it.
        if (entity.hasSize()) {
            builder.setSize(entity.getSize());
        }

        if (entity.hasExpanded()) {
            builder.setExpanded(entity.getExpanded());
        }

        if (entity.hasCreatorId()) {
            builder.setCreatorId(entity.getCreatorId());
        }

        // setOwner replaces the whole owner message, where mergeFrom would have merged its
        // subfields into the held owner.
        if (entity.hasOwner()) {
            builder.setOwner(entity.getOwner());
        }

        if (entity.hasLocked()) {
            builder.setLocked(entity.getLocked());
        }

        if (entity.hasThumbnailId()) {
            builder.setThumbnailId(entity.getThumbnailId());
        }

        if (entity.hasItemId()) {
            builder.setItemId(entity.getItemId());
        }

        if (entity.hasLabel()) {
            builder.setLabel(entity.getLabel());
        }

        if (entity.hasOwnerId()) {
            builder.setOwnerId(entity.getOwnerId());
        }

        if (entity.hasTimestamp()) {
            builder.setTimestamp(entity.getTimestamp());
        }

        if (entity.hasDetail()) {
            builder.setDetail(entity.getDetail());
        }

        if (entity.hasExtra()) {
            builder.setExtra(entity.getExtra());
        }

        if (entity.hasScore()) {
            builder.setScore(entity.getScore());
        }

        // Lists are merged only for partial updates. A replace keeps the existing members,
        // selections, entries and references unchanged.
        if (partial) {
            // Each incoming member is matched by client uuid against the list being built, so a
            // second member with the same uuid in the same entity merges into the one just added.
            // A match keeps its own fields and takes the new ones merged over it; no match is
            // appended.
            if (entity.getMembersCount() > 0) {
                for (BoardMember user : entity.getMembersList()) {
                    // update user
                    String key = user.getClientUuid();
                    BoardMember target = OfflineMerger.findByClientUuid(builder.getMembersList(), key);
                    int position = builder.getMembersList().indexOf(target);
                    if (target != null && position >= 0) {
                        builder.setMembers(position, target.toBuilder().mergeFrom(user));
                    } else {
                        builder.addMembers(user);
                    }
                }
            }

            // Selections follow the same match-by-client-uuid rule as members.
            if (entity.getSelectionsCount() > 0) {
                for (UserSelection selection : entity.getSelectionsList()) {
                    String key = selection.getClientUuid();
                    UserSelection target = OfflineMerger.findByClientUuid(builder.getSelectionsList(), key);
                    int position = builder.getSelectionsList().indexOf(target);
                    if (target != null && position >= 0) {
                        builder.setSelections(position, target.toBuilder().mergeFrom(selection));
                    } else {
                        builder.addSelections(selection);
                    }
                }
            }

            // Entries follow the same rule; a newly appended entry keeps its own read flag, which
            // countUnread counts.
            if (entity.getEntriesCount() > 0) {
                for (BoardEntry ticket : entity.getEntriesList()) {
                    String key = ticket.getClientUuid();
                    BoardEntry target = OfflineMerger.findByClientUuid(builder.getEntriesList(), key);
                    int position = builder.getEntriesList().indexOf(target);
                    if (target != null && position >= 0) {
                        builder.setEntries(position, target.toBuilder().mergeFrom(ticket));
                    } else {
                        builder.addEntries(ticket);
                    }
                }
            }

            // the server's references of the todo: each, by its id, replaces the one held or is added
            for (UserSelection reference : entity.getReferencesList()) {
                // The scan has no break, so the last held reference with the same id is the one
                // replaced, and it is replaced whole rather than merged. Example: held ids [a, b],
                // incoming b replaces index 1; incoming c makes the list [a, b, c].
                int position = -1;
                for (int k = 0; k < builder.getReferencesCount(); k++) {
                    if (reference.getId().equals(builder.getReferences(k).getId())) {
                        position = k;
                    }
                }
                if (position >= 0) {
                    builder.setReferences(position, reference);
                } else {
                    builder.addReferences(reference);
                }
            }

            // the server's reminders of the todo: each, by its sequence or id, replaces the one held or is added
            for (TodoReminder reminder : entity.getRemindersList()) {
                int position = -1;
                for (int k = 0; k < builder.getRemindersCount(); k++) {
                    TodoReminder held = builder.getReminders(k);
                    // A sequence of 0 or an empty id never matches, so a reminder with neither is
                    // appended; as with references, the last match wins and is replaced whole.
                    if ((reminder.getSequence() != 0 && reminder.getSequence() == held.getSequence())
                            || (!StringUtils.isEmpty(reminder.getId()) && reminder.getId().equals(held.getId()))) {
                        position = k;
                    }
                }
                if (position >= 0) {
                    builder.setReminders(position, reminder);
                } else {
                    builder.addReminders(reminder);
                }
            }
        }

        item = builder.build();
    }

    public BoardTodo getItem() {
        return item;
    }

    public BoardTodo getTodo() {
        return getItem();
    }

    public void setTodo(BoardTodo todo) {
        setItem(todo);
    }

    public String getId() {
        return item != null ? item.getId() : null;
    }

    public String getClientUuid() {
        return item != null ? item.getClientUuid() : null;
    }

    /**
     * The server's sequence of the todo; 0 until the server has it.
     */
    public long getSequence() {
        return item != null ? item.getSequence() : 0;
    }

    /**
     * The object id the server knows the todo by, which is its sequence.
     */
    public long getObjectId() {
        return getSequence();
    }

    /**
     * The rank held by the todo, which orders the board's todo list; 0 when none is set.
     */
    public float getOrder() {
        if (item == null || StringUtils.isEmpty(item.getRank())) {
            return 0f;
        }
        return StringUtils.parseFloat(item.getRank());
    }

    public boolean isDeleted() {
        return item != null && item.getIsDeleted();
    }

    public boolean isFlagged() {
        return item != null && item.getFlagged();
    }

    /**
     * Created here and not yet given a sequence by the server.
     */
    public boolean isPending() {
        return item != null && item.getSequence() <= 0;
    }

    /**
     * Known only on this device: the server has given the todo no id.
     */
    public boolean isLocalOnly() {
        return item == null || StringUtils.isEmpty(item.getId());
    }

    public boolean isReadOnly() {
        return item != null && item.getReadOnly();
    }

    public String getTodoTitle() {
        return item != null ? item.getName() : null;
    }

    /**
     * Starred (completed here) is stored in the completed field, so isExpanded reads it back.
     */
    public void setStarred(boolean starred) {
        BoardTodo.Builder builder = BoardTodo.newBuilder();

        if (item != null) {
            builder.mergeFrom(item);
        }

        builder.setIsCompleted(starred);
        setItem(builder.build());
    }

    public void setPinned(boolean pinned) {
        BoardTodo.Builder builder = BoardTodo.newBuilder();

        if (item != null) {
            builder.mergeFrom(item);
        }

        // Pinning writes the locked field, which isLocked reads back; the other fields are kept as
        // in setStarred.
        builder.setLocked(pinned);
        setItem(builder.build());
    }
    public String getSubtitle() {
        return item != null ? item.getSubtitle() : null;
    }

    public String getLabel() {
        return item != null ? item.getLabel() : null;
    }

    public long getTimestamp() {
        return item != null ? item.getTimestamp() : 0;
    }

    public long getTodoDueDate() {
        return item != null ? item.getDueDate() : 0;
    }

    public long getOwnerId() {
        return item != null ? item.getOwnerId() : 0;
    }

    public boolean isEnabled() {
        return item != null ? item.getEnabled() : false;
    }

    public boolean hasMatchingSource() {
        // Looks for any page, page entry, file or resource in a non-deleted selection's board that
        // the lookups know, returning true at the first hit. A missing lookup makes any such item
        // count as found, while a board holding none of them never matches.
        if (item == null || item.getSelectionsCount() <= 0) {
            return false;
        }

        for (UserSelection selection : item.getSelectionsList()) {
            if (selection.getIsDeleted()) {
                continue;
            }

            BoardInfo s = selection.getBoard();
            if (s != null) {

                for (int i=0;i<s.getPagesCount();i++) {
                    BelrazoMessages.BoardPage page = s.getPages(i);
                    // Pages and page entries are checked against resourceStore; files and
                    // resources below are checked against cache.
                    if (resourceStore == null ) {
                        return true;
                    }
                    if (resourceStore.getGroupMember(page.getGroupId()) != null) {
                        return true;
                    }
                }

                for (int i=0;i<s.getPageEntriesCount();i++) {
                    PageEntry slide = s.getPageEntries(i);
                    if (resourceStore == null ) {
                        return true;
                    }
                    if (resourceStore.getPageEntry(slide.getEntryKey()) != null) {
                        return true;
                    }
                }

                for (int i=0;i<s.getFilesCount();i++) {
                    FileInfo file = s.getFiles(i);
                    if (cache == null) {
                        return true;
                    }
                    // Files are looked up by resource id and resources by resource key.
                    if (cache.findBoard(file.getResourceId()) != null) {
                        return true;
                    }
                }

                for (int i=0;i<s.getResourcesCount();i++) {
                    ResourceItem group = s.getResources(i);
                    if (cache == null) {
                        return true;
                    }

                    if (cache.findMeetByName(group.getResourceKey()) != null) {
                        return true;
                    }
                   }

            }
        }
        return false;
    }

    public boolean isLocked() {
        return item != null ? item.getLocked() : false;
    }

    public boolean isExpanded() {
        return item != null ? item.getIsCompleted() : false;
    }

    /**
     * Tries, in order, the store's member for the creator id, a new Member built from the
     * creator's user when it has a name or email, and the fallback member; returns null when all
     * three give nothing.
     */
    public Member getPrimaryResource() {
        Member resource = null;
        if (item == null) return resource;
        if (resourceStore != null) {
            resource = resourceStore.lookupByName(item.getCreatorId());
        }
        if (resource == null) {
            if (item.hasCreator()) {
                UserInfo u = item.getCreator().getUser();
                if (u != null && (u.hasName() || u.hasEmail())) {
                    resource = new Member(app);
                    // The new member gets the bound cache as loader and the bound key.
                    resource.setLoader(cache);
                    resource.setUser(u, key);
                }
            }
        }

        if (resource == null) {
            resource = fallbackResource;
        }
        return resource;
    }

    public Member getThumbnailResource() {
        Member resource = null;
        if (item == null) return resource;
        // The assignee id is used only when positive. Otherwise, or if the store has no such
        // member, the owner's group member is tried.
        if (item.hasAssigneeId()) {
            if (item.getAssigneeId() > 0 && resourceStore != null) {
                resource = resourceStore.getSummaryById(item.getAssigneeId());
            }
        }

        // Fallback: the store's group member for the owner's group id; an empty group id or no
        // store leaves null.
        if (resource == null && item != null && item.hasOwner()) {
            OwnerInfo ownerInfo = item.getOwner();
            GroupInfo g = ownerInfo.getGroup();
            ownerInfo.getUser();
            if (g != null) {
                String gID = g.getId();
                if (StringUtils.isNotEmpty(gID)) {
                    if (resourceStore != null) {
                        resource = resourceStore.getGroupMember(gID);
                    }
                }
            }
        }
        return resource;
    }

    /**
     * Finds the owner user as a member of the first group the user lists. Example: owner user u1
     * whose first group g1 is known to the contact manager gives the g1 member whose user id is
     * u1, bound to the known group.
     */
    public MemberEntry getAlternateResource() {
        MemberEntry entity = null;

        if (item != null && item.hasOwner()) {
            OwnerInfo ownerInfo = item.getOwner();
            ownerInfo.getGroup();
            UserInfo u = ownerInfo.getUser();

            if (u != null) {
                String uID = u.getId();
                String email = u.getEmail();
                GroupInfo gentity = null;

                String gID = null;
                if (u.getGroupsCount() > 0) {
                    gentity = u.getGroups(0).getGroup();
                }
                if (gentity != null) {
                    gID = gentity.getId();
                    GroupInfo baseG = app.getContactManager().findGroup(gID);
                    if (baseG == null) {
                        GroupMember.Builder builder = GroupMember.newBuilder();
                        builder.setUser(u);
                        entity = new MemberEntry(app);
                        entity.bind(builder.build(), gentity);
                    } else {
                        // A known group is searched by user id, or by email only when the id is
                        // empty; members with an empty email are skipped, and no match leaves
                        // null.
                        if (StringUtils.isNotEmpty(uID)) {
                            for (GroupMember memberEntity : baseG.getMembersList()) {
                                if (uID.equals(memberEntity.getUser().getId())) {
                                    entity = new MemberEntry(app);
                                    entity.setLoader(cache);
                                    entity.bind(memberEntity, baseG);
                                    break;
                                }
                            }
                        } else if (StringUtils.isNotEmpty(email)) {
                            for (GroupMember memberEntity : baseG.getMembersList()) {
                                if (StringUtils.isNotEmpty(memberEntity.getUser().getEmail())) {
                                    if (email.equals(memberEntity.getUser().getEmail())) {
                                        entity = new MemberEntry(app);
                                        entity.setLoader(cache);
                                        entity.bind(memberEntity, baseG);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return entity;
    }

    public int compareWith(BoardItem other) {
        // Orders by timestamp: -1 when this is older, 0 when equal, 1 when newer or when other is
        // null. Example: 100 against 250 gives -1; 250 against 100 gives 1.
        int order = 1;
        if (other != null) {
            if (this.getTimestamp() < other.getTimestamp()) {
                order = -1;
            } else {
                if (this.getTimestamp() <= other.getTimestamp()) {
                    order = 0;
                }
            }
        }
        return order;
    }

    public String getKey() {
        return key;
    }

    /**
     * Counts entries whose read flag is false. Example: three entries, one of them read, give 2.
     */
    public int countUnread() {
        int unread = 0;
        if (item != null && item.getEntriesCount() > 0) {
            for (BoardEntry ticket : item.getEntriesList()) {
                if (!ticket.getIsRead()) {
                    unread++;
                }
            }
        }
        return unread;
    }

    /**
     * Get the selection that is assigned to the current user.
     */
    public DocumentInfo getUserSelection() {
        DocumentInfo named = null;
        if (app != null && item != null && resourceStore != null) {
            String uid = app.getUserSession().getUserId();
            Member self = resourceStore.lookupByName(uid);
            if (self == null) return null;
            if (item.getMembersCount() > 0) {
                for (BoardMember user :  item.getMembersList()) {
                    if (user.getIsDeleted()) {
                        continue;
                    }
                    // The first non-deleted member whose member id equals the session user's is
                    // wrapped, with the store as its handler.
                    if (user.getMemberId() == self.getMemberId()) {
                        named = new DocumentInfo(app);
                        named.setHandler(resourceStore);
                        named.setDocument(user);
                        break;
                    }
                }
            }
        }

        return named;
    }

    /**
     * Get whether the provided selection belongs to the current user.
     */
    public boolean isSelected(DocumentInfo user) {
        boolean selected = false;
        if (user != null && app != null && item != null && resourceStore != null) {
            String uid = app.getUserSession().getUserId();
            Member self = resourceStore.lookupByName(uid);
            if (self == null) return selected;
            if (user.getMemberId() == self.getMemberId()) selected = true;
        }
        return selected;
    }

    /**
     * Get the score, or 0 if none is set.
     *
     * @return The score
     */
    public float getScore() {
        // The score is held as a string; one that is not a number makes Float.parseFloat throw
        // NumberFormatException.
        return item != null && item.hasScore() ? Float.parseFloat(item.getScore()) : 0;
    }

    public boolean isCompleted() {
        return item != null && item.getIsCompleted();
    }

    /**
     * When the todo is due; 0 for no due date.
     */
    public long getDueDate() {
        return item != null ? item.getDueDate() : 0;
    }

    public long getCreatedTime() {
        return item != null ? item.getCreatedTime() : 0;
    }

    public String getName() {
        return item != null ? item.getName() : null;
    }

    public String getTitle() {
        return getName();
    }

    public String getNote() {
        return item != null ? item.getNote() : null;
    }

    /**
     * Place of the todo in its list; see getScore.
     */
    public float getRank() {
        return getScore();
    }

    /**
     * Starred by the user: the flag that BinderCache.setBinderFlag writes.
     */
    public boolean isFavorite() {
        return isFlagged();
    }

    /**
     * The member who created the todo; see getPrimaryResource.
     */
    public Member getCreator() {
        return getPrimaryResource();
    }

    /**
     * The member the todo is assigned to; see getThumbnailResource.
     */
    public Member getAssignee() {
        return getThumbnailResource();
    }

    /**
     * The owner's group member entry; see getAlternateResource.
     */
    public MemberEntry getAssigneeEntry() {
        return getAlternateResource();
    }
}
