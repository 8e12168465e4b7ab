package com.belrazo.binder.board;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrazo.binder.request.RequestListener;
import com.belrazo.binder.util.StringUtil;
import com.belrazo.proto.BelrazoMessages;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardMeta;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.Handle;
import com.belrazo.proto.BelrazoMessages.ObjectFeed;
import com.belrazo.proto.BelrazoMessages.ResourceInfo;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserInfo;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class BinderCache extends BinderSession {

	private static final Logger LOG3 = LoggerFactory.getLogger(BinderCache.class);

	/* internal cache */
	protected ConcurrentHashMap<String, PageItem> pagesByUuid = new ConcurrentHashMap<String, PageItem>();
	private ConcurrentHashMap<String, PageGroupItem> pageGroupsById = new ConcurrentHashMap<String, PageGroupItem>();

	protected ConcurrentHashMap<Long, Member> boardsById = new ConcurrentHashMap<Long, Member>();

	// used for internal cache
	private ConcurrentHashMap<Object, Object> cache = new ConcurrentHashMap<Object, Object>();

	/* favorites, resources & pinned */
	protected ConcurrentHashMap<String, FeedItem> annotationsByUuid = new ConcurrentHashMap<String, FeedItem>();

	// folders
	protected ConcurrentHashMap<String, PageNode> foldersById = new ConcurrentHashMap<String, PageNode>();

	// pagegroup
	protected ConcurrentHashMap<String, PageGroupItem> pageGroupsByKey = new ConcurrentHashMap<String, PageGroupItem>();

	@Override
	public int linkBinder(BoardItem toBeMoved, BoardItem prev) {
		if (toBeMoved == null || StringUtil.isEmpty(toBeMoved.getId()) || toBeMoved.isLocalOnly()) {
			if (LOG3.isErrorEnabled()) {
				LOG3.error("invalid todo to be moved");
			}
			return 500;
		}
		if (prev != null && prev.getId().equals(toBeMoved.getId())) {
			if (LOG3.isErrorEnabled()) {
				LOG3.error("move todo before itself is invalid operation");
			}
			return 500;
		}
		RankedRecord end = null;
		int count = 0;
		// Take the size and the last record together under the lock, so that end always matches
		// count.
		synchronized (rankedRecords) {
			count = rankedRecords.size();
			if (count > 0) {
				end = rankedRecords.get(count - 1);
			}
		}
		if (count == 0 || end == null) {
			if (LOG3.isErrorEnabled()) {
				LOG3.error("no todos in this board.");
			}
			return 500;
		}
		String todoId = toBeMoved.getId();
		long todoObjId = toBeMoved.getObjectId();
		List<BoardTodo.BoardTodoBuilder> items = new ArrayList<BoardTodo.BoardTodoBuilder>();
		{
			BoardInfo.BoardInfoBuilder builder = BoardInfo.newBuilder();
			builder.setId(boardId);
			float todoRank = 0;
			float lastTodoRank = end.getRank();
			if (prev == null) {
				// drop at the end, ranked value adds one hundred
				float value = lastTodoRank + 100;
				{
					BoardTodo.BoardTodoBuilder todo = BoardTodo.newBuilder();
					if (todoObjId > 0) {
						todo.setSequence(todoObjId);
					}
					todo.setId(todoId);
					todo.setOrder(String.valueOf(value));
					items.add(todo);
				}
			} else {
				// If prev is not in the ranked list, no case matches and items stays empty.
				int index = indexOfTodo(prev.getId());
				if (index == 0) {
					// drop at first, ranked value minuses one hundred
					todoRank = prev.getRank();
					float value = todoRank - 100;
					// Add it to the items.
					{
						BoardTodo.BoardTodoBuilder todo = BoardTodo.newBuilder();
						if (todoObjId > 0) {
							todo.setSequence(todoObjId);
						}
						todo.setId(todoId);
						todo.setOrder(String.valueOf(value));
						items.add(todo);
					}
				} else if (index > 0) {
					// recalculate the value for these todos.
					int previndex = index - 1;
					float preRankedValue = getTodoProgress(previndex);
					float baselineRankedValue = prev.getRank();
					todoRank = baselineRankedValue
							- ((baselineRankedValue - preRankedValue) / count);
					if (baselineRankedValue == 0
							|| todoRank >= baselineRankedValue) {
						// re-rank the todos from the drop position to the end
						synchronized (rankedRecords) {
							// The size is read again under the lock, because the list may have
							// changed since the snapshot taken at the start.
							count = rankedRecords.size();
							float baselineinc = todoRank;
							for (int i = index; i < count; i++) {
								RankedRecord r = rankedRecords.get(i);
								BoardTodo.BoardTodoBuilder todo = BoardTodo.newBuilder();
								if (r.getObjectId() > 0) {
									todo.setSequence(r.getObjectId());
								}
								baselineinc = baselineinc + 100;
								todo.setId(r.getId());
								if (r.getId().equals(todoId)) { // The one we are moving.
									todo.setOrder(String.valueOf(todoRank));
								} else {
									todo.setOrder(String.valueOf(baselineinc));
								}
								// Add it to the items.
								items.add(todo);
							}
						}
					} else if (preRankedValue != 0 && !(todoRank <= preRankedValue)) {
						// the new rank fits between its neighbours
						BoardTodo.BoardTodoBuilder todo = BoardTodo.newBuilder();
						if (todoObjId > 0) {
							todo.setSequence(todoObjId);
						}
						todo.setId(todoId);
						todo.setOrder(String.valueOf(todoRank));
						items.add(todo);
					} else {
						// re-rank the todos from the drop position back to the first one
						float baselineinc = todoRank;
						for (int i = previndex; i >= 0; i--) {
							RankedRecord r = rankedRecords.get(i);
							BoardTodo.BoardTodoBuilder todo = BoardTodo.newBuilder();
							if (r.getObjectId() > 0) {
								todo.setSequence(r.getObjectId());
							}
							baselineinc = baselineinc - 100;
							todo.setId(r.getId());
							if (r.getId().equals(todoId)) { // The one we are moving.
								todo.setOrder(String.valueOf(todoRank));
							} else {
								todo.setOrder(String.valueOf(baselineinc));
							}
							items.add(todo);
						}
					}
				}
			}

			for (BoardTodo.BoardTodoBuilder todo : items) {
				builder.addTodos(todo.build());
			}
			/* post to server */
			int ret = client.getBoardApi().updateTodos(builder.build());
			return ret;
		}
	}

	@Override
	public int countBinderList(List<BoardItem> todos) {
		int ret = 500;
		// set in order
		if (todos == null || todos.size() == 0) {
			// An empty or null list returns 404 and sends nothing.
			return 404;
		}

		{
			/* adjust todo location */
			BoardInfo.BoardInfoBuilder builder = BoardInfo.newBuilder();
			builder.setId(boardId);
			int count = todos.size();
			for (int i = 0; i < count; i++) {
				BoardItem todo = todos.get(i);
				if (todo.isLocalOnly() || todo.isReadOnly()) {
					continue;
				}
				float rank = i * 100 + 100;
				long todoObjId = todo.getObjectId();
				String todoId = todo.getId();
				BoardTodo.BoardTodoBuilder todoBuilder = BoardTodo.newBuilder();
				if (todoObjId > 0) {
					todoBuilder.setSequence(todoObjId);
				}
				todoBuilder.setId(todoId);
				todoBuilder.setOrder(String.valueOf(rank));
				builder.addTodos(todoBuilder.build());
			}
			ret = client.getBoardApi().updateTodos(builder.build());
		}
		return ret;
	}

	@Override
	public PageNode getFolderById2(long fid) {
		// Folders are keyed by string here, so a lookup by numeric id has to scan every folder.
		for (PageNode f : foldersById.values()) {
			if (f.getId() == fid) {
				return f;
			}
		}
		return null;
	}

	@Override
	public String getDescription() {
		String ret = null;
		if (current == null || current.getBoard() == null) {
			return ret;
		}
		String orgName = current.getBoard().getOrganizationName();
		// An organization name wins. Otherwise the first owner found is used, with '@' replaced,
		// joined to the board id. For example, owner "a@b" on board "B1" gives "a_b_B1".
		if (StringUtil.isEmpty(orgName)) {
			String ownerName = null;
			for (Member m : boardsById.values()) {
				if (m.getAccessLevel() == MemberTypes.AccessLevel.BOARD_OWNER) {
					ownerName = m.getName();
					break;
				}
			}
			if (StringUtil.isNotEmpty(ownerName)) {
				ret = ownerName.replace("@", "_") + "_" + boardId;
			}
		} else {
			ret = orgName;
		}
		return ret;
	}

	@Override
	public String getOwnerName() {
		String description = getDescription();
		// Returns null whenever getDescription yields null or empty.
		return StringUtil.isEmpty(description) ? null : description + "@chat.example";
	}

	@Override
	public PageGroupItem removeEntry(BoardPage page) {
		// A sequence of 0 means the page has no server identity, so nothing can match it.
		if (page == null || page.getSequence() == 0) {
			return null;
		}
		long pageId = page.getSequence();
		String key = page.getGroupId();
		// The first group whose cover page, first page or id matches is returned. Map iteration
		// order decides which one wins if several match.
		for (PageGroupItem pg : pageGroupsById.values()) {
			if (pg.getCoverPage() != null && pg.getCoverPage().hasSequence() && pg.getCoverPage().getSequence() == pageId) {
				return pg;
			} else if (pg.getFirstPage() != null && pg.getFirstPage().hasSequence() && pg.getFirstPage().getSequence() == pageId) {
				return pg;
			} else if (StringUtil.isNotEmpty(key) && StringUtil.isNotEmpty(pg.getId()) && key.equals(pg.getId())) {
				return pg;
			}
		}
		return null;
	}

	private int uploadFile(String fileName, String displayName, RequestListener l, Object param,
			String idKey, PageNode parent) {
		int ret = 500;
		if (StringUtil.isEmpty(displayName)) {
			return ret;
		}
		String fname = null;
		// A non-empty String param overrides the name taken from the file. Only without it must
		// the file exist and be non-empty.
		if (param instanceof String) {
			String s = (String) param;
			if (!StringUtil.isEmpty(s)) {
				fname = s;
			}
		}
		if (fname == null) {
			File f = new File(fileName);
			if (f == null || !f.isFile() || !f.exists() || f.length() == 0) {
				return 500; // invalid file to be uploaded
			}
			fname = f.getName();
		}
		StringBuffer folderPath = new StringBuffer();
		if (parent != null) {
			List<PageNode> folders = this.getParentFolders(parent);
			if (folders != null && folders.size() > 0) {
				// The list is walked from its last element, so that element comes first. Folders
				// not yet saved (id 0) are written by client uuid. For example, ancestors [B, A]
				// under parent P give "A,B,P".
				for (int i = folders.size() - 1; i >= 0; i--) {
					PageNode folder = folders.get(i);
					long fid = folder.getId();
					if (fid == 0) {
						folderPath.append(folder.getClientUuid());
					} else {
						folderPath.append(String.valueOf(fid));
					}
					folderPath.append(",");
				}
			}
			folderPath.append(String.valueOf(parent.getId()));
		}
		FileInfo.FileInfoBuilder file = FileInfo.newBuilder();
		file.setName(fname);
		file.setPath(fileName);
		String handle = null;
		// A given idKey becomes the client uuid and handle, so the caller can match the upload
		// later. Otherwise a random UUID is used.
		if (StringUtil.isEmpty(idKey)) {
			handle = UUID.randomUUID().toString();
			file.setClientUuid(handle);
		} else {
			file.setClientUuid(idKey);
			handle = idKey;
		}
		file.setCreatedTime(System.currentTimeMillis());
		BoardInfo.BoardInfoBuilder builder = BoardInfo.newBuilder();
		builder.setId(displayName);
		builder.addResources(file.build());
		addPageGroupRequest(builder, fname, fileName, handle, parent);
		ret = client.getBoardApi().uploadResource(builder.build(), folderPath.toString(), isSyncing());
		return ret;
	}

	@Override
	public int addHandlesWithOptions(List<PageItem> pages,
			PageNode target, BinderItem toBoard, boolean private_access,
			boolean silent) {
		return movePages(pages, target, toBoard, null, true, private_access,
				silent,
				null);
	}

	@Override
	public PageNode getFolder(String fid) {
		return foldersById.get(fid);
	}

	@Override
	public PageGroupItem getPageGroupByName(String groupKey) {
		return lookupPageGroup(groupKey);
	}

	// Lookup by id first, then by group name when the id is empty or unknown.
	private boolean hasPageGroup(PageGroupItem pg) {
		if (pg == null) {
			return false;
		} else {
			String pgId = pg.getId();
			String groupName = pg.getGroupName();
			PageGroupItem spg = null;
			if (StringUtil.isNotEmpty(pgId)) {
				spg = pageGroupsById.get(pgId);
			}
			if (spg == null && StringUtil.isNotEmpty(groupName)) {
				spg = pageGroupsByKey.get(groupName);
			}
			if (spg != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public String describeRecord(PageGroupItem record) {
		PageNode folder = record.getFolder();
		if (folder == null) {
			return "";
		} else {
			List<PageNode> ancestors = getParentFolders(folder);
			String folderPath;
			folderPath = folder.getName() + "/";
			// Each ancestor is prepended, so the last one ends outermost with a trailing slash.
			// Folder F with ancestors [B, A] gives "A/B/F/".
			for (PageNode f : ancestors) {
				folderPath = f.getName() + "/" + folderPath;
			}
			return folderPath;
		}
	}

	private int addPagesToGroup(List<PageItem> pages, PageGroupItem pg) {
		int ret = 10000;
		if (pg == null || pages == null || pages.size() == 0) {
			if (LOG3.isErrorEnabled()) {
				LOG3.error("CBoardPageGroup expected or pages is empty");
			}
			return 500;
		}
		// A target that is itself a page is merged with the given pages instead. This path returns
		// 10001, not 10000.
		if (pg.isPage()) {
			List<PageItem> ps = new ArrayList<PageItem>();
			ps.addAll(pages);
			String groupKey = pg.getId();
			if (StringUtil.isNotEmpty(groupKey)) {
				PageItem groupPage = pagesByUuid.get(groupKey);
				if (groupPage != null) {
					ps.add(groupPage);
					mergeHandle(ps, pg.getTitle(), null, pg.getFolder());
					return 10001;
				} else {
					if (LOG3.isErrorEnabled()) {
						LOG3.error("to CBoardPage object expected");
					}
					return 500;
				}
			}
		}
		// add pages to boardpage group
		String orderKey = roundUpToHundred();
		String groupId = pg.getId();
		// A group without an id is sent as the empty string.
		if (groupId == null) {
			groupId = "";
		}

		{
			BoardInfo.BoardInfoBuilder bb = BoardInfo.newBuilder();
			bb.setId(boardId);
			// set multiple pages
			for (PageItem page : pages) {
				BelrazoMessages.BoardPage.BoardPageBuilder builder = BelrazoMessages.BoardPage.newBuilder();
				builder.setClientUuid(page.getClientUuid());
				if (page.getSequence() > 0) {
					builder.setSequence(page.getSequence());
				}
				builder.setPageGroupId(groupId);
				builder.setOrder(orderKey);
				orderKey = String.valueOf(Float.valueOf(orderKey).floatValue() + 100);
				bb.addPages(builder.build());
			}
			ret = client.getBoardApi().updatePages(bb.build());
			if (ret != 10000) {
				if (LOG3.isErrorEnabled()) {
					LOG3.error("add pages to pagegroup failed, groupId=" + groupId);
				}
			} else {
				ret = 10000;
			}
		}
		return ret;
	}

	@Override
	public int removeRecordsNamed(List<PageGroupItem> records, String newRecordName) {
		if (records == null || records.size() == 0 || StringUtil.isEmpty(newRecordName)) {
			if (LOG3.isErrorEnabled()) {
				LOG3.error("empty source files or destination file when merge files");
			}
			return 500;
		}
		List<PageItem> handles = new ArrayList<PageItem>();
		for (PageGroupItem pg : records) {
			List<PageItem> pages = listHandlesFor((PageItem) pg);
			if (pages != null) {
				handles.addAll(pages);
			}
		}
		// create new page group in same folder
		PageNode folder = records.get(0).getFolder();
		PageGroupItem pg = createPageGroup(newRecordName, folder);
		if (pg == null) {
			if (LOG3.isErrorEnabled()) {
				LOG3.error("failed to move board pages to group");
			}
			return 500;
		} else {
			// add pages to this new page group
			if (addPagesToGroup(handles, pg) != 10000) {
				if (LOG3.isErrorEnabled()) {
					LOG3.error("failed to create new file when merge files");
				}
				return 500;
			} else {
				// delete old groups
				return deleteFiles(records, false);
			}
		}
	}

	/**
	 * create a new page group, inside the given folder when one is given.
	 */
	private PageGroupItem createPageGroup(String groupName, PageNode folder) {
		PageGroupItem result = null;
		if (StringUtil.isEmpty(groupName)) {
			if (LOG3.isErrorEnabled()) {
				LOG3.error("empty name when create page group");
			}
			return result;
		}
		if (boardId == null || client == null) {
			return result;
		}
		String groupId = UUID.randomUUID().toString();
		Handle.HandleBuilder h = Handle.newBuilder();
		h.setName(groupName);
		h.setClientUuid(groupId);
		BoardInfo.BoardInfoBuilder bb = BoardInfo.newBuilder();
		bb.setId(boardId);
		// add folder info to pageGroup object
		if (folder != null) {
			BoardPageGroup.BoardPageGroupBuilder bpg = BoardPageGroup.newBuilder();
			bpg.setId(folder.getId());
			bpg.setClientUuid(folder.getClientUuid());
			bpg.addPageGroups(h.build());
			// The group is nested inside the folder chain, so the server places it in that folder.
			bb.addFolders(buildParentChain(folder, bpg).build());
		} else {
			bb.addPageGroups(h.build());
		}
		int ret = client.getBoardApi().addPageGroup(bb.build());
		if (ret == 10000) {
			// Success relies on the cache holding the new group under the generated id once
			// addPageGroup returns. Otherwise null is returned even though the server call
			// succeeded.
			result = pageGroupsById.get(groupId);
			if (result == null) {
				if (LOG3.isErrorEnabled()) {
					LOG3.error("createPageGroup, page group not created.");
				}
			}
		} else {
			if (LOG3.isErrorEnabled()) {
				LOG3.error("createPageGroup failed, result=" + ret);
			}
		}
		return result;
	}

	@Override
	public int addHandlesWithNote(List<PageItem> pages,
			PageNode target, BinderItem toBoard, boolean grant_past_access,
			boolean notify_members, String idKey) {
		return movePages(pages, target, toBoard, null, false, grant_past_access,
				notify_members,
				idKey);
	}

	@Override
	public int countFavorites() {
		int ret = 0;
		if (this.annotationsByUuid != null) {
			for (FeedItem a : this.annotationsByUuid.values()) {
				if (a.isFavorite()) {
					++ret;
				}
			}
		}
		return ret;
	}

	@Override
	public List<FeedItem> listFavorites() {
		List<FeedItem> ret = new ArrayList<FeedItem>();
		for (FeedItem a : this.annotationsByUuid.values()) {
			if (a.isFavorite()) {
				ret.add(a);
			}
		}
		return ret;
	}

	@Override
	public int countResourceFeeds() {
		int ret = 0;
		if (this.annotationsByUuid != null) {
			for (FeedItem a : this.annotationsByUuid.values()) {
				if (a.isResource()) {
					++ret;
				}
			}
		}
		return ret;
	}

	@Override
	public List<FeedItem> listResourceFeeds() {
		List<FeedItem> ret = new ArrayList<FeedItem>();
		for (FeedItem a : this.annotationsByUuid.values()) {
			if (a.isResource()) {
				ret.add(a);
			}
		}
		return ret;
	}

	@Override
	public int countPinnedFeeds() {
		int ret = 0;
		if (this.annotationsByUuid != null) {
			for (FeedItem a : this.annotationsByUuid.values()) {
				if (a.isPinned()) {
					++ret;
				}
			}
		}
		return ret;
	}

	@Override
	public List<FeedItem> listPinnedFeeds() {
		List<FeedItem> ret = new ArrayList<FeedItem>();
		for (FeedItem a : this.annotationsByUuid.values()) {
			if (a.isPinned()) {
				ret.add(a);
			}
		}
		return ret;
	}

	@Override
	public int removeNode(FeedItem feed) {
		int ret = 500;
		if (feed != null) {
			// Sequence 0 marks a feed not yet on the server; favoriting it is refused.
			if (feed.getSequence() == 0) {
				if (LOG3.isErrorEnabled()) {
					LOG3.error("mark offline feed as favorite is not allowed");
				}
				return ret;
			}
			// The board id comes from the feed, not from this session's board.
			String boardId = feed.getBoardId();
			if (StringUtil.isEmpty(boardId)) {
				if (LOG3.isErrorEnabled()) {
					LOG3.error("no board id found in feed");
				}
				return ret;
			}
			ObjectFeed.ObjectFeedBuilder builder = ObjectFeed.newBuilder();
			builder.setSequence(feed.getSequence());
			BoardInfo.BoardInfoBuilder bb = BoardInfo.newBuilder();
			bb.setId(boardId);
			bb.addFeeds(builder.build());
			return client.getBoardApi().createFavorite(bb.build(), this, "CREATEFAVORITE");
		}
		return ret;
	}

	@Override
	public int countNodes(FeedItem feed) {
		int ret = 500;
		if (feed != null) {
			if (feed.getSequence() == 0) {
				if (LOG3.isErrorEnabled()) {
					LOG3.error("mark offline feed as favorite is not allowed");
				}
				return ret;
			}
			// Removal goes through the user API, by the sequence of the favorite record, not that
			// of the feed.
			BoardMeta meta = feed.getFavorite();
			if (meta == null) {
				if (LOG3.isErrorEnabled()) {
					LOG3.error("current feed has no favorite marked");
				}
				return ret;
			}
			BoardMeta.BoardMetaBuilder builder = BoardMeta.newBuilder();
			builder.setSequence(meta.getSequence());
			BelrazoMessages.UserInfo.UserInfoBuilder bb = BelrazoMessages.UserInfo.newBuilder();
			bb.addFavorites(builder.build());
			return client.getUserApi().deleteFavorite(bb.build(), this, "DELETEFAVORITE");
		}
		return ret;
	}

	@Override
	public int indexOfNode(FeedItem feed) {
		int ret = 500;
		if (feed != null) {
			if (feed.getSequence() == 0) {
				if (LOG3.isErrorEnabled()) {
					LOG3.error("pin offline feed is not allowed");
				}
				return ret;
			}
			ObjectFeed.ObjectFeedBuilder builder = ObjectFeed.newBuilder();
			builder.setSequence(feed.getSequence());
			// Pinning and unpinning differ only in this flag.
			builder.setPinned(true);
			BoardInfo.BoardInfoBuilder bb = BoardInfo.newBuilder();
			bb.setId(boardId);
			bb.addFeeds(builder.build());
			return client.getBoardApi().updateFeed(bb.build());
		}
		return ret;
	}

	@Override
	public int sizeOfNode(FeedItem feed) {
		int ret = 500;
		if (feed != null) {
			if (feed.getSequence() == 0) {
				if (LOG3.isErrorEnabled()) {
					LOG3.error("pin offline feed is not allowed");
				}
				return ret;
			}
			ObjectFeed.ObjectFeedBuilder builder = ObjectFeed.newBuilder();
			builder.setSequence(feed.getSequence());
			builder.setPinned(false);
			BoardInfo.BoardInfoBuilder bb = BoardInfo.newBuilder();
			bb.setId(boardId);
			bb.addFeeds(builder.build());
			return client.getBoardApi().updateFeed(bb.build());
		}
		return ret;
	}

	@Override
	public int flagNode(FeedItem feed) {
		int ret = 500;
		if (feed != null) {
			if (feed.getSequence() == 0) {
				if (LOG3.isErrorEnabled()) {
					LOG3.error("delete mention me offline feed is not allowed");
				}
				return ret;
			}
			// The mention record's own sequence identifies what the user API deletes.
			ResourceInfo resource = feed.getMentionMe();
			if (resource == null) {
				if (LOG3.isErrorEnabled()) {
					LOG3.error("current feed dosenot have mention me");
				}
				return ret;
			}
			ResourceInfo.ResourceInfoBuilder builder = ResourceInfo.newBuilder();
			builder.setSequence(resource.getSequence());
			BelrazoMessages.UserInfo.UserInfoBuilder bb = BelrazoMessages.UserInfo.newBuilder();
			bb.addMentions(builder.build());
			return client.getUserApi().deleteMentionMe(bb.build(), this, "DELETEMENTIONME");
		}
		return ret;
	}

	public int movePages(List<PageItem> pages,
			PageNode targetFolder, BinderItem toBoard, String dstTemp,
			boolean copy, boolean private_access, boolean silent, String notes) {
		int ret = 500;
		// 400 means no board or client; 10002 means queued requests must finish first.
		if (boardId == null || client == null) {
			return 400;
		}
		if (pages == null || pages.size() == 0) {
			return 500;
		}
		if (hasQueuedRequests()) {
			return 10002;
		}
		BoardInfo.BoardInfoBuilder bb = BoardInfo.newBuilder();
		String dstBoard = null;
		// A template key makes the destination a new board built from that template rather than an
		// existing one.
		if (StringUtil.isNotEmpty(dstTemp)) {
			bb.setExisting(false);
			bb.setTemplateKey(dstTemp);
		} else {
			// get destination board
			if (toBoard != null) { // target is specified
				dstBoard = toBoard.getBoardId();
				bb.setId(dstBoard);
			} else {
				dstBoard = boardId;
				bb.setId(dstBoard);
			}
		}
		if (targetFolder != null) { // add folder info to boardInfo object
			BoardPageGroup.BoardPageGroupBuilder pgb = BoardPageGroup.newBuilder();
			// Folders not yet saved have no id, so only the client uuid identifies them.
			if (targetFolder.getId() > 0) {
				pgb.setId(targetFolder.getId());
			}
			pgb.setClientUuid(targetFolder.getClientUuid());
			bb.addFolders(buildParentChain(targetFolder, pgb).build());
		}
		// prepare board information
		BoardInfo.BoardInfoBuilder binfo = BoardInfo.newBuilder();
		binfo.setId(boardId);
		// Source pages are always listed against this session's board, whatever the destination.
		if (pages != null) {
			for (PageItem page : pages) {
				BelrazoMessages.BoardPage.BoardPageBuilder handleBuilder = BelrazoMessages.BoardPage.newBuilder();
				handleBuilder.setSequence(resolveId(page));
				binfo.addPages(handleBuilder.build());
			}
		}
		BelrazoMessages.UserBoard.UserBoardBuilder userBoard = UserBoard.newBuilder();
		userBoard.setBoard(binfo.build());
		BelrazoMessages.UserInfo.UserInfoBuilder entry = BelrazoMessages.UserInfo.newBuilder();
		entry.addBoards(userBoard.build());
		if (!copy) {
			// A move reports only the group of the first page as its source.
			PageGroupItem sourcePageGroupInfo = findRecordByHandle(pages.get(0));
			Map<String, Object> attachment = new HashMap<String, Object>();
			attachment.put("type", "MOVEPAGE");
			if (sourcePageGroupInfo != null) {
				attachment.put("src_file", sourcePageGroupInfo);
			}
			if (StringUtil.isNotEmpty(dstBoard)) {
				attachment.put("dst_board", dstBoard);
			}
			ret = client.getBoardApi().transferPages(entry.build(), bb.build(), silent, private_access, notes,
					null,
					this,
					attachment,
					null);
		} else {
			ret = client.getBoardApi().transferPages(entry.build(), bb.build(), silent, private_access, notes,
					null,
					this,
					"COPYPAGE",
					null);
		}
		return ret;
	}

}
