package com.belrazo.binder.board;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrazo.binder.ServerConfig;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.protocol.model.AccessToken;
import com.belrazo.protocol.model.BoardContact;
import com.belrazo.proto.BoardInfo;
import com.belrazo.protocol.model.BoardMember;
import com.belrazo.protocol.model.BoardMemberType;
import com.belrazo.proto.BoardPageGroup;
import com.belrazo.proto.FileInfo;
import com.belrazo.proto.OfflineRequest;
import com.belrazo.protocol.model.RequestParam;
import com.belrazo.protocol.model.RequestParamType;
import com.belrazo.protocol.model.Response;
import com.belrazo.protocol.model.ResponseCode;
import com.belrazo.proto.UserInfo;

/**
 * Caches for an open binder, plus the callbacks that route progress, errors and server responses
 * to the listener. Each callback picks its path from the runtime type of its tag, and then, for
 * String or Map tags, from the tag's text or its "type" entry.
 */
public class BinderCache extends BinderSession {
    private static final Logger logger = LoggerFactory.getLogger(BinderCache.class);
    /**
     * While this is null, listener callbacks are skipped. Every notification in this class checks
     * it first.
     */
    protected AccountListener listener = null;
    /**
     * COPYFILES reads this map by a file's local id.
     */
    private ConcurrentHashMap<String, PageGroupItem> pageGroupsById = new ConcurrentHashMap();

    /**
     * getSummaryById reads this map by user id.
     */
    protected ConcurrentHashMap<Long, Member> boardsById = new ConcurrentHashMap();
    /**
     * CREATEFOLDER reads this map by the id of a root page group.
     */
    protected ConcurrentHashMap<String, PageNode> foldersById = new ConcurrentHashMap();

    /**
     * Looks up a member by user id: loaded members first, then members of the
     * queued offline board, then the current user and the queued contacts.
     */
    @Override
    public Member lookupByName(String screenName) {
        if (StringUtils.isEmpty(screenName))
            return null;

        Member mo = null;
        for (Long bid : boardsById.keySet()) {
            Member entry = boardsById.get(bid);
            mo = entry;
            // Only entries with the BOARD_MEMBER role can match a cached member.
            if (mo.getRole() == BinderTypes.BoardMemberRole.BOARD_MEMBER) {
                String email = mo.getUserId();
                if (email != null && email.equals(screenName))
                    return mo;
            }
        }
        // This runs only when no cached member matched. It builds a new Member on each call from
        // the offline board and does not add it to boardsById.
        if (offlineBinder != null && offlineBinder.getBoard() != null && offlineBinder.getBoard().countMembers() > 0) {
            java.util.List<BoardMember> merged = offlineBinder.getBoard().getMembers();
            for (BoardMember m : merged) {
                if (m.getType() != BoardMemberType.BOARD_MEMBER) {
                    continue;
                }
                String email = m.getUser().getUserId();
                if (email.equals(screenName)) {
                    mo = new Member(core);
                    mo.setSource(this);
                    mo.setFromBoardMember(m, memberContext);
                    return mo;
                }
            }
        }
        // Without an offline queue the lookup ends here, so neither the current user nor the
        // contacts are checked.
        OfflineRequestQueue queue = core.getAccountManager().getOfflineQueue();
        if (queue == null)
            return null;
        String selfId = core.getAccountManager().getUserId();
        // An empty own user id also ends the lookup before the contacts are checked.
        if (StringUtils.isEmpty(selfId))
            return null;
        if (selfId.equals(screenName)) {
            mo = new Member(core);
            mo.setSource(this);
            mo.setFromBoard(queue.getUserInfo(), memberContext);
            return mo;
        }
        BoardContact contact = null;
        List<BoardContact> lst = queue.getUserInfo().getContacts();
        Iterator itr = lst.iterator();
        while (itr.hasNext()) {
            contact = (BoardContact) itr.next();
            // deleted contacts are skipped
            if (!contact.isDeleted()
                    && contact.hasUser()
                    && contact.getUser().hasUserId()
                    && contact.getUser().getUserId().equals(screenName)) {
                break;
            }
            // Clearing contact on a non-match means it is non-null after the loop only when break
            // was hit.
            contact = null;
        }

        if (contact != null) {
            // The contact's user is merged into a new builder, so the Member is built from a
            // separate UserInfo.
            UserInfo.UserInfoBuilder profile = UserInfo.newBuilder();
            profile.mergeFrom(contact.getUser());
            mo = new Member(core);
            mo.setSource(this);
            mo.setFromBoard(profile.build(), memberContext);
            return mo;
        }

        return null;
    }

