/*
 * Wraps one Contact message and derives display values from its user, returning empty strings,
 * null, 0 or false when the contact or a field is missing. A contact is set directly, built from a
 * UserInfo, or built from a GroupMember. Building from a GroupMember also keeps the member's title
 * and company and switches the session to group mode. The three URI getters each pick a resource
 * sequence in their own order of preference and find that resource among the user's resources.
 * They then build a path in user or group form and ask the MeetProvider set by setListener to turn
 * it into a link. Online state joins the heartbeat manager's answer with the contact's own flag,
 * and counts only while the app's user state is online.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.UserSessionManager;
import com.belrazo.binder.UserState;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.Contact;
import com.belrazo.proto.BelrazoMessages.ContactStatus;
import com.belrazo.proto.BelrazoMessages.GroupType;
import com.belrazo.proto.BelrazoMessages.GroupMember;
import com.belrazo.proto.BelrazoMessages.GroupUserStatus;
import com.belrazo.proto.BelrazoMessages.UserGroup;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactSession
{

    private static final Logger LOG = LoggerFactory.getLogger(ContactSession.class);
    /**
     * Source of the contact manager, heartbeat manager, user session and user state; only the
     * constructor sets it.
     */
    private BinderManager app = null;
    private Object owner = null;
    private Contact contact = null;
    /**
     * Turns file names and paths into links for the URI getters; while it is null, every URI
     * getter returns null.
     */
    private MeetProvider listener = null;
    /**
     * Set to this session by setListener and handed to buildMeetLink as its owner argument.
     */
    private Object listenerOwner = null;
    /**
     * True only after setContactFromMember; it makes the URI getters build group member paths
     * instead of user contact paths.
     */
    private boolean isGroup = false;
    /**
     * Title and company copied from the last GroupMember; getMemberTitle and getMemberCompany
     * prefer them when they are not empty.
     */
    private String titleText = null;
    private String companyText = null;

    public ContactSession(BinderManager appManager)
    {
        this.app = appManager;
    }

    public boolean isGroup()
    {
        return this.isGroup;
    }

    public void setListener(MeetProvider listener)
    {
        this.listener = listener;
        this.listenerOwner = this;
    }

    /**
     * Replaces only the contact; isGroup, titleText and companyText keep whatever an earlier
     * setContactFromMember set.
     */
    public void setContact(Contact contact)
    {
        this.contact = contact;
    }

    /**
     * Wraps the user in a Contact with normal status and no sequence, so getContactId then returns
     * 0.
     */
    public void setContactFromUser(UserInfo userInfo)
    {
        Contact.Builder builder = Contact.newBuilder();
        builder.setUser(userInfo);
        builder.setStatus(ContactStatus.CONTACT_NORMAL);
        this.contact = builder.build();
    }

    /**
     * The member's sequence becomes the contact sequence, which the group URI path uses as its
     * member segment; title and company are kept for getMemberTitle and getMemberCompany.
     */
    public void setContactFromMember(GroupMember member)
    {
        Contact.Builder builder = Contact.newBuilder();
        builder.setUser(member.getUser());
        builder.setStatus(ContactStatus.CONTACT_NORMAL);
        builder.setSequence(member.getSequence());
        this.contact = builder.build();
        this.titleText = member.getTitle();
        this.companyText = member.getCompany();
        this.isGroup = true;
    }

    public Contact getContact()
    {
        return this.contact;
    }

    /**
     * Returns 0 when there is no contact or it carries no sequence, as after setContactFromUser.
     */
    public long getContactId()
    {
        return (this.contact != null) && (this.contact.hasSequence()) ? this.contact.getSequence() : 0L;
    }

    public String getUserId()
    {
        return (this.contact != null) && (this.contact.hasUser()) && (this.contact.getUser().hasId()) ? this.contact.getUser().getId() : "";
    }

    public String getFirstName()
    {
        return (this.contact != null) && (this.contact.hasUser()) && (this.contact.getUser().hasFirstName()) ? this.contact.getUser().getFirstName() : "";
    }

    public String getLastName()
    {
        return (this.contact != null) && (this.contact.hasUser()) && (this.contact.getUser().hasLastName()) ? this.contact.getUser().getLastName() : "";
    }

    public String getDisplayName()
    {
        // Picks the first non-empty of: full name, first name plus a space plus last name, last
        // name alone, and finally the email with no check. For example, first name Ann with no
        // last name gives "Ann " with a trailing space, and a user with no names set gives the
        // email. No contact or user gives an empty string.
        return (this.contact != null) && (this.contact.hasUser())
                ? (this.contact.getUser().hasName()) && (this.contact.getUser().getName().length() != 0) ? this.contact.getUser().getName()
                : (this.contact.getUser().hasFirstName()) && (this.contact.getUser().getFirstName().length() != 0) ? this.contact.getUser().getFirstName() + " " + this.contact.getUser().getLastName()
                : (this.contact.getUser().hasLastName()) && (this.contact.getUser().getLastName().length() != 0) ? this.contact.getUser().getLastName() : this.contact.getUser().getEmail()
                : "";
    }

    public String getTitle()
    {
        // Unlike the id and name getters, title and email come back as null, not an empty string,
        // when missing.
        return (this.contact != null) && (this.contact.hasUser()) && (this.contact.getUser().hasTitle()) ? this.contact.getUser().getTitle() : null;
    }

    public String getEmail()
    {
        return (this.contact != null) && (this.contact.hasUser()) && (this.contact.getUser().hasEmail()) ? this.contact.getUser().getEmail() : null;
    }

    /**
     * Returns null when there is no contact or user, no matching resource, no listener, an empty
     * link, or a link that is not a valid URI; the last case is also logged.
     */
    public URI getAvatarUri()
    {
        URI uri = null;
        if ((this.contact != null) && (this.contact.hasUser()))
        {
            long avatarSequence = this.contact.getUser().getAvatarSequence();
            long thumbnailSequence = this.contact.getUser().getThumbnailSequence();
            long photoSequence = this.contact.getUser().getPhotoSequence();
            // prefer the avatar, then the thumbnail, then the photo
            long sequence = thumbnailSequence;
            // Worked case: avatar 0, thumbnail 7, photo 9 starts at 7 and keeps it because the
            // avatar is 0. The photo is skipped because 7 is not 0, so resource 7 is looked up.
            if (avatarSequence != 0L)
                sequence = avatarSequence;
            if (sequence == 0L)
                sequence = photoSequence;
            // When all three sequences are 0 the lookup still runs with 0; a null result leaves
            // the URI null.
            UserResource userResource = OfflineMerger.findBySequenceOrScan(this.contact.getUser().getResourcesList(), sequence);
            if (userResource != null)
            {
                String fileName = userResource.getName();
                // A resource with no name is named userId_sequence, e.g. u1_7; with no user id
                // this becomes _7.
                if ((fileName == null) || (fileName.length() == 0))
                    fileName = getUserId() + "_" + userResource.getSequence();
                String path = null;
                if (this.listener == null)
                {
                    uri = null;
                }
                else
                {
                    // Group mode uses the contact manager's org id and the member sequence, e.g.
                    // /group/ORG/member/12/7; otherwise contact 12 and resource 7 give
                    // /user/contact/12/7.
                    if (this.isGroup)
                        path = "/group/" + this.app.getContactManager().getOrgId() + "/member/" + this.contact.getSequence() + "/" + userResource.getSequence();
                    else
                        path = "/user/contact/" + this.contact.getSequence() + "/" + userResource.getSequence();
                    String link = this.listener.buildMeetLink(fileName, path, this.listenerOwner);
                    if ((link != null) && (link.length() > 0))
                        try
                        {
                            // A link that fails URI parsing is logged and yields null instead of
                            // throwing.
                            uri = new URI(link);
                        }
                        catch (URISyntaxException e)
                        {
                            LOG.error(e.getMessage(), e);
                            uri = null;
                        }
                }
            }
        }
        return uri;
    }

    /**
     * Same resolution and null cases as getAvatarUri; only the choice of sequence differs.
     */
    public URI getThumbnailUri()
    {
        URI uri = null;
        if ((this.contact != null) && (this.contact.hasUser()))
        {
            long avatarSequence = this.contact.getUser().getAvatarSequence();
            long thumbnailSequence = this.contact.getUser().getThumbnailSequence();
            long photoSequence = this.contact.getUser().getPhotoSequence();
            // prefer the thumbnail, then the photo, then the avatar
            long sequence = photoSequence;
            // e.g. avatar 5, thumbnail 0, photo 9 starts at 9 and keeps 9 because the thumbnail is
            // 0, so the photo is used.
            if (thumbnailSequence != 0L)
                sequence = thumbnailSequence;
            if (sequence == 0L)
                sequence = avatarSequence;
            UserResource userResource = OfflineMerger.findBySequenceOrScan(this.contact.getUser().getResourcesList(), sequence);
            if (userResource != null)
            {
                String fileName = userResource.getName();
                if ((fileName == null) || (fileName.length() == 0))
                    fileName = getUserId() + "_" + userResource.getSequence();
                String path = null;
                if (this.listener == null)
                {
                    uri = null;
                }
                else
                {
                    if (this.isGroup)
                        path = "/group/" + this.app.getContactManager().getOrgId() + "/member/" + this.contact.getSequence() + "/" + userResource.getSequence();
                    else
                        path = "/user/contact/" + this.contact.getSequence() + "/" + userResource.getSequence();
                    String link = this.listener.buildMeetLink(fileName, path, this.listenerOwner);
                    if ((link != null) && (link.length() > 0))
                        try
                        {
                            uri = new URI(link);
                        }
                        catch (URISyntaxException e)
                        {
                            LOG.error(e.getMessage(), e);
                            uri = null;
                        }
                }
            }
        }
        return uri;
    }

    /**
     * Same resolution and null cases as getAvatarUri, with the photo preferred.
     */
    public URI getPhotoUri()
    {
        URI uri = null;
        if ((this.contact != null) && (this.contact.hasUser()))
        {
            long avatarSequence = this.contact.getUser().getAvatarSequence();
            long thumbnailSequence = this.contact.getUser().getThumbnailSequence();
            long photoSequence = this.contact.getUser().getPhotoSequence();
            // prefer the photo, then the thumbnail, then the avatar
            long sequence = thumbnailSequence;
            // e.g. avatar 5, thumbnail 0, photo 0 starts at 0, stays 0, then falls back to the
            // avatar 5.
            if (photoSequence != 0L)
                sequence = photoSequence;
            if (sequence == 0L)
                sequence = avatarSequence;
            UserResource userResource = OfflineMerger.findBySequenceOrScan(this.contact.getUser().getResourcesList(), sequence);
            if (userResource != null)
            {
                String fileName = userResource.getName();
                if ((fileName == null) || (fileName.length() == 0))
                    fileName = getUserId() + "_" + userResource.getSequence();
                String path = null;
                if (this.listener == null)
                {
                    uri = null;
                }
                else
                {
                    if (this.isGroup)
                        path = "/group/" + this.app.getContactManager().getOrgId() + "/member/" + this.contact.getSequence() + "/" + userResource.getSequence();
                    else
                        path = "/user/contact/" + this.contact.getSequence() + "/" + userResource.getSequence();
                    String link = this.listener.buildMeetLink(fileName, path, this.listenerOwner);
                    if ((link != null) && (link.length() > 0))
                        try
                        {
                            uri = new URI(link);
                        }
                        catch (URISyntaxException e)
                        {
                            LOG.error(e.getMessage(), e);
                            uri = null;
                        }
                }
            }
        }
        return uri;
    }

    /**
     * False without a contact, a user or a non-empty user id; otherwise the heartbeat manager
     * decides from the id.
     */
    public boolean isOnlineByName()
    {
        boolean online = false;
        if ((this.contact != null) && (this.contact.hasUser()) && (!StringUtils.isEmpty(this.contact.getUser().getId())))
        {
            String userId = getUserId();
            if (!StringUtils.isEmpty(userId))
                online = this.app.getHeartbeatManager().isMemberOnline(userId);
        }
        return online;
    }

    /**
     * Reads the online flag carried on the contact message itself.
     */
    public boolean isOnlineFlag()
    {
        if (this.contact != null)
            return this.contact.getOnline();
        else
            return false;
    }

    public boolean isOnline()
    {
        // When the app's user state is not online, this returns false. The non-short-circuit |
        // means the heartbeat lookup runs even when the flag is already true.
        return this.app.getUserState() != UserState.USER_STATE_ONLINE ? false : isOnlineByName() | isOnlineFlag();
    }

    public boolean isActive()
    {
        // A user with no active field counts as active, and only an explicit false makes it
        // inactive; no contact or user gives false.
        return (this.contact != null) && (this.contact.hasUser()) ? (!this.contact.getUser().hasActive()) || (this.contact.getUser().getActive()) : false;
    }

    public boolean isOrgMember()
    {
        // True at the first group that is not deleted, is an org group and lists the user as a
        // member; groups failing any test are skipped.
        if ((this.contact != null) && (this.contact.hasUser()) && (this.contact.getUser().getGroupsCount() != 0))
        {
            Iterator<UserGroup> iterator = this.contact.getUser().getGroupsList().iterator();
            while (iterator.hasNext())
            {
                UserGroup userGroup = iterator.next();
                if ((!userGroup.getIsDeleted()) && (userGroup.getGroup().getType() == GroupType.GROUP_TYPE_ORG) && (userGroup.getStatus() == GroupUserStatus.GROUP_MEMBER))
                    return true;
            }
        }
        return false;
    }

    public boolean isVerified()
    {
        return this.contact != null ? this.contact.getVerified() : false;
    }

    public String getMemberTitle()
    {
        String name = null;
        // The title from setContactFromMember wins; otherwise the first of the user's groups
        // supplies it, whatever its type or state; null when neither exists.
        if (StringUtils.isNotEmpty(this.titleText))
            name = this.titleText;
        else if ((this.contact != null) && (this.contact.hasUser()) && (this.contact.getUser().getGroupsCount() > 0))
            name = this.contact.getUser().getGroups(0).getTitle();
        return name;
    }

    /**
     * Follows the same rule as getMemberTitle, using company instead of title.
     */
    public String getMemberCompany()
    {
        String name = null;
        if (StringUtils.isNotEmpty(this.companyText))
            name = this.companyText;
        else if ((this.contact != null) && (this.contact.hasUser()) && (this.contact.getUser().getGroupsCount() > 0))
            name = this.contact.getUser().getGroups(0).getCompany();
        return name;
    }

    /**
     * Compares with the session by one key only: the id if present, else the email, else the phone
     * number. A present but different id is not retried by email. False when app, session, contact
     * or user is missing, or when none of the three is set.
     */
    public boolean isCurrentUser()
    {
        boolean isCurrent = false;
        UserSessionManager userSession = null;
        if (this.app != null)
            userSession = this.app.getUserSession();
        if (userSession != null)
        {
            if ((this.contact != null) && (this.contact.hasUser()) && (this.contact.getUser().hasId()))
                isCurrent = StringUtils.equals(this.contact.getUser().getId(), userSession.getUserId());
            else if ((this.contact != null) && (this.contact.hasUser()) && (this.contact.getUser().hasEmail()))
                isCurrent = StringUtils.equals(this.contact.getUser().getEmail(), userSession.getUserEmail());
            else if ((this.contact != null) && (this.contact.hasUser()) && (this.contact.getUser().hasPhoneNumber()))
                isCurrent = StringUtils.equals(this.contact.getUser().getPhoneNumber(), userSession.getUserPhone());
        }
        return isCurrent;
    }
}
