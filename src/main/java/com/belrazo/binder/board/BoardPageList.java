package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.offline.OfflineCallback;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.GroupBoard;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardProperty;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.UserBoard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the ordered page and todo lists of a board in sync with the board's offline request queue.
 */
public class BoardPageList extends BaseGroupHelper implements OfflineCallback {
    private static final Logger logger = LoggerFactory.getLogger(BoardPageList.class);

    protected String boardId = null;
    protected OfflineRequestQueue board = null;
    /**
     * Pages in display order: ungrouped pages by rank, and each page group kept together as one
     * block. Guarded by its own monitor.
     */
    protected List<RankedItem> pages = new ArrayList<RankedItem>();
    protected List<RankedRecord> todos = new ArrayList<RankedRecord>();

    protected BinderManager client = null;

    public BoardPageList(BinderManager client) {
        this.client = client;
    }

    /**
     * Clears the page and todo lists and unregisters from the current board.
     */
    @Override
    public void cleanup() {
        synchronized(pages) {
            pages.clear();
        }
        synchronized(todos) {
            todos.clear();
        }
        if (client != null) {
            // Unsubscribes only when a board was set; the board id and queue references are kept.
            if(this.boardId!=null)
            	client.getContactManager().unsubscribeBoard(boardId, this);
        }
    }

    /**
     * This is used to set the current board.
     */
    public void setBoardId(String boardId) {
        logger.debug("boardid=" + boardId);
        // A null or empty id, or no client, leaves the current board, queue and lists unchanged.
        if (boardId == null || boardId.length()==0 || client==null)
            return;

        this.boardId = boardId;
        // Subscribing registers this object for queue callbacks and returns the queue that both
        // loads below read. The subscription's answer can come first (on the reactor thread), and
        // hand its queue to onQueueCleared: a queue not yet loaded (null) does not replace it.
        this.board = null;
        OfflineRequestQueue queue = client.getContactManager().subscribeBoard(this.boardId, this);
        if (queue != null) {
            this.board = queue;
        }
        loadPages();
        loadTodos();
    }

    /**
     * Reloads the todo list from the current board.
     */
    public synchronized void loadTodos() {
        synchronized(todos) {
            todos.clear();
        }
        if(board==null)
            return;

        BoardInfo group = board.getBoardInfo();
        if ((group != null) && (group.getTodosCount() > 0)) {
            for (BoardTodo bt : group.getTodosList()) {

                if (StringUtils.isEmpty(bt.getClientUuid())) {
                    logger.error("empty todo clientuuid, boardid=" + this.boardId + " todo sequence=" + bt.getSequence());
                    continue;
                }

                if (bt.getIsDeleted() || bt.getIsHidden())
                    continue;

                String strRank = bt.getRank();
                // A missing rank counts as 0.
                float rank = 0f;
                if (!StringUtils.isEmpty(strRank)) {
                    rank = StringUtils.parseFloat(strRank);
                }

                RankedRecord ri = new RankedRecord();
                ri.update(bt.getSequence(), bt.getClientUuid(), rank);
                ri.setRecord(bt);
                synchronized(todos) {
                    todos.add(ri);
                }
            }
        }
        // Sorted once after all adds instead of after each insert.
        synchronized(todos) {
            Collections.sort(todos, new RankedRecordComparator());
        }
    }

    /**
     * Reloads the page list from the current board. One load at a time: a screen opening the binder
     * (setBoardId) and the subscription's answer on the reactor thread (onQueueCleared) load at once,
     * and two loads run together both cleared before both added, listing each page twice.
     */
    public synchronized void loadPages() {
        synchronized(pages) {
            // Cleared before the null check, so with no queue the page list ends up empty.
            pages.clear();
        }
        if(board==null)
            return;

        BoardInfo group = board.getBoardInfo();
        if ((group != null) && (group.getPagesCount() > 0)) {
            for (BoardPage bp : group.getPagesList()) {
                // Deleted pages are skipped; the rest are added unsorted and ordered once by
                // sortPages.
                if(bp.getIsDeleted())
                    continue;

                addPage(bp, false);
            }
            sortPages();
        }
    }

