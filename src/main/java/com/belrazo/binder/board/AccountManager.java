/*
 * Holds the signed-in user's account state as a lazily created singleton, reading values through a
 * UserStatsBase obtained from the application session. getInstance also initializes the manager
 * when it is not yet initialized and the user state is not none. initialize registers it both as
 * that session's event listener and on the shared Otto bus. The session's callbacks are turned
 * into ErrorMessage posts on the bus, each with its own type code, and a caps map from the session
 * is kept to answer the attendee and team member limits. Getters fall back to empty strings, null,
 * zero or fixed defaults while no session is held, and cleanup drops the session and bus
 * registration.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;
import android.text.format.Time;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.ErrorMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages;

import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountManager implements UserEventListener
{
    private static Logger logger = LoggerFactory.getLogger(AccountManager.class);

    private UserStatsBase session;
    private boolean initialized;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AccountManager instance = null;
    /**
     * Caps map stored by onCountsChanged; null until that first arrives, in which case the limit
     * getters use the defaults below.
     */
    private Map<String, Long> userCaps;
    final long defaultSessionUsersMax = 29;
    final long defaultTeamMembersMax = 40;
    private boolean enabled;


    private AccountManager() {
    }

    /**
     * Reports the session's pending count, or 500 when no session is held.
     */
    public int getBinderLimit() {
        return session != null ? session.getPendingCount() : 500;
    }

    public boolean needsUpgrade() {
        // True when there is no session, the account type is not USER_TYPE_NORMAL, isSuspended is
        // true, or hasNoExpiry is false; with a null session the first test short-circuits to
        // true.
        return session == null || session.getAccountType() != BelrazoMessages.UserType.USER_TYPE_NORMAL || isSuspended() || !hasNoExpiry();
    }

    public boolean isSuspended() {
        // Returns the session's isEmailVerified value, and false when no session is held.
        return session == null ? false : session.isEmailVerified();
    }

    public boolean isGuest() {
        return session == null ? false : session.isGuest();
    }

    public boolean hasNoExpiry() {
        // Reuses the single static scratchTime instead of allocating a Time; an expiry of 0, as
        // returned without a session, is the epoch and so never after the cutoff, making this
        // false.
        scratchTime.set(getExpiryTime());
        return scratchTime.after(cutoff);
    }

    private long getExpiryTime() {
        return session == null ? 0 : session.getExpiryTime();
    }

    public boolean isCurrentUser(String userId) {
        return session == null ? false : TextUtils.equals(userId, session.getUserId());
    }

    /**
     * Both Time objects are in GMT so the comparison in hasNoExpiry is not affected by the
     * device's time zone.
     */
    private static Time cutoff = new Time("GMT");
    private static Time scratchTime = new Time("GMT");
    static {
        // 2050 seems to be cutoff
        cutoff.set(0, 0, 0, 1, 1, 2050);
    }

    public static AccountManager getInstance() {
        if(instance == null) {
            synchronized (AccountManager.class) {
                if(instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        // Runs on every call, not just the first, so any getInstance call after cleanup
        // initializes the manager again once the user state is not none.
        instance.ensureInitialized();
        return instance;
    }

    public UserStatsBase getAccount() {
        return session;
    }

    @Subscribe
    public void processEvent(Token event) {
        // Only event type 207 leads to an action; every other Token type is ignored.
        switch (event.getType()) {
            case 207:
                checkEmailVerification();
                break;
            default:
                break;
        }
    }

    public void checkEmailVerification() {
        // Shows the unverified-email alert when the session reports the address as not verified;
        // otherwise it only logs the session's active count.
        if(!session.isEmailVerified()) {
            final String text = BinderApplicationDelegate.getString(R.string.Your_email_address_has_not_been_verified_Confirm_your_email_address_to_access_all_features_of_Belrazo);
            MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(), text, null);
        } else if (session != null) {
            int nRet = session.getActiveCount();
            logger.debug("acceptGroupInvitation nRet = " + nRet);
        }
    }

    public String getAvatarPath() {
        if (session != null) {
            URI uri = session.getAvatarUri();
            if (uri != null) {
                return uri.getPath();
            }
        }
        return null;
    }

    public String getDisplayName() {
        return session == null ? "" : session.getDisplayName();
    }

    public String getUserId() {
        return session == null ? "" : session.getUserId();
    }

    public String getEmail() {
        return session == null ? "" : session.getEmail();
    }

    public void initialize() {
        if (initialized) {
            logger.info("initialize(), already been initialized");
            return;
        }

        logger.info("initialize()");

        // The listener and bus registration both have to succeed before initialized is set, so a
        // failure here leaves the manager uninitialized and getInstance will try again.
        session = BinderApplicationDelegate.getSession().getUserStats();
        session.addListener(this);
        BusHolder.getInstance().register(this);

        initialized = true;
    }

    public void cleanup() {
        logger.info("cleanup()");

        // The session is cleaned up and dropped even when initialize never completed, while the
        // bus unregistration and flag reset happen only when it did.
        if (session != null) {
            session.cleanup();
            session = null;
        }

        if (initialized) {
            BusHolder.getInstance().unregister(this);
            // The local emailVerified flag is cleared so a later session does not inherit it.
            setEmailVerified(false);

            initialized = false;
        }
    }

    @Override
    public void onSync() {
        logger.debug("onJoinGroupSuccess");
    }

    @Override
    public void onItemChanged(int sdkErrorFailed, String s) {
        logger.error("onJoinGroupFailed errorCode=" + sdkErrorFailed + " message=" + s);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onDone() {
        // Posts type 0 with no code or message; onReset, onClear, onItemAdded, onCountsLoaded and
        // onItemMoved below post types 7, 1, 2, 9 and 8, and only types 2 and 8 carry the error
        // code and message.
        ErrorMessage msg = new ErrorMessage(0);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onCountsChanged(Map<String, Long> map) {
        // Replaces the caps map as a whole; getSessionUsersMax and getTeamMembersMax read from
        // this map from then on.
        userCaps = map;
    }

    @Override
    public void onReset() {
        ErrorMessage error = new ErrorMessage(7);
        BusHolder.getInstance().post(error);
    }

    @Override
    public void onItemRemoved(int sdkErrorFailed, String s) {
    }

    @Override
    public void onItemHidden(int sdkErrorFailed, String s) {

    }

    @Override
    public void onClear() {
        logger.warn("onUserLogoutSuccess");
        ErrorMessage errorMessage = new ErrorMessage(1);
        BusHolder.getInstance().post(errorMessage);
    }

    @Override
    public void onCountsUpdated(Map<String, Long> map) {
    }

    @Override
    public void onItemAdded(int failure, String error) {
        logger.error("onUserLogoutFailed errorCode=" + failure + " message=" + error);
        ErrorMessage errorMessage = new ErrorMessage(2);
        errorMessage.setErrorCode(failure);
        errorMessage.setMessage(error);
        BusHolder.getInstance().post(errorMessage);
    }

    @Override
    public void onCountsLoaded(Map<String, Long> map) {
        ErrorMessage errorMessage = new ErrorMessage(9);
        // The map is passed on in the message rather than stored, so these counts do not change
        // the limits held in userCaps.
        errorMessage.setData(map);
        BusHolder.getInstance().post(errorMessage);
    }

    @Override
    public void onItemShown(int sdkErrorFailed, String s) {

    }

    @Override
    public void onItemPinned(int sdkErrorFailed, String s) {
        logger.warn("onReadUserCapFailed sdkErrorFailed=" + sdkErrorFailed + " s=" + s);
    }

    @Override
    public void onItemMoved(int failure, String error) {
        ErrorMessage errorMessage = new ErrorMessage(8);
        errorMessage.setErrorCode(failure);
        errorMessage.setMessage(error);
        BusHolder.getInstance().post(errorMessage);
    }

    public void setDisplayName(String displayName) {
        if(session != null) {
            // Passes the name to the session's getPendingCountByKey and ignores the result;
            // without a session nothing happens.
            session.getPendingCountByKey(displayName);
        }
    }

    public String getLocale() {
        return session == null ? "" : session.getLocale();
    }

    public String getUserEmail() {
        return session == null ? null : session.getUserEmail();
    }

    public int getUserType() {
        // Returns the session's closed count, with -1 meaning no session is held.
        return session == null ? -1 : session.getClosedCount();
    }

    /**
     * Kept separately from the session's own verification state: it changes only through
     * setEmailVerified and is reset by cleanup.
     */
    private boolean emailVerified;

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getThumbnailPath() {
        if (session != null) {
            URI uri = session.getThumbnailUri();
            if (uri != null) {
                return uri.getPath();
            }
        }
        return null;
    }

    public CharSequence getDisplayTitle() {
        return session == null ? "" : session.getDisplayTitle();
    }

    public boolean isConnected() {
        if (instance != null && instance.session != null) {
            return instance.session.isConnected();
        }
        return false;
    }

    public String getConfig(String key, String defaultString) {
        Map<String, String> map = null;
        // The default is kept only when not connected or no branding map is available; once a map
        // is found, the result is map.get(key), which is null for a missing key.
        if (instance != null && instance.session != null && isConnected()) {
            map = instance.session.getBrandingMap();
            if (map != null) {
                defaultString = map.get(key);
            }
        }
        return defaultString;
    }

    public int getConfigInt(String key, int defaultInt) {
        Map<String, String> map = null;
        if (instance != null && instance.session != null && isConnected()) {
            map = instance.session.getBrandingMap();
            if (map != null) {
                String config = map.get(key);
                if (!TextUtils.isEmpty(config)) {
                    // A value that is not numeric throws NumberFormatException from
                    // Integer.valueOf; the default is used only for a missing or empty value.
                    return Integer.valueOf(config);
                }
            }
        }
        return defaultInt;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void ensureInitialized() {
        if (!initialized && !BinderApplicationDelegate.isUserStateNone()) {
            logger.info("Not initialized");
            initialize();
        }
    }

    public boolean checkAttendeeLimit(long toInvite) {
        boolean warning = true;
        long limit = getSessionUsersMax();
        // Warns when toInvite is at least the limit: with the default of 29, inviting 28 returns
        // false, while inviting 29 shows the dialog and returns true.
        if(toInvite > (limit - 1)) {
            final String text = BinderApplicationDelegate.getContext().getString(R.string.You_have_invited_as_many_people_as_maximal_attendees, limit);
            // The callback given to the dialog does nothing when its action fires, so dismissing
            // the dialog has no effect here.
            MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(), text, new LimitAlertCallback(this));
            logger.warn("onStartNowPressed invite too many users");
        } else {
            warning = false;
        }
        return warning;
    }

    public long getSessionUsersMax() {
        long max;
        if (userCaps == null) {
            max = defaultSessionUsersMax;
        } else {
            Long v = userCaps.get("session_users_max");
            max = v != null ? v : defaultSessionUsersMax;
        }
        return max;
    }

    public ContactSession getPlan() {
        return session == null ? null : session.getResourceManager();
    }

    public long getTeamMembersMax() {
        // Looks up team_members_max up to twice, falling back to 40 when there is no caps map or
        // the key is absent.
        return userCaps == null ? defaultTeamMembersMax : userCaps.get("team_members_max") != null ? userCaps.get("team_members_max") : defaultTeamMembersMax;
    }

    public void refresh() {
        if (session != null) {
            // Asks the session for its archived count and discards the result; without a session
            // nothing happens.
            session.getArchivedCount();
        }
    }
}
