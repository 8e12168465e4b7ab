package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.UserState;
import com.belrazo.binder.request.RequestListener;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.proto.BelrazoMessages;

import java.net.URI;

/**
 * <p>
 * Abstract class with the user counts and listener registration on top of {@link UserItem}.
 * </p>
 */
public abstract class UserStatsBase extends UserItem implements ResponseCallback, MeetProvider,
        RequestListener {

    /**
     * @param bm
     *            the binder manager
     */
    public UserStatsBase(BinderManager bm) {
        // Only passes the manager up; attach is not called here, so queue and meetProvider stay
        // null and the inherited getters return null, false or 0 until a subclass attaches.
        // Because this class is itself a MeetProvider, a subclass can pass itself to attach, and
        // the picture and branding links are then built by its own buildMeetLink.
        super(bm);
    }

    public String getEmail() {
        return queue != null && queue.getUser() != null ? queue.getUser().getEmail() : null;
    }

    public String getUserEmail() {
        return getEmail();
    }

    public String getPhone() {
        return queue != null && queue.getUser() != null ? queue.getUser().getPhoneNumber() : null;
    }

    public boolean isEmailVerified() {
        return queue != null && queue.getUser() != null && queue.getUser().getEmailVerified();
    }

    /**
     * Kind of the account (normal, guest...); null with no user.
     */
    public BelrazoMessages.UserType getAccountType() {
        return queue != null && queue.getUser() != null ? queue.getUser().getType() : null;
    }

    public boolean isGuest() {
        return getAccountType() == BelrazoMessages.UserType.USER_TYPE_GUEST;
    }

    /**
     * When the account expires; 0 when it does not.
     */
    public long getExpiryTime() {
        return queue != null && queue.getUser() != null ? queue.getUser().getExpiryTime() : 0;
    }

    /**
     * The profile picture in the larger (4x) size.
     */
    public URI getAvatarUri() {
        return getPicture4x();
    }

    /**
     * The profile picture in the smaller (2x) size.
     */
    public URI getThumbnailUri() {
        return getPicture2x();
    }

    /**
     * The user's phone, which the settings header's phone line shows.
     */
    public String getDisplayTitle() {
        return getPhone();
    }

    /**
     * The signed-in user is online.
     */
    public boolean isConnected() {
        return binderManager != null && binderManager.getUserState() == UserState.USER_STATE_ONLINE;
    }

    /**
     * <p>
     * Get total user
     * </p>
     * 
     * @return user count
     */
    public abstract int getTotalCount();

    /**
     * <p>
     * Get total user by the key
     * </p>
     * 
     * @param key
     *            - key0
     * @return user count
     */
    public abstract int getCountByKey(String key);

    /**
     * <p>
     * Get total user by two keys
     * </p>
     * 
     * @param key0
     *            - the first key hierarchy
     * @param key1
     *            - the second key hierarchy
     * @return user count
     */
    public abstract int getCountByKeyPair(String key0, String key1);

    /**
     * <p>
     * Get total user by three keys
     * </p>
     * 
     * @param key0
     *            - the first key hierarchy
     * @param key1
     *            - the second key hierarchy
     * @param key2
     *            - the third key hierarchy
     * @return user count
     */
    public abstract int getCountByKeyTriple(String key0, String key1, String key2);

    /**
     * <p>
     * Add user event listener
     * </p>
     * 
     * @param l
     *            the user event listener
     */
    public abstract void addListener(UserEventListener l);

    /**
     * <p>
     * Get the user count in pending status
     * </p>
     * 
     * @return user count
     */
    public abstract int getPendingCount();

    /**
     * <p>
     * Get the user count in pending status and with key
     * </p>
     * 
     * @return user count
     */
    public abstract int getPendingCountByKey(String key);

    /**
     * <p>
     * Get user active count
     * </p>
     * 
     * @return User count in active status
     */
    public abstract int getActiveCount();

    /**
     * <p>
     * Get closed user count
     * </p>
     * 
     * @return User count in closed status
     */
    public abstract int getClosedCount();

    /**
     * <p>
     * Get the archived user count
     * </p>
     * 
     * @return User count in archived status
     */
    public abstract int getArchivedCount();

    /**
     * <p>
     * Get the resource manager.
     * </p>
     * 
     * @return ContactSession instance
     */
    public abstract ContactSession getResourceManager();

}
