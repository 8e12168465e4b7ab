/*
 * Extends PageItem to stand for a page group, which is a file on a board. It keeps the group's own
 * record, an optional folder node and an overlay flag, and the inherited page serves as the
 * group's cover page. Identity checks match groups by id when both ids are positive, and by name
 * otherwise; when the other item is a plain page, the check defers to PageItem. While the overlay
 * flag is set, scale and numbering come from the cover page instead of the group record.
 * createGroupView asks the loader for a preview page, and getUploadRequest searches the session's
 * offline queue for an upload still pending.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageGroupItem extends PageItem {
    private static final Logger logger = LoggerFactory.getLogger(PageGroupItem.class);

    /**
     * Null until setPageGroup, setElement or addPage runs; until then, every getter that reads it
     * returns 0 or null.
     */
    private BelrazoMessages.BoardPageGroup pageGroup;

    private PageNode element;
    /**
     * Set only by setElement. hasElement reports this flag and does not check element itself.
     */
    private boolean elementAttached;
    /**
     * When true, scale and numbering follow the cover page; see getPageGroupScale and
     * isUnnumbered.
     */
    private boolean groupOverlay;

    public PageGroupItem(BinderManager session) {
        super(session);
    }

    @Override
    public void setLoader(MeetProvider loader) {
        super.setLoader(loader);
    }

    @Override
    public void detachLoader() {
        super.detachLoader();
    }

    public void setPageGroup(BelrazoMessages.BoardPageGroup pageGroup, String boardId) {
        this.pageGroup = pageGroup;
        // boardId is the inherited field, so this also changes the board that the inherited load
        // methods and getUploadRequest use.
        this.boardId = boardId;
    }

    public void setElement(BelrazoMessages.BoardPageGroup pageGroup, PageNode element, String boardId) {
        setPageGroup(pageGroup, boardId);
        this.element = element;
        this.elementAttached = true;
    }

    public long getPageGroupId() {
        return pageGroup != null ? pageGroup.getId() : 0;
    }

    public String getPageGroupName() {
        return pageGroup != null ? pageGroup.getName() : null;
    }

    public float getPageGroupScale() {
        // The checks run in order: the cover page's scale in overlay mode, then the group's own
        // scale, then 0. For example, overlay mode with a page scale of "1.5" gives 1.5 even when
        // the group says "2".
        if (groupOverlay && getPage() != null && getPage().hasScale()
                && StringUtils.isNotEmpty(getPage().getScale())) {
            return StringUtils.parseFloat(getPage().getScale());
        }

        if (pageGroup != null && pageGroup.hasScale() && StringUtils.isNotEmpty(pageGroup.getScale())) {
            return StringUtils.parseFloat(pageGroup.getScale());
        }
        return 0;
    }

    public String getPageGroupKey() {
        return pageGroup != null ? pageGroup.getKey() : null;
    }

    public boolean isSameGroup(PageItem item) {
        boolean same = false;
        if (item != null && item instanceof PageGroupItem) {
            PageGroupItem group_item = (PageGroupItem) item;
            // Ids are compared only when both are positive. Otherwise names decide, and a null
            // name on this side never matches.
            if (getPageGroupId() > 0 && group_item.getPageGroupId() > 0) {
                if (getPageGroupId() == group_item.getPageGroupId())
                    same = true;
            } else if (getPageGroupName() != null) {
                same = getPageGroupName().equals(group_item.getPageGroupName());
            }
        }
        return same;
    }

    @Override
    public long getPageLength() {
        // The group's length is used only when that field is present; otherwise the cover page's
        // length comes from PageItem.
        return pageGroup != null && pageGroup.hasLength() ? pageGroup.getLength() : super
                .getPageLength();
    }

    public boolean hasElement() {
        return this.elementAttached;
    }

    public PageNode getElement() {
        return this.element;
    }

    @Override
    public boolean isPageGroup() {
        return true;
    }

    public boolean isGroupOverlay() {
        return groupOverlay;
    }

    public void setGroupOverlay(boolean groupOverlay) {
        this.groupOverlay = groupOverlay;
    }

    public BoardPage createGroupView() {
        // A group with a view looks up its cover id through the loader. A missing loader or a
        // failed lookup returns null, without trying the cover page branch below.
        if (pageGroup != null && pageGroup.hasView()) {
            if (loader != null) {
                BelrazoMessages.FileInfo imageFile = loader.findBoard(pageGroup.getCoverId());
                if (imageFile != null) {
                    BoardPage page = new BoardPage(session);
                    page.setLoader(loader);
                    page.setResource(imageFile, this.getBoardId());
                    return page;
                }
            }
        } else if (page != null) {
            if (page.hasOriginal() && page.getOriginalId() > 0) {
                if (loader != null) {
                    BelrazoMessages.FileInfo imageFile = loader.findBoard(page.getOriginalId());
                    if (imageFile != null) {
                        BoardPage boardPage = new BoardPage(session);
                        boardPage.setLoader(loader);
                        boardPage.setResource(imageFile, this.getBoardId());
                        return boardPage;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean isSamePage(PageItem item) {
        boolean same = false;
        if (item != null) {
            // A plain page is compared by PageItem's page number or uid rules. Two groups are
            // compared by the same id-then-name rules as isSameGroup.
            if (!(item instanceof PageGroupItem)) {
                same = super.isSamePage(item);
            } else {
                PageGroupItem group_item = (PageGroupItem) item;
                if (getPageGroupId() > 0 && group_item.getPageGroupId() > 0) {
                    if (getPageGroupId() == group_item.getPageGroupId())
                        same = true;
                } else if (getPageGroupName() != null) {
                    same = getPageGroupName().equals(group_item.getPageGroupName());
                }
            }
        }
        return same;
    }

    public BelrazoMessages.BoardPageGroup getPageGroup() {
        return pageGroup;
    }

    @Override
    public boolean isUnnumbered() {
        // In overlay mode, numbering follows the cover page's number. Otherwise a group counts as
        // unnumbered until it has a server id.
        if (isGroupOverlay())
            return super.isUnnumbered();
        return getPageGroupId() == 0;
    }

    public boolean hasPreview() {
        // True when the cover page has a thumbnail, or simply when a cover page is set.
        return super.hasThumbnail() || super.getPage() != null;
    }

    /**
     * Sequence of the file (page group); see getPageGroupId.
     */
    public long getFileSequence() {
        return getPageGroupId();
    }

    public long getPageGroupSequence() {
        return getPageGroupId();
    }

    public String getFileKey() {
        return getPageGroupKey();
    }

    public String getGroupUuid() {
        return pageGroup != null ? pageGroup.getUuid() : null;
    }

    /**
     * The file's place in its folder; 0 when unset.
     */
    public long getSortOrder() {
        return pageGroup != null ? pageGroup.getOrder() : 0;
    }

    /**
     * The folder holding the file; see getElement.
     */
    public PageNode getFolder() {
        return getElement();
    }

    /**
     * The file's own record; see getPageGroup.
     */
    public BelrazoMessages.BoardPageGroup getSource() {
        return getPageGroup();
    }

    /**
     * The file exists only locally so far: the server has not given it an id.
     */
    public boolean isOffline() {
        return getPageGroupId() <= 0;
    }

    /**
     * The client uuid the group's own record carries; null without a record.
     */
    public String getGroupClientUuid() {
        return pageGroup != null && pageGroup.hasClientUuid() ? pageGroup.getClientUuid() : null;
    }

    /**
     * Adds page to the group's record. The first page added to a group without a cover page also
     * becomes its cover page.
     */
    public void addPage(BelrazoMessages.BoardPage page, String boardId) {
        if (page == null)
            return;
        // Protobuf messages are immutable, so the record is rebuilt with the page appended and
        // then stored again. With no record yet, an empty one is started, so the first addPage
        // gives a group holding one page.
        BelrazoMessages.BoardPageGroup.Builder builder = pageGroup != null ? pageGroup.toBuilder()
                : BelrazoMessages.BoardPageGroup.newBuilder();
        setPageGroup(builder.addPages(page).build(), boardId);
        // The cover page is set only once; later additions never replace it.
        if (getPage() == null) {
            setPage(page, boardId);
        }
    }

    /**
     * The first page of the group's record that is not deleted, or null.
     */
    public BelrazoMessages.BoardPage getFirstPage() {
        if (pageGroup != null) {
            for (BelrazoMessages.BoardPage p : pageGroup.getPagesList()) {
                // Deleted pages are skipped in list order, so the record's page order decides
                // which page comes first.
                if (!p.getIsDeleted())
                    return p;
            }
        }
        return null;
    }

    /**
     * The upload still queued for this file in its board's offline queue: a page or resource
     * upload whose board carries this group, or pages of it; null when none is left.
     */
    public BelrazoMessages.OfflineRequest getUploadRequest() {
        String uuid = getGroupClientUuid();
        // Without a client uuid, a session or a board id there is nothing to match against a
        // queue, so null is returned.
        if (StringUtils.isEmpty(uuid) || session == null || StringUtils.isEmpty(boardId)) {
            return null;
        }
        com.belrazo.binder.offline.OfflineRequestQueue queue = session.getWebsocketManager().getQueue(boardId);
        if (queue == null) {
            return null;
        }
        // Requests are scanned in queue order, and only page and resource uploads that carry a
        // board are checked. The first one is returned whose board has a group with this client
        // uuid, or a page whose group uuid equals it.
        for (BelrazoMessages.OfflineRequest request : queue.getQueuedRequests()) {
            if (request.getType() != BelrazoMessages.RequestType.BOARD_REQUEST_UPLOAD_PAGE
                    && request.getType() != BelrazoMessages.RequestType.BOARD_REQUEST_UPLOAD_RESOURCE) {
                continue;
            }
            if (!request.hasObject() || !request.getObject().hasBoard()) {
                continue;
            }
            BelrazoMessages.BoardInfo board = request.getObject().getBoard();
            for (BelrazoMessages.BoardPageGroup group : board.getPageGroupsList()) {
                if (uuid.equals(group.getClientUuid())) {
                    return request;
                }
            }
            for (BelrazoMessages.BoardPage page : board.getPagesList()) {
                if (uuid.equals(page.getPageGroupUuid())) {
                    return request;
                }
            }
        }
        return null;
    }
}