    @Override
    public Member getSummaryById(long userId) {
        // Zero and negative ids return null without any lookup.
        if (userId <= 0) {
            return null;
        }
        Member mo = null;
        // boardsById is read with the user id as key.
        if (boardsById != null) {
            mo = boardsById.get(userId);
        }
        // The offline board is consulted only on a cache miss, and the Member built from it is not
        // cached.
        if (mo == null && offlineBinder != null && offlineBinder.getBoard() != null && offlineBinder.getBoard().countMembers() > 0) {
            java.util.List<BoardMember> merged = offlineBinder.getBoard().getMembers();
            BoardMember m = OfflineMerger.findMember(merged, userId);
            if (m != null) {
                mo = new Member(core);
                mo.setSource(this);
                mo.setFromBoardMember(m, memberContext);
            }
        }
        return mo;
    }

    /**
     * True only when the offline binder reports at least one queued request. The count is then
     * logged as a warning.
     */
    public boolean hasQueuedRequests() {
        boolean queued = false;
        int count = 0;
        if (offlineBinder != null) {
            count = offlineBinder.countQueuedRequests();
            if (count > 0) {
                queued = true;
                logger.warn("queued offline request count=" + count);
            }
        }
        return queued;
    }

    @Override
    public void onProgress(Object type, String attr, long current, long total) {
        if (type == null)
            return;
        if (type instanceof PageItem) {
            PageItem pageItem = (PageItem) type;
            // Progress is stored as a fraction even when no listener is set: 512 of 2048 gives
            // 0.25. total is not checked, so as double division a total of 0 yields NaN or
            // Infinity instead of throwing.
            pageItem.setProgress(current * 1.0 / total);
            if (listener != null)
                listener.onPageItemProgress((PageItem) type, current, total);
        } else if (type instanceof BoardPage) {
            BoardPage boardPage = (BoardPage) type;
            boardPage.setProgress(current * 1.0 / total);
            if (listener != null)
                listener.onBoardPageProgress((BoardPage) type, current, total);
        } else if (type instanceof HashMap) {
            HashMap map = (HashMap) type;
            if ("ServerConvert".equals(map.get("type"))) {
                Object tag = map.get("tag");
                if (listener != null)
                    listener.onServerConvertProgress(current, total, tag);
            } else if ("UPLOADRECORDING".equals(map.get("type"))) {
                Object tag = map.get("tag");
                if (listener != null)
                    listener.onRecordingProgress(current, total, tag);
            }

        } else if (type instanceof FeedItem) {
            // A FeedItem gets no stored progress, and notifyProgress is skipped entirely while no
            // listener is set.
            if (listener != null) {
                notifyProgress((FeedItem) type, current, total);
            }
        }
    }

    @Override
    public void onError(Object type, String type1, String error) {
        if (type == null)
            return;
        if (type instanceof PageItem) {
            PageItem pageItem = (PageItem) type;
            // The loading state is reset and the download dropped from the download manager before
            // the listener is told. This happens even when no listener is set.
            pageItem.resetLoading();
            core.getDownloadManager().remove(pageItem.getDownloadId());
            if (listener != null) {
                listener.onPageItemError((PageItem) type);
            }
        } else if (type instanceof String) {
            // Only the "BOARDTHUMB" String tag is handled; other strings are ignored.
            if ("BOARDTHUMB".equals((String) type)) {
                if (listener != null)
                    listener.onBoardThumbError();
            }
        } else if (type instanceof FeedItem) {
            // A failed FeedItem is deleted and no listener callback is made.
            deleteItem((FeedItem) type);
        } else if (type instanceof BoardPage) {
            BoardPage boardPage = (BoardPage) type;
            boardPage.cancelLoading();
            if (listener != null) {
                listener.onBoardPageError((BoardPage) type);
            }
        } else if (type instanceof Member) {
            if (listener != null) {
                listener.onMemberError((Member) type);
            }
        }
    }

