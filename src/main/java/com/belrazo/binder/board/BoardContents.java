package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.proto.BelrazoMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardContents {
    private MeetProvider loader;
    private BelrazoMessages.UserSelection board = null;
    private BinderManager session = null;

    public BoardContents(BinderManager session) {
        this.session = session;
    }

    public void setLoader(MeetProvider loader) {
        this.loader = loader;
    }

    public void setBoard(BelrazoMessages.UserSelection board) {
        this.board = board;
    }

    public String getId() {
        return board != null ? board.getId() : null;
    }

    public long getSequence() {
        return board != null ? board.getSequence() : 0;
    }

    public boolean isDeleted() {
        return board != null && board.getIsDeleted();
    }

    public boolean isBoardReady() {
        return (board != null) ? board.getReady() : false;
    }

    public String getBoardName() {
        return board != null ? board.getName() : null;
    }

    /**
     * Returns null until the board is loaded, and skips hidden pages and groups. Each entry is the
     * positive id (or a page's sequence, when that is all it has) as a Long, otherwise the uid or
     * name as a String, so the lists mix both types.
     * The map keys are "pages" and "pagegroups".
     */
    public Map<String, List> getBoardItems() {
        if (board == null || (!board.getLoaded()))
            return null;

        List pages = new ArrayList();
        for (BelrazoMessages.BoardPage p : board.getBoard().getPagesList()) {
            if (p.getHidden())
                continue;

            long id = p.getPageId();
            String uid = p.getPageUid();

            if (id > 0) {
                pages.add(id);
            } else if (uid.isEmpty() && p.getSequence() > 0) {
                // a page the reference names only by its sequence
                pages.add(p.getSequence());
            } else {
                pages.add(uid);
            }
        }

        List pagegroups = new ArrayList();
        for (BelrazoMessages.BoardPageGroup group : board.getBoard().getPageGroupsList()) {
            if (group.getHidden())
                continue;

            long id = group.getId();
            String name = group.getName();

            if (id > 0) {
                pagegroups.add(id);
            } else {
                pagegroups.add(name);
            }
        }

        // the files a reference names (its board's file list) are page groups by their sequence
        for (BelrazoMessages.Comment file : board.getBoard().getFileList()) {
            if (file.getSequence() > 0) {
                pagegroups.add(file.getSequence());
            }
        }

        Map<String, List> items = new HashMap<String, List>();
        items.put("pages", pages);
        items.put("pagegroups", pagegroups);
        return items;
    }

    /**
     * Returns null until the board is loaded. Otherwise it lists every attachment id with no
     * hidden filter.
     */
    public List<Long> getAttachmentIds() {
        if (board == null || (!board.getLoaded()))
            return null;

        List<Long> ids = new ArrayList<Long>();
        for (BelrazoMessages.Comment p : board.getBoard().getAttachmentsList()) {
            ids.add(p.getSequence());
        }
        return ids;
    }
}
