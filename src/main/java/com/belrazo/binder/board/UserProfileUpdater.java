/*
 * Sends profile and account requests for the logged-in user and reports their outcomes to a
 * UserEventListener. Logout, verification email resend, email change, group join and capability
 * read go through the user session, with this object as callback and a string tag; onResponse then
 * maps each tag's success or failure to its own listener event. Name, phone and picture changes go
 * through the feed manager and return its int result. When that result is 10000, the cached user
 * in queue is compared with the requested values, and any mismatch is only logged. The lookup
 * methods return null, and board updates and fetches reach the listener as onReset. Events are
 * dropped while no listener has been added.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupUserStatus;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.UserGroup;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProfileUpdater extends UserStatsBase {
    private static final Logger logger = LoggerFactory.getLogger(UserProfileUpdater.class);

    /**
     * Forwarder around the caller's listener, installed by addListener and detached by cleanup.
     * While it is null, every reply is dropped.
     */
    private UserEventListener listener;

    public UserProfileUpdater(BinderManager client) {
        super(client);

        this.listener = null;
    }

    @Override
    public void addListener(UserEventListener x) {
        // Attaches with no MeetProvider and then makes this object the meetProvider, which
        // getResourceManager hands to each ContactSession it creates.
        super.attach((MeetProvider) null);

        this.meetProvider = this;
        // A null listener leaves the current forwarder in place.
        if (x != null) {
            this.listener = new BinderEventListenerForwarder(x);
        }
    }

    @Override
    public void cleanup() {
        // The forwarder itself is kept after its delegate is cleared, so the listener field stays
        // non-null after cleanup.
        this.binderManager.getPresenceManager().unregister(this);
        if (this.listener != null) {
            ((BinderEventListenerForwarder) this.listener).setDelegate((UserEventListener) null);
        }

        super.cleanup();
    }

    @Override
    public void onBoardUpdated(String key, CachedObject update) {
        // Each user update (a new picture, say) reaches the listener as a reset; all other board
        // updates are ignored.
        if ((update != null) && (update.hasUser()) && (this.listener != null)) {
            this.listener.onReset();
        }
    }

    @Override
    public void onProgress(Object ctx, String key, long current, long total) {
    }

    /**
     * Every fetched resource is reported as a reset; the path is dropped.
     */
    @Override
    public void onFetched(Object ctx, String key, String message) {
        if (this.listener != null) {
            this.listener.onReset();
        }
    }

    @Override
    public String buildMeetLink(String name, String value, Object ctx) {
        // Returns null when there is no manager. Otherwise it returns the presence manager's
        // sendForm result, with this object as the callback and ctx passed through unchanged.
        return this.binderManager == null ? null : this.binderManager.getPresenceManager().sendForm(name, value, this, ctx);
    }

    @Override
    public void onResponse(Response response, OfflineRequest oreq, Object ctx) {

        // Replies are matched on the tag passed when the request was sent, and calling equals on
        // the literal also copes with a non-String or null ctx. Each tag has its own pair of
        // success and failure events; a failed "Logout", for example, is reported through
        // onItemAdded with the response code number.
        if (this.listener != null) {
            if ("Logout".equals(ctx) == true) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    this.listener.onClear();
                } else {
                    this.listener.onItemAdded(response.getCode().getNumber(), response.getMessage());
                }
            }
            else if ("ResendVerifyEmail".equals(ctx) == true) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    this.listener.onRefresh();
                } else {
                    this.listener.onItemRemoved(response.getCode().getNumber(), response.getMessage());
                }
            }
            else if ("UpdateEmail".equals(ctx) == true) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    this.listener.onDone();
                } else {
                    this.listener.onItemMoved(response.getCode().getNumber(), response.getMessage());
                }
            }
            else if ("JoinGroup".equals(ctx) == true) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    this.listener.onSync();
                } else {
                    this.listener.onItemChanged(response.getCode().getNumber(), response.getMessage());
                }
            }
            else if ("ReadBandWidth".equals(ctx) == true) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        CachedObject x = response.getData();
                        if (x != null) {
                            UserInfo d = x.getUser();
                            if ((d != null) && (d.hasCap() == true)) {
                                // Four bandwidth values are copied from the user's cap into a map
                                // with snake_case keys.
                                Map<String, Long> m = new HashMap<String, Long>();

                                long l1 = d.getCap().getMonthlyUploadCurrent();
                                long l2 = d.getCap().getMonthlyUploadMax();
                                long l3 = d.getCap().getMonthlyUploadTimeLeft();
                                long l4 = d.getCap().getMeetDurationMax();

                                m.put("monthly_upload_current", l1);
                                m.put("monthly_upload_max", l2);
                                m.put("monthly_upload_time_left", l3);
                                m.put("meet_duration_max", l4);

                                this.listener.onCountsLoaded(m);
                                // Returning here keeps a success from falling through to the
                                // onItemHidden report below.
                                return;
                            }
                        }
                    }

                    // Reached on success when the reply has no user or the user has no cap, and
                    // reported as 500.
                    this.listener.onItemHidden(500, "no cap value in this user");
                } else {
                    this.listener.onItemHidden(response.getCode().getNumber(), response.getMessage());
                }
            }
            else if ("ReadCloudSizeMax".equals(ctx) == true) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        CachedObject x = response.getData();
                        if (x != null) {
                            UserInfo d = x.getUser();
                            if ((d != null) && (d.hasCap() == true)) {
                                Map<String, Long> m = new HashMap<String, Long>();

                                long l1 = d.getCap().getUserCloudMax();
                                // Only the cloud size limit goes into this map.
                                m.put("user_cloud_max", l1);

                                this.listener.onCountsUpdated(m);
                                return;
                            }
                        }
                    }

                    // Same fallback as the bandwidth read: a success without a cap is reported
                    // through onItemShown as 500.
                    this.listener.onItemShown(500, "no cap value in this user");
                } else {
                    this.listener.onItemShown(response.getCode().getNumber(), response.getMessage());
                }
            }
            else if ("ReadUserCap".equals(ctx) == true) {
                if (response.getCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (this.listener != null) {
                        CachedObject x = response.getData();
                        if (x != null) {
                            UserInfo d = x.getUser();
                            if ((d != null) && (d.hasCap() == true)) {
                                // All fifteen cap values go into one map, with the two boolean
                                // flags stored as 1L for true and 0L for false;
                                // allow_meet_recording set to true, for example, becomes 1L.
                                Map<String, Long> m = new HashMap<String, Long>();

                                long l1 = d.getCap().getUserBoardsMax();
                                long l2 = d.getCap().getBoardUsersMax();
                                long l3 = d.getCap().getBoardPagesMax();
                                long l4 = d.getCap().getSessionUsersMax();
                                long l5 = d.getCap().getUserCloudMax();
                                long l6 = d.getCap().getMonthlyUploadMax();
                                long l7 = d.getCap().getMonthlyUploadCurrent();
                                long l8 = d.getCap().getMonthlyUploadTimeLeft();
                                long l9 = d.getCap().getClientMaxBodySize();
                                long l10= d.getCap().getMeetDurationMax();
                                boolean f1 = d.getCap().getAllowMeetRecording();
                                long l11= d.getCap().getUserAgentMax();
                                boolean f2 = d.getCap().getRequireDomainSuffix();
                                long l12= d.getCap().getGroupBoardsMax();
                                long l13 = d.getCap().getTeamMembersMax();

                                m.put("team_members_max", l13);
                                m.put("user_boards_max", l1);
                                m.put("board_users_max", l2);
                                m.put("board_pages_max", l3);
                                m.put("session_users_max", l4);
                                m.put("user_cloud_max", l5);
                                m.put("monthly_upload_max", l6);
                                m.put("monthly_upload_current", l7);
                                m.put("monthly_upload_time_left", l8);
                                m.put("client_max_body_size", l9);
                                m.put("meet_duration_max", l10);
                                m.put("allow_meet_recording", (f1) ? 1L : 0L);
                                m.put("user_agent_max", l11);
                                m.put("require_domain_suffix", (f2) ? 1L : 0L);
                                m.put("group_boards_max", l12);

                                this.listener.onCountsChanged(m);
                                // Returning here skips the onItemPinned report for a missing cap.
                                return;
                            }
                        }
                    }

                    this.listener.onItemPinned(500, "no cap value in this user");
                } else {
                    this.listener.onItemPinned(response.getCode().getNumber(), response.getMessage());
                }
            }
        }
    }

    @Override
    public FileInfo findBoard(long id) {
        // No board or meet data is kept here, so this and the other lookups return null for any
        // id.
        return null;
    }

    @Override
    public FileInfo findBinder(long id) {
        return null;
    }

    @Override
    public FileInfo findMeet(long id, long itemId) {
        return null;
    }

    @Override
    public PageGroupItem findMeetItem(long id) {
        return null;
    }

    @Override
    public FileInfo findMeetByName(String name) {
        return null;
    }

    @Override
    public int getArchivedCount() {
        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        // Reads the cap of the current user by id. The reply arrives tagged "ReadUserCap" and is
        // reported through onCountsChanged or onItemPinned.
        userInfoBuilder.setId(this.binderManager.getUserSession().getUserId());

        return this.binderManager.getUserSession().readCap(userInfoBuilder.build(), this, "ReadUserCap");
    }

    @Override
    public int getClosedCount() {
        // Without the manager or the queue, logout is not sent and 500 is returned.
        if ((this.binderManager == null) || (this.queue == null)) {
            return 500;
        }

        // The reply is tagged "Logout" and ends in onClear on success.
        return this.binderManager.getUserSession().logout((ResponseCallback) this, (Object) "Logout");
    }

    @Override
    public int getPendingCount() {
        if (this.binderManager == null) {
            return 500;
        }

        // Success ends in onRefresh and failure in onItemRemoved.
        return this.binderManager.getUserSession().resendVerificationEmail(this, "ResendVerifyEmail");
    }

    @Override
    public int getPendingCountByKey(String email) {
        if (this.binderManager == null) {
            return 500;
        }

        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        userInfoBuilder.setId(this.binderManager.getUserSession().getUserId());
        // The email is sent as given, neither lowercased nor checked for emptiness; the reply is
        // tagged "UpdateEmail" and ends in onDone or onItemMoved.
        userInfoBuilder.setEmail(email);

        return this.binderManager.getUserSession().updateEmail(userInfoBuilder.build(), this, "UpdateEmail");
    }

    @Override
    public int getActiveCount() {
        // The cached user and its group list must be present before the search.
        if ((this.binderManager == null) || (this.queue == null) || (this.queue.getUser() == null) || (this.queue.getUser().getGroupsList() == null)) {
            return 500;
        }

        String gid = null;

        // the first group that invited the user and is not deleted
        Iterator<UserGroup> i = this.queue.getUser().getGroupsList().iterator();
        while (i.hasNext() == true) {
            UserGroup x = i.next();
            if ((x.getIsDeleted() == false) && (x.getStatus() == GroupUserStatus.GROUP_INVITED)) {
                gid = x.getGroup().getId();
                break;
            }
        }
        // No match, or a match whose group id is empty, gives 400. Example: for groups [A invited
        // but deleted, B with another status, C invited], C is picked.
        if (StringUtils.isEmpty(gid) == true) {
            logger.error("user was not invited by a group");
            return 400;
        }

        GroupInfo.Builder groupInfoBuilder = GroupInfo.newBuilder();
        groupInfoBuilder.setId(gid);

        // Joins by group id only. The reply is tagged "JoinGroup" and ends in onSync or
        // onItemChanged.
        return this.binderManager.getUserSession().joinGroup(groupInfoBuilder.build(), this, "JoinGroup");
    }

    @Override
    public int getCountByKey(String phone) {
        // Only null is rejected; an empty phone string is sent as it is.
        if (phone == null) {
            return 400;
        }

        if ((this.binderManager == null) || (this.queue == null)) {
            return 500;
        }

        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        userInfoBuilder.setId(this.binderManager.getUserSession().getUserId());
        userInfoBuilder.setPhoneNumber(phone);

        // The feed manager's int result is returned unchanged, whatever its value.
        int result = this.binderManager.getFeedManager().updateUserPhone(userInfoBuilder.build());
        // Only for 10000 is the cached user checked for the new phone number, and a mismatch is
        // only logged.
        if (result == 10000) {
            UserInfo b = this.queue.getUser();
            if (OfflineMerger.equalStrings(b.getPhoneNumber(), phone) == false) {
                logger.error("offlineUpdateUserPhone, phone number not updated");
            }
        } else {
            logger.error("offlineUpdateUserPhone failed, result=" + result);
        }

        return result;
    }

    @Override
    public int getCountByKeyPair(String firstName, String lastName) {
        if ((firstName == null) || (lastName == null)) {
            return 400;
        }

        if ((this.binderManager == null) || (this.queue == null)) {
            return 500;
        }

        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        userInfoBuilder.setId(this.binderManager.getUserSession().getUserId());
        userInfoBuilder.setFirstName(firstName);
        userInfoBuilder.setLastName(lastName);
        // The display name is joined with one space and not trimmed, so "Ana" and "" give "Ana ".
        userInfoBuilder.setName(firstName + " " + lastName);

        int result = this.binderManager.getFeedManager().updateUserName(userInfoBuilder.build());
        // Each name part is checked against the cached user separately, so both mismatches can be
        // logged.
        if (result == 10000) {
            UserInfo b = this.queue.getUser();
            if (OfflineMerger.equalStrings(b.getFirstName(), firstName) == false) {
                logger.error("offlineUpdateUserName, first name not updated");
            }
            if (OfflineMerger.equalStrings(b.getLastName(), lastName) == false) {
                logger.error("offlineUpdateUserName, last name not updated");
            }
        } else {
            logger.error("offlineUpdateUserName failed, result=" + result);
        }

        return result;
    }

    @Override
    public int getTotalCount() {
        if ((this.binderManager == null) || (this.queue == null)) {
            return 500;
        }

        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        userInfoBuilder.setId(this.binderManager.getUserSession().getUserId());
        // Clearing is requested by sending zero for all three picture ids.
        userInfoBuilder.setPicture(0L);
        userInfoBuilder.setPicture2X(0L);
        userInfoBuilder.setPicture4X(0L);

        int result = this.binderManager.getFeedManager().updateUserPictures(userInfoBuilder.build());
        if (result == 10000) {
            UserInfo b = this.queue.getUser();
            // A picture counts as cleared only when its id is 0 and it has no path; anything left
            // over is logged.
            if ((b.getPicture() != 0L) || (b.hasPicturePath() == true)) {
                logger.error("offlineUpdateUserPicture, picture not cleared");
            }
            if ((b.getPicture2X() != 0L) || (b.hasPicture2XPath() == true)) {
                logger.error("offlineUpdateUserPicture, picture2x not cleared");
            }
            if ((b.getPicture4X() != 0L) || (b.hasPicture4XPath() == true)) {
                logger.error("offlineUpdateUserPicture, picture4x not cleared");
            }
        } else {
            logger.error("offlineUpdateUserPicture failed, clear result=" + result);
        }

        return result;
    }

    @Override
    public int getCountByKeyTriple(String picture, String picture2x, String picture4x) {
        if ((this.binderManager == null) || (this.queue == null)) {
            return 500;
        }

        UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
        // The id is set only when the session has one, and each path only when it is not null, so
        // a null argument leaves that field out of the request.
        if (this.binderManager.getUserSession().getUserId() != null) {
            userInfoBuilder.setId(this.binderManager.getUserSession().getUserId());
        }
        if (picture != null) {
            userInfoBuilder.setPicturePath(picture);
        }
        if (picture2x != null) {
            userInfoBuilder.setPicture2XPath(picture2x);
        }
        if (picture4x != null) {
            userInfoBuilder.setPicture4XPath(picture4x);
        }

        int result = this.binderManager.getFeedManager().uploadUserProfilePictures(userInfoBuilder.build());
        // Each cached path is compared with the argument as given, null arguments included.
        if (result == 10000) {
            UserInfo b = this.queue.getUser();
            if (OfflineMerger.equalStrings(b.getPicturePath(), picture) == false) {
                logger.error("offlineUpdateUserPicture, picture path not updated");
            }
            if (OfflineMerger.equalStrings(b.getPicture2XPath(), picture2x) == false) {
                logger.error("offlineUpdateUserPicture, picture2x path not updated");
            }
            if (OfflineMerger.equalStrings(b.getPicture4XPath(), picture4x) == false) {
                logger.error("offlineUpdateUserPicture, picture4x path not updated");
            }
        } else {
            logger.error("offlineUpdateUserPicture failed, result=" + result);
        }

        return result;
    }

    @Override
    public void onKeyedSuccess(Object ctx, String key, String value, OfflineRequest request, Response response) {
    }

    @Override
    public void onTransferFailed(Object ctx, String key, OfflineRequest request, Response response) {
    }

    @Override
    public ContactSession getResourceManager() {
        // Each call builds a new ContactSession wired to the meetProvider set in addListener and
        // filled from the session's current user.
        ContactSession resMgr = new ContactSession(this.binderManager);
        resMgr.setListener(this.meetProvider);
        resMgr.setContactFromUser(this.binderManager.getUserSession().getUserInfo().getUser());

        return resMgr;
    }
}
