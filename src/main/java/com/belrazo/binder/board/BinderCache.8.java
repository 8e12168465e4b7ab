package com.belrazo.binder.board;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.belrazo.binder.ServerConfig;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardRequest;
import com.belrazo.proto.BelrazoMessages.BoardRequestType;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.MemberEntry;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.PageInfo;
import com.belrazo.proto.BelrazoMessages.PageUpdate;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.Token;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderCache extends BinderSession {

    private static final Logger LOG = LoggerFactory.getLogger(BinderCache.class);

    /**
     * May be null; every callback checks it before use.
     */
    protected AccountListener listener = null;

    /**
     * Keyed by page client uuid.
     */
    protected ConcurrentHashMap<String, PageItem> pagesByUuid = new ConcurrentHashMap<String, PageItem>();

    private ConcurrentHashMap<Object, Object> cache = new ConcurrentHashMap<Object, Object>();

    /**
     * Passes the first token of the response to the listener as the upload token. Nothing is
     * reported when the response has no board, no tokens or no app.
     */
    private void handleUploadToken(Response response) {
        if (response != null && response.hasObject() && response.getObject().hasBoard()
                && response.getObject().getBoard().getTokensCount() != 0 && app != null) {
            Iterator<BelrazoMessages.Token> itr = response.getObject().getBoard().getTokensList()
                    .iterator();
            if (itr.hasNext()) {
                BelrazoMessages.Token token = itr.next();
                if (listener != null) {
                    listener.setUploadToken(token.getToken());
                }
            } else if (listener != null) {
                listener.notifyUploadError(500, "upload accesstoken not found in response");
            }
        }
    }
    
    /**
     * Turns the first token into a public view URL of the form serverUrl + "/v/" + token.
     */
    private void handleViewToken2(Response response) {
        if (response != null && response.hasObject() && response.getObject().hasBoard()
                && response.getObject().getBoard().getTokensCount() != 0 && app != null) {
            Iterator<BelrazoMessages.Token> itr = response.getObject().getBoard().getTokensList()
                    .iterator();
            if (itr.hasNext()) {
                BelrazoMessages.Token token = itr.next();
                String url = ServerConfig.serverUrl + "/v/" + token.getToken();
                if (listener != null) {
                    listener.setViewUrl(url);
                }
            } else if (listener != null) {
                listener.notifyViewError(500, "view token not found in response");
            }
        }
    }
    
    private void handleInvitationToken(Response response) {
        if( response != null && response.getObject() != null && response.getObject().hasBoard() ) {
            BoardInfo boardInfo = response.getObject().getBoard();
            if ( boardInfo.getTokensCount() > 0 ) {
                Iterator<Token> itr = boardInfo.getTokensList().iterator();
                if ( itr.hasNext() ) {
                    Token token = itr.next();
                    if ( listener != null ) {
                        listener.setInvitationToken( token.getToken() );
                    }
                } else if ( listener != null ) {
                    listener.notifyInvitationError( 500, "invitation token not found in response" );
                }
            }
        }
    }
    
    /**
     * Builds a page link from the board id, the page sequence, its revision and the first token,
     * for example serverUrl + "/board/B/3/7?t=T". A missing or empty token reports an error for
     * that page.
     */
    private void handlePageViewLink(Response response, PageItem page) {
        if( response != null && response.hasObject() && response.getObject().hasBoard() ) {
            BoardInfo boardInfo = response.getObject().getBoard();
            if ( boardInfo.getTokensCount() > 0 && !StringUtils.isEmpty( boardInfo.getTokens( 0 ).getToken()) ) {
                String publicViewToken = boardInfo.getTokens( 0 ).getToken();
                String url = ServerConfig.serverUrl + "/board/" + boardId + "/" + page.getSequence() + "/" + page.getBoardPage().getRevision() + "?t=" + publicViewToken;
                if( listener != null ) {
                    listener.setPageViewUrl( url, page );
                }
            } else {
                if( listener != null ) {
                    listener.notifyPageViewError(500, "view token not found in response", page);
                }
            }
        }
            
    }
    
    /**
     * Unlike the handlers above, this one does not check the token count first, so an empty token
     * list reaches the error branch.
     */
    private void handleDownloadToken(Response response) {
        if (response != null && response.hasObject() && response.getObject().hasBoard()) {
            Iterator<BelrazoMessages.Token> itr = response.getObject().getBoard().getTokensList()
                    .iterator();
            if (itr.hasNext()) {
                BelrazoMessages.Token token = itr.next();
                String url = ServerConfig.serverUrl + "/board/" + boardId
                        + "/download?type=pdf&t=" + token.getToken();
                if (listener != null) {
                    listener.setDownloadUrl(url);
                }
            } else {
                if (listener != null) {
                    listener.notifyDownloadError(500,
                            "view token not found in response");
                }
            }
        }
    }
    
    public void notifyError(int errCode, String errDesc, FeedItem feed) {
        if (listener != null) {
            listener.notifyFeedError(errCode, errDesc, feed);
        }
    }

    @Override
    public void reportProgress(BoardFile boardFile, long total, long progress) {
        if (listener != null) {
            listener.reportBoardProgress(boardFile, total, progress);
        }
    }

    @Override
    public void reportPageState(BoardFile p) {
        if (listener != null) {
            listener.reportPageStatus(p);
        }
    }

    /**
     * The response must not be null here. Only a non-empty first token produces URLs. When a board
     * is present but the token is missing or empty, an error is reported for the feed item.
     */
    private void handleViewLink(BelrazoMessages.Response response, FeedItem feed) {
        if (response.hasObject()) {
            BelrazoMessages.BoardInfo b = response.getObject().getBoard();
            if (b != null) {
                String bid = b.getId();
                if (b.getTokensCount() > 0) {
                    BelrazoMessages.Token token = b.getTokens(0);
                    String tkval = token.getToken();
                    if (!StringUtils.isEmpty(tkval)) {
                        String viewurl = ServerConfig.serverUrl + "/v/" + tkval;
                        String appurl = ServerConfig.serverUrl
                                + "/t/"
                                + b.getShareToken();
                        String downloadurl = ServerConfig.serverUrl
                                + "/board/" + bid 
                                + "/download?d=&t=" + tkval;
                        forwardPageEvent(viewurl, appurl, downloadurl, feed);
                        return;
                    }
                }
                notifyError(500, "view token not found in response", feed);
            }
        }
    }

    /**
     * Same URLs as handleViewLink, but they go to the listener for the uploaded file.
     */
    private void handleUploadLink(BelrazoMessages.Response response,
            BoardFile boardFile) {
        if (response.hasObject()) {
            BelrazoMessages.BoardInfo b = response.getObject().getBoard();
            if (b != null) {
                String bid = b.getId();
                if (b.getTokensCount() > 0) {
                    BelrazoMessages.Token token = b.getTokens(0);
                    String tkval = token.getToken();
                    if (!StringUtils.isEmpty(tkval)) {
                        String viewurl = ServerConfig.serverUrl + "/v/" + tkval;
                        String appurl = ServerConfig.serverUrl
                                + "/t/"
                                + b.getShareToken();
                        String downloadurl = ServerConfig.serverUrl
                                + "/board/" + bid 
                                + "/download?d=&t=" + tkval;

                        if (listener != null) {
                            listener.setUploadUrls(viewurl, appurl,
                                    downloadurl, boardFile);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.notifyUploadFailed(500,
                            "view token not found in response", boardFile);
                }
            }
        }
    }

    /**
     * Builds the same three URLs. When the first page has its own share token, the app URL points
     * to that page instead of the board.
     */
    private void handleRotationLink(BelrazoMessages.Response response,
            FeedItem feed) {
        if (response.hasObject()) {
            BelrazoMessages.BoardInfo b = response.getObject().getBoard();
            if (b != null) {
                String bid = b.getId();
                if (b.getTokensCount() > 0) {
                    Iterator<BelrazoMessages.Token> itr = b.getTokensList()
                            .iterator();
                    if (itr.hasNext()) {
                        BelrazoMessages.Token token = itr.next();
                        String viewurl = ServerConfig.serverUrl + "/v/" + token.getToken();
                        String appurl = ServerConfig.serverUrl
                                + "/t/"
                                + b.getShareToken();
                        if (b.getPagesCount() > 0) {
                            String sharetk = b.getPages(0).getShareToken();
                            if (!StringUtils.isEmpty(sharetk)) {
                                appurl = ServerConfig.serverUrl
                                        + "/t/"
                                        + sharetk;
                            }
                        }
                        String downloadurl = ServerConfig.serverUrl
                                + "/board/" + bid 
                                + "/download?d=&t=" + token.getToken();
                        notifyUploadResult(viewurl, appurl, downloadurl, feed);
                        return;
                    }
                }
                notifyItemError(500, "view token not found in response", feed);
            }
        }
    }

    /**
     * Reports links only for a response with exactly one page holding exactly one page info. Any
     * other shape is silently ignored.
     */
    private void handlePageLink(BelrazoMessages.Response response,
            CommentResource comment) {
        if (response.hasObject()) {
            BelrazoMessages.BoardInfo b = response.getObject().getBoard();
            if (b != null) {
                if (b.getPagesCount() == 1) {
                    BoardPage bp = b.getPages(0);
                    if (bp.getPageInfosCount() == 1) {
                        PageInfo pg = bp.getPageInfos(0);
                        String appurl = ServerConfig.serverUrl + "/p/"
                                + pg.getId();
                        String shareurl = ServerConfig.serverUrl + "/t/"
                                + bp.getShareToken();

                        notifyItemCreated(appurl, shareurl, comment);
                    }
                }
            }
        }
    }
    
    @Override
    public int addNamesSorted(List<String> members, BinderModel.AccessLevel level, String tag) {
        return requestMemberTokensFiltered(members, level, tag, false);
    }

    /**
     * Adds members by user id, by email and by group, all with the same role. The level must be
     * BOARD_READ or BOARD_READ_WRITE. At least one list must be non-null, though empty lists still
     * send a request with no members. Otherwise the result is 400.
     */
    @Override
    public int importItems(List<String> employees, List<String> emails,
            List<GroupWrapper> enterprises, BinderModel.AccessLevel level, String tag,
            boolean sendEmail) {
        int res = 400;
        if ((BinderModel.AccessLevel.BOARD_READ == level || BinderModel.AccessLevel.BOARD_READ_WRITE == level)
                && (employees != null || emails != null || enterprises != null)
                && boardId != null
                && app != null) {
            BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);
            if (employees != null) {
                for (String employeeId : employees) {
                    UserInfo.UserInfoBuilder userInfoBuilder = UserInfo.newBuilder();
                    userInfoBuilder.setId(employeeId);
                    UserInfo userInfo = userInfoBuilder.build();
                    MemberEntry.MemberEntryBuilder memberEntryBuilder = MemberEntry.newBuilder();
                    memberEntryBuilder.setUser(userInfo);
                    // Enum.valueOf needs a BoardAccessType constant with exactly the level's name,
                    // or it throws IllegalArgumentException.
                    BoardAccessType accessRole = BoardAccessType.valueOf(level.name());
                    memberEntryBuilder.setType(accessRole);
                    MemberEntry memberEntry = memberEntryBuilder.build();
                    boardInfoBuilder.addMembers(memberEntry);
                }
            }
            if (emails != null) {
                for (String emailId : emails) {
                    UserInfo.UserInfoBuilder userInfoBuilder = UserInfo.newBuilder();
                    userInfoBuilder.setEmail(emailId);
                    UserInfo userInfo = userInfoBuilder.build();
                    MemberEntry.MemberEntryBuilder memberEntryBuilder = MemberEntry.newBuilder();
                    memberEntryBuilder.setUser(userInfo);
                    BoardAccessType accessRole = BoardAccessType.valueOf(level.name());
                    memberEntryBuilder.setType(accessRole);
                    MemberEntry memberEntry = memberEntryBuilder.build();
                    boardInfoBuilder.addMembers(memberEntry);
                }
            }

            if (enterprises != null) {
                for (GroupWrapper item : enterprises) {
                    String groupid = item.getGroupId();
                    GroupInfo.GroupInfoBuilder groupInfoBuilder = GroupInfo.newBuilder();
                    groupInfoBuilder.setId(groupid);
                    GroupInfo groupInfo = groupInfoBuilder.build();
                    MemberEntry.MemberEntryBuilder memberEntryBuilder = MemberEntry.newBuilder();
                    memberEntryBuilder.setGroup(groupInfo);
                    BoardAccessType accessRole = BoardAccessType.valueOf(level.name());
                    memberEntryBuilder.setType(accessRole);
                    MemberEntry memberEntry = memberEntryBuilder.build();
                    boardInfoBuilder.addMembers(memberEntry);
                }
            }
            // Tokens are asked back only while syncing.
            boolean returnTokens = isSyncing();

            res = app.getApi().requestMembers(boardInfoBuilder.build(),
                    tag, this, "BOARDMEMBER", returnTokens, sendEmail, false);
        }
        return res;
    }    

    /**
     * Adds users by id with the given role, under the same level rules as importItems. A null
     * members list returns 400, and an empty one sends a request with no members.
     */
    public int requestMemberTokensFiltered(List<String> members,
            BinderModel.AccessLevel level, String tag, boolean cache) {
        int res = 400;
        if ((BinderModel.AccessLevel.BOARD_READ == level || BinderModel.AccessLevel.BOARD_READ_WRITE == level)
                && members != null && boardId != null && app != null) {
            BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);

            for (String member : members) {
                UserInfo.UserInfoBuilder userBuilder = UserInfo.newBuilder();
                userBuilder.setId(member);
                UserInfo user = userBuilder.build();
                MemberEntry.MemberEntryBuilder memberBuilder = MemberEntry.newBuilder();
                memberBuilder.setUser(user);
                BoardAccessType accessRole = BoardAccessType
                        .valueOf(level.name());
                memberBuilder.setType(accessRole);
                MemberEntry memberEntry = memberBuilder.build();

                boardInfoBuilder.addMembers(memberEntry);
            }


            res = app.getApi().requestMembers(boardInfoBuilder.build(), tag, this,
                    "BOARDMEMBER", isSyncing(), cache, false);
        }
        return res;
    }
    
    /**
     * Changes one member's role. Only the two read levels are accepted; anything else returns 400.
     */
    @Override
    public int addSummarySorted(Member m, BinderModel.AccessLevel level) {
        int res = 400;
        if ((BinderModel.AccessLevel.BOARD_READ == level || BinderModel.AccessLevel.BOARD_READ_WRITE == level) 
                && m != null && boardId != null && app != null) {
            BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);

            MemberEntry.MemberEntryBuilder memberBuilder = MemberEntry.newBuilder();
            memberBuilder.setUser(m.getUserInfo());
            BoardAccessType accessRole = BoardAccessType.valueOf(level.name());
            memberBuilder.setType(accessRole);

            MemberEntry updatedMember = memberBuilder.build();
            boardInfoBuilder.addMembers(updatedMember);

            res = app.getApi().updateMemberRole(boardInfoBuilder.build(),
                    this, "BOARDMEMBER");
        }
        return res;
    }
    
    /**
     * Removes the member. The entry carries only the user info, with no access type.
     */
    @Override
    public int addSummary(Member newmember ) {
        int res = 400;
        if (newmember != null && boardId != null && app != null) {
            BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);
            
            MemberEntry.MemberEntryBuilder memberBuilder = MemberEntry.newBuilder();
            memberBuilder.setUser(newmember.getUserInfo());
            
            MemberEntry updatedMember = memberBuilder.build();
            boardInfoBuilder.addMembers(updatedMember);
            
            res = app.getApi().removeMember(boardInfoBuilder.build(),
                    this, "BOARDMEMBER");
        }
        return res;
    }
    
    /**
     * Owners request owner access with the "BOARD" tag. Every other level goes through member
     * access with "BOARDMEMBER".
     */
    @Override
    public int getTotal() {
        int res = 400;
        if (boardId != null && app != null) {
            final BoardInfo.BoardInfoBuilder boardInfoBuilder = 
                BoardInfo.newBuilder();
            boardInfoBuilder.setId(this.boardId);
            LOG.debug("getBoardAccessType()=" + this.getSortOrder().name());
            if (this.getSortOrder() == BinderModel.AccessLevel.BOARD_OWNER) {
                res = this.app.getApi().requestOwnerAccess(
                        boardInfoBuilder.build(), this, "BOARD");
            } else {
                res = this.app.getApi().requestMemberAccess(
                        boardInfoBuilder.build(), this, "BOARDMEMBER");
            }
        }
        return res;
    }
    
    /**
     * Rotates each page by orderId relative to its current rotation. For example, 90 + 90 sends
     * 180. The sum is not wrapped, so 270 + 180 sends 450. An empty or null list returns 400
     * without a request.
     */
    @Override
    public int addHandlesAt(List<PageItem> items, long orderId) {
        int res = 400;
        if(items == null || items.size() == 0 || boardId == null
                || app == null) {
            // Nothing to do
            return res;
        }
        BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
        boardInfoBuilder.setId(boardId);
        
        for (PageItem pageitem : items) {
            long rotation = pageitem.getRotation()+orderId;
            BoardPage.BoardPageBuilder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(pageitem.getSequence());
            pageBuilder.setClientUuid(pageitem.getClientUuid());
            pageBuilder.setRotation(rotation);
            BoardPage boardpage = pageBuilder.build();
            boardInfoBuilder.addPages(boardpage);
            LOG.debug("page clientuuid="+pageitem.getClientUuid()+", rotation="+rotation);
        }
        res = app.getApi().rotatePages(boardInfoBuilder.build());
        return res;
    }

    @Override
    public int addHandlesNamed(List<PageItem> items, String type, boolean rotated) {
        return movePages(items, null, null, type, true, true, rotated, null);
    }
    
    @Override
    public int addHandlesFlagged(List<PageItem> items, BoardState state, boolean rotated) {
        return movePages(items, null, state, null, true, true, rotated, null);
    }
    
    /**
     * Sends a "deleted" marker for every page of every user board in the offline request, using
     * only sequence and client uuid. Nothing is sent unless there is at least one user board and
     * both boardId and app are set.
     */
    private void deletePages(OfflineRequest request, Response response, String destBoardId, PageGroupItem parent) {
        if (request != null && request.hasPayload() && request.getPayload().hasBoards()
                && request.getPayload().getBoards().getUserBoardsCount() != 0
                && boardId != null && app != null) {
            BoardInfo.BoardInfoBuilder boardInfoBuilder = 
                    BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);
            List<UserBoard> userboards = request.getPayload().getBoards().getUserBoardsList();
            for ( UserBoard userboard : userboards ) {
                if (userboard.hasBoard() && userboard.getBoard().getPagesCount() != 0) {
                    List<BoardPage> pages = userboard.getBoard().getPagesList();
                    for ( BoardPage page : pages ) {
                        BoardPage.BoardPageBuilder boardPageBuilder = 
                                BoardPage.newBuilder();
                        boardPageBuilder.setSequence(page.getSequence());
                        boardPageBuilder.setClientUuid( page.getClientUuid());
                        boardPageBuilder.setDeleted(true);
                        BoardPage boardPage = boardPageBuilder.build();
                        boardInfoBuilder.addPages(boardPage);
                    }
                }
            }
            // This local map hides the cache field. It travels with the request, so the type, the
            // optional source group and the original response come back with the reply.
            Map<String, Object> cache = new HashMap<String, Object>();
            cache.put("type", "DELETEPAGEAGERMOVE");
            if (parent != null) {
                cache.put("src_file", parent);
            }

            cache.put("tag", response);
            int res;
            // Moving pages within the same board uses deletePagesMoved. Any other or empty
            // destination uses deletePagesRequest.
            if (StringUtils.isNotEmpty(destBoardId) && destBoardId.equals(boardId)) {
                res = app.getApi().deletePagesMoved(
                        boardInfoBuilder.build(), this, cache);
            } else {
                res = app.getApi().deletePagesRequest(
                        boardInfoBuilder.build(), this, cache);
            }
            // Only 10001 counts as accepted here. Any other code is passed to the listener as a
            // delete error.
            if (res != 10001) {
                if (listener != null) {
                    listener.notifyDeleteError(
                            res, "Delete pages failed");
                }
            }
        }
    }
    
    /**
     * Deletes one page, or the cover page group of a group item. Returns 400 without sending
     * anything when the item, boardId or app is missing.
     */
    @Override
    public int indexOfHandle(PageItem p) {
        int res = 400;
        if (p == null || boardId == null || app == null) {
            return res;
        }
        BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
        boardInfoBuilder.setId(boardId);
        
        // A group is deleted through its cover client uuid. If that uuid is empty, the request
        // carries no page group at all.
        if (p.isGroup()) {
            String coverId = p.getGroupClientUuid();
            if (!StringUtils.isEmpty(coverId)) {
                PageUpdate.PageUpdateBuilder pgupdateBuilder = PageUpdate.newBuilder();
                pgupdateBuilder.setClientUuid(coverId);
                pgupdateBuilder.setDeleted(true);
                PageUpdate pageUpdate = pgupdateBuilder.build();
                boardInfoBuilder.addPageGroups(pageUpdate);
            }
        } else {
            BoardPage.BoardPageBuilder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(p.getSequence());
            pageBuilder.setClientUuid(p.getClientUuid());
            pageBuilder.setDeleted(true);
            BoardPage boardpage = pageBuilder.build();
            boardInfoBuilder.addPages(boardpage);
        }
        List<BoardRequest> requests = null;
        // Deleting the first page also asks the server to update the cover.
        if (isFirstPage(p)) {
            requests = new ArrayList<BoardRequest>();
            BoardRequest.BoardRequestBuilder builder = BoardRequest.newBuilder();
            builder.setType(BoardRequestType.BOARD_REQUEST_UPDATE_COVER);
            BoardRequest request = builder.build();
            requests.add(request);
        }

        // The group path calls removeCover and does not pass requests, so the cover and
        // push-notification requests apply to single pages only.
        if (p.isGroup()) {
            res = app.getApi().removeCover(boardInfoBuilder.build());
        } else {
            // Push notifications are turned off for this removal while a sync is in progress.
            if (isSyncing()) {
                if (requests == null) {
                    requests = new ArrayList<BoardRequest>();
                }
                BoardRequest.BoardRequestBuilder builder = BoardRequest.newBuilder();
                builder.setType(BoardRequestType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                BoardRequest request = builder.build();
                requests.add(request);
            }
            res = app.getApi().removePages(boardInfoBuilder.build(), requests);
        }

        // For this call 10000 means success. The page should then no longer be in pagesByUuid, and
        // if it still is, only an error is logged; the result is returned unchanged.
        if (res == 10000) {
            boolean success = true;
            // ConcurrentHashMap rejects null keys, so the item's client uuid must be set at this
            // point.
            if ( pagesByUuid.get(p.getClientUuid()) != null )
                success = false;
            if (!success) {
                LOG.error("page not deleted");
            }
        } else {
            LOG.error("page delete failed, result=" + res);
        }
        return res;
    }
    
    /**
     * Sends view, app and download URLs built from the first token to the listener.
     */
    private void handleViewerLinks(BelrazoMessages.Response response) {
        if (response != null
                && response.hasObject()
                && response.getObject().hasBoard()
                && response.getObject().getBoard()
                        .getTokensCount() != 0 && app != null) {
            BelrazoMessages.BoardInfo boardinfo = response.getObject().getBoard();
            String bid = boardinfo.getId();
            Iterator<BelrazoMessages.Token> itr = boardinfo.getTokensList()
                    .iterator();
            if (itr.hasNext()) {
                BelrazoMessages.Token token = itr.next();
                String viewurl = ServerConfig.serverUrl + "/v/" + token.getToken();
                String appurl = ServerConfig.serverUrl + "/t/"
                        + boardinfo.getShareToken();
                String downloadurl = ServerConfig.serverUrl
                        + "/board/" + bid
                        + "/download?d=&t=" + token.getToken();
                if (listener != null) {
                    listener.setViewerUrls(viewurl, appurl, downloadurl);
                }
            } else {
                if (listener != null) {
                    listener.notifyViewerError(500,
                            "view token not found in response");
                }
            }
        }
    }
    
    @Override
    public int getOffset() {
        int res = 400;
        if (boardId != null && app != null) {
            final BoardInfo.BoardInfoBuilder boardInfoBuilder = 
                BoardInfo.newBuilder();
            boardInfoBuilder.setId(this.boardId);
            res = this.app.getApi().requestViewToken(boardInfoBuilder.build(), this, "VIEWTOKEN");
        }
        return res;
    }
    
    /**
     * Requests a view token to be emailed to the given addresses. A null list returns 400.
     */
    @Override
    public int addNames(List<String> items, String tag) {
        int res = 400;
        if (boardId == null || app == null || items == null) {
            return res;
        }

        final BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
        boardInfoBuilder.setId(this.boardId);
        res = app.getApi().requestEmailViewToken(boardInfoBuilder.build(),
                items, tag, this, "EMAILVIEWTOKEN");
        return res;
    }

    /**
     * Requests one view token that covers all the given pages. Group items are expanded to their
     * children.
     */
    @Override
    public int removeHandles(List<PageItem> items) {
        int res = 400;
        if (items == null || boardId == null || app == null) {
            return res;
        }
        final Token.TokenBuilder tokenBuilder = Token.newBuilder();
        for (PageItem pitem : items) {
            if (pitem.isGroup()
                    && (pitem instanceof PageGroupItem)) {
                List<PageItem> childs = this.listHandlesFor(pitem);
                if (childs != null) {
                    for (PageItem child : childs) {
                        // Ids of zero or less are skipped, so the token can end up with no pages.
                        // The request is still sent, including when the list is empty.
                        long id = resolveId(child);
                        if (id > 0) {
                            final BoardPage.BoardPageBuilder pageBuilder = BoardPage
                                    .newBuilder();
                            pageBuilder.setSequence(id);
                            tokenBuilder.addPages(pageBuilder.build());
                        }
                    }
                }
            } else {
                long id = resolveId(pitem);
                if (id > 0) {
                    final BoardPage.BoardPageBuilder pageBuilder = BoardPage
                            .newBuilder();
                    pageBuilder.setSequence(id);
                    tokenBuilder.addPages(pageBuilder.build());
                }
            }
        }
        
        final BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo
                .newBuilder();
        boardInfoBuilder.setId(this.boardId);
        boardInfoBuilder.addTokens(tokenBuilder.build());
        res = this.app.getApi().requestViewToken(
                boardInfoBuilder.build(), this, "VIEWTOKEN");
        return res;
    }

    /**
     * Same page collection as removeHandles, but the token is requested for emailing to tags under
     * the given type.
     */
    @Override
    public int addHandlesNamedTags(List<PageItem> items, List<String> tags,
            String type) {
        int res = 400;
        if (items == null || tags == null || boardId == null || app == null) {
            return res;
        }
        final Token.TokenBuilder tokenBuilder = Token.newBuilder();

        for (PageItem pitem : items) {
            if (pitem.isGroup()
                    && (pitem instanceof PageGroupItem)) {
                List<PageItem> childs = this.listHandlesFor(pitem);
                if (childs != null) {
                    for (PageItem child : childs) {
                        long id = resolveId(child);
                        if (id > 0) {
                            final BoardPage.BoardPageBuilder pageBuilder = BoardPage
                                    .newBuilder();
                            pageBuilder.setSequence(id);
                            tokenBuilder.addPages(pageBuilder.build());
                        }
                    }
                }
            } else {
                long id = resolveId(pitem);
                if (id > 0) {
                    final BoardPage.BoardPageBuilder pageBuilder = BoardPage
                            .newBuilder();
                    pageBuilder.setSequence(id);
                    tokenBuilder.addPages(pageBuilder.build());
                }
            }
        }
        
        
        final BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo
                .newBuilder();
        boardInfoBuilder.setId(this.boardId);
        boardInfoBuilder.addTokens(tokenBuilder.build());
        res = this.app.getApi().requestEmailViewToken(
                boardInfoBuilder.build(), tags, type, this,
                "EMAILVIEWTOKEN");
        return res;
    }

    /**
     * Needs at least one tag. A file with sequence 0 exists only locally and gets 500 without a
     * server call.
     */
    @Override
    public int addEntryWithTags(BoardFile item, List<String> tags, String tag) {
        int res = 400;
        if (tags == null || tags.size() == 0 || item == null || boardId == null
                || app == null) {
            return res;
        }
        final Token.TokenBuilder tokenBuilder = Token.newBuilder();
        
        if (item.getSequence() == 0) {
            // local resources, revisit
            LOG.error("public view url not supported in offline mode");
            res = 500;
        } else {
            final FileInfo.FileInfoBuilder fitemBuilder = FileInfo
                    .newBuilder();
            fitemBuilder.setSequence(item.getSequence());
            tokenBuilder.addResources(fitemBuilder.build());

            final BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo
                    .newBuilder();
            boardInfoBuilder.setId(this.boardId);
            boardInfoBuilder.addTokens(tokenBuilder.build());

            res = this.app.getApi().requestEmailViewToken(
                    boardInfoBuilder.build(), tags, tag,
                    this, "EMAILVIEWTOKEN");
        }
        return res;
    }
    
    /**
     * Uses the feed item's own board id rather than this session's boardId. A missing file or a
     * sequence of 0 returns 500.
     */
    @Override
    public int addNode(FeedItem item) {
        int res = 400;
        if (item == null || boardId == null || app == null) {
            return res;
        }
        
        FileInfo finfo = item.getFile();
        if (finfo != null) {
            long viewid = finfo.getSequence();
            if (viewid == 0) {
                // local resources, revisit
                LOG.error("public view url not supported in offline mode");
                res = 500;
            } else {
                final BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
                String bid = item.getBoardId();
                boardInfoBuilder.setId(bid);
                final FileInfo.FileInfoBuilder fitemBuilder = FileInfo.newBuilder();
                fitemBuilder.setSequence(viewid);
                boardInfoBuilder.addResources(fitemBuilder.build());
                // The type and the item come back with the reply, so the response can be matched
                // to this feed item.
                Map<String, Object> cache = new HashMap<String, Object>();
                cache.put("type", "Resource");
                cache.put("tag", item);
                res = this.app.getApi().requestResourceView(
                        boardInfoBuilder.build(), this, cache);
            }
        } else {
            res = 500;
        }
        return res;    
    }
    
    /**
     * Rounds the progress of the last page to the next hundred. For example, 250 gives (int)(350 /
     * 100) = 3, so "300.0". An exact hundred also moves up: 300 gives "400.0". The result is a
     * float string, so it always ends in ".0".
     */
    private String roundUpToHundred() {
        // The index is the page count minus one, so with no pages progressAt is asked for index
        // -1.
        float totalProgress = progressAt(getPageCount() - 1);
        return String.valueOf((float) (100 * (int) ((totalProgress + 100) / 100)));
    }
    
}
