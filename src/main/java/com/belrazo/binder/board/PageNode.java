package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.proto.BelrazoMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
 * PageNode represent the parent page
 * - parent page group {@link BelrazoMessages.BoardPageGroup}
 * - page children {@link PageNode} list
 * - page items {@link PageGroupItem} list
 */
/**
 * Wrapper with the reference to parent, children, meets...
 */
public class PageNode {
    private BinderManager binder = null;
    private PageLookup lookup = null; // page lookup interface for child page and meet items.
    private MeetProvider cache = null; // binder cache
    private BelrazoMessages.BoardPageGroup pageData; // The real data node
    private PageNode parent; // parent page node
    private List<PageNode> children; // child page node children of this one
    private List<PageGroupItem> items; // page items of this page node
    /**
     * The constructor for page node
     */
    public PageNode(BinderManager binder) {
        this.binder = binder;
    }

    /**
     * Initialize with binder cache
     * @param parent the parent page node
     * @param looker the page lookup
     * @param binderCache the binder cache
     */
    public void init(PageNode parent, PageLookup looker, MeetProvider binderCache) {
        this.parent = parent;
        this.lookup = looker;
        this.cache = binderCache;
    }

    /**
     * Set the page group data
     * @param data the page group data
     */
    public void setPageData(BelrazoMessages.BoardPageGroup data) {
        // Drops the lists built from the previous data; getChildren and getItems rebuild them on
        // each call.
        this.pageData = data;
        this.items = null;
        this.children = null;
    }

    /**
     * Get the page group data
     */
    public BelrazoMessages.BoardPageGroup getPageData() {
        return this.pageData;
    }

    /**
     * @return All the child page node of this parent page, got from  lookup
     */
    public List<PageNode> getChildren() {
        // Rebuilt on every call, replacing the previous list. Requires init and setPageData first,
        // because lookup and pageData are used without null checks.
        // Built in a list of its own: the connection's thread may set new data (and drop the lists) meanwhile.
        List<PageNode> children = this.children = new ArrayList<PageNode>();
        List<BelrazoMessages.BoardPageGroup> pages = this.pageData.getFoldersList();
        for(BelrazoMessages.BoardPageGroup pageChild : pages ) {

            if (pageChild.getDeleted()) {
                // No deleted page
                continue;
            }
            // Children are resolved by the child folder's uuid, as the load registers them, and
            // folders the lookup does not know are left out.
            final String pageId = pageChild.getUuid();
            final PageNode node = this.lookup.findNode(pageId);
            if (node != null) {
                children.add(node);
            }
        }

        return children;
    }

    /**
     * @return the item meet in this page, got from lookup
     */
    public List<PageGroupItem> getItems() {
        List<PageGroupItem> items = this.items = new ArrayList<PageGroupItem>();
        List<BelrazoMessages.BoardPageGroup>  pageItems = pageData.getPageGroupsList();
        for( BelrazoMessages.BoardPageGroup pageItem : pageItems) {

            if (pageItem.getDeleted()) {
                // Ignore the deleted file
                continue;
            }
            // Items are resolved by the file's uuid, as the load registers them. Unknown files
            // are left out, and the result is sorted by scale, then by group sequence.
            final String uniqueId = pageItem.getUuid();
            final PageGroupItem findItem = this.lookup.findGroupItem(uniqueId);
            if (findItem != null) {
               items.add(findItem);
            }
        }

        Collections.sort(items, new PageNodeItemComparator(this));
        return items;
    }

    /**
     * @return parent page node of this parent page
     */
    public PageNode getParent() {
        return this.parent;
    }

    /**
     * @return the page node id of the page data node
     */
    public long getPageId() {
        // 0 stands for a missing id, and also for a node with no data set.
        return (this.pageData != null && this.pageData.hasId() ? this.pageData.getId() : 0);
    }

    /**
     * Same as getPageId: 0 for a folder the server has not saved yet.
     */
    public long getId() {
        return getPageId();
    }

    /**
     * Server sequence of the folder, 0 when it has none yet.
     */
    public long getSequence() {
        return (this.pageData != null && this.pageData.hasSequence() ? this.pageData.getSequence() : 0);
    }

    /**
     * The uuid the client gave the folder when it created it, or null.
     */
    public String getClientUuid() {
        return (this.pageData != null && this.pageData.hasClientUuid() ? this.pageData.getClientUuid() : null);
    }

    /**
     * @return the page node title of the page data node
     */
    public String getTitle() {
        return (this.pageData != null && this.pageData.hasTitle() ? this.pageData.getTitle() : null);
    }

