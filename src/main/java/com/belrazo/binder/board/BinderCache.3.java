package com.belrazo.binder.board;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.model.BoardElement;
import com.belrazo.proto.BoardInfo;
import com.belrazo.proto.model.BoardMemberStatus;
import com.belrazo.proto.model.BoardMeta;
import com.belrazo.proto.model.BoardPage;
import com.belrazo.proto.BoardPageGroup;
import com.belrazo.proto.BoardTodo;
import com.belrazo.proto.model.FeedEntry;
import com.belrazo.proto.model.FolderInfo;
import com.belrazo.proto.model.MemberInfo;
import com.belrazo.proto.model.MemberRef;
import com.belrazo.proto.model.ResourceInfo;
import com.belrazo.proto.model.ServerMessage;
import com.belrazo.proto.UserInfo;
import com.belrazo.proto.model.UserSession;

// Keeps the content of an open binder in memory: it syncs page groups, folders, pages, members,
// files, todos and feeds from board updates and tells the listener what changed.
public class BinderCache extends BinderSession {
    private static final Logger LOG = LoggerFactory.getLogger(BinderCache.class);
    protected AccountListener listener = null;
    protected ConcurrentHashMap<String, PageItem> pagesByUuid = new ConcurrentHashMap<>();
    /**
     * Starts null. While it is null, pages are indexed only by client uuid.
     */
    protected ConcurrentHashMap<Long, PageItem> pagesById = null;
    private ConcurrentHashMap<String, PageGroupItem> pageGroupsById = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Long, Member> boardsById = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, BoardItem> attachmentsByKey = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, CommentResource> attachmentsByName = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, FeedItem> annotationsByUuid = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Long, FeedItem> annotationsById = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, List<FeedItem>> annotationListsByUuid = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, PageNode> foldersById = new ConcurrentHashMap<>();
    /**
     * Overlay groups for pages outside any group, keyed by the page's client uuid.
     */
    protected ConcurrentHashMap<String, PageGroupItem> pageGroupsByKey = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, FeedItem> feedsByLongKey = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, FeedItem> boardFeedsById = new ConcurrentHashMap<>();
    /**
     * Zero means no feed time has been seen yet.
     */
    private long boardFeedTime = 0L;
    private String boardTitle = "";
    private String boardLabel = "";
    private boolean active = false;

