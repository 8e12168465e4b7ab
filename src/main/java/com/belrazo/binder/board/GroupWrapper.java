/*
 * Wraps one UserGroup and answers questions about it, preferring the contact manager's cached
 * GroupInfo for the same group id. setGroup or createGroup must run first, since they store the
 * group and derive the team flag and group id. The name, member and owner methods read that stored
 * group or look up by that id. Member lists skip deleted and invalid entries and build a
 * MemberEntry for each one. Each entry uses the MeetProvider from setListener as its URL resolver.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.proto.BelrazoMessages.GroupAccessType;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupType;
import com.belrazo.proto.BelrazoMessages.GroupMember;
import com.belrazo.proto.BelrazoMessages.GroupUserStatus;
import com.belrazo.proto.BelrazoMessages.UserGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupWrapper
{
  private BinderManager app = null;
  private UserGroup group = null;
  private String groupId = null;
  private boolean isTeam = false;
  private MeetProvider listener = null;

  public GroupWrapper(BinderManager app)
  {
    this.app = app;
  }

  public void setListener(MeetProvider listener)
  {
    this.listener = listener;
  }

  /**
   * The group must not be null, because its group info is read at once; isTeam and groupId are
   * derived only here.
   */
  public void setGroup(UserGroup group)
  {
    this.group = null;
    this.group = group;
    this.isTeam = (this.group.getGroup().getType() == GroupType.GROUP_TYPE_TEAM);
    this.groupId = this.group.getGroup().getId();
  }

  /**
   * Does nothing when either value is null; otherwise it keeps the other UserGroup fields and
   * swaps in the new group info. isTeam and groupId are not recomputed.
   */
  public void applyGroupUpdate(GroupInfo groupInfo)
  {
    if ((groupInfo == null) || (this.group == null))
      return;
    UserGroup.Builder builder = UserGroup.newBuilder();
    builder.mergeFrom(this.group);
    builder.setGroup(groupInfo);
    this.group = builder.build();
  }

  public String getGroupId()
  {
    return this.groupId;
  }

  public boolean isTeam()
  {
    return this.isTeam;
  }

  /**
   * Builds a UserGroup holding only the group info and routes it through setGroup so the team flag
   * and id are derived.
   */
  public void createGroup(GroupInfo groupInfo)
  {
    UserGroup.Builder builder = UserGroup.newBuilder();
    builder.setGroup(groupInfo);
    setGroup(builder.build());
  }

  public String getGroupName()
  {
    GroupInfo groupInfo = this.app.getContactManager().findGroup(this.groupId);
    // A cached group's name wins; without a cached group, the stored group's name is used.
    return groupInfo != null ? groupInfo.getName() : this.group.getGroup().getName();
  }

  public int getMemberCount()
  {
    GroupInfo groupInfo = this.app.getContactManager().findGroup(this.groupId);
    // Cached info with members counts only entries that are not deleted or invalid. The fallback
    // counts the stored members the same way.
    List<GroupMember> members = ((groupInfo != null) && (groupInfo.getMembersCount() > 0))
        ? groupInfo.getMembersList() : this.group.getGroup().getMembersList();
    // e.g. five members with one deleted and one invalid give 3.
    int count = 0;
    for (GroupMember member : members)
    {
      if ((!member.getIsDeleted()) && (member.getStatus() != GroupUserStatus.GROUP_INVALID))
        ++count;
    }
    return count;
  }

  public List<MemberEntry> getMembers()
  {
    List<MemberEntry> members = new ArrayList<MemberEntry>();
    GroupInfo groupInfo = this.app.getContactManager().findGroup(this.groupId);
    // The cache is used only when it has members; a cached entry with an empty member list falls
    // back to the stored group.
    if ((groupInfo != null) && (groupInfo.getMembersCount() > 0))
    {
      Iterator<GroupMember> memberIterator = groupInfo.getMembersList().iterator();
      while (memberIterator.hasNext())
      {
        GroupMember member = memberIterator.next();
        if (member.getIsDeleted() || member.getStatus() == GroupUserStatus.GROUP_INVALID)
          continue;
        MemberEntry memberEntry = new MemberEntry(this.app);
        memberEntry.setUrlResolver(this.listener);
        memberEntry.bind(member, groupInfo);
        members.add(memberEntry);
      }
    }
    else
    {
      Iterator<GroupMember> memberIterator = this.group.getGroup().getMembersList().iterator();
      while (memberIterator.hasNext())
      {
        GroupMember member = memberIterator.next();
        if ((member.getIsDeleted()) || (member.getStatus() == GroupUserStatus.GROUP_INVALID))
          continue;
        MemberEntry memberEntry = new MemberEntry(this.app);
        memberEntry.setUrlResolver(this.listener);
        // Here groupInfo is either null or the cached info with no members, and it is passed to
        // bind as is.
        memberEntry.bind(member, groupInfo);
        members.add(memberEntry);
      }
    }
    return members;
  }

  public BinderTypes.GroupType getGroupType()
  {
    // Defaults to ORG when no type is set; otherwise it maps by constant name. Enum.valueOf throws
    // IllegalArgumentException if BinderTypes.GroupType has no constant with that name.
    BinderTypes.GroupType groupType = BinderTypes.GroupType.GROUP_TYPE_ORG;
    if ((this.group != null) && (this.group.hasGroup()) && (this.group.getGroup().hasType()))
    {
      GroupType groupKind = this.group.getGroup().getType();
      groupType = BinderTypes.GroupType.valueOf(groupKind.name());
    }
    return groupType;
  }

  public boolean isCurrentUserOwner()
  {
    // Reads only the cached group info: the owner is the first member that is not deleted, has
    // member status and has owner access. False when there is no cached info, no such member or no
    // current user id.
    GroupInfo groupInfo = this.app.getContactManager().findGroup(this.groupId);
    if (groupInfo != null)
    {
      GroupMember owner = null;
      if (groupInfo.getMembersCount() > 0)
      {
        for (GroupMember member : groupInfo.getMembersList())
        {
          if ((!member.getIsDeleted()) && (member.getStatus() == GroupUserStatus.GROUP_MEMBER) && (member.getAccessType() == GroupAccessType.GROUP_OWNER_ACCESS))
          {
            owner = member;
            break;
          }
        }
      }
      String userId = this.app.getUserSession().getUserId();
      if ((owner != null) && (userId != null))
        return userId.equals(owner.getUser().getId());
    }
    return false;
  }
}