    /**
     * pages are given a rank and stored in a list. Pages with a common parent are also sorted by this rank
     */
    public void sortPages() {
        // pmap collects the members of each page group. plist holds the ungrouped pages plus the
        // first member met of each group, which marks where that whole group goes.
        Map<String, List<RankedItem>> pmap = new HashMap<String, List<RankedItem>>();
        List<RankedItem> plist = new ArrayList<RankedItem>();

        synchronized(pages) {
            // The global rank sort comes first, so plist is in rank order and a group's position
            // is set by its first member in that order.
            Collections.sort(pages, new RankedItemComparator());

            for (RankedItem ri : pages) {
                BoardPage bp = ri.getBoard();
                // Entries without a BoardPage are left out of the rebuilt list.
                if (bp == null)
                    continue;

                String parent = bp.getPageGroup();
                if (StringUtils.isEmpty(parent)) {
                    plist.add(ri);
                    continue;
                }

                boolean newKey = false;
                List<RankedItem> rlist = pmap.get(parent);
                if (rlist == null) {
                    newKey = true;
                    rlist = new ArrayList<RankedItem>();
                    pmap.put(parent, rlist);
                }
                rlist.add(ri);
                if (newKey)
                    plist.add(ri);
            }

            // Rebuild: each group marker expands into the whole group sorted by rank. Example: if
            // the comparator orders A, G1, B, G2, with G1 and G2 in one group, the result is A,
            // G1, G2, B.
            pages.clear();
            for (RankedItem ri : plist) {
                BoardPage bp = ri.getBoard();
                if (bp == null)
                    continue;

                String parent = bp.getPageGroup();
                if (StringUtils.isEmpty(parent)) {
                    pages.add(ri);
                    continue;
                }

                List<RankedItem> rlist = pmap.get(parent);
                if (rlist == null)
                    continue;

                if (rlist.size() > 0) {
                    Collections.sort(rlist, new RankedItemComparator());
                    pages.addAll(rlist);
                }
            }
        }
    }

    /**
     * Switch to a new board, clears all data saved in this object.
     */
    public void switchBoard(String boardId) {
    	// Without a client nothing changes. With one, the old id is unsubscribed and both lists
    	// are rebuilt from the new queue.
    	if(client!=null){
	        logger.debug("boardid="+boardId);
	        client.getContactManager().unsubscribeBoard(this.boardId, this);

	        this.boardId = boardId;
	        this.board = client.getContactManager().subscribeBoard(this.boardId, this);
	
	        loadPages();
	        loadTodos();
    	}
    }

    /**
     * Returns the state of the current board, looked up among the user's boards first and then among the group's
     * boards.
     */
    public BoardState getCurrentItem() {
        // Needs a client. Returns null when there is no user queue or neither lookup matches.
        OfflineRequestQueue wq = client.getUserSession().getUserInfo();
        if (wq == null)
            return null;

        // The page timestamp stored for this board is used as a sequence into the user's board
        // list; a value of 0 or less skips this lookup.
        long pseq = OfflineRequestQueue.getPageTimestamp(boardId);
        if (pseq > 0) {
            UserBoard ub = OfflineMerger.findBySequence(wq.getUserInfo().getBoardsList(), pseq);
            if (ub != null) {
                BoardState ti = new BoardState(client);
                ti.setHelper(null);
                ti.setBoard(ub);
                return ti;
            }
        }

        long bseq = OfflineRequestQueue.getTodoTimestamp(boardId);
        GroupInfo todo = client.getContactManager().getOrg();
        if (todo != null) {
            if (bseq > 0) {
                GroupBoard tg = OfflineMerger.findBySequence(todo.getBoardsList(), bseq);
                if (tg != null) {
                    BoardState ti = new BoardState(client);
                    ti.setHelper(null);
                    ti.setBoard(tg.getBoard());
                    ti.markDirty(true);
                    return ti;
                }
            }
        }

        return null;
    }

    /**
     * returns the number of pages in the current board.
     */
    public int getPageCount() {
        return pages.size();
    }

    /**
     * Return the UUID of a page given it's index in the list.
     */
    public String getPageUuid(int position) {
        // Out-of-range positions return null instead of throwing, so a count read earlier from
        // getPageCount cannot cause an exception here.
        synchronized(pages) {
            if ((position < 0) || (position >= pages.size()))
                return null;

            RankedItem p = pages.get(position);
            if (p == null)
                return null;

            return p.getName();
        }
    }

