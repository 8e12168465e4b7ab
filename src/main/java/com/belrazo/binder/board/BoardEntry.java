package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.board.BinderTypes.ParticipantStatus;
import com.belrazo.binder.board.BinderTypes.UpdateType;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.Roster;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoardEntry {
	private static final Logger LOG = LoggerFactory.getLogger(BoardEntry.class);

	public boolean hasOwner() {
		if (this.roster != null) {
			// A meet roster entry answers from its roster.
			return isTeam();
		}
		// An owner counts as present only when its group ID is non-empty.
		return this.boardInfo != null && this.boardInfo.getOwner() != null ? StringUtils.isNotEmpty(this.boardInfo
				.getOwner().getGroupId()) : false;
	}

	public GroupWrapper getOwnerItem() {
		GroupWrapper refItem = null;
		if (this.roster != null) {
			// A team roster's group, again preferring the contact manager's copy.
			if (isTeam() && StringUtils.isNotEmpty(getTeam().getId())) {
				refItem = new GroupWrapper(context);
				refItem.setListener(this.urlResolver);
				GroupInfo remoteItem = context.getContactManager().findGroup(getTeam().getId());
				refItem.createGroup(remoteItem != null ? remoteItem : getTeam());
			}
			return refItem;
		}
		if (this.boardInfo != null && this.boardInfo.getOwner() != null
				&& StringUtils.isNotEmpty(this.boardInfo.getOwner().getGroupId())) {
			String refGroup = this.boardInfo.getOwner().getGroupId();
			// Builds a new wrapper on every call.
			refItem = new GroupWrapper(context);
			refItem.setListener(this.urlResolver);
			// Group data from the contact manager is preferred over the copy embedded in the board
			// info.
			GroupInfo remoteItem = context.getContactManager().findGroup(refGroup);
			if (remoteItem != null) {
				refItem.createGroup(remoteItem);
			} else {
				refItem.createGroup(this.boardInfo.getOwner());
			}
		}
		return refItem;
	}

	public static enum SecurityLevel {
		Good, // Security level is good.
		Medium, // Security level is medium.
		Weak, // Security level is weak.
		Bad, // Security level is bad.
	}

	private Object data = null;
	private BinderManager context = null;
	private String boardId = null;
	private String accessKey = null;
	private MeetProvider urlResolver;
	/**
	 * Defaults apply until set: Good security, JOINED state and an empty update list.
	 */
	private SecurityLevel security = SecurityLevel.Good;
	private BoardInfo boardInfo = null;
	private List<UpdateType> updateTypes = new ArrayList<UpdateType>();
	private ParticipantStatus joinState = ParticipantStatus.JOINED;

	public BoardEntry(BinderManager context) {
		this.context = context;
	}

	/**
	 * Customize URL resolution policy.
	 * 
	 * @param urlResolver
	 *            See {@link MeetProvider}.
	 */
	public void setUrlResolver(MeetProvider urlResolver) {
		this.urlResolver = urlResolver;
	}

	/**
	 * @return protobuf message attached to this Wrapper.
	 */
	public BoardInfo getBoardInfo() {
		return this.boardInfo;
	}

	/**
	 * @param boardInfo
	 *            protobuf message attached to this Wrapper.
	 * @param boardId
	 *            board ID.
	 * @param key
	 *            access key.
	 */
	public void setBoardInfo(BoardInfo boardInfo, String boardId, String key) {
		this.boardId = boardId;
		this.accessKey = key;
		// Stored as given; later reads see whatever message was passed in, including null.
		this.boardInfo = boardInfo;
	}

	/**
	 * @return True if board is locked, False otherwise
	 */
	public boolean isLocked() {
		return this.boardInfo != null ? this.boardInfo.getLocked() : false;
	}

	public long getFileSize() {
		return this.boardInfo != null && this.boardInfo.hasFileInfo() ? this.boardInfo.getFileInfo().getFileSize() : 0;
	}

	/**
	 * @return board ID of the info.
	 */
	public String getOwnerName() {
		if (this.roster != null) {
			// A meet roster entry answers with its roster ID.
			return getRosterId();
		}
		return this.boardInfo != null && this.boardInfo.hasBoardId() ? this.boardInfo
				.getBoardId() : null;
	}

	/**
	 * @return user ID of the owner info.
	 */
	public String getBoardName() {
		if (this.roster != null) {
			// A meet roster entry answers from its roster.
			return getUserId();
		}
		return this.boardInfo != null && this.boardInfo.hasOwnerInfo() ? this.boardInfo
				.getOwnerInfo().getUserId() : null;
	}

	/**
	 * @return subtitle of the owner info.
	 */
	public String getBoardSubtitle() {
		return this.boardInfo != null && this.boardInfo.hasOwnerInfo() ? this.boardInfo
				.getOwnerInfo().getSubtitle() : null;
	}

	/**
	 * @return first name of the owner info.
	 */
	public String getBoardDescription() {
		if (this.roster != null) {
			// A meet roster entry answers from its roster.
			return getFirstName();
		}
		return this.boardInfo != null && this.boardInfo.hasOwnerInfo() ? this.boardInfo
				.getOwnerInfo().getFirstName() : null;
	}

	/**
	 * @return last name of the owner info.
	 */
	public String getBoardTitle() {
		if (this.roster != null) {
			// A meet roster entry answers from its roster.
			return getLastName();
		}
		return this.boardInfo != null && this.boardInfo.hasOwnerInfo() ? this.boardInfo
				.getOwnerInfo().getLastName() : null;
	}

	/**
	 * @return text to be used for board name.
	 */
	public String getDisplayTitle() {
		if (this.roster != null) {
			// A meet roster entry answers from its roster.
			return getName();
		}
		// Same precedence as for a member: display name, then first and last, then last, then
		// email.
		String displayName = null;
		if (this.boardInfo != null && this.boardInfo.hasOwnerInfo()) {
			if (StringUtils.isEmpty(this.boardInfo.getOwnerInfo().getDisplayName())) {
				if (StringUtils.isEmpty(this.boardInfo.getOwnerInfo().getFirstName())) {
					if (StringUtils.isEmpty(this.boardInfo.getOwnerInfo().getLastName())) {
						displayName = this.boardInfo.getOwnerInfo().getEmail();
					} else {
						displayName = this.boardInfo.getOwnerInfo().getLastName();
					}
				} else {
					displayName = this.boardInfo.getOwnerInfo().getFirstName() + " "
							+ this.boardInfo.getOwnerInfo().getLastName();
				}
			} else {
				displayName = this.boardInfo.getOwnerInfo().getDisplayName();
			}
		}
		return displayName;
	}

	/**
	 * @return email of the owner info.
	 */
	public String getBoardAlias() {
		if (this.roster != null) {
			// A meet roster entry answers from its roster.
			return getEmail();
		}
		return this.boardInfo != null && this.boardInfo.hasOwnerInfo() ? this.boardInfo.getOwnerInfo()
				.getEmail() : null;
	}

	/**
	 * Build the URI of the owner's resource, preferring the core ID, then the alternate ID.
	 * 
	 * @return the uploadUri
	 */
	public URI getUploadUri() {
		if (this.boardInfo != null && this.boardInfo.hasOwnerInfo() && this.boardInfo.getOwnerInfo().hasUserId()) {
			long coreId = this.boardInfo.getOwnerInfo().getCoreId();
			long altId = this.boardInfo.getOwnerInfo().getAltId();
			long fallbackId = this.boardInfo.getOwnerInfo().getFallbackId();
			// The ID tried is the first non-zero of core, alternate and fallback. Core 0,
			// alternate 7 and fallback 9 give 7.
			if (coreId != 0) {
				altId = coreId;
			}
			if (altId != 0) {
				fallbackId = altId;
			}
			UserResource resource = OfflineMerger.findBySequenceOrScan(this.boardInfo.getOwnerInfo()
					.getResourceList(), fallbackId);
			if (resource != null) {
				String strAlias = resource.getAlias();
				if (StringUtils.isEmpty(strAlias)) {
					// getBoardName returns the owner's user ID, so the default alias is that user
					// ID, an underscore and the key.
					strAlias = this.getBoardName() + "_" + resource.getKey();
				}
				// The access key travels as a query parameter. A null board ID or key is
				// concatenated as the text "null".
				String refLink = "/board/" + this.boardId + "/" + this.boardInfo.getOwnerInfo().getUserId() + "/"
						+ resource.getKey() + "?key=" + this.accessKey;
				// There is no null check here, so setUrlResolver must have been called before
				// this.
				String refUrl = this.urlResolver.buildMeetLink(strAlias, refLink, this);
				if (!StringUtils.isEmpty(refUrl)) {
					try {
						return new URI(refUrl);
					} catch (URISyntaxException e) {
						LOG.error(e.getMessage(), e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Build the URI of the owner's resource, preferring the alternate ID, then the core ID.
	 * 
	 * @return the downloadUri
	 */
	public URI getDownloadUri() {
		if (this.boardInfo != null && this.boardInfo.hasOwnerInfo() && this.boardInfo.getOwnerInfo().hasUserId()) {
			long coreId = this.boardInfo.getOwnerInfo().getCoreId();
			long altId = this.boardInfo.getOwnerInfo().getAltId();
			long fallbackId = this.boardInfo.getOwnerInfo().getFallbackId();
			// Order here is alternate, then core, then fallback. Core 5, alternate 7 and fallback
			// 9 give 7.
			if (altId != 0) {
				coreId = altId;
			}
			if (coreId != 0) {
				fallbackId = coreId;
			}
			UserResource resource = OfflineMerger.findBySequenceOrScan(this.boardInfo.getOwnerInfo()
					.getResourceList(), fallbackId);
			if (resource != null) {
				String strAlias = resource.getAlias();
				if (StringUtils.isEmpty(strAlias)) {
					strAlias = this.getBoardName() + "_" + resource.getKey();
				}
				String refLink = "/board/" + this.boardId + "/" + this.boardInfo.getOwnerInfo().getUserId() + "/"
						+ resource.getKey() + "?key=" + this.accessKey;
				String refUrl = this.urlResolver.buildMeetLink(strAlias, refLink, this);
				if (!StringUtils.isEmpty(refUrl)) {
					try {
						return new URI(refUrl);
					} catch (URISyntaxException e) {
						LOG.error(e.getMessage(), e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Build the URI of the owner's resource, preferring the fallback ID, then the alternate ID.
	 * 
	 * @return the shareUri
	 */
	public URI getShareUri() {
		if (this.boardInfo != null && this.boardInfo.hasOwnerInfo() && this.boardInfo.getOwnerInfo().hasUserId()) {
			long coreId = this.boardInfo.getOwnerInfo().getCoreId();
			long altId = this.boardInfo.getOwnerInfo().getAltId();
			long fallbackId = this.boardInfo.getOwnerInfo().getFallbackId();
			// Order here is fallback, then alternate, then core. Core 5, alternate 7 and fallback
			// 0 give 7.
			if (fallbackId != 0) {
				altId = fallbackId;
			}
			if (altId != 0) {
				coreId = altId;
			}
			UserResource resource = OfflineMerger.findBySequenceOrScan(this.boardInfo.getOwnerInfo()
					.getResourceList(), coreId);
			if (resource != null) {
				String strAlias = resource.getAlias();
				if (StringUtils.isEmpty(strAlias)) {
					strAlias = this.getBoardName() + "_" + resource.getKey();
				}
				String refLink = "/board/" + this.boardId + "/" + this.boardInfo.getOwnerInfo().getUserId() + "/"
						+ resource.getKey() + "?key=" + this.accessKey;
				String refUrl = this.urlResolver.buildMeetLink(strAlias, refLink, this);
				if (!StringUtils.isEmpty(refUrl)) {
					try {
						return new URI(refUrl);
					} catch (URISyntaxException e) {
						LOG.error(e.getMessage(), e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Check if current user is the owner.
	 * 
	 * @return True if current user is the owner of this board, False otherwise
	 */
	public boolean isCurrentUserOwner() {
		if (this.roster != null) {
			// A meet roster entry answers from its roster.
			return isMyself();
		}
		// Compares the session roster ID with the board ID. getUserSession must not return null
		// here.
		return this.boardInfo != null && this.boardInfo.hasBoardId() && context.getUserSession().getRosterId() != null ?
				context.getUserSession().getRosterId().equals(this.boardInfo.getBoardId()) : false;
	}

	/**
	 * @return true if notification is enabled.
	 */
	public boolean isNotificationEnabled() {
		return this.boardInfo != null && this.boardInfo.hasFileInfo() ? this.boardInfo.getFileInfo()
				.getNotificationEnabled() : false;
	}

	/**
	 * @return true if notification is muted.
	 */
	public boolean isMuted() {
		return this.boardInfo != null && this.boardInfo.hasFileInfo() ? this.boardInfo.getFileInfo().getMuted() : false;
	}

	/**
	 * @return true if board is pinned.
	 */
	public boolean isPinned() {
		return this.boardInfo != null && this.boardInfo.hasPinned() ? this.boardInfo.getPinned() : false;
	}

	/**
	 * @param types
	 *            set all update types for this binder.
	 */
	public void setUpdateTypes(List<UpdateType> types) {
		// The list is stored as given and may be null; hasAudioUpdate treats null as no update.
		this.updateTypes = types;
	}

	/**
	 * @return update types for this binder.
	 */
	public List<UpdateType> getUpdateTypes() {
		return this.updateTypes;
	}

	/**
	 * @return true if there is an audio, telephony or VoIP update.
	 */
	public boolean hasAudioUpdate() {
		// A null update list counts as no audio update.
		return this.updateTypes != null
				&& (this.updateTypes.contains(UpdateType.UpdatedTypeAudio)
						|| this.updateTypes.contains(UpdateType.UpdatedTypeTelephonyJoinStateChanged) || this.updateTypes
						.contains(UpdateType.UpdatedTypeVoipJoinStateChanged));
	}

	/**
	 * @return true if VoIP is currently active.
	 */
	public boolean isVoipActive() {
		return this.boardInfo != null && this.boardInfo.hasVoipActive() ? this.boardInfo.getVoipActive() : false;
	}

	/**
	 * Check whether telephony call is recording or not.
	 * 
	 * @return True if it is recording, False otherwise.
	 */
	public boolean isRecording() {
		// The recording state is only read when telephony is enabled.
		return hasTelephony() ? boardInfo.getTelephony().getRecording() : false;
	}

	/**
	 * Check whether this board have telephony.
	 * 
	 * @return True if it have telephony, False otherwise.
	 */
	public boolean hasTelephony() {
		return this.boardInfo != null && this.boardInfo.hasTelephonyInfo() ? this.boardInfo.getTelephony()
				.getTelephonyEnabled() : false;
	}

	/**
	 * @return true if joined and VoIP is not active.
	 */
	public boolean isJoined() {
		// The join state is not enough; an active VoIP session makes this false.
		return this.joinState == ParticipantStatus.JOINED && !this.isVoipActive();
	}

	/**
	 * @return True if the VoIP info is marked private, False otherwise
	 */
	public boolean isPrivate() {
		return this.boardInfo != null && this.boardInfo.hasVoip() ? this.boardInfo.getVoip().getPrivate() : false;
	}

	/**
	 * 
	 * @return Time stamp, or 0 if none is set.
	 */
	public long getTimestamp() {
		return this.boardInfo != null && this.boardInfo.hasTimestamp() ? this.boardInfo.getTimestamp() : 0;
	}

	/**
	 * @return true if VoIP request is pending.
	 */
	public boolean isRequestPending() {
		return this.boardInfo != null && this.boardInfo.hasVoip() ? this.boardInfo.getVoip().getRequestPending() : false;
	}

	/**
	 * @return join state.
	 */
	public ParticipantStatus getJoinState() {
		return this.joinState;
	}

	/**
	 * @param joinState
	 *            : join state to set.
	 */
	public void setJoinState(ParticipantStatus joinState) {
		this.joinState = joinState;
	}

	/**
	 * @return security level of this binder.
	 */
	public SecurityLevel getSecurity() {
		return this.security;
	}

	/**
	 * Change security status of this entry.
	 * 
	 * @param newValue
	 *            is the new value to assign.
	 */
	public void setSecurity(SecurityLevel newValue) {
		this.security = newValue;
	}

	/**
	 * @param me
	 *            session member to compare with.
	 * @return true if the board owner matches the member by user ID, email, phone or owning group.
	 */
	public boolean matchesSession(Member me) {
		// Without owner or group info, or without a session member entry, nothing matches.
		if (this.boardInfo == null || (!this.boardInfo.hasOwnerInfo() && !this.boardInfo.hasGroupInfo())
				|| me == null || me.getEntry() == null) {
			return false;
		}
		// Checks user ID, then email, then phone. An empty owner field never matches, even against
		// an empty member field.
		if (me.getEntry().hasUser()) {
			if (!StringUtils.isEmpty(this.boardInfo.getOwnerInfo().getUserId())
					&& this.boardInfo.getOwnerInfo().getUserId().equals(me.getEntry().getUser().getUserId())) {
				return true;
			}
			if (!StringUtils.isEmpty(this.boardInfo.getOwnerInfo().getEmail())
					&& this.boardInfo.getOwnerInfo().getEmail().equals(me.getEntry().getUser().getEmail())) {
				return true;
			}
			if (!StringUtils.isEmpty(this.boardInfo.getOwnerInfo().getPhone())
					&& this.boardInfo.getOwnerInfo().getPhone().equals(me.getEntry().getUser().getPhone())) {
				return true;
			}
		}
		// The group match needs an active member and non-empty group IDs on both sides.
		if (this.hasOwner() && me.isActive()) {
			GroupWrapper owner = this.getOwnerItem();
			String refId = me.getGroupId();
			if (owner != null && StringUtils.isNotEmpty(owner.getGroupId()) && StringUtils.isNotEmpty(refId)) {
				return owner.getGroupId().equals(refId) ? true : false;
			}
		}
		return false;
	}

	public ParticipantStatus getStatus() {
		return getJoinState();
	}

	public void setStatus(ParticipantStatus status) {
		setJoinState(status);
	}

	public void setHelper(MeetProvider helper) {
		setUrlResolver(helper);
	}

	/**
	 * The meet roster this entry stands for; set by {@link #update(Roster, String, String)}.
	 */
	private Roster roster = null;

	/**
	 * @param roster
	 *            roster message from the meet session.
	 * @param boardId
	 *            board ID.
	 * @param key
	 *            session key.
	 */
	public void update(Roster roster, String boardId, String key) {
		this.boardId = boardId;
		this.accessKey = key;
		this.roster = roster;
	}

	public Roster getRoster() {
		return this.roster;
	}

	/**
	 * @return roster ID, or null before a roster is set.
	 */
	public String getRosterId() {
		return this.roster != null && this.roster.hasId() ? this.roster.getId() : null;
	}

	public String getKey() {
		return getRosterId();
	}

	public boolean isHost() {
		return this.roster != null && this.roster.getHost();
	}

	public boolean isPresenter() {
		return this.roster != null && this.roster.getPresenter();
	}

	public boolean isDeleted() {
		return this.roster != null && this.roster.getDeleted();
	}

	/**
	 * @return true if this roster is the current user's, by the user session's roster ID.
	 */
	public boolean isMyself() {
		String myId = context.getUserSession().getRosterId();
		return myId != null && myId.equals(getRosterId());
	}

	public boolean isVoipJoined() {
		return this.roster != null && this.roster.hasVoip() && this.roster.getVoip().getJoined();
	}

	public boolean isVoipMuted() {
		return this.roster != null && this.roster.hasVoip() && this.roster.getVoip().getMuted();
	}

	/**
	 * @return true if the roster's video is started.
	 */
	public boolean isVideoStarted() {
		return this.roster != null && this.roster.getVideoStarted();
	}

	/**
	 * @return true if the roster has joined the VoIP call.
	 */
	public boolean isInVoipSession() {
		return isVoipJoined();
	}

	/**
	 * @return VoIP ssrc of the roster, 0 if it has none.
	 */
	public long getSsrc() {
		return this.roster != null && this.roster.hasVoip() ? this.roster.getVoip().getSsrc() : 0;
	}

	/**
	 * @return true if the roster stands for a team rather than a user.
	 */
	public boolean isTeam() {
		return this.roster != null && this.roster.hasGroup();
	}

	public GroupInfo getTeam() {
		return this.roster != null && this.roster.hasGroup() ? this.roster.getGroup() : null;
	}

	private UserInfo getRosterUser() {
		return this.roster != null && this.roster.hasUser() ? this.roster.getUser() : null;
	}

	public String getUserId() {
		UserInfo user = getRosterUser();
		return user != null && user.hasId() ? user.getId() : null;
	}

	public String getUniqueId() {
		UserInfo user = getRosterUser();
		return user != null && user.hasUniqueId() ? user.getUniqueId() : null;
	}

	public String getEmail() {
		UserInfo user = getRosterUser();
		return user != null && user.hasEmail() ? user.getEmail() : null;
	}

	public String getFirstName() {
		UserInfo user = getRosterUser();
		return user != null && user.hasFirstName() ? user.getFirstName() : null;
	}

	public String getLastName() {
		UserInfo user = getRosterUser();
		return user != null && user.hasLastName() ? user.getLastName() : null;
	}

	/**
	 * @return text to be used for the roster's name: the team name for a team; for a user the
	 *         display name, then first and last, then last, then email.
	 */
	public String getName() {
		if (isTeam()) {
			return getTeam().getName();
		}
		UserInfo user = getRosterUser();
		if (user == null) {
			return null;
		}
		if (!StringUtils.isEmpty(user.getDisplayName())) {
			return user.getDisplayName();
		}
		if (!StringUtils.isEmpty(user.getFirstName())) {
			return user.getFirstName() + " " + user.getLastName();
		}
		if (!StringUtils.isEmpty(user.getLastName())) {
			return user.getLastName();
		}
		return user.getEmail();
	}

	/**
	 * @param me
	 *            session member to compare with.
	 * @return true if the roster matches the member by user ID, email or team.
	 */
	public boolean matches(Member me) {
		if (me == null || me.getInfo() == null) {
			return false;
		}
		if (isTeam()) {
			return me.getInfo().hasGroup() && StringUtils.isNotEmpty(getTeam().getId())
					&& getTeam().getId().equals(me.getInfo().getGroup().getId());
		}
		UserInfo user = getRosterUser();
		if (user == null || !me.getInfo().hasUser()) {
			return false;
		}
		UserInfo other = me.getInfo().getUser();
		if (StringUtils.isNotEmpty(user.getId()) && user.getId().equals(other.getId())) {
			return true;
		}
		return StringUtils.isNotEmpty(user.getEmail()) && user.getEmail().equalsIgnoreCase(other.getEmail());
	}

	/**
	 * @return true if this entry's arrival is worth announcing: it is a present participant, not a
	 *         deleted roster or an invitee still waiting for a response.
	 */
	public boolean shouldNotifyJoin() {
		return !isDeleted() && this.joinState == ParticipantStatus.JOINED;
	}

	/**
	 * @return true if the roster has joined the meet's telephone call.
	 */
	public boolean isTelephonyJoined() {
		return this.roster != null && this.roster.hasTelephony() && this.roster.getTelephony().getJoined();
	}

	/**
	 * @return true if the roster's telephone line is muted.
	 */
	public boolean isTelephonyMuted() {
		return this.roster != null && this.roster.hasTelephony() && this.roster.getTelephony().getMuted();
	}
}
