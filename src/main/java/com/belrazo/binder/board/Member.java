package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.UserSessionManager;
import com.belrazo.binder.UserState;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;
import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserResource;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One member of a binder: a user or a team (group), read from the board's member record. A member
 * can also stand for a bare user (a feed actor or a comment's creator) or for a mention; it then
 * has a user and no member record. Picture links are built by the provider set with setProvider,
 * setLoader or setMeetProvider; without one, the URI getters return null.
 */
public class Member implements com.belrazo.binder.board.GroupInfo {
    private static final Logger LOG = LoggerFactory.getLogger(Member.class);

    private BinderManager session = null;
    private MeetProvider provider = null;
    private BoardState board = null;

    private BoardMember member = null;
    private UserInfo user = null;
    private BelrazoMessages.BoardMention mention = null;
    private String boardId = null;
    private long inviteTime = 0L;

    public Member(BinderManager session) {
        this.session = session;
    }

    public void setProvider(MeetProvider provider, BoardState board) {
        this.provider = provider;
        this.board = board;
    }

    public void setLoader(MeetProvider loader) {
        this.provider = loader;
    }

    public void setMeetProvider(MeetProvider provider) {
        this.provider = provider;
    }

    public void setOwner(MeetProvider owner) {
        setLoader(owner);
    }

    public void setSource(MeetProvider source) {
        setLoader(source);
    }

    /**
     * Builds links through the cache, for the binder the feed happened in.
     */
    public void bind(MeetProvider cache, FeedItem feed) {
        setProvider(cache, feed != null ? feed.getBoardState() : null);
    }

    public void bind(BoardMember member, String boardId) {
        setMember(member, boardId);
    }

    public void bind(UserInfo user, String boardId) {
        setUser(user, boardId);
    }

    public void setMemberData(BoardMember member, String boardId) {
        setMember(member, boardId);
    }

    public void setFromBoardMember(BoardMember member, String boardId) {
        setMember(member, boardId);
    }

    public void setFromBoard(UserInfo user, String boardId) {
        setUser(user, boardId);
    }

    /**
     * Binds the member record of the binder boardId; its user, if any, becomes this member's user.
     */
    public void setMember(BoardMember member, String boardId) {
        this.member = member;
        this.boardId = boardId;
        this.mention = null;
        this.user = member != null && member.hasUser() ? member.getUser() : null;
    }

    /**
     * Binds a bare user with no member record, e.g. the creator of a feed or a comment.
     */
    public void setUser(UserInfo user, String boardId) {
        this.member = null;
        this.mention = null;
        this.user = user;
        this.boardId = boardId;
    }

    public void setMention(BelrazoMessages.BoardMention mention, String boardId) {
        this.member = null;
        this.boardId = boardId;
        updateMention(mention);
    }

    /**
     * Takes the mention, and its user when it names one.
     */
    public void updateMention(BelrazoMessages.BoardMention mention) {
        this.mention = mention;
        if (mention != null && mention.hasUser()) {
            this.user = mention.getUser();
        }
    }

    public void setInviteTime(long inviteTime) {
        this.inviteTime = inviteTime;
    }

    public long getInviteTime() {
        return inviteTime;
    }

    /**
     * The board member record, or null for a bare user.
     */
    public BoardMember getInfo() {
        return member;
    }

    public BoardMember getEntry() {
        return member;
    }

    public BoardMember getBoardUser() {
        return member;
    }

    /**
     * The member's sequence in its binder; 0 without a member record.
     */
    public long getId() {
        return member != null ? member.getSequence() : 0L;
    }

    public long getSequence() {
        return getId();
    }

    public long getMemberId() {
        return getId();
    }

    public String getUserId() {
        return user != null ? user.getId() : null;
    }

    public String getUserUuid() {
        return getUserId();
    }

    public UserInfo getUserInfo() {
        return user;
    }

    /**
     * The member as a todo refers to it: its user and, for a team, its group.
     */
    public BelrazoMessages.BoardUser getUser() {
        BelrazoMessages.BoardUser.Builder builder = BelrazoMessages.BoardUser.newBuilder();
        if (user != null) {
            builder.setUser(user);
        }
        if (isGroup()) {
            builder.setGroup(member.getGroup());
        }
        return builder.build();
    }

    public String getUniqueId() {
        return user != null ? user.getUniqueId() : null;
    }

    public String getName() {
        return user != null ? user.getName() : null;
    }

    public String getFirstName() {
        return user != null ? user.getFirstName() : null;
    }

    public String getLastName() {
        return user != null ? user.getLastName() : null;
    }

    /**
     * First and last name joined by a space, with an empty part left out.
     */
    public String getFullName() {
        String first = getFirstName();
        String last = getLastName();
        if (StringUtils.isEmpty(first)) {
            return StringUtils.isEmpty(last) ? "" : last;
        }
        return StringUtils.isEmpty(last) ? first : first + " " + last;
    }

    public String getEmail() {
        return user != null ? user.getEmail() : null;
    }

    public String getPhone() {
        return user != null ? user.getPhone() : null;
    }

    public String getTitle() {
        return user != null ? user.getTitle() : null;
    }

    /**
     * The name the binder owner gave this member; empty when there is none.
     */
    public String getCustomName() {
        return member != null ? member.getName() : "";
    }

    /**
     * A team shows its group name. A user shows the first non-empty of name, "first last", last
     * name and email.
     */
    public String getDisplayName() {
        if (isGroup()) {
            return getGroupName();
        }
        if (user == null) {
            return "";
        }
        if (!StringUtils.isEmpty(user.getName())) {
            return user.getName();
        }
        if (!StringUtils.isEmpty(user.getFirstName())) {
            return getFullName();
        }
        if (!StringUtils.isEmpty(user.getLastName())) {
            return user.getLastName();
        }
        return user.getEmail();
    }

    public boolean hasDisplayName() {
        return !StringUtils.isEmpty(getDisplayName());
    }

    public boolean isUser() {
        return user != null && !isGroup();
    }

    /**
     * True when the member record is a group (a team or an org) rather than a user.
     */
    public boolean isGroup() {
        return member != null && member.hasGroup();
    }

    public boolean isTeam() {
        return isGroup() && member.getGroup().getType() == BelrazoMessages.GroupType.GROUP_TYPE_TEAM;
    }

    public boolean isOrgGroup() {
        return isGroup() && member.getGroup().getType() == BelrazoMessages.GroupType.GROUP_TYPE_ORG;
    }

    public boolean isTeamMember() {
        return isTeam();
    }

    public boolean isGroupMember() {
        return isGroup();
    }

    /**
     * Kind of the member's group; null for a user.
     */
    public BinderTypes.GroupType getGroupType() {
        return isGroup() ? BinderTypes.GroupType.valueOf(member.getGroup().getType().name()) : null;
    }

    public String getGroupId() {
        return isGroup() ? member.getGroup().getId() : null;
    }

    public String getGroupName() {
        return isGroup() ? member.getGroup().getName() : null;
    }

    public String getTeamName() {
        return isTeam() ? getGroupName() : null;
    }

    /**
     * The member's group as the contact manager knows it, or a wrapper of the record's own copy.
     */
    public GroupWrapper getGroup() {
        if (!isGroup()) {
            return null;
        }
        return toGroupWrapper();
    }

    public GroupWrapper getTeam() {
        return isTeam() ? toGroupWrapper() : null;
    }

    public GroupWrapper toGroupWrapper() {
        if (!isGroup()) {
            return null;
        }
        GroupInfo group = member.getGroup();
        if (session != null && session.getContactManager() != null) {
            GroupInfo known = session.getContactManager().findGroup(group.getId());
            if (known != null) {
                group = known;
            }
        }
        GroupWrapper wrapper = new GroupWrapper(session);
        wrapper.setListener(provider);
        wrapper.createGroup(group);
        return wrapper;
    }

    /**
     * Access of the member to the binder; null without a member record.
     */
    public BinderTypes.AccessLevel getAccessLevel() {
        return member != null ? BinderTypes.AccessLevel.valueOf(member.getType().name()) : null;
    }

    public BinderTypes.AccessLevel getAccessType() {
        return getAccessLevel();
    }

    public BinderTypes.AccessLevel getRole() {
        return getAccessLevel();
    }

    public BinderTypes.BoardInvitedState getInvitedState() {
        return member != null ? BinderTypes.BoardInvitedState.valueOf(member.getStatus().name()) : null;
    }

    public boolean isJoined() {
        return getInvitedState() == BinderTypes.BoardInvitedState.BOARD_MEMBER;
    }

    public boolean isRemoved() {
        return member != null && member.getIsDeleted();
    }

    public boolean isHidden() {
        return isRemoved();
    }

    public boolean isVisible() {
        return !isHidden();
    }

    /**
     * A user who left every binder shows as archived: its account is no longer active.
     */
    public boolean isArchived() {
        return user != null && user.hasActive() && !user.getActive();
    }

    public boolean isActive() {
        return user == null || !user.hasActive() || user.getActive();
    }

    public boolean isGuest() {
        return user != null && user.getType() == BelrazoMessages.UserType.USER_TYPE_GUEST;
    }

    /**
     * True at the first group of the user that is not deleted and is an org of which the user is
     * a member.
     */
    public boolean isOrgMember() {
        if (user == null) {
            return false;
        }
        for (BelrazoMessages.UserGroup group : user.getGroupsList()) {
            if (!group.getIsDeleted() && group.getGroup().getType() == BelrazoMessages.GroupType.GROUP_TYPE_ORG
                    && group.getStatus() == BelrazoMessages.GroupUserStatus.GROUP_MEMBER) {
                return true;
            }
        }
        return false;
    }

    public boolean isVerified() {
        return user != null && user.getEmailVerified();
    }

    /**
     * Whether the binder owner has turned on automatic recording of meets.
     */
    public boolean isAutoRecordingOn() {
        return user != null && user.getAutoRecording();
    }

    /**
     * The signed-in user, compared by user id; false without a session.
     */
    public boolean isCurrentUser() {
        UserSessionManager userSession = session != null ? session.getUserSession() : null;
        String userId = getUserId();
        return userSession != null && !StringUtils.isEmpty(userId) && userId.equals(userSession.getUserId());
    }

    public boolean isMyself() {
        return isCurrentUser();
    }

    /**
     * Nobody counts as online while the signed-in user is not.
     */
    public boolean isOnline() {
        if (session == null || session.getUserState() != UserState.USER_STATE_ONLINE) {
            return false;
        }
        String userId = getUserId();
        return !StringUtils.isEmpty(userId) && session.getHeartbeatManager().isMemberOnline(userId);
    }

    public boolean getPresence() {
        return isOnline();
    }

    /**
     * Same user id, or both groups with the same group id.
     */
    public boolean isSameMember(Member other) {
        if (other == null) {
            return false;
        }
        if (isGroup() || other.isGroup()) {
            return isGroup() && other.isGroup() && StringUtils.isNotEmpty(getGroupId())
                    && getGroupId().equals(other.getGroupId());
        }
        return StringUtils.isNotEmpty(getUserId()) && getUserId().equals(other.getUserId());
    }

    public String getIconUrl() {
        return user != null ? user.getIconUrl() : null;
    }

    public String getSmallImageUrl() {
        return user != null ? user.getSmallImageUrl() : null;
    }

    public String getMediumImageUrl() {
        return user != null ? user.getMediumImageUrl() : null;
    }

    public String getLargeImageUrl() {
        return user != null ? user.getLargeImageUrl() : null;
    }

    /**
     * Avatar picture: the avatar resource, else the thumbnail, else the photo.
     */
    public URI getAvatarUri() {
        if (user == null) {
            return null;
        }
        long sequence = user.getAvatarSequence();
        if (sequence == 0L) {
            sequence = user.getThumbnailSequence();
        }
        if (sequence == 0L) {
            sequence = user.getPhotoSequence();
        }
        return buildResourceUri(sequence);
    }

    /**
     * Thumbnail picture: the thumbnail resource, else the avatar, else the photo.
     */
    public URI getThumbnailUri() {
        if (user == null) {
            return null;
        }
        long sequence = user.getThumbnailSequence();
        if (sequence == 0L) {
            sequence = user.getAvatarSequence();
        }
        if (sequence == 0L) {
            sequence = user.getPhotoSequence();
        }
        return buildResourceUri(sequence);
    }

    public URI getAvatarThumbUri() {
        return getThumbnailUri();
    }

    /**
     * Full picture: the photo resource, else the avatar, else the thumbnail.
     */
    public URI getPictureUri() {
        if (user == null) {
            return null;
        }
        long sequence = user.getPhotoSequence();
        if (sequence == 0L) {
            sequence = user.getAvatarSequence();
        }
        if (sequence == 0L) {
            sequence = user.getThumbnailSequence();
        }
        return buildResourceUri(sequence);
    }

    public URI getFileUri() {
        return getPictureUri();
    }

    /**
     * Link to one of the user's resources, "/board/<binder>/user/<user id>/<resource>", named
     * after the resource or, unnamed, "<user id>_<resource sequence>".
     */
    private URI buildResourceUri(long sequence) {
        if (provider == null || sequence == 0L) {
            return null;
        }
        UserResource resource = OfflineMerger.findBySequenceOrScan(user.getResourcesList(), sequence);
        if (resource == null) {
            return null;
        }
        String fileName = resource.getName();
        if (StringUtils.isEmpty(fileName)) {
            fileName = getUserId() + "_" + resource.getSequence();
        }
        String path = "/board/" + boardId + "/user/" + getUserId() + "/" + resource.getSequence();
        String link = provider.buildMeetLink(fileName, path, this);
        if (StringUtils.isEmpty(link)) {
            return null;
        }
        try {
            return new URI(link);
        } catch (URISyntaxException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * As a GroupInfo a member answers with its names, which is how BinderUtils.getContactName reads
     * it (first the id, then the team name, the avatar and the owner): the display name, so a
     * team shows its group name and a user its own name.
     */
    @Override
    public String getTeamId() {
        return getDisplayName();
    }

    /**
     * The user this member stands for.
     */
    @Override
    public String getOwnerId() {
        return getUserId();
    }

    @Override
    public String getAvatarUrl() {
        URI uri = getAvatarUri();
        return uri != null ? uri.toString() : null;
    }

    /**
     * The display name, as shown for a member that has one (see BinderUtils.getAssigneeName).
     */
    @Override
    public String getDescription() {
        return getDisplayName();
    }
}