    @Override
    public void onBoardUpdated(String binderId, ServerMessage message) {
        // Nothing happens unless both the message and the cached board carry board info.
        if (message.getBoardInfo() != null && this.board != null && this.board.getBoardInfo() != null) {
            // Snapshots of the page and todo order, compared afterwards to detect reordering.
            Vector<RankedItem> oldRankedItems = new Vector<>();
            // Copies are new objects holding id, name and rank, so later changes to the live list
            // do not affect them. Only the names are compared afterwards.
            synchronized (this.rankedItems) {
                for (RankedItem temp : this.rankedItems) {
                    RankedItem cpy = new RankedItem();
                    cpy.update(temp.getId(), temp.getName(), temp.getRank());
                    oldRankedItems.add(cpy);
                }
            }

            int oldPageCount = this.pagesByUuid.size();
            int oldMemberCount = this.boardsById.size();
            Vector<RankedRecord> preRankedTodos = new Vector<>();
            synchronized (this.rankedRecords) {
                for (RankedRecord temp : this.rankedRecords) {
                    RankedRecord cpy = new RankedRecord();
                    cpy.update(temp.getId(), temp.getName(), temp.getRank());
                    preRankedTodos.add(cpy);
                }
            }
            // The snapshots above are taken before the superclass call, so the comparisons made
            // after it see the order as it was before this message.
            super.onBoardUpdated(binderId, message);
            BoardInfo boardInfo = message.getBoardInfo();
            this.syncFeeds(boardInfo);
            this.applyAnnotations(message.getAnnotations());
            boolean updateGroup = false;
            boolean updateElement = false;
            if (boardInfo.getElementCount() > 0) {
                for (BoardElement element : boardInfo.getElements()) {
                    if (!StringUtils.isEmpty(element.getUuid())) {
                        PageGroupItem group = this.pageGroupsById.get(element.getUuid());
                        if (group == null) {
                            // A delete for an element that was never cached is ignored.
                            if (element.isDeleted()) {
                                continue;
                            }

                            group = new PageGroupItem(this.app);
                            group.setLoader(this);
                            group.setElement(element, null, this.boardId);
                            this.pageGroupsById.put(element.getUuid(), group);
                            // A single-page overlay group standing for this element is replaced by the real group.
                            String emptyGroup = null;
                            // Every keyed group is scanned. If several carry this element's uuid
                            // as their name, only the last one found is removed.
                            Iterator<String> iter = this.pageGroupsByKey.keySet().iterator();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                PageGroupItem keyedGroup = this.pageGroupsByKey.get(key);
                                if (keyedGroup != null && keyedGroup.getPageGroupName().equals(element.getUuid())) {
                                    emptyGroup = key;
                                }
                            }

                            if (StringUtils.isNotEmpty(emptyGroup)) {
                                PageGroupItem tempGroup = this.pageGroupsByKey.get(emptyGroup);
                                this.pageGroupsByKey.remove(emptyGroup);
                                if (this.listener != null && tempGroup != null) {
                                    this.listener.onGroupRemoved(tempGroup);
                                }
                            }

                            if (this.listener != null) {
                                this.listener.onGroupAdded(group);
                            }

                            updateGroup = true;
                        } else if (element.isDeleted()) {
                            group.setElement(element, null, this.boardId);
                            this.pageGroupsById.remove(element.getUuid());
                            if (this.listener != null) {
                                this.listener.onGroupRemoved(group);
                            }
                        } else {
                            group.setElement(element, null, this.boardId);
                            if (element.needsRefresh()) {
                                updateGroup = true;
                            }

                            if (this.listener != null) {
                                this.listener.onGroupUpdated(group);
                            }
                        }

                        // Any element with a uuid, deleted ones included, triggers the root-level
                        // onNodeUpdated.
                        updateElement = true;
                    }
                }
            }

            if (updateGroup && this.listener != null) {
                // A null node stands for the root level.
                this.listener.onNodeChildrenChanged((PageNode) null);
            }

            if (updateElement && this.listener != null) {
                this.listener.onNodeUpdated((PageNode) null);
            }

            if (boardInfo.getPageGroupCount() > 0) {
                // A set, so each folder gets at most one onNodeChildrenChanged per message, sent
                // after all groups are processed.
                HashSet<PageNode> changedFolders = new HashSet<>();

                for (BoardPageGroup group : boardInfo.getPageGroups()) {
                    String groupUuid = group.getUuid();
                    if (!StringUtils.isEmpty(groupUuid)) {
                        PageNode node = (PageNode) this.foldersById.get(groupUuid);
                        if (node == null) {
                            node = new PageNode(this.app);
                            node.init((PageNode) null, this, this);
                            node.setPageData(group);
                            this.foldersById.put(groupUuid, node);
                            if (this.listener != null) {
                                this.listener.onNodeAdded(node);
                            }
                        } else if (group.isDeleted()) {
                            node.setPageData(group);
                            this.foldersById.remove(groupUuid);
                            if (this.listener != null) {
                                this.listener.onNodeRemoved(node);
                            }
                        } else {
                            // Prefers the cached board's page group with the same sequence number.
                            // When none matches, the incoming group serves as both the node data
                            // and the source of the old children passed to syncFolderTree.
                            BoardPageGroup oldGroup = OfflineMerger.findBySequence(this.board.getBoardInfo().getPageGroups(), group.getPageGroupSequence());
                            if (oldGroup != null) {
                                node.setPageData(oldGroup);
                            } else {
                                node.setPageData(group);
                                oldGroup = group;
                            }

                            // Elements nested in a folder are attached with that folder as parent.
                            // Any add, delete or refresh among them marks the folder as changed.
                            if (group.getElementCount() > 0) {
                                Iterator<BoardElement> elementIter = group.getElements().iterator();

                                while (elementIter.hasNext()) {
                                    BoardElement element = elementIter.next();
                                    String elementUuid = element.getUuid();
                                    if (!StringUtils.isEmpty(elementUuid)) {
                                        PageGroupItem elementGroup = this.pageGroupsById.get(elementUuid);
                                        if (elementGroup == null) {
                                            if (!element.isDeleted()) {
                                                elementGroup = new PageGroupItem(this.app);
                                                elementGroup.setLoader(this);
                                                elementGroup.setElement(element, node, this.boardId);
                                                this.pageGroupsById.put(elementUuid, elementGroup);
                                                changedFolders.add(node);
                                                if (this.listener != null) {
                                                    this.listener.onGroupAdded(elementGroup);
                                                }
                                            }
                                        } else if (element.isDeleted()) {
                                            elementGroup.setElement(element, node, this.boardId);
                                            this.pageGroupsById.remove(elementUuid);
                                            changedFolders.add(node);
                                            if (this.listener != null) {
                                                this.listener.onGroupRemoved(elementGroup);
                                            }
                                        } else {
                                            elementGroup.setElement(element, node, this.boardId);
                                            if (element.needsRefresh()) {
                                                changedFolders.add(node);
                                            }

                                            if (this.listener != null) {
                                                this.listener.onGroupUpdated(elementGroup);
                                            }
                                        }
                                    }
                                }
                            }

                            this.syncFolderTree(node, group, changedFolders, oldGroup.getChildren());
                            if (this.listener != null) {
                                this.listener.onNodeUpdated(node);
                            }
                        }
                    }
                }

                if (this.listener != null) {
                    Iterator<PageNode> folderIter = changedFolders.iterator();

                    while (folderIter.hasNext()) {
                        PageNode folder = folderIter.next();
                        this.listener.onNodeChildrenChanged(folder);
                    }
                }
            }

            if (boardInfo.getPageCount() != 0) {
                Iterator<BoardPage> pageIter = boardInfo.getPages().iterator();

                while (pageIter.hasNext()) {
                    BoardPage item = pageIter.next();
                    String uuid = item.getClientUuid();
                    BoardPage oldItem = null;
                    if (this.board.getBoardInfo().getPageCount() > 0) {
                        // Page state is taken from the cached board's page with this client uuid,
                        // not from the message item. The message item is still passed to
                        // removePageState and updatePage.
                        oldItem = findAttachmentByName(this.board.getBoardInfo().getPages(), uuid);
                    }

                    // A non-deleted page missing from the cached board is logged and skipped. A
                    // deleted one falls back to the message item, so it can still be torn down.
                    if (oldItem == null) {
                        if (!item.isDeleted()) {
                            LOG.error("page clientuuid=" + uuid + " not found");
                            continue;
                        }

                        oldItem = item;
                    }

                    PageItem page = null;
                    if (this.pagesByUuid.size() > 0) {
                        page = this.pagesByUuid.get(uuid);
                    }

                    if (page == null) {
                        if (!oldItem.isDeleted()) {
                            page = new PageItem(this.app);
                            page.setLoader(this);
                            page.setPage(oldItem, this.boardId);
                            this.pagesByUuid.put(uuid, page);
                            // Pages are indexed by id only while pagesById exists and the page id
                            // is positive.
                            if (this.pagesById != null && oldItem.getPageId() > 0L) {
                                this.pagesById.put(oldItem.getPageId(), page);
                            }

                            PageGroupItem group = this.findRecordByHandle(page);
                            if (group != null) {
                                // A count of 1 means this page made the group non-empty. The group
                                // itself is then reported as a page, and it is added only if
                                // hasPageGroup does not already know it. Larger counts report the
                                // page joining an existing group.
                                int count = this.syncGroupPages(group);
                                if (count == 1) {
                                    LOG.debug("group got first page, group clientUuid=" + group.getPageGroupName() + ", page clientUuid=" + uuid);
                                    if (this.listener != null && !this.hasPageGroup(group)) {
                                        this.listener.onGroupAdded(group);
                                    }

                                    if (this.listener != null) {
                                        this.listener.onPageAdded((PageItem) group);
                                    }
                                } else {
                                    LOG.debug("group got page, group clientUuid=" + group.getPageGroupName() + ", page clientUuid=" + uuid);
                                    if (this.listener != null) {
                                        this.listener.onPageJoinedGroup(page, group);
                                    }

                                    if (this.listener != null) {
                                        this.listener.onGroupUpdated(group);
                                    }
                                }
                            } else {
                                // A page outside any group gets its own overlay group, keyed by the page's uuid.
                                BoardElement.ElementBuilder builder = BoardElement.newBuilder();
                                builder.setUuid(uuid);
                                PageGroupItem overlayGroup = new PageGroupItem(this.app);
                                overlayGroup.setLoader(this);
                                overlayGroup.setPageGroup(builder.build(), this.boardId);
                                overlayGroup.setPage(oldItem, this.boardId);
                                overlayGroup.setGroupOverlay(true);
                                this.pageGroupsByKey.put(uuid, overlayGroup);
                                if (this.listener != null) {
                                    this.listener.onGroupAdded(overlayGroup);
                                }

                                LOG.debug("page created, page clientUuid=" + uuid);
                                if (this.listener != null) {
                                    this.listener.onPageAdded(page);
                                }
                            }
                        }
                        // New pages stop here, so they skip updatePage and the reorder check.
                        continue;
                    }

                    // The group lookup runs before setPage so that it reflects the page's
                    // membership before the delete is applied.
                    if (oldItem.isDeleted()) {
                        PageGroupItem group = this.findRecordByHandle(page);
                        page.setPage(oldItem, this.boardId);
                        if (group != null) {
                            int count = this.syncGroupPages(group);
                            // An overlay group is stored under the page uid, so it is removed by
                            // that key.
                            if (group.isGroupOverlay()) {
                                PageGroupItem overlay = this.pageGroupsByKey.get(page.getPageUid());
                                if (overlay != null) {
                                    this.pageGroupsByKey.remove(page.getPageUid());
                                    if (this.listener != null) {
                                        this.listener.onGroupRemoved(overlay);
                                    }
                                }
                            } else if (count == 0) {
                                LOG.debug("group lose only page, group clientUuid=" + group.getPageGroupName() + ", page clientUuid=" + uuid);
                                this.pageGroupsById.remove(group.getPageGroupName());
                                if (this.listener != null) {
                                    this.listener.onPageRemoved((PageItem) group);
                                }

                                if (this.listener != null) {
                                    this.listener.onGroupRemoved(group);
                                }
                            } else {
                                LOG.debug("group lose page, group clientUuid=" + group.getPageGroupName() + ", page clientUuid=" + uuid);
                                if (this.listener != null) {
                                    this.listener.onPageUpdated((PageItem) group);
                                }

                                if (this.listener != null) {
                                    this.listener.onGroupUpdated(group);
                                }
                            }
                        } else {
                            // With no group found, the page's overlay is the one keyed by its
                            // client uuid.
                            PageGroupItem overlay = this.pageGroupsByKey.get(uuid);
                            this.pageGroupsByKey.remove(uuid);
                            if (this.listener != null) {
                                this.listener.onGroupRemoved(overlay);
                            }
                        }

                        LOG.debug("page deleted, page clientUuid=" + uuid);
                        if (this.listener != null) {
                            this.listener.onPageRemoved(page);
                        }

                        this.removePageState(page, item);
                        List<FeedItem> feeds = this.listNodesFor(page);
                        if (feeds != null) {
                            for (FeedItem feed : feeds) {
                                boolean removeFeed = true;
                                if (this.listener != null) {
                                    List<PageItem> resourceItems = feed.getResourceItems();
                                    // A feed that references more than one page is dropped only
                                    // when isFeedBlocked says so; otherwise it stays for the other
                                    // pages. With no listener, removeFeed stays true and the
                                    // feed's key is always dropped.
                                    if (resourceItems != null && resourceItems.size() > 1) {
                                        if (this.isFeedBlocked(feed, page)) {
                                            this.listener.onFeedRemoved(feed);
                                        } else {
                                            removeFeed = false;
                                        }
                                    } else {
                                        this.listener.onFeedRemoved(feed);
                                    }
                                }

                                // Here annotationsByUuid is keyed by the decimal string of
                                // getTotalSize(), e.g. 42 becomes "42". Keys for zero or negative
                                // values are never removed.
                                long feedKey = feed.getTotalSize();
                                String str = String.valueOf(feedKey);
                                if (feedKey > 0L && removeFeed) {
                                    this.annotationsByUuid.remove(str);
                                }
                            }
                        }
                        continue;
                    }

                    // The old group is read before setPage, so it reflects membership before this
                    // message. The new group comes from the cached page data, so comparing the two
                    // tells whether the page stayed, moved between groups, or left or joined a
                    // group.
                    PageGroupItem oldGroup = this.findRecordByHandle(page);
                    PageGroupItem newGroup = this.deleteOfflineComment(oldItem);
                    page.setPage(oldItem, this.boardId);
                    if (oldGroup == null && newGroup == null) {
                        if (this.listener != null) {
                            this.listener.onPageUpdated(page);
                        }
                    } else if (newGroup == oldGroup) {
                        this.syncGroupPages(newGroup);
                        if (this.listener != null) {
                            this.listener.onPageJoinedGroup(page, newGroup);
                        }

                        if (this.listener != null) {
                            this.listener.onGroupUpdated(newGroup);
                        }
                    } else {
                        if (oldGroup == null) {
                            LOG.debug("page clientUuid=%@, moved into group" + uuid);
                            if (this.listener != null) {
                                this.listener.onPageRemoved(page);
                            }
                        } else if (oldGroup.isGroupOverlay()) {
                            if (this.listener != null) {
                                this.listener.onGroupRemoved(oldGroup);
                            }

                            this.pageGroupsByKey.remove(oldGroup.getPageGroupName());
                        } else {
                            // The group the page left is recounted. A count of 0 removes that
                            // group the same way a delete does.
                            int total = this.syncGroupPages(oldGroup);
                            LOG.debug("page clientUuid=" + uuid + ", moved from group clientUuid=" + oldGroup.getPageGroupName() + ", count=" + total);
                            if (total == 0) {
                                this.pageGroupsById.remove(oldGroup.getPageGroupName());
                                if (this.listener != null) {
                                    this.listener.onPageRemoved((PageItem) oldGroup);
                                }

                                if (this.listener != null) {
                                    this.listener.onGroupRemoved(oldGroup);
                                }
                            } else {
                                if (this.listener != null) {
                                    this.listener.onPageJoinedGroup(page, oldGroup);
                                }

                                if (this.listener != null) {
                                    this.listener.onGroupUpdated(oldGroup);
                                }
                            }
                        }

                        // A page that leaves every group gets a fresh overlay group keyed by its
                        // client uuid, the same way a new ungrouped page does.
                        if (newGroup == null) {
                            LOG.debug("page clientUuid=%@, moved out from group" + uuid);
                            BoardElement.ElementBuilder builder = BoardElement.newBuilder();
                            builder.setUuid(uuid);
                            PageGroupItem overlayGroup = new PageGroupItem(this.app);
                            overlayGroup.setLoader(this);
                            overlayGroup.setPageGroup(builder.build(), this.boardId);
                            overlayGroup.setPage(oldItem, this.boardId);
                            overlayGroup.setGroupOverlay(true);
                            this.pageGroupsByKey.put(uuid, overlayGroup);
                            if (this.listener != null) {
                                this.listener.onPageAdded(page);
                            }

                            if (this.listener != null) {
                                this.listener.onGroupAdded(overlayGroup);
                            }
                        } else {
                            int count = this.syncGroupPages(newGroup);
                            LOG.debug("page clientUuid=" + uuid + ", moved into group clientUuid=" + newGroup.getPageGroupName() + ", count=" + count);
                            // A count of 1 means the group was empty before this page moved in, so
                            // the group is announced rather than updated.
                            if (count == 1) {
                                if (this.listener != null) {
                                    this.listener.onPageAdded((PageItem) newGroup);
                                }

                                if (this.listener != null && !this.hasPageGroup(newGroup)) {
                                    this.listener.onGroupAdded(newGroup);
                                }
                            } else {
                                if (this.listener != null) {
                                    this.listener.onPageJoinedGroup(page, newGroup);
                                }

                                if (this.listener != null) {
                                    this.listener.onGroupUpdated(newGroup);
                                }
                            }
                        }
                    }

                    this.updatePage(page, item);
                    boolean unchanged = true;
                    // Order is compared by name at each position. A size change counts as a
                    // reorder, so [a,b,c] against [a,c,b] or against [a,b] both fire
                    // onPagesReordered. This check runs for each existing, non-deleted page in the
                    // message, after that page is updated.
                    synchronized (this.rankedItems) {
                        if (oldRankedItems.size() == this.rankedItems.size()) {
                            for (int i = 0; i < this.rankedItems.size(); ++i) {
                                if (!((RankedItem) this.rankedItems.get(i)).getName().equals(((RankedItem) oldRankedItems.get(i)).getName())) {
                                    unchanged = false;
                                    break;
                                }
                            }
                        } else {
                            unchanged = false;
                        }

                        if (!unchanged && this.listener != null) {
                            this.listener.onPagesReordered();
                        }
                    }
                }
            }

            if (boardInfo.getMemberCount() != 0) {
                Iterator<MemberInfo> memberInfoIter = boardInfo.getMembers().iterator();

                while (memberInfoIter.hasNext()) {
                    MemberInfo memberInfo = memberInfoIter.next();
                    long id = memberInfo.getUserId();
                    Member member = (Member) this.boardsById.get(id);
                    if (member == null) {
                        // Only non-pending members with the invited or member role are kept.
                        // Anyone else is ignored when new and removed when already cached.
                        if (!memberInfo.isPending() && (memberInfo.getRole() == BoardMemberStatus.BOARD_INVITED || memberInfo.getRole() == BoardMemberStatus.BOARD_MEMBER)) {
                            member = new Member(this.app);
                            member.setOwner(this);
                            member.setMemberData(memberInfo, this.boardId);
                            this.boardsById.put(id, member);
                            if (this.listener != null) {
                                this.listener.onMemberAdded((Member) member);
                            }
                        }
                    } else {
                        // Member data is applied before the role check, so onMemberRemoved
                        // receives the latest data.
                        member.setMemberData(memberInfo, this.boardId);
                        if (!memberInfo.isPending() && (memberInfo.getRole() == BoardMemberStatus.BOARD_INVITED || memberInfo.getRole() == BoardMemberStatus.BOARD_MEMBER)) {
                            if (this.listener != null) {
                                this.listener.onMemberUpdated((Member) member);
                            }
                        } else {
                            if (this.listener != null) {
                                this.listener.onMemberRemoved((Member) member);
                            }

                            this.boardsById.remove(id);
                        }
                    }
                }
            }

            // Each contact is matched against every cached member by user uuid, and every match is
            // reported.
            ServerMessage.ContactsInfo contacts = message.getContactsInfo();
            if (contacts != null && contacts.getContactCount() > 0) {
                Iterator<UserInfo> contactIter = contacts.getContacts().iterator();

                while (contactIter.hasNext()) {
                    UserInfo contact = contactIter.next();
                    String userUuid = contact.getUuid();
                    Iterator<Member> memberIter = this.boardsById.values().iterator();

                    while (memberIter.hasNext()) {
                        Member mem = memberIter.next();
                        if (userUuid.equals(mem.getUserUuid()) && this.listener != null) {
                            this.listener.onMemberChanged(mem);
                        }
                    }
                }
            }

            if (boardInfo.getFolderCount() > 0) {
                Iterator<FolderInfo> folderInfoIter = boardInfo.getFolders().iterator();

                while (folderInfoIter.hasNext()) {
                    FolderInfo folderInfo = folderInfoIter.next();
                    String folderUuid = folderInfo.getUuid();
                    CommentResource resource = this.attachmentsByName.get(folderUuid);
                    if (resource == null) {
                        if (!folderInfo.isDeleted()) {
                            resource = new CommentResource(this.app);
                            resource.bind(this, this);
                            // Folders are kept as CommentResource entries keyed by folder uuid.
                            resource.bindComment(folderInfo, boardInfo.getBoardUid(), 0L);
                            this.attachmentsByName.put(folderUuid, resource);
                            if (this.listener != null) {
                                this.listener.onResourceAdded(resource);
                            }
                        }
                    } else {
                        resource.bindComment(folderInfo, boardInfo.getBoardUid(), 0L);
                        if (folderInfo.isDeleted()) {
                            // Feeds for a folder are keyed by its id. The feed removal is reported
                            // before the resource removal.
                            FeedItem feed = this.annotationsById.get(folderInfo.getId());
                            if (feed != null && this.listener != null) {
                                this.listener.onFeedRemoved(feed);
                            }

                            this.annotationsById.remove(folderInfo.getId());
                            if (this.listener != null) {
                                this.listener.onResourceRemoved(resource);
                            }

                            this.attachmentsByName.remove(folderUuid);
                        } else if (this.listener != null) {
                            this.listener.onResourceUpdated(resource);
                        }
                    }
                }
            }

            if (boardInfo.getTodoCount() > 0) {
                Iterator<BoardTodo> todoIter = boardInfo.getTodos().iterator();

                while (todoIter.hasNext()) {
                    BoardTodo todo = todoIter.next();
                    String todoUuid = todo.getUuid();
                    BoardItem boardItem = this.attachmentsByKey.get(todoUuid);
                    if (boardItem == null) {
                        if (!todo.isDeleted()) {
                            boardItem = new BoardItem(this.app);
                            boardItem.setSources(this, this, this.boardId);
                            boardItem.setItem(todo);
                            this.attachmentsByKey.put(todoUuid, boardItem);
                            if (this.listener != null) {
                                this.listener.onItemAdded(boardItem);
                            }
                        }
                    } else {
                        boardItem.updateItem(todo);
                        if (todo.isDeleted()) {
                            List<FeedItem> feeds = this.annotationListsByUuid.get(todo.getUuid());
                            if (feeds != null && feeds.size() > 0) {
                                Iterator<FeedItem> feedIter = feeds.iterator();

                                while (feedIter.hasNext()) {
                                    FeedItem feed = feedIter.next();
                                    if (feed.getFeedType() == null || feed.getFeedType() != Feed.FeedType.FEED_TODO_DELETE) {
                                        feeds.remove(feed);
                                        if (this.listener != null) {
                                            this.listener.onFeedRemoved(feed);
                                        }

                                        if (feed.getEntry() != null) {
                                            String key = this.getItemTitle(feed.getEntry());
                                            if (!StringUtils.isEmpty(key)) {
                                                this.annotationsByUuid.remove(key);
                                            }

                                            key = String.valueOf(feed.getTotalSize());
                                            if (!StringUtils.isEmpty(key)) {
                                                this.annotationsByUuid.remove(key);
                                            }
                                        }
                                    }
                                }
                            }

                            if (this.listener != null) {
                                this.listener.onItemRemoved(boardItem);
                            }

                            this.attachmentsByKey.remove(todoUuid);
                        } else if (this.listener != null) {
                            this.listener.onItemUpdated(boardItem);
                        }

                        this.applyMediaUpdate(boardItem, todo);
                    }
                }

                boolean unchanged = true;
                synchronized (this.rankedRecords) {
                    if (preRankedTodos.size() == this.rankedRecords.size()) {
                        for (int i = 0; i < this.rankedRecords.size(); ++i) {
                            if (!((RankedRecord) this.rankedRecords.get(i)).getName().equals(((RankedRecord) preRankedTodos.get(i)).getName())) {
                                unchanged = false;
                                break;
                            }
                        }
                    } else {
                        unchanged = false;
                    }

                    if (!unchanged && this.listener != null) {
                        this.listener.onTodosReordered();
                    }
                }
            }

            if (boardInfo.getConversionStatusCount() > 0) {
                this.notifyElementStates();
                this.dispatchConversionStatus();
                this.updateConversionStatus(boardInfo.getConversionStatuses(), boardInfo.getPages());
            }

            // Counts taken before the update, so any page or member added or removed reports a
            // board change.
            if (oldPageCount != this.pagesByUuid.size() || oldMemberCount != this.boardsById.size()) {
                if (this.listener != null) {
                    this.listener.onBoardChanged();
                }
            }

            long feedTime = boardInfo.getFeedTime();
            // Refetches only when the feed time is positive and differs from the stored one. For
            // example, stored 0 and incoming 1500 fetches and stores 1500; another 1500 does
            // nothing. Zero or negative times are ignored.
            if (feedTime > 0L && feedTime != this.boardFeedTime || feedTime > 0L && this.boardFeedTime == 0L) {
                this.boardFeedTime = feedTime;
                this.app.getFeedService().fetchFeed(this.boardId);
                if (this.listener != null) {
                    this.listener.onEntryCommitted();
                }
            }

            String text = boardInfo.getTitle();
            boolean titleChanged = false;
            // An empty title or label never overwrites the cached one.
            if (!StringUtils.isEmpty(text) && !text.equals(this.boardTitle)) {
                this.boardTitle = text;
                titleChanged = true;
            }

            boolean labelChanged = false;
            text = boardInfo.getLabel();
            if (!StringUtils.isEmpty(text) && !text.equals(this.boardLabel)) {
                this.boardLabel = text;
                labelChanged = true;
            }

            boolean activeChanged = false;
            boolean isActive = boardInfo.isActive();
            if (isActive != this.active) {
                this.active = isActive;
                activeChanged = true;
            }

            // This can follow the count-based onBoardChanged above within the same message.
            if ((activeChanged || titleChanged || labelChanged) && this.listener != null) {
                this.listener.onBoardChanged();
            }

            // Whether the current user appears among the board's non-deleted member references.
            boolean selfListed = false;
            if (boardInfo.getMemberRefCount() > 0) {
                Iterator<MemberRef> refIter = boardInfo.getMemberRefs().iterator();

                // The inner loop skips deleted refs and leaves the labelled loop when refs run
                // out. The outer loop stops at the first ref matching the session user.
                search:
                while (true) {
                    MemberRef ref;
                    while (true) {
                        if (!refIter.hasNext()) {
                            break search;
                        }

                        ref = refIter.next();
                        if (!ref.isDeleted()) {
                            break;
                        }
                    }

                    if (ref.getUuid().equals(UserSession.getInstance().getUuid())) {
                        selfListed = true;
                        break;
                    }
                }
            }

            // A title change, the current user being listed, or any session in the message all
            // fire onEntryHidden.
            if ((titleChanged || selfListed || boardInfo.getSessionCount() > 0) && this.listener != null) {
                this.listener.onEntryHidden();
            }
        }

    }

    /**
     * Attaches or detaches board metas and resource infos on cached feeds. A null user info
     * changes nothing.
     */
    private void applyAnnotations(UserInfo userInfo) {
        if (userInfo != null) {
            Iterator<BoardMeta> metaIter = userInfo.getBoardMetas().iterator();

            while (metaIter.hasNext()) {
                BoardMeta meta = metaIter.next();
                long id = meta.getId();
                // A removed meta is detached from the feed it was attached to, found by meta id.
                if (meta.isRemoved()) {
                    FeedItem feed = this.feedsByLongKey.get(id);
                    if (feed != null) {
                        feed.setBoardMeta((BoardMeta) null);
                        this.feedsByLongKey.remove(id);
                        if (this.listener != null) {
                            this.listener.onFeedUpdated(feed);
                        }
                    }
                } else {
                    // Only the first entry is used to find the feed, by the decimal string of its
                    // id, e.g. 7 becomes "7". Hidden feeds never get the meta.
                    FeedEntry entry = meta.getEntries().getEntry(0);
                    FeedItem feed = this.annotationsByUuid.get(String.valueOf(entry.getId()));
                    if (feed != null && !feed.isHidden()) {
                        feed.setBoardMeta(meta);
                        this.feedsByLongKey.put(id, feed);
                        if (this.listener != null) {
                            this.listener.onFeedUpdated(feed);
                        }
                    }
                }
            }

            Iterator<ResourceInfo> resourceIter = userInfo.getResourceInfos().iterator();

            while (resourceIter.hasNext()) {
                ResourceInfo resourceInfo = resourceIter.next();
                long id = resourceInfo.getId();
                if (resourceInfo.isRemoved()) {
                    // A removed resource info is detached from the feed found by the resource id.
                    FeedItem feed = this.boardFeedsById.get(id);
                    if (feed != null) {
                        feed.setResourceInfo((ResourceInfo) null);
                        this.boardFeedsById.remove(id);
                        if (this.listener != null) {
                            this.listener.onFeedUpdated(feed);
                        }
                    }
                } else {
                    FeedEntry entry = resourceInfo.getEntries().getEntry(0);
                    FeedItem feed = this.annotationsByUuid.get(String.valueOf(entry.getId()));
                    // A resource info is attached only to a feed that has none yet, so the first
                    // one wins until it is removed.
                    if (feed != null && !feed.hasResourceInfo()) {
                        feed.setResourceInfo(resourceInfo);
                        this.boardFeedsById.put(id, feed);
                        if (this.listener != null) {
                            this.listener.onFeedUpdated(feed);
                        }
                    }
                }
            }

        }
    }

}