    /**
     * Return the page number for a page, given it's index in the list.
     */
    public float getPageNumber(int position) {
        // Returns the rank parsed from the page number. 0 for an out-of-range position, which is
        // also the rank of a page with no parsable number.
        synchronized(pages) {
            if ((position < 0) || (position >= pages.size()))
                return 0f;

            RankedItem p = pages.get(position);
            if (p == null)
                return 0f;

            return p.getRank();
        }
    }

    /**
     * Find the index in the list of a page, given it's UUID.
     */
    public int indexOfPage(String uuid) {
        // Linear search in display order; -1 for a null or unknown UUID.
        if (uuid == null)
            return -1;
        synchronized(pages) {
            for (int i = 0; i < pages.size(); i++) {
                if (uuid.equals(pages.get(i).getName()))
                    return i;
            }
            return -1;
        }
    }

    /**
     * Find the sequence number of a page, given it's UUID.
     */
    public long getPageSequence(String uuid) {
        // Searches the board's raw page list, not the display list, so deleted pages are found
        // too. 0 means not found.
        if (uuid == null || uuid.equals(""))
            return 0;
        if (board == null || board.getBoardInfo() == null || board.getBoardInfo().getPagesCount() == 0)
            return 0;
        for (BoardPage page : board.getBoardInfo().getPagesList()) {
            if (uuid.equals(page.getClientUuid()))
                return page.getSequence();
        }
        return 0;
    }

    /**
     * Add a page to the list.
     * 
     * @param item The page record to be added.
     * @param sort If it's true, the page list is sorted by rank afterwards.
     */
    public void addPage(BoardPage item, boolean sort) {
        if (item == null)
            return;

        // An empty or unparsable page number leaves the rank at 0; a parse failure is only logged.
        float rank = 0f;
        String strRank = item.getPageNumber();
        if (!StringUtils.isEmpty(strRank)) {
            try {
                rank = Float.valueOf(strRank);
            } 
            catch (NumberFormatException nfe) {
                logger.error("no page number, page clientuuid=" + item.getClientUuid());
            }
        }

        RankedItem ri = new RankedItem();
        ri.update(item.getSequence(), item.getClientUuid(), rank);
        ri.setBoard(item);
        // No check for a duplicate UUID; the callers here clear the list or remove the old entry
        // first.
        synchronized(pages) {
            pages.add(ri);
            if (sort)
                Collections.sort(pages, new RankedItemComparator());
        }
    }

    public void removePage(BoardPage page) {
        if (page != null) {
            removePageByUuid(page.getClientUuid());
        }
    }