    public String getName() {
        return (this.pageData != null && this.pageData.hasName() ? this.pageData.getName() : null);
    }

    /**
     * @return the page node create timestamp of the page data node
     */
    public long getTimestamp() {
        return (this.pageData != null && this.pageData.hasCreatedTime() ? this.pageData.getCreatedTime() : 0);
    }

    /**
     * @return match the page id or title to check if two page nodes are the same or not
     */
    public boolean isSamePageAs(PageNode pageNode) {
        boolean matched = false;

        if (pageNode != null) {
            // Ids decide only when both are nonzero; otherwise the titles are compared.
            if (this.getPageId() != 0 && pageNode.getPageId() != 0) {
                matched = (this.getPageId() == pageNode.getPageId());
            } else {
                matched = (this.getTitle() != null && this.getTitle().equals(pageNode.getTitle()));
            }
        }

        return matched;
    }

    /**
     *  Find the leaf most page group along the first children of the last
     *  root page group.
     */
    public static BelrazoMessages.BoardPageGroup findRootPage(BelrazoMessages.BoardInfo board) {
        // Each root group overwrites the result, so the leaf of the last root group is returned.
        // The result is null when the board is null or has no root groups.
        BelrazoMessages.BoardPageGroup boardPage = null;

        if (board != null) {
            List<BelrazoMessages.BoardPageGroup> rootPages = board.getPageGroupsList();
            for (BelrazoMessages.BoardPageGroup page : rootPages){
                // Walk down this tree of pages
                boardPage = findLeafPage(page);
            }
        }

        return boardPage;
    }

    /*
     *  Go walking along the first leafmost child.
     */
    private static BelrazoMessages.BoardPageGroup findLeafPage(BelrazoMessages.BoardPageGroup page) {
        List<BelrazoMessages.BoardPageGroup> subPages = page.getGroupsList();
        for(BelrazoMessages.BoardPageGroup childPage : subPages) {
            // Returns on the first child, so only the first branch at each level is followed.
            return findLeafPage(childPage);
        }

        return page;
    }

    /*
     *   Take the last top level page, else the first page found under the root page groups
     */
    public static BelrazoMessages.BoardPage findTopItem(BelrazoMessages.BoardInfo board) {
        // Prefers the last entry of the top-level page list. The root page groups are searched
        // only when that list is empty.
        BelrazoMessages.BoardPage firstItem = null;

        if (board != null) {
            // This could be expensive, but just walk to the top page list.
            for (BelrazoMessages.BoardPage pageItem : board.getPagesList()){
                firstItem = pageItem;
            }

            if (firstItem == null) {
                boolean found = false;
                List<BelrazoMessages.BoardPageGroup> rootPages = board.getPageGroupsList();
                for (BelrazoMessages.BoardPageGroup page : rootPages){
                    // Walk down this tree of pages
                    for (BelrazoMessages.BoardPage rootMeet : page.getPagesList()){
                        // The first direct page of a root group ends the search.
                        firstItem = rootMeet;
                        found = true;
                        break;
                    }

                    if (found) break;

                    // A root group without direct pages is searched in its sub-groups. A later
                    // root group overwrites this result, even with null.
                    firstItem = findFirstItemIn(page);
                }
            }
        }

        return firstItem;
    }

    /**
     * Looks only at the first sub-group at each level. Returns its first page if it has one,
     * otherwise repeats the search one level down. Returns null when there are no sub-groups.
     */
    private static BelrazoMessages.BoardPage findFirstItemIn(BelrazoMessages.BoardPageGroup page) {
        List<BelrazoMessages.BoardPageGroup> subPages = page.getGroupsList();
        for (BelrazoMessages.BoardPageGroup subPage : subPages){
            for (BelrazoMessages.BoardPage subItem : subPage.getPagesList()){
                return subItem; // Return the first entry.
            }

            return findFirstItemIn(subPage);
        }

        return null;
    }

    /**
     * Reads a board entry's reference to a page group: its sequence in decimal, e.g. "42", or a
     * path ending in it, e.g. "/board/b1/42". Null when the reference is empty or has no positive
     * sequence.
     */
    public static BelrazoMessages.PageRef parsePageRef(String reference) {
        if (reference == null)
            return null;
        String ref = reference.trim();
        int slash = ref.lastIndexOf('/');
        if (slash >= 0)
            ref = ref.substring(slash + 1);
        if (ref.length() == 0)
            return null;
        long sequence;
        try {
            sequence = Long.parseLong(ref);
        } catch (NumberFormatException e) {
            return null;
        }
        if (sequence <= 0)
            return null;
        return BelrazoMessages.PageRef.newBuilder().setSequence(sequence).build();
    }

}