    @Override
    public String buildMeetLink(String userId, String requestId, Object tag) {
        // Returns null when core is null.
        return core == null ? null : core.getLinkBuilder().buildLink(userId, requestId, this, tag);
    }

    @Override
    public FileInfo findBoard(long boardId) {
        // Returns null when there is no offline board or it has no page groups. Otherwise only the
        // offline board's page groups are searched.
        if (offlineBinder == null || offlineBinder.getBoard() == null ||
                offlineBinder.getBoard().countPageGroups() == 0)
            return null;

        return findFileInfo(offlineBinder.getBoard().getPageGroups(), boardId);

    }

    @Override
    public FileInfo findMeetByName(String screenName) {
        // Always returns null.
        return null;
    }

    /**
     * A null tag or a null response is ignored. An unrecognised String tag also falls through with
     * no callback.
     */
    @Override
    public void onResponse(Response response, OfflineRequest request, Object tag) {

        if (tag == null || response == null)
            return;
        if (tag instanceof String) {

            if ("BOARD".equals((String) tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onBoardSaved();
                } else {
                    if (listener != null) {
                        listener.onBoardError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("COPYPAGE".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onPageCopied();
                } else {
                    if (listener != null) {
                        listener.onPageCopyError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("MOVEPAGE".equals((String) tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    // The String form of this tag carries no destination or source file, so both
                    // go to deletePages as null.
                    deletePages(request, response, null, null);
                } else {
                    if (listener != null) {
                        listener.onPageMoveError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("BOARDMEMBER".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onBoardMemberAdded();
                } else if (response.getStatus() == ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                    if (listener != null) {
                        listener.onBoardMemberError(response.getExtraStatus().getNumber(), response.getErrorMessage());
                    }
                } else {
                    if (listener != null) {
                        listener.onBoardMemberError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("VIEWTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    handleViewerLinks(response);
                } else {
                    if (listener != null) {
                        listener.onViewTokenError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("RECORDINGVIEWTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    handleViewToken2(response);
                } else {
                    if (listener != null) {
                        listener.onRecordingTokenError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("EMAILVIEWTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onEmailViewed();
                } else {
                    if (listener != null) {
                        listener.onEmailTokenError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("INVITATIONTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    this.handleInvitationToken(response);
                } else {
                    if (listener != null) {
                        listener.onInvitationTokenError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("UPLOADACCESSTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    this.handleUploadToken(response);
                } else {
                    if (listener != null) {
                        listener.onUploadTokenError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("DOWNLOADURL".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    this.handleDownloadToken(response);
                } else {
                    if (listener != null) {
                        listener.onDownloadTokenError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("SEARCH".equals(tag)) {

                // The search text is taken from the first BOARD_REQUEST_SEARCH_TEXT parameter
                // before the status check, so both the result handler and the error callback get
                // it. It stays null when no such parameter exists. For this tag, request must be
                // non-null.
                String searchText = null;
                if (request.countParams() > 0) {
                    Iterator<RequestParam> itr = request.getParams().iterator();
                    while (itr.hasNext()) {
                        RequestParam param = itr.next();
                        if (param.getType() == RequestParamType.BOARD_REQUEST_SEARCH_TEXT) {
                            searchText = param.getText();
                            break;
                        }
                    }
                }
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    collectBoardPages(response, searchText);
                } else {
                    if (listener != null) {
                        listener.onSearchError(response.getStatus().getNumber(), response.getErrorMessage(), getBoardState(), searchText);
                    }
                }
            } else if ("COPYRESOURCE".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onResourceCopied();
                } else {
                    if (listener != null) {
                        listener.onResourceCopyError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("SET_ISCONVERSATION".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {

                    if (listener != null)
                        listener.onBoardSaved();

                } else {
                    if (listener != null) {
                        listener.onBoardError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("CREATEBOARDTODO".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {

                    if (listener != null)
                        listener.onTodoCreated();

                } else {
                    if (listener != null) {
                        listener.onTodoCreateError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("CREATEFOLDER".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    // The new folder is looked up in foldersById by the id of the root page group
                    // in the response board. onFolderCreated therefore receives null when the body
                    // has no board, when the root has no id, or when that folder is not cached
                    // yet.
                    PageNode pn = null;
                    if (response.getBody().hasBoard()) {
                        BoardPageGroup leaf = PageNode.findRootPage(response.getBody().getBoard());
                        if (leaf != null && StringUtils.isNotEmpty(leaf.getId())) {
                            pn = foldersById.get(leaf.getId());
                        }
                    }
                    if (listener != null)
                        listener.onFolderCreated(pn);

                } else {
                    if (listener != null) {
                        listener.onFolderCreateError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("DELETEFILE".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onFileDeleted();
                } else {
                    if (listener != null) {
                        listener.onFileDeleteError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("CREATEFILEFOLDERVIEWTOKEN".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    this.handleViewToken(response);
                } else {
                    if (listener != null) {
                        listener.onFileViewTokenError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("COPYFILE".equals(tag)) {
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onFileCopied();
                } else {
                    if (listener != null) {
                        listener.onFileCopyError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("MOVEFILE".equals(tag)) {
                // The board state is built before the status check so that both the success and
                // the error callback receive it. It stays without board info when the response
                // body carries no board.
                BoardState boardState = new BoardState(this.core);
                boardState.setSource((BoardSource) null);
                if (response.hasBody() && response.getBody().hasBoard()) {
                    BoardInfo b = response.getBody().getBoard();
                    boardState.setBoardInfo(b);
                }

                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onFileMoved(boardState);
                } else {
                    if (listener != null) {
                        String msg = response.getErrorMessage();
                        listener.onFileMoveError(boardState, response.getErrorMessage(), response.getStatus().getNumber());
                    }
                }
            }
        } else if (tag instanceof CommentResource) {
            if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                handlePageLink(response, (CommentResource) tag);
            } else {
                notifyItemFailed(response.getStatus().getNumber(), response.getErrorMessage(), (CommentResource) tag);
            }
        } else if (tag instanceof FeedItem) {
            if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                handleRotationLink(response, (FeedItem) tag);
            } else {
                notifyItemError(response.getStatus().getNumber(), response.getErrorMessage(), (FeedItem) tag);
            }
        } else if (tag instanceof java.util.Map) {
            Map map = (Map) tag;
            String type = (String) map.get("type");

            if (type == null)
                return;
            else if (type.equals("Resource")) {
                tag = map.get("tag");
                if (tag instanceof FeedItem) {
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        handleViewLink(response, (FeedItem) tag);
                    } else {
                        notifyError(response.getStatus().getNumber(), response.getErrorMessage(), (FeedItem) tag);
                    }
                }
            } else if (type.equals("Note")) {
                tag = map.get("tag");
                if (tag instanceof PageItem) {
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        handlePageViewLink(response, (PageItem) tag);
                    } else {
                        if (listener != null) {
                            listener.onNoteError(response.getStatus().getNumber(), response.getErrorMessage(), (PageItem) tag);
                        }
                    }
                }
            } else if (type.equals("CBoardResource")) {
                Object tag2 = map.get("tag");
                if (tag2 instanceof BoardPage) {
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        handleUploadLink(response, (BoardPage) tag2);
                    } else {
                        if (listener != null) {
                            listener.onBoardResourceError(response.getStatus().getNumber(), response.getErrorMessage(), (BoardPage) tag2);
                        }
                    }
                }
            } else if (type.equals("UPDATEFOLDER")) {
                PageNode folder = null;
                tag = map.get("object");
                if (tag instanceof PageNode) {
                    folder = (PageNode) tag;
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        if (listener != null)
                            listener.onFolderUpdated(folder);
                    } else {
                        if (listener != null) {
                            listener.onFolderUpdateError(folder, response.getStatus().getNumber(), response.getErrorMessage());
                        }
                    }
                }
            } else if (type.equals("DELETEFOLDER")) {
                PageNode folder = null;
                tag = map.get("object");
                if (tag instanceof PageNode) {
                    folder = (PageNode) tag;
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        if (listener != null)
                            listener.onFolderDeleted(folder);
                    } else {
                        if (listener != null) {
                            listener.onFolderDeleteError(folder, response.getErrorMessage(), response.getStatus().getNumber());
                        }
                    }
                }
            } else if (type.equals("UPDATEFILE")) {
                PageGroupItem file = null;
                tag = map.get("object");
                // The "object" entry is cast without a check. Null passes through to the listener,
                // and any type other than PageGroupItem throws ClassCastException.
                file = (PageGroupItem) tag;

                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onFileUpdated(file);
                } else {
                    if (listener != null) {
                        listener.onFileUpdateError(file, response.getErrorMessage(), response.getStatus().getNumber());
                    }
                }
            } else if (type.equals("COPYFILES")) {
                Object oldFiles = map.get("old_files");
                Object validFiles = map.get("valid_files");
                Object toFolder = map.get("to_folder");
                Object toBoard = map.get("to_board");
                Object toNewBoard = map.get("to_newboard");
                Object iDelete = map.get("delete");

                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {

                    List<PageGroupItem> files = new ArrayList();
                    if (oldFiles != null && (oldFiles instanceof List)) {
                        // Each old file is swapped for the entry in pageGroupsById with the same
                        // local id. Files with an empty local id, or with no cached entry, are
                        // dropped, so the list passed on can be shorter than old_files. Old files
                        // come before valid files in that list.
                        List<PageGroupItem> oldFilesInUniqueServer = new ArrayList();
                        for(PageGroupItem pgi: (List<PageGroupItem>)oldFiles) {
                            String localId = pgi.getLocalId();
                            if (StringUtils.isNotEmpty(localId)) {
                                PageGroupItem oldPgi = pageGroupsById.get(localId);
                                if (oldPgi != null) {
                                    oldFilesInUniqueServer.add(oldPgi);
                                }
                            }
                        }
                        files.addAll(oldFilesInUniqueServer);
                    }
                    if (validFiles != null && (validFiles instanceof List)) {
                        files.addAll((List) validFiles);
                    }
                    // A missing "delete" entry means copy without delete. A present entry must be
                    // a Boolean, or the cast throws.
                    if (iDelete == null) {
                        this.copyFilesTo(files, (PageNode) toFolder, (BoardState) toBoard, (String) toNewBoard, false, false, true);
                    } else {
                        Boolean delete = (Boolean) iDelete;
                        this.copyFilesTo(files, (PageNode) toFolder, (BoardState) toBoard, (String) toNewBoard, delete.booleanValue(), false, true);
                    }
                } else {
                    if (listener != null) {
                        listener.onFileCopyError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if (type.equals("COPYTHENDELETE")) {
                Object tag1 = map.get("files");
                BoardState boardState = new BoardState(this.core);
                boardState.setSource((BoardSource) null);
                if (response.hasBody() && response.getBody().hasBoard()) {

                    boardState.setBoardInfo(response.getBody().getBoard());
                }
                // countRecords runs only on success, and only when "files" holds a List.
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (tag1 != null && (tag1 instanceof List)) {
                        countRecords(((List<PageGroupItem>) tag1));
                    }
                    if (listener != null)
                        listener.onFileMoved(boardState);
                } else {
                    if (listener != null) {
                        listener.onFileMoveError(boardState, response.getErrorMessage(), response.getStatus().getNumber());
                    }
                }
            } else if (type.equals("MOVEPAGE")) {
                // Both entries may be absent. deletePages then receives null, the same as for the
                // String "MOVEPAGE" tag.
                String dstBoard = (String) map.get("dst_board");
                PageGroupItem srcFile = (PageGroupItem) map.get("src_file");
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {

                    deletePages(request, response, dstBoard, srcFile);
                } else {
                    if (listener != null) {
                        listener.onPageMoveError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }
            } else if ("DELETEPAGEAGERMOVE".equals(type)) {
                // This cleanup runs before the status check, so it also runs when the move fails.
                // A null or empty page list for the source file causes the whole file to be
                // deleted through deleteFiles.
                PageGroupItem srcFile = (PageGroupItem) map.get("src_file");
                if (srcFile != null) {
                    List<PageItem> lastPageList = listHandlesFor((PageItem) srcFile);
                    if (lastPageList == null || lastPageList.size() == 0) {
                        // no pages left, so the whole page group is deleted
                        List<PageGroupItem> files = new ArrayList();
                        files.add(srcFile);
                        deleteFiles(files, false);
                    }
                }
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onPagesDeleted();
                    }
                } else {
                    if (listener != null) {
                        listener.onPageMoveError(response.getStatus().getNumber(), response.getErrorMessage());
                    }
                }

            } else if (type.equals("MOVEFILESINBINDER")) {
                Object oldFiles = map.get("old_files");
                Object validFiles = map.get("valid_files");
                Object toFolder = map.get("to_folder");

                // The board state is read before moveFilesInBinder runs. Unlike COPYFILES, old
                // files are passed on as given and are not swapped for cached entries.
                BoardState boardState = getBoardState();

                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    List<PageGroupItem> files = new ArrayList();
                    if (oldFiles != null && (oldFiles instanceof List)) {
                        files.addAll((List) oldFiles);
                    }
                    if (validFiles != null && (validFiles instanceof List)) {
                        files.addAll((List) validFiles);
                    }
                    this.moveFilesInBinder(files, (PageNode) toFolder, false);
                    if (listener != null)
                        listener.onFileMoved(boardState);
                } else {
                    if (listener != null) {
                        listener.onFileMoveError(boardState, response.getErrorMessage(), response.getStatus().getNumber());
                    }
                }
            } else if (type.equals("SYNCFILEBEFOREUPDATE")) {
                List<PageGroupItem> oldFiles = (List<PageGroupItem>) map.get("old_files");
                String newName = (String) map.get("new_name");
                Boolean flag = (Boolean) map.get("new_flag");

                // Only the first old file is synced. The rename runs first and the flag update
                // second, each only when its value was supplied.
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {

                    if (oldFiles != null && oldFiles.size() > 0) {
                        if (StringUtils.isNotEmpty(newName)) {
                            this.renameFileWithSync(oldFiles.get(0), newName, false);
                        }
                        if (flag != null) {
                            this.updateFileFlag(oldFiles.get(0), flag.booleanValue(), false);
                        }
                    }

                } else {

                    // This path reads the first old file with no size check, so a failing request
                    // needs at least one entry in old_files.
                    if (listener != null) {
                        listener.onFileUpdateError(oldFiles.get(0), response.getErrorMessage(), response.getStatus().getNumber());
                    }
                }
            }
        }
    }


    private void handleViewToken(Response response) {

        // Returns without notifying the listener when the body has no board, when the board has no
        // view tokens, or when core is null.
        if (response == null || !response.hasBody() || !response.getBody().hasBoard()
                || response.getBody().getBoard().countViewTokens() == 0)
            return;
        if (core == null)
            return;
        BoardInfo b = response.getBody().getBoard();
        if (b == null)
            return;
        String noteId = b.getBoardId();
        java.util.List<AccessToken> lst = b.getViewTokens();
        Iterator itr = lst.iterator();
        // Only the first view token is used; any further tokens are ignored.
        if (itr.hasNext()) {
            AccessToken token = (AccessToken) itr.next();
            // For token "abc" this gives serverUrl + "/v/abc" for viewing, and serverUrl +
            // "/board/" + the board id + "/download?d=&t=abc" for the download.
            String viewLink = ServerConfig.serverUrl + "/v/" + token.getToken();
            String downlink = ServerConfig.serverUrl + "/board/" + noteId + "/download?d=&t=" + token.getToken();
            if (listener != null)
                listener.onViewLinkReady(viewLink, downlink);
        } else {
            if (listener != null)
                listener.onFileViewTokenError(500, "view token not found in response");
        }
    }

}
