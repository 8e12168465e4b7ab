/*
 * Abstract base for group managers that keeps the BinderManager for subclasses and declares group
 * loading and membership changes, each change returning an int; cleanup comes from
 * BaseGroupHelper.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;

import java.util.List;

public abstract class GroupManagerBase extends BaseGroupHelper
{
  protected BinderManager app;

  public GroupManagerBase(BinderManager app)
  {
    this.app = app;
  }

  public abstract void loadGroup(GroupListener listener, GroupWrapper group);

  public abstract int leaveTeam();

  public abstract int removeMember(MemberEntry member);

  public abstract int addMembers(List<String> userIds);

  public abstract int changeOwner(MemberEntry member);

  public abstract int removeMembers(List<String> userIds);
}
