/*
 * Exposes the signed-in user's profile and the organization's branding as getters over an
 * OfflineRequestQueue taken from the binder manager's user session. attach must run first: it
 * stores the link provider, fetches the queue, reads the organization id into userKey, subscribes
 * to that board when the id is non-empty, and adds this object as a contact-manager listener;
 * cleanup removes those same registrations and drops the provider. Profile getters return null,
 * false or 0 while the queue or its user is missing. The picture and branding-resource getters
 * turn a resource sequence into a UserResource and then into a link built by the MeetProvider; the
 * branding ones fall back to a local path when no provider is set.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.offline.OfflineCallback;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupType;
import com.belrazo.proto.BelrazoMessages.GroupUserStatus;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserGroup;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserResource;
import com.belrazo.proto.BelrazoMessages.UserTag;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserItem extends BaseGroupHelper implements OfflineCallback {

    private static final Logger LOG = LoggerFactory.getLogger(UserItem.class);

    /**
     * User-info queue that every profile getter reads; null until attach runs, and cleanup does
     * not clear it.
     */
    protected OfflineRequestQueue queue;
    protected MeetProvider meetProvider;
    /**
     * Organization id read in attach; cleanup uses it to remove the board listener only when it is
     * non-empty, the same condition attach used to subscribe.
     */
    protected String userKey;
    protected BinderManager binderManager;

    /**
     * @param bm
     *            the binderManager
     */
    public UserItem(BinderManager bm) {
        // Only stores the manager; nothing is fetched or registered until attach. With a null
        // manager, both attach and cleanup do nothing.
        binderManager = bm;
    }

    /**
     * The provider that builds links for the items this source makes; null clears it.
     */
    public void setProvider(MeetProvider provider) {
        meetProvider = provider;
    }

    /**
     * True only for an entry that is not deleted, carries a user who is neither disabled, blocked
     * nor excluded by the queue, and has member or invited status; any other status, or a null
     * entry, gives false.
     */
    public static boolean isBoardMember(UserBoard user) {
        if (user == null)
            return false;

        if (user.getIsDeleted())
            return false;

        if (!user.hasUser())
            return false;

        if (user.getUser().getDisabled())
            return false;

        if (user.getUser().getBlocked())
            return false;

        if (OfflineRequestQueue.isExcludedUser(user.getUser()))
            return false;

        return (user.getStatus() == BoardUserStatus.BOARD_MEMBER
                || user.getStatus() == BoardUserStatus.BOARD_INVITED);
    }

    /**
     * Maps a member key to the numeric user id of the matching board entry; every failed step
     * (null member, key or manager, no loaded user, no boards, non-positive sequence, no match)
     * returns 0.
     */
    public static long getMemberUserId(BinderManager bm, BoardState member) {
        if (member == null || member.getMemberKey() == null)
            return 0;

        if (bm == null)
            return 0;

        OfflineRequestQueue queue = bm.getUserSession().getUserInfo();
        if (queue == null || queue.getUser() == null || queue.getUser().getBoardsCount() == 0) {
            return 0;
        }

        // Only a positive parsed sequence is looked up; for example, a key parsing to 12 finds the
        // board entry with sequence 12 and returns its user id.
        long id = OfflineRequestQueue.parseSequence(member.getMemberKey());
        if (id > 0) {
            UserBoard user = OfflineMerger.findBySequence(queue.getUser().getBoardsList(), id);
            if (user != null)
                return user.getUserId();
        }
        return 0;
    }

    /**
     * The order matters: the queue and org id are set before the board subscription and listener
     * registration, so any callback they trigger sees both fields filled.
     */
    protected void attach(MeetProvider provider) {
        if (binderManager != null) {
            this.meetProvider = provider;
            // The same session later gets removeUserListener(this) in cleanup, so this call and
            // that removal are paired.
            queue = binderManager.getUserSession().getUserInfoFor(this);
            userKey = binderManager.getContactManager().getOrgId();
            if (StringUtils.isNotEmpty(userKey)) {
                binderManager.getContactManager().getSubscribedBoard(userKey, this);
            }

            binderManager.getContactManager().addListener(this);
        }
    }

    /**
     * Undoes attach's registrations but keeps queue and userKey, so getters still return the last
     * loaded data after cleanup.
     */
    @Override
    public void cleanup() {

        if (binderManager != null) {
            if (StringUtils.isNotEmpty(userKey))
                binderManager.getContactManager().removeBoardListener(userKey, this);
            binderManager.getContactManager().removeListener(this);
            binderManager.getUserSession().removeUserListener(this);
            meetProvider = null;
        }
    }

    /**
     * get user id
     * 
     * @return the user id
     */
    public String getUserId() {
        // Null before attach or while the user is not loaded; getPicture2x and getPicture4x use it
        // to build fallback tokens.
        if (queue != null && queue.getUser() != null) {
            return queue.getUser().getId();
        }
        return null;
    }

    /**
     * get user first name
     * 
     * @return the first name
     */
    public String getFirstName() {

        if (queue != null && queue.getUser() != null) {
            return queue.getUser().getFirstName();
        }
        return null;
    }

    /**
     * get user last name
     * 
     * @return the last name
     */
    public String getLastName() {

        if (queue != null && queue.getUser() != null) {
            return queue.getUser().getLastName();
        }
        return null;
    }

    /**
     * get user display name. If user does not have a name, user's full name will be used by
     * default.
     * 
     * @return the user display name
     */
    public String getDisplayName() {
        // Fallback order: name, then "first last", then last name alone, then title. For example,
        // an empty name with first "Ana" and last "Ruiz" gives "Ana Ruiz"; when all three names
        // are empty, the title is returned even if it is empty too.
        OfflineRequestQueue q = queue;
        if (q != null && q.getUser() != null) {
            if (q.getUser().getName() != null && q.getUser().getName().length() != 0) {
                return q.getUser().getName();
            } else if (q.getUser().getFirstName() != null && q.getUser().getFirstName().length() != 0) {
                return q.getUser().getFirstName() + " " + q.getUser().getLastName();
            } else if (q.getUser().getLastName() != null && q.getUser().getLastName().length() != 0) {
                return q.getUser().getLastName();
            }

            return q.getUser().getTitle();
        }
        return null;
    }

    /**
     * Whether the user belongs to a branding group.
     * 
     * @return the branding flag
     */
    public boolean hasBranding() {
        // Needs only a loaded user and an organization from the contact manager; the user's own
        // groups are not inspected.
        OfflineRequestQueue q = queue;
        if (q != null && q.getUser() != null) {
            if (binderManager.getContactManager().getOrg() != null)
                return true;
        }
        return false;
    }

    /**
     * Whether the user is invited to a group other than a team.
     * 
     * @return the invited flag
     */
    public boolean hasInvitedGroup() {
        // Skips deleted groups, team groups and groups where the user is already a member; any
        // remaining group with invited status makes the result true. The loop runs to the end, but
        // the result is the same as stopping at the first match.
        boolean invited = false;
        OfflineRequestQueue q = queue;
        if (q != null && q.getUser() != null) {
            for (UserGroup group : queue.getUser().getGroupsList()) {
                if (group.getIsDeleted() || group.getGroup().getType() == GroupType.GROUP_TYPE_TEAM
                        || group.getStatus() == GroupUserStatus.GROUP_MEMBER) {
                    continue;
                }

                if (group.getStatus() == GroupUserStatus.GROUP_INVITED) {
                    invited = true;
                }
            }
        }
        return invited;
    }

    /**
     * Get the branding group's name, or else the name of the user's first organization.
     * 
     * @return user's organization name
     */
    public String getOrganizationName() {
        // The contact manager's organization wins; otherwise the first non-deleted group of
        // organization type, in list order, supplies the name, and null means none was found.
        String org = null;
        GroupInfo info = binderManager.getContactManager().getOrg();
        if (info != null) {
            org = info.getName();
        }
        else {
            UserInfo user = queue.getUser();
            if (user != null) {
                for (UserGroup group : user.getGroupsList()) {
                    if (group.getIsDeleted()
                            || !group.hasGroup()
                            || group.getGroup().getType() != GroupType.GROUP_TYPE_ORG) {
                        continue;
                    }
                    org = group.getGroup().getName();
                    break;
                }
            }
        }
        return org;
    }

    public String getLocale() {

        if (queue != null && queue.getUser() != null) {
            return queue.getUser().getLocale();
        }
        return null;
    }

    /**
     * <p>
     * Get the user's title.
     * </p>
     * 
     * @return user's title
     */
    public String getTitle() {
        if (queue != null && queue.getUser() != null) {
            return queue.getUser().getTitle();
        }
        return null;
    }

    /**
     * <p>
     * Get the user is enabled flag.
     * </p>
     * 
     * @return user is enabled flag
     */
    public boolean isEnabled() {
        // Reports false while no user is loaded, the same as a disabled user.
        if (queue != null && queue.getUser() != null) {
            return queue.getUser().getEnabled();
        }
        return false;
    }

    /**
     * <p>
     * get the user info version.
     * </p>
     * 
     * @return the version
     */
    public long getVersion() {
        // 0 means no user is loaded, so callers cannot tell it apart from a stored version of 0.
        if (queue != null && queue.getUser() != null) {
            return queue.getUser().getVersion();
        }
        return 0;
    }

    /**
     * Get the user status
     * 
     * @return status
     */
    public String getStatus() {
        if (null != queue && queue.getUser() != null) {
            return queue.getUser().getStatus();
        }
        return null;
    }

    /**
     * <p>
     * Get the user' profile avatar in 2X resolution.
     * </p>
     * 
     * @return URI of the avatar
     */
    public URI getPicture2x() {
        if ((null == queue) || (null == queue.getUser())) {
            return null;
        }

        // A temporary picture takes precedence and is used as the URI directly; an unparsable one
        // is logged and gives null.
        URI pictureUri = null;
        UserInfo profile = queue.getUser();
        if (profile.hasTempPicture()) {
            LOG.debug("picture2x=tmp " + profile.getTempPicture());
            try {
                pictureUri = new URI(profile.getTempPicture());
            } catch (URISyntaxException e) {
                LOG.error(e.getMessage(), e);
            }
        } else {
            // prefer the 2x picture, then the 4x one, then the original
            long r2x = profile.getPicture();
            // For example, with picture2X 0 and picture4X 7, sequence 7 is looked up; with both 0,
            // the original picture sequence is used.
            if (profile.getPicture2X() != 0) {
                r2x = profile.getPicture2X();
            } else if (profile.getPicture4X() != 0) {
                r2x = profile.getPicture4X();
            }
            UserResource resource = OfflineMerger
                    .findBySequence(profile.getResourcesList(), r2x);
            if (null != resource) {
                String token = resource.getName();

                if ((token == null) || (token.length() == 0)) {
                    // With no resource name the token is the user id, an underscore and the
                    // sequence, for example "u1_7".
                    token = getUserId() + "_" + resource.getSequence();
                }
                // A resource is found but no link can be built without a provider, so the result
                // is null.
                if (null == meetProvider) {
                    return null;
                }

                // For sequence 7 the path is "/user/7"; an empty or unparsable link from the
                // provider leaves the result null.
                String path = "/user/" + resource.getSequence();
                String uriStr = meetProvider.buildMeetLink(token, path, this);
                if ((null != uriStr) && uriStr.length() > 0) {
                    try {
                        pictureUri = new URI(uriStr);
                    } catch (URISyntaxException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            }
        }
        return pictureUri;
    }

    /**
     * <p>
     * Get the user's profile avatar in 4X resolution.
     * </p>
     * 
     * @return URI of the avatar
     */
    public URI getPicture4x() {
        if ((null == queue) || (null == queue.getUser())) {
            return null;
        }
        // Same steps as getPicture2x, except the 4x sequence is preferred over the 2x one.
        URI pictureUri = null;
        UserInfo profile = queue.getUser();
        if (profile.hasTempPicture()) {
            LOG.debug("picture4x=tmp " + profile.getTempPicture());
            try {
                pictureUri = new URI(profile.getTempPicture());
            } catch (URISyntaxException e) {
                LOG.error(e.getMessage(), e);
            }
        } else {
            // prefer the 4x picture, then the 2x one, then the original
            long r4x = profile.getPicture();
            if (profile.getPicture4X() != 0) {
                r4x = profile.getPicture4X();
            } else if (profile.getPicture2X() != 0) {
                r4x = profile.getPicture2X();
            }
            UserResource resource = OfflineMerger
                    .findBySequence(profile.getResourcesList(), r4x);
            if (null != resource) {
                String token = resource.getName();
                if ((token == null) || (token.length() == 0)) {
                    token = getUserId() + "_" + resource.getSequence();
                }
                if (null == meetProvider) {
                    return null;
                }

                String path = "/user/" + resource.getSequence();
                String uriStr = meetProvider.buildMeetLink(token, path, this);
                if ((null != uriStr) && uriStr.length() > 0) {
                    try {
                        pictureUri = new URI(uriStr);
                    } catch (URISyntaxException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            }
        }
        return pictureUri;
    }

    /**
     * Not expected for the user object, so these two callbacks only log an error and change no
     * state.
     */
    @Override
    public void onQueueCleared(String id, OfflineRequestQueue q) {
        LOG.error("should not reach here for user object, key=" + id);
    }

    @Override
    public void onResultUpdated(String msgid, Response msg) {
        LOG.error("should not reach here for user object, key=" + msgid);
    }

    /**
     * The remaining queue callbacks here are deliberately empty; user data is read from the queue
     * when a getter is called.
     */
    @Override
    public void onBoardUpdated(String id, CachedObject bounds) {
    }

    @Override
    public void onQueueUpdated(String key, OfflineRequestQueue q) {
    }

    @Override
    public void onRequestAcked(OfflineRequest r, long r1, long r2) {
    }

    @Override
    public void onRequestRolledBack(OfflineRequest r, long r1, long r2) {
    }

    @Override
    public void onRequestError(OfflineRequest r, int errorCode, String errorMsg) {
    }

    @Override
    public void onRequestResult(OfflineRequest r, Response msg) {
    }

    /**
     * Built anew on each call from the organization's tags. It is null, not empty, when there is
     * no organization or it has no tags. Deleted tags are skipped, and a later tag with the same
     * name overwrites an earlier one.
     */
    public Map<String, String> getBrandingMap() {
        Map<String, String> brandingMap = null;
        GroupInfo group = binderManager.getContactManager().getOrg();
        if (group != null) {
            List<UserTag> userTags = group.getTagsList();
            if (userTags != null && userTags.size() > 0) {
                brandingMap = new HashMap<String, String>();
                for (UserTag td : userTags) {
                    if (td.getDeleted())
                        continue;
                    brandingMap.put(td.getName(), td.getValue());
                }
            }
        }
        return brandingMap;
    }

    /**
     * Null for an empty name, a missing branding map or a tag that is absent.
     */
    public String getBrandingValue(String name) {
        String result = null;
        if (StringUtils.isEmpty(name)) {
            return result;
        }

        Map<String, String> brandingMap = getBrandingMap();
        if (brandingMap != null) {
            result = brandingMap.get(name);
        }
        return result;
    }

    /**
     * An organization with no settings counts as branding enabled; only an explicit settings flag
     * can turn it off.
     */
    public boolean isBrandingEnabled() {
        GroupInfo group = binderManager.getContactManager().getOrg();
        if (group == null)
            return false;
        if (group.hasSettings()) {
            return group.getSettings().getBrandingEnabled();
        }
        return true;
    }

    public String getBrandingLogo() {
        if (!isBrandingEnabled()) {
            LOG.error("branding not enabled by current user");
            return null;
        }

        // The cover tag must split into five parts; otherwise the map is empty, both values are
        // null, and the method logs and returns null.
        Map<String, String> resourceMap = parseBrandingResource("Default_Binder_Cover");
        String groupId = resourceMap.get("group_id");
        String resourceSequence = resourceMap.get("resource_sequence");

        if (StringUtils.isEmpty(groupId) || StringUtils.isEmpty(resourceSequence)) {
            LOG.error("get branding app logo failed, group id or resource is null");
            return null;
        }

        GroupInfo group = binderManager.getContactManager().getOrg();
        if (group == null)
            return null;

        // A sequence that is not numeric makes Long.parseLong throw NumberFormatException to the
        // caller.
        UserResource ur = OfflineMerger
                .findBySequence(group.getResourcesList(),
                        Long.parseLong(resourceSequence));
        if (ur == null)
            return null;
        if (!ur.hasName() || ur.getName().length() == 0)
            return null;

        if (meetProvider == null) {
            // Without a provider, the resource name is turned into a local path by the presence
            // manager.
            return binderManager != null ? binderManager.getPresenceManager().resolveLocalPath(ur.getName()) : null;
        }

        // For group "g9" and sequence 3 the path is "/group/g9/resource/3".
        String path = "/group/" + groupId + "/resource/" + ur.getSequence();
        return meetProvider.buildMeetLink(ur.getName(), path, this);
    }

    /**
     * Splits a branding resource path into its group id (third part) and resource sequence
     * (fifth part); the map stays empty unless the path has exactly five parts.
     */
    public Map<String, String> parseBrandingResource(String name) {
        String brandingResource = getBrandingValue(name);
        Map<String, String> resultMap = new HashMap<String, String>();
        if (!StringUtils.isEmpty(brandingResource)) {
            // For example, "/group/g9/resource/3" splits into "", "group", "g9", "resource" and
            // "3", which gives group "g9" and sequence "3"; a value with any other number of parts
            // leaves the map empty.
            String[] resourceArray = brandingResource.split("/");
            if (resourceArray.length == 5) {
                String groupId = resourceArray[2];
                String resourceSequence = resourceArray[4];
                resultMap.put("group_id", groupId);
                resultMap.put("resource_sequence", resourceSequence);
            }
        }
        return resultMap;
    }

    /**
     * The watermark is hidden only when branding is enabled and the tag is exactly "0"; a missing
     * tag or any other value shows it.
     */
    public boolean shouldShowWatermark() {

        if (!isBrandingEnabled())
            return true;

        String showWatermarkTag = getBrandingValue("Show_Note_Watermark");
        if ("0".equals(showWatermarkTag)) {
            return false;
        }
        else {
            return true;
        }
    }

    public String getNoteWatermarkImage() {
        Map<String, String> noteWatermarkMap = parseBrandingResource("Note_Watermark_Image");
        if (noteWatermarkMap == null) {
            LOG.error("get branding note watermark failed, no <Note_Watermark_Image> tag");
            return null;
        }
        String noteWatermarkUrl = null;
        // A missing or malformed tag yields an empty map, so both values are null and the method
        // logs and returns null.
        String group_id = noteWatermarkMap.get("group_id");
        String resource_sequence = noteWatermarkMap.get("resource_sequence");

        if (StringUtils.isEmpty(group_id) || StringUtils.isEmpty(resource_sequence)) {
            LOG.error("get branding note watermark failed, group id or resource is null");
            return null;
        }

        GroupInfo group = binderManager.getContactManager().getOrg();
        if (group == null)
            return null;

        // As in getBrandingLogo, a non-numeric sequence throws NumberFormatException here.
        UserResource ur = OfflineMerger
                .findBySequence(group.getResourcesList(),
                        Long.parseLong(resource_sequence));
        if (ur == null)
            return null;
        if (!ur.hasName() || ur.getName().length() == 0)
            return null;

        // Same fallback as the logo: the local path without a provider, otherwise a link with path
        // "/group/<id>/resource/<sequence>".
        if (meetProvider == null) {
            noteWatermarkUrl = binderManager != null ? binderManager.getPresenceManager().resolveLocalPath(
                    ur.getName()) : null;
        } else {
            String path = "/group/" + group_id + "/resource/" + ur.getSequence();
            noteWatermarkUrl = meetProvider.buildMeetLink(ur.getName(), path, this);
        }
        return noteWatermarkUrl;
    }

    /**
     * Upload progress does not concern the user object, so both progress callbacks are empty.
     */
    @Override
    public void onPageUploadProgress(OfflineRequest r, long uploaded, long total) {
    }

    @Override
    public void onResourceUploadProgress(OfflineRequest r, long uploaded, long total) {
    }
}
