package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.UserState;
import com.belrazo.binder.UserSessionManager;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.GroupAccessType;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupMember;
import com.belrazo.proto.BelrazoMessages.UserResource;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * MemberEntry supplies display information for a group member.
 * 
 */
public class MemberEntry implements Displayable {
	private static final Logger LOG = LoggerFactory.getLogger(MemberEntry.class);

	private BinderManager context;
	private GroupMember member = null;
	private String groupId = null;
	private MeetProvider picturePolicy = null;
	private GroupInfo groupInfo = null;
	private String groupName;

	/**
	 * Create an empty member object.
	 */
	public MemberEntry(BinderManager context) {
		this.context = context;
	}

	/**
	 * Customize URL resolver.
	 * 
	 * @param picturePolicy
	 *            URL processing policy used to build picture URIs.
	 */
	public void setUrlResolver(MeetProvider picturePolicy) {
		this.picturePolicy = picturePolicy;
	}

	@Override
	public String getSubtitle() {
		return this.groupName;
	}

	/**
	 * @return group ID.
	 */
	public String getGroupId() {
		return this.groupId;
	}

	/**
	 * @return true if this member is an administrator.
	 */
	public boolean isAdmin() {
		return member != null ? member.getAdmin() : false;
	}

	/**
	 * Attach member object from a protobuf message to this object.
	 * 
	 * @param member
	 *            is the protobuf to attach.
	 * @param groupInfo
	 *            is the group the member belongs to.
	 */
	public void bind(GroupMember member, GroupInfo groupInfo) {
		// If member or group is missing, ignore.
		if (member == null || groupInfo == null) {
			// A missing member or group leaves any earlier binding untouched.
			return;
		}

		// Assign.
		this.member = null;
		this.member = member;
		this.groupInfo = null;
		this.groupInfo = groupInfo;
		// Group ID and name are captured at bind time and are not re-read from the message later.
		this.groupId = this.groupInfo.getGroupId();
		this.groupName = this.groupInfo.getGroupName();
	}

	/**
	 * @return returns the user sequence.
	 */
	public long getMemberId() {
		return this.member != null ? this.member.getMemberId() : 0;
	}

