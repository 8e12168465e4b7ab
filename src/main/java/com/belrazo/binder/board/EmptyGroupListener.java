/*
 * Implements every GroupListener callback with an empty body, so it can be passed wherever a
 * GroupListener is needed when none of the events matter. The class is not final, so a subclass
 * can override just the callbacks it uses. The code and message given to the request callbacks are
 * ignored here.
 */
package com.belrazo.binder.board;

public class EmptyGroupListener
  implements GroupListener
{
  @Override
  public void onGroupCleared()
  {
  }

  @Override
  public void onEntryOpened()
  {
  }

  @Override
  public void onEntryClosed()
  {
  }

  @Override
  public void onEntryCommitted()
  {
  }

  @Override
  public void onEntryLoaded()
  {
  }

  @Override
  public void onGroupSynced()
  {
  }

  @Override
  public void onMemberAdded(MemberEntry member)
  {
  }

  @Override
  public void onMemberRemoved(MemberEntry member)
  {
  }

  @Override
  public void onMemberUpdated(MemberEntry member)
  {
  }

  @Override
  public void onMemberSelected(MemberEntry member)
  {
  }

  @Override
  public void onBoardAdded(BoardState boardState)
  {
  }

  @Override
  public void onBoardRemoved(BoardState boardState)
  {
  }

  @Override
  public void onBoardUpdated(BoardState boardState)
  {
  }

  @Override
  public void onRequestFailed(int code, String message)
  {
  }

  @Override
  public void onRequestError(int code, String message)
  {
  }

  @Override
  public void onRequestRejected(int code, String message)
  {
  }

  @Override
  public void onRequestAborted(int code, String message)
  {
  }

  @Override
  public void onRequestTimeout(int code, String message)
  {
  }
}
