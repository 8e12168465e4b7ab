/*
 * Declares the services that feed items, board pages and comments use to reach their board. These
 * cover finding members, files, page nodes, page items, to-do items, comments and sessions,
 * loading and unloading pages, and sending board and page requests. They also cover reporting
 * progress, errors and read state. Every member is abstract, so behaviour comes from the
 * implementing class. Lookups take either a numeric id or a board id with a string uid.
 */
package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.FileInfo;

public abstract interface GroupApi
{

  public abstract Member findMentionMember(
		FeedItem item, 
		long id);

  public abstract int getResourceCount(FeedItem item);

  public abstract String getStorageDir();

  public abstract FileInfo findFile(long id);

  public abstract PageNode findPageNode(long id);

  public abstract PageGroupItem getPageGroupItem(long id);

  public abstract void loadBoardPage(BoardPage page, long boardId, long id);

  public abstract BoardInfo getBoardInfo(FeedItem item);

  public abstract BelrazoMessages.BoardPage getPageInfo(long pageId);

  public abstract PageItem findPageItem(long boardId, String pageUid);

  public abstract void unloadPage(BoardPage page);

  /**
   * The page variant differs by also taking the target PageNode; both return an int.
   */
  public abstract int sendBoardRequest(String rqeustId, BoardState boardState, Object target, String requestType);

  public abstract int sendPageRequest(String rqeustId, BoardState boardState, Object page, String requestType, PageNode pageNode);

  /**
   * Progress is reported as a pair: the amount done out of total.
   */
  public abstract void notifyProgress(FeedItem feed, long progress, long total);

  public abstract void markFeedRead(FeedItem feed);

  public abstract void setFeedEnabled(FeedItem feed, boolean enabled);

  public abstract BoardItem findTodoItem(long boardId, String boardItemUid);

  public abstract Member getFirstMentionMember(FeedItem feed);

  public abstract Member getMember(FeedItem feed);

  public abstract FileInfo getPendingFile(FeedItem feed);

  public abstract CommentResource getFirstComment(FeedItem feed);

  public abstract CommentResource getFirstTodoComment(FeedItem feed);

  public abstract CommentResource findComment(long boardId, String commentId);

  public abstract Member findMemberById(String userId);

  /**
   * Id of the board the feeds belong to.
   */
  public abstract String getBoardName();

  /**
   * Transfer progress of a page resource of a feed.
   */
  public abstract void notifyResourceProgress(BoardPage page, long progress, long total);

  public abstract void notifyError(FeedItem feed);

  public abstract void notifyResourceError(BoardPage page);

  public abstract void setRead(FeedItem feed, boolean read);

  /**
   * The board's record of a meet session, by sequence.
   */
  public abstract BelrazoMessages.SessionEntry findSession(long sequence);
}