    /**
     * Removes only the first entry with this UUID; an unknown UUID changes nothing.
     */
    public void removePageByUuid(String pageUuid) {
        if (pageUuid == null)
            return;
        synchronized(pages) {
            for (int i = 0; i < pages.size(); i++) {
                if (pageUuid.equals(pages.get(i).getName())) {
                    pages.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Takes the new queue of the board and reloads the page and todo lists from it.
     */
    @Override
    public void onQueueCleared(String boardId, OfflineRequestQueue board) {
        // Adopts the replacement queue and rebuilds both lists from it.
        this.board = board;
        loadPages();
        loadTodos();
    }

    @Override
    public void onResultUpdated(String boardId, Response result) {
        logger.error("onObjectLoadFailed, key=" + boardId);
    }

    @Override
    public void onBoardUpdated(String boardId, CachedObject oi) {
        if (oi == null || oi.getBoard()==null)
            return;

        BoardInfo bi = oi.getBoard();
        // A page that already exists (not created, has a sequence) is acted on only when deleted.
        // Created or unsequenced pages replace any entry with the same UUID and are left out when
        // deleted. sortPages runs after each page, not once per update.
        if (bi.getPagesCount() > 0) {
            for (BoardPage bp : bi.getPagesList()) {
                if (! bp.getIsCreated() && bp.hasSequence()) {
                    if (bp.hasSequence() && bp.getIsDeleted()) {
                        removePage(bp);
                        sortPages();
                    }
                } else {
                	removePage(bp);
                	 if (! bp.getIsDeleted()) {
                         addPage(bp, false);
                     }
                	sortPages();
                }
            }
        }

        if (bi.getTodosCount() > 0) {
            synchronized(todos) {
                for (BoardTodo bt : bi.getTodosList()) {
                    if (bt.getIsCreated() || (bt.hasSequence() == false && bt.hasRank() == true)) {
                        removeTodo(bt);
                        if (! bt.getIsDeleted()) {
                            addTodo(bt);
                        }
                        Collections.sort(todos, new RankedRecordComparator());
                    } else if (bt.hasSequence() && bt.getIsDeleted()) {
                    	removeTodo(bt);
                        Collections.sort(todos, new RankedRecordComparator());
                    }
                }
            }
        }
    }

    /**
     * Same filters as loadTodos, but an empty UUID is skipped without logging.
     */
    private void addTodo(BoardTodo item) {
        if ((item == null) || item.getIsDeleted())
            return;

        if (StringUtils.isEmpty(item.getClientUuid()))
            return;

        if (item.getIsHidden())
            return;

        String strRank = item.getRank();
        float rank = 0f;
        if (StringUtils.isNotEmpty(strRank))
            rank = StringUtils.parseFloat(strRank);

        RankedRecord ri = new RankedRecord();
        ri.update(item.getSequence(), item.getClientUuid(), rank);
        ri.setRecord(item);
        synchronized(todos) {
            todos.add(ri);
        }
    }

    private void removeTodo(BoardTodo item) {
        String uuid = item.getClientUuid();
        if (StringUtils.isEmpty(uuid))
            return;

        synchronized(todos) {
            for (int i = 0; i < todos.size(); i++) {
                if (uuid.equals(todos.get(i).getName())) {
                    todos.remove(i);
                    return;
                }
            }
        }
    }
    
    /**
     * Builds a new map on every call; a repeated property name keeps the last value.
     */
    public Map<String, String> getMetadata() {
        Map<String, String> result = new HashMap<String, String>();
        if(board == null || board.getBoardInfo() == null) 
            return result;
        
        BoardInfo oi = board.getBoardInfo();
        if(oi.getPropertiesCount() > 0) {
            for(BoardProperty p: oi.getPropertiesList()) {
                result.put(p.getName(), p.getValue());
            }
        }
        return result;
    }
    
    public boolean isRecordingOnStart() {
        Map<String, String> metadata = getMetadata();
        // Only the exact value "1" counts as true. An absent or any other value gives false.
        String startWithRecording = metadata.get("START_WITH_RECORDING");
        
        if(("1").equals(startWithRecording)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Queue updates, acks, rollbacks, errors and results need no list change; only onQueueCleared
     * and onBoardUpdated change the lists.
     */
    @Override
    public void onQueueUpdated(String binderId, OfflineRequestQueue queue) {
        // Empty
    }

    @Override
    public void onRequestAcked(OfflineRequest req, long seq, long time) {
        // Empty
    }

    @Override
    public void onRequestRolledBack(OfflineRequest req, long seq, long time) {
        // Empty
    }

    @Override
    public void onRequestError(OfflineRequest req, int status, String reason) {
        // Empty
    }
    
    @Override
    public void onRequestResult(OfflineRequest req, Response result) {
        // Empty
    }

    /**
     * Find the index in the list of a todo, given its UUID.
     */
    public int indexOfTodo(String uuid) {
        if (uuid == null)
            return -1;
        synchronized(todos) {
            for (int i = 0; i < todos.size(); i++) {
                if (uuid.equals(todos.get(i).getName())) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Return the rank of a todo, given its index in the list.
     */
    public float getTodoProgress(int position) {
        synchronized(todos) {
            if ((position < 0) || (position >= todos.size()))
                return 0f;

            RankedRecord p = todos.get(position);
            if (p == null)
                return 0f;

            return p.getRank();
        }
    }

    @Override
    public void onPageUploadProgress(OfflineRequest req, long uploaded, long total) {
        // Empty
    }

    @Override
    public void onResourceUploadProgress(OfflineRequest req, long uploaded, long total) {
        // Empty
    }
}