	/**
	 * @return picture URI of the member, or null.
	 */
	public URI getPictureUri() {
		URI refUri = null;
		if (this.member != null && this.member.hasUser()) {
			// The resource ID is the first non-zero of core, alternate and fallback IDs. Core 0,
			// alternate 7 and fallback 9 give 7.
			long defaultId = this.member.getUser().getCoreId();
			long altId0 = this.member.getUser().getAltId();
			long altId1 = this.member.getUser().getFallbackId();
			if (defaultId != 0) {
				altId0 = defaultId;
			}
			if (altId0 != 0) {
				altId1 = altId0;
			}
			UserResource r = OfflineMerger.findBySequenceOrScan(this.member.getUser().getResourcesList(), altId1);
			if (r != null) {
				String refContent = r.getAlias();
				if (refContent == null || refContent.length() == 0) {
					// Without an alias, the cache name is the user ID, an underscore and the
					// resource key.
					refContent = this.getUserId() + "_" + r.getKey();
				}
				// With no picture policy, a matched resource still yields no URI.
				if (this.picturePolicy == null) {
					return null;
				}
				String refLink = "/group/" + this.groupId + "/member/" + this.member.getMemberId() + "/" + r.getKey();
				refContent = this.picturePolicy.buildMeetLink(refContent, refLink, this);
				// An empty result yields null. A malformed URI is logged and also yields null.
				if (refContent != null && 0 < refContent.length()) {
					try {
						refUri = new URI(refContent);
					} catch (URISyntaxException e) {
						LOG.error(e.getMessage(), e);
					}
				}
			} else {
				// When no resource matches, the group-level picture path keyed by user ID is used,
				// and only for a non-empty user ID.
				if (this.picturePolicy != null) {
					String refId = this.member.getUser().getUserId();
					if (StringUtils.isNotEmpty(refId)) {
						String refContent = this.groupId + "_" + refId + "_picture";
						String refLink = "/group/" + this.groupId + "/" + refId + "/picture";
						refContent = this.picturePolicy.buildMeetLink(refContent, refLink, this);
						if (refContent != null && 0 < refContent.length()) {
							try {
								refUri = new URI(refContent);
							} catch (URISyntaxException e) {
								LOG.error(e.getMessage(), e);
							}
						}
					}
				}
			}
		}
		return refUri;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	/**
	 * @return user identifier.
	 */
	public String getUserId() {
		return this.member != null && this.member.hasUser() ? this.member.getUser().getUserId() : null;
	}

	/**
	 * @return true whether this member is the same as input.
	 */
	public boolean isSameMember(MemberEntry member) {
		// The argument must be non-null. Unbound entries report ID 0, so two of them count as the
		// same member.
		return this.getMemberId() == member.getMemberId();
	}

	/**
	 * @return picture URI of the member based on the core ID, or null.
	 */
	public URI getLargePictureUri() {
		URI refUri = null;
		if (this.member != null && this.member.hasUser()) {
			long coreId = this.member.getUser().getCoreId();
			long altId = this.member.getUser().getAltId();
			long fallbackId = this.member.getUser().getFallbackId();
			// Only the core ID is used for the lookup here.
			UserResource r = OfflineMerger.findBySequenceOrScan(this.member.getUser().getResourcesList(), coreId);
			if (r != null) {
				String refContent = r.getAlias();
				if (refContent == null || refContent.length() == 0) {
					refContent = this.getUserId() + "_" + r.getKey();
				}
				if (this.picturePolicy == null) {
					return null;
				}
				String refLink = "/group/" + this.groupId + "/member/" + this.member.getMemberId() + "/" + r.getKey();
				refContent = this.picturePolicy.buildMeetLink(refContent, refLink, this);
				if (refContent != null && 0 < refContent.length()) {
					try {
						refUri = new URI(refContent);
					} catch (URISyntaxException e) {
						LOG.error(e.getMessage(), e);
					}
				}
			} else {
				if (this.picturePolicy != null) {
					String refId = this.member.getUser().getUserId();
					if (StringUtils.isNotEmpty(refId)) {
						String refContent = this.groupId + "_" + refId + "_picture";
						String refLink = "/group/" + this.groupId + "/" + refId + "/picture";
						refContent = this.picturePolicy.buildMeetLink(refContent, refLink, this);
						if (refContent != null && 0 < refContent.length()) {
							try {
								refUri = new URI(refContent);
							} catch (URISyntaxException e) {
								LOG.error(e.getMessage(), e);
							}
						}
					}
				}
			}
		}
		return refUri;
	}

	/**
	 * @return picture URI of the member based on the core ID, or null.
	 */
	public URI getThumbnailUri() {
		URI refUri = null;
		if (this.member != null && this.member.hasUser()) {
			long coreId = this.member.getUser().getCoreId();
			long altId = this.member.getUser().getAltId();
			long fallbackId = this.member.getUser().getFallbackId();
			// Only the core ID is used for the lookup here.
			UserResource r = OfflineMerger.findBySequenceOrScan(this.member.getUser().getResourcesList(), coreId);
			if (r != null) {
				String refContent = r.getAlias();
				if (refContent == null || refContent.length() == 0) {
					refContent = this.getUserId() + "_" + r.getKey();
				}
				if (this.picturePolicy == null) {
					return null;
				}
				String refLink = "/group/" + this.groupId + "/member/" + this.member.getMemberId() + "/" + r.getKey();
				refContent = this.picturePolicy.buildMeetLink(refContent, refLink, this);
				if (refContent != null && 0 < refContent.length()) {
					try {
						refUri = new URI(refContent);
					} catch (URISyntaxException e) {
						LOG.error(e.getMessage(), e);
					}
				}
			} else {
				if (this.picturePolicy != null) {
					String refId = this.member.getUser().getUserId();
					if (StringUtils.isNotEmpty(refId)) {
						String refContent = this.groupId + "_" + refId + "_picture";
						String refLink = "/group/" + this.groupId + "/" + refId + "/picture";
						refContent = this.picturePolicy.buildMeetLink(refContent, refLink, this);
						if (refContent != null && 0 < refContent.length()) {
							try {
								refUri = new URI(refContent);
							} catch (URISyntaxException e) {
								LOG.error(e.getMessage(), e);
							}
						}
					}
				}
			}
		}
		return refUri;
	}

	@Override
	public String getStatusText() {
		return this.member != null && this.member.hasUser() && this.member.getUser().hasFirstName() ? this.member.getUser()
				.getFirstName() : "";
	}

	@Override
	public String getSecondaryText() {
		return this.member != null && this.member.hasUser() && this.member.getUser().hasLastName() ? this.member.getUser()
				.getLastName() : "";
	}

	@Override
	public String getPrimaryText() {
		String strValue = "";
		if (this.member != null && this.member.hasUser()) {
			String temp = null;
			// Precedence is display name, then first and last name, then last name alone, then
			// email. The email may itself be empty.
			if (this.member.getUser().hasDisplayName() && 0 != this.member.getUser().getDisplayName().length()) {
				temp = this.member.getUser().getDisplayName();
			} else {
				if (this.member.getUser().hasFirstName() && 0 != this.member.getUser().getFirstName().length()) {
					temp = this.member.getUser().getFirstName() + " " + this.member.getUser().getLastName();
				} else {
					if (this.member.getUser().hasLastName() && 0 != this.member.getUser().getLastName().length()) {
						temp = this.member.getUser().getLastName();
					} else {
						temp = this.member.getUser().getEmail();
					}
				}
			}
			strValue = temp;
		}
		return strValue;
	}

	public String getTitle() {
		return this.member != null && this.member.hasUser() && this.member.getUser().hasTitle() ? this.member
				.getUser().getTitle() : null;
	}

	@Override
	public String getFallbackText() {
		return this.member != null && this.member.hasUser() && this.member.getUser().hasEmail() ? this.member
				.getUser().getEmail() : null;
	}

	/**
	 * @return true if the member's user is online according to the heartbeat manager.
	 */
	public boolean matchesSearch() {
		boolean retValue = false;
		// No user or an empty user ID counts as offline, and the heartbeat manager is not asked.
		if (this.member != null && this.member.hasUser() && !StringUtils.isEmpty(this.member.getUser().getUserId())) {
			String userId = this.getUserId();
			if (!StringUtils.isEmpty(userId)) {
				retValue = context.getHeartbeatManager().isMemberOnline(userId);
			}
		}
		return retValue;
	}

	public boolean isUserOnline() {
		// The heartbeat check is only made while the local session itself is online.
		if (context.getUserState() != UserState.USER_STATE_ONLINE) {
			return false;
		}
		return matchesSearch();
	}

	/**
	 * @return true if the user has no restriction flag, otherwise the restriction value.
	 */
	public boolean isOnline() {
		// No member or user gives false. A user without the flag counts as true.
		return this.member != null && this.member.hasUser() ? (!this.member.getUser().hasRestrictionFlag() ? true
				: this.member.getUser().getRestricted()) : false;
	}

	/**
	 * @return true if this member has group owner access.
	 */
	public boolean isRestricted() {
		return this.member != null && this.member.hasAccessLevel() ? this.member.getAccessLevel() == GroupAccessType.GROUP_OWNER_ACCESS
				: false;
	}

	public boolean isGroupOwner() {
		boolean result = false;
		// A missing context, session or user gives false.
		if (context != null) {
			UserSessionManager manager = context.getUserSession();
			if (manager != null) {
				if (this.member != null && this.member.hasUser()) {
					result = StringUtils.equals(this.member.getUser().getUserId(), manager.getUserId());
				} else if (this.member != null && this.member.hasUser() && this.member.getUser().hasEmail()) {
					result = StringUtils.equals(this.member.getUser().getEmail(), manager.getUserEmail());
				} else if (this.member != null && this.member.hasUser() && this.member.getUser().hasPhone()) {
					result = StringUtils.equals(this.member.getUser().getPhone(), manager.getUserPhone());
				}
			}
		}
		return result;
	}

	public void setLoader(MeetProvider picturePolicy) {
		setUrlResolver(picturePolicy);
	}

	/**
	 * The member's user name; empty when there is none.
	 */
	public String getName() {
		return this.member != null && this.member.hasUser() && this.member.getUser().hasName() ? this.member.getUser()
				.getName() : "";
	}

	public String getFirstName() {
		return this.member != null && this.member.hasUser() && this.member.getUser().hasFirstName() ? this.member
				.getUser().getFirstName() : "";
	}

	public String getLastName() {
		return this.member != null && this.member.hasUser() && this.member.getUser().hasLastName() ? this.member
				.getUser().getLastName() : "";
	}

	public String getDisplayName() {
		return getPrimaryText();
	}

	public String getEmail() {
		return getFallbackText();
	}

	public URI getAvatarUri() {
		return getPictureUri();
	}

	/**
	 * Key of the member in its group: its member id as text.
	 */
	public String getMemberKey() {
		return String.valueOf(getMemberId());
	}
}
