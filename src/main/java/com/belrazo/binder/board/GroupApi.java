package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.FileInfo;

/**
 * Lookups and requests on boards, pages, feeds and comments. Implementations own loading and
 * storage.
 */
public abstract interface GroupApi
{

  public abstract Member findMember(
		FeedItem item, 
		long id);

  public abstract int countFeedPages(FeedItem item);

  public abstract String getStorageDir();

  public abstract FileInfo getFileInfo(long id);

  public abstract PageNode getPageNode(long id);

  public abstract PageGroupItem getPageGroup(long id);

  /**
   * loadBoardPage fills the given page, and unloadPage is its counterpart.
   */
  public abstract void loadBoardPage(BoardPage page, long boardId, long id);

  public abstract BoardInfo getBoardInfo(FeedItem item);

  public abstract BelrazoMessages.BoardPage getPageInfo(long pageId);

  public abstract PageItem findPageItem(long boardId, String pageUid);

  public abstract void unloadPage(BoardPage page);

  /**
   * Both send calls take the request id first and return an int whose meaning the implementation
   * defines.
   */
  public abstract int sendBoardRequest(String rqeustId, BoardState boardState, Object target, String requestType);

  public abstract int sendPageRequest(String rqeustId, BoardState boardState, Object page, String requestType, PageNode pageNode);

  public abstract void refreshFeed(FeedItem feed, long boardId, long seq);

  public abstract void markFeedRead(FeedItem feed);

  public abstract void setFeedEnabled(FeedItem feed, boolean enabled);

  public abstract BoardItem findBoardItem(long boardId, String boardItemUid);

  public abstract Member getFeedOwner(FeedItem feed);

  public abstract Member getFeedMember(FeedItem feed);

  public abstract FileInfo getFeedFile(FeedItem feed);

  public abstract CommentResource getFeedComment(FeedItem feed);

  public abstract CommentResource getFeedResource(FeedItem feed);

  public abstract CommentResource findComment(long boardId, String commentId);

  public abstract Member findMemberByName(String name);
}
