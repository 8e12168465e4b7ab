/*
 * Keeps the current user and a session state of NONE, OFFLINE or ONLINE, and drives the websocket
 * client and manager, cache store and contact manager through BinderManager as that state changes.
 * initUserState restores the last cached user as OFFLINE; requests and token connects answer
 * through onResponse, which sends connect responses to handleConnectResponse and others to
 * handleRequestResult. Success there runs onUserLoggedIn, making the state ONLINE; a logout or an
 * invalid token runs resetSession, back to NONE. An OFFLINE logout saves the user as a pending
 * logout, which httpLogout later sends over HTTP. Group, email, capability and contact requests
 * return 10103 unless ONLINE.
 */
package com.belrazo.binder;

import android.util.Log;

import com.belrazo.binder.http.HttpCallback;
import com.belrazo.binder.http.HttpManager;
import com.belrazo.binder.offline.OfflineCallback;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.reactor.CallbackHolder;
import com.belrazo.binder.reactor.NamedTask;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserTag;
import com.belrazo.proto.BelrazoMessages.UserType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The manager class for the current user
 * 
 */
public class UserSessionManager implements ResponseCallback, HttpCallback {

    private static final Logger LOG = LoggerFactory.getLogger(UserSessionManager.class);
    /**
     * Package-private so LogoutOfflineTask can reach the websocket client through it; the
     * websocket manager, client, cache store and contact manager are fetched from it at each use
     * rather than kept here.
     */
    BinderManager binderManager = null;
    /**
     * Null while no user is loaded; onUserLoggedIn replaces it with the user held by the websocket
     * manager's queue, and resetSession sets it back to null.
     */
    private UserInfo currentUser = null;
    /**
     * Overwritten by every connect response, whatever its status, and sent as the sessionid part
     * of the cookie.
     */
    private String rosterId = null;
    /**
     * Filled lazily from the user's "Server" tag by getServerZoneUrl, or from a connect response
     * that carries one; only clearCache sets it back to null, and onUserLoggedIn saves it as a
     * "Server" tag on the cached user.
     */
    private String serverZoneUrl = null;
    /**
     * Moves from NONE to OFFLINE in initUserState, to ONLINE in onUserLoggedIn, from ONLINE to
     * OFFLINE in goOffline, and to NONE in resetSession; login and register refuse to start unless
     * it is NONE.
     */
    private UserState userState = UserState.USER_STATE_NONE;
    /**
     * Set by the two token login methods and answered, then cleared, by handleConnectResponse for
     * the next non-null response; a second token login before that response replaces the first
     * caller's holder, which is then never called.
     */
    private CallbackHolder pendingCallback = null;
    /**
     * Session token from the last connect response that carried one; getToken hides it while no
     * user is loaded.
     */
    private String token = null; 

    /**
     * Constructor
     * 
     * @param hub :the binder manager
     */
    public UserSessionManager(BinderManager hub) {
        binderManager = hub;
    }

    /**
     * Get the user state
     *
     * @return the user state
     */
    public UserState getUserState() {
        return userState;
    }

    public String getUserId() {
        // Returns "" rather than null without a user, so callers test the length, as
        // buildCookieHeader and initUserState do.
        String userId = "";
        if(currentUser != null)
        userId = currentUser.getId();
        return userId;
    }
    
    public String getToken() {
        String ret = null;
        // Null while no user is loaded, even if a connect response left a token in the field.
        if(currentUser != null)
        ret = token;
        return ret;
    }
    
    public String getServerZoneUrl() {
        String ret = null;
        // No user gives null and a cached zone wins; otherwise the first tag named "Server"
        // supplies the value and it is cached. With no such tag the result stays null, and the
        // tags are scanned again on the next call.
        if(currentUser == null) {
            return ret;
        }
        else if (serverZoneUrl != null)
            return serverZoneUrl;
        List<UserTag> tags = currentUser.getTagsList();
        if(tags != null) {
            for(UserTag ut : tags) {
                if(ut.getName().equals("Server")) {
                    serverZoneUrl = ut.getValue();
                    break;
                }
            }
        }
        
        return serverZoneUrl;
    }

    public String getLoginName() {
        String ret = null;

        if (currentUser != null) {
            // A device user is named by its device id; any other user by the first of its login
            // names, or null when it has none.
            if (currentUser.getType() == UserType.USER_TYPE_DEVICE) {
                ret = currentUser.getDeviceId();
            } else if (currentUser.getLoginNameCount() > 0) {
                ret = currentUser.getLoginName(0);
            }
        }

        return ret;
    }
    
    /**
     * Same rule as getLoginName() applied to a given user, used by httpLogout for the saved
     * pending-logout user; null input gives null.
     */
    public String getLoginName(UserInfo ui) {
        String ret = null;
        if (ui != null) {
            if (ui.getType() == UserType.USER_TYPE_DEVICE) {
                ret = ui.getDeviceId();
            } else if (ui.getLoginNameCount() > 0) {
                ret = ui.getLoginName(0);
            }
        }

        return ret;
    }

    /**
     * Builds one of three cookie strings, chosen by which parts are non-empty, and returns "" when
     * none fits. Example: id "u1", login "a", revision 7 and roster "r9" give "c_user=u1; token=a;
     * user.revision=7; sessionid=r9". With no roster id the sessionid part is dropped. With an
     * empty id or login name but roster "r9", the result is just "sessionid=r9".
     */
    public String buildCookieHeader() {
        String cookieString = "";
        String uid = getUserId();
        // This local token holds the login name from getLoginName and shadows the session token
        // field, so the cookie's token part is the login name.
        String token = getLoginName();
        String sessionId = getRosterId();
        long revision = 0;
        // The revision comes from the queue's user, so it stays 0 in state NONE, where getUserInfo
        // returns null, or when the queue has no user.
        OfflineRequestQueue queue = getUserInfo();
        if (queue != null) {
            UserInfo ui = queue.getUser();
            if (ui != null) {
                revision = ui.getRevision();
            }
        }

        if (uid != null && uid.length() > 0 && token != null && token.length() > 0
            && sessionId != null && sessionId.length() > 0) {
            cookieString = "c_user=" + uid + "; token=" + token + "; user.revision=" + revision + "; sessionid=" + sessionId;
        } else if (uid != null && uid.length() > 0 && token != null && token.length() > 0) {
            cookieString = "c_user=" + uid + "; token=" + token + "; user.revision=" + revision;
        } else if (sessionId != null && sessionId.length() > 0) {
            cookieString = "sessionid=" + sessionId;
        }

        return cookieString;
    }

    public String getRosterId() {
        return rosterId;
    }

    public String getUserEmail() {
        String email = null;
        if (currentUser != null) {
            email = currentUser.getEmail();
        }
        return email;
    }

    public String getUserPhone() {
        String phone = null;
        if (currentUser != null) {
            phone = currentUser.getPhone();
        }
        return phone;
    }

    /**
     * Restores the last user saved in the cache store at start-up; the user counts only when both
     * its id and login name are non-empty. A valid user points the API hosts at its preferred
     * zone, is loaded into the websocket manager and event dispatcher, and becomes OFFLINE with
     * listeners notified. Otherwise the user is dropped. The Log.w lines report milliseconds
     * elapsed since t0 at each step.
     */
    public void initUserState() {
        long t0 = System.currentTimeMillis();
        CachedObject user = binderManager.getCacheStore().loadLastUser();
        Log.w("SDKUserRequestDelegate","initUserState time1=" + (System.currentTimeMillis()-t0));
        if (user != null && user.hasUser()) {
            currentUser = user.getUser();
            Log.w("SDKUserRequestDelegate","initUserState time2=" + (System.currentTimeMillis()-t0));
            String uid = getUserId();
            String token = getLoginName();
            // The session key is set from the id before the validity check, so a rejected user
            // still leaves its id, possibly "", as the key.
            BinderManager.setSessionKey(uid);
            if (uid != null && uid.length() > 0 && token != null && token.length() > 0) {
                LOG.debug("last user, id=" + uid);
                LOG.debug("CROSS DC: initUserState, preferred zone = " + currentUser.getPreferredZone());
                updateApiHosts(currentUser.getPreferredZone());
                Log.w("SDKUserRequestDelegate","initUserState time21=" + (System.currentTimeMillis()-t0));
                binderManager.getWebsocketManager().reset();
                Log.w("SDKUserRequestDelegate","initUserState time22=" + (System.currentTimeMillis()-t0));
                binderManager.getWebsocketManager().loadUser(getUserId());
                Log.w("SDKUserRequestDelegate","initUserState time3=" + (System.currentTimeMillis()-t0));
                binderManager.getEventDispatcher().loadUser(getUserId());
                Log.w("SDKUserRequestDelegate","initUserState time4=" + (System.currentTimeMillis()-t0));
                // Set before onUserStateChanged so the notification carries OFFLINE; groups are
                // loaded here only when subscription is disabled.
                userState = UserState.USER_STATE_OFFLINE;
                if(!binderManager.isSubscriptionEnabled())
                    binderManager.getContactManager().initGroups(false);
                Log.w("SDKUserRequestDelegate","initUserState time5=" + (System.currentTimeMillis()-t0));
                binderManager.onUserStateChanged(userState);
            } else {
                LOG.debug("last user with invalid id/token");
                currentUser = null;
            }
        } else {
            LOG.debug("last user not exists");
        }
        Log.w("SDKUserRequestDelegate","initUserState time6=" + (System.currentTimeMillis()-t0));
        // NONE here covers both a missing cached user and a rejected one; in either case the
        // websocket manager and event dispatcher are pointed at no user.
        if (userState == UserState.USER_STATE_NONE)
            clearLocalUserData();
        Log.w("SDKUserRequestDelegate","initUserState time7=" + (System.currentTimeMillis()-t0));
    }

    private void updateApiHosts(String zoneLabel) {
        // debugMode leaves both URLs untouched.
        if(ServerConfig.debugMode)      //do nothing when using debugMode server config
            return;
            String serverUrl = ServerConfig.serverUrl;
        String socketUrl = ServerConfig.socketUrl;
        if (StringUtils.isNotEmpty(serverUrl)) {
            String scheme = StringUtils.getScheme(serverUrl);
            String firstLabel = StringUtils.getHostFirstLabel(serverUrl);

            serverUrl = StringUtils.stripScheme(serverUrl);
            // Any empty part returns from the whole method, so a server URL that cannot be split
            // also leaves the socket URL unchanged.
            if (StringUtils.isEmpty(scheme) || StringUtils.isEmpty(firstLabel)
                    || StringUtils.isEmpty(serverUrl))
                return;

            // Cutting firstLabel.length() characters relies on the stripped URL starting with that
            // first label.
            String suffix = serverUrl.substring(firstLabel.length());
            if (StringUtils.isNotEmpty(zoneLabel)) {
                firstLabel = zoneLabel;
            } else {
                firstLabel = StringUtils.getHostFirstLabel(BinderManager.apiUrl);
                if(!StringUtils.isNotEmpty(firstLabel))
                    firstLabel = "www";
            }
            ServerConfig.serverUrl = scheme + firstLabel + suffix;
        }

        if (StringUtils.isNotEmpty(socketUrl)) {
            String scheme = StringUtils.getScheme(socketUrl);
            String firstLabel = StringUtils.getHostFirstLabel(socketUrl);

            socketUrl = StringUtils.stripScheme(socketUrl);
            if (StringUtils.isEmpty(scheme) || StringUtils.isEmpty(firstLabel)
                    || StringUtils.isEmpty(socketUrl))
                return;

            String suffix = socketUrl.substring(firstLabel.length());
            if (StringUtils.isNotEmpty(zoneLabel)) {
                firstLabel = zoneLabel;
            } else {
                firstLabel = StringUtils.getHostFirstLabel(BinderManager.siteUrl);
                if(!StringUtils.isNotEmpty(firstLabel))
                    firstLabel = "wss";
            }
            ServerConfig.socketUrl = scheme + firstLabel + suffix;
        }
        
    }

    /**
     * Empties the websocket manager and points it and the event dispatcher at no user, as done
     * whenever no valid user remains.
     */
    private void clearLocalUserData() {
        binderManager.getWebsocketManager().reset();
        binderManager.getWebsocketManager().loadUser((String) null);
        binderManager.getEventDispatcher().loadUser((String) null);
    }
    
    /**
     * Only ONLINE drops to OFFLINE; in NONE or OFFLINE nothing changes and listeners are not
     * called.
     */
    public void goOffline() {
        if (userState == UserState.USER_STATE_ONLINE) {
            userState = UserState.USER_STATE_OFFLINE;
            binderManager.onUserStateChanged(userState);
        }
    }

    /**
     * Get the request queue of the current user
     *
     * @return the queue of the current user, or null when no user is signed in
     */
    public OfflineRequestQueue getUserInfo() {
        // Looks the queue up by user id without creating one; state NONE gives null without any
        // lookup.
        OfflineRequestQueue queue = null;
        if (userState == UserState.USER_STATE_NONE)
            return queue;
        queue = binderManager.getWebsocketManager().getQueue(getUserId());

        return queue;
    }

    public OfflineRequestQueue getUserInfoFor(OfflineCallback callback) {
        OfflineRequestQueue queue = null;
        if (userState == UserState.USER_STATE_NONE)
            return queue;
        // Unlike getUserInfo, this creates the queue when absent and registers the callback on it;
        // state NONE still gives null.
        queue = binderManager.getWebsocketManager().getOrCreateQueue(getUserId(), callback);

        return queue;
    }

    public void removeUserListener(OfflineCallback callback) {
        // Not guarded by state; with no user the id passed is "".
        binderManager.getWebsocketManager().removeCallback(getUserId(), callback);
    }

    /**
     * Clearing the cached user and reconnecting with no user always happen. The contact clear,
     * the state change and the listener call happen only on a real transition to NONE, so
     * repeated resets notify once.
     */
    private void resetSession() {
        // Only currentUser is cleared here; rosterId, token and serverZoneUrl keep their values
        // until the next connect response or clearCache replaces them.
        currentUser = null;

        // remove last user
        binderManager.getCacheStore().saveLastUser((CachedObject) null);

        // disconnect websocket client, then connect it again with no user, as at start; the close
        // dropped the connection's listeners, so the manager listens again
        binderManager.getWebsocketClient().cleanup();
        binderManager.getWebsocketClient().addListener(binderManager);
        binderManager.getWebsocketClient().connectWithHeaders(
                binderManager.buildHeaders(binderManager.getAppName()), this);
        if (userState != UserState.USER_STATE_NONE) {
            userState = UserState.USER_STATE_NONE;
            binderManager.getContactManager().clearGroups();
            binderManager.getWebsocketManager().reset();
            clearLocalUserData();
            binderManager.onUserStateChanged(userState);
        }
    }

    /**
     * Saves a reduced copy of the current user as the pending logout, with login names, phone,
     * email, device id, preferred zone, revision and tags cleared, for httpLogout to load later,
     * then resets the session; with no user only the reset runs.
     */
    public void saveUserThenReset() {
        if (currentUser != null) {
            // save last user
            UserInfo.Builder builder = UserInfo.newBuilder();
            builder.mergeFrom(currentUser);
            builder.clearLoginNames();
            builder.clearPhone();
            builder.clearEmail();

            builder.clearDeviceId();
            builder.clearPreferredZone();
            builder.clearRevision();
            builder.clearTags();

            CachedObject.Builder accountBuilder = CachedObject.newBuilder();
            accountBuilder.setUser(builder.build());
            binderManager.getCacheStore().savePendingLogout(accountBuilder.build());
        }
        resetSession();
    }

    /**
     * Ignores a null payload or one without a user. A payload whose id matches the previous user
     * only updates that user in the websocket manager; a new user resets the manager, opens the
     * payload there and loads the event dispatcher for it. It then caches a reduced copy as the
     * last user, goes ONLINE, connects for a new user, resubscribes the first subscribed binder,
     * notifies listeners, and restarts the client with new hosts when the preferred zone changed.
     */
    private void onUserLoggedIn(CachedObject user) {
        UserInfo oldUser = null;
        if (user != null && user.hasUser()) {
            oldUser = currentUser;
            currentUser = user.getUser();
            // A previous user without an id counts as different. After initUserState restored user
            // "u1" and a token connect verifies "u1", this is true, so applyBoardUpdate runs and
            // connectWithHeaders is skipped.
            boolean sameUser = oldUser != null && oldUser.hasId()
                    && oldUser.getId().equals(currentUser.getId());
            if (sameUser) {
                // update user info
                binderManager.getWebsocketManager().applyBoardUpdate(user);
            } else {
                // reset last user request
                binderManager.getWebsocketManager().reset();

                // set user info
                binderManager.getWebsocketManager().openBoardObject(user);

                binderManager.getEventDispatcher().loadUser(currentUser.getId());
            }
            OfflineRequestQueue oq = binderManager.getWebsocketManager()
                    .getQueue(currentUser.getId());
            // The queue's user replaces the payload user, so the saved copy and the zone
            // comparison below read the manager's version; the session key is set only when that
            // user exists.
            currentUser = oq.getUser();

            if(currentUser != null)
                BinderManager.setSessionKey(currentUser.getId());
            
            if(!binderManager.isSubscriptionEnabled())
                binderManager.getContactManager().initGroups(true);
            
            // With a known server zone, the saved copy gains a "Server" tag holding it, which
            // getServerZoneUrl reads back once the user is restored; both branches strip login
            // names, phone, email and device id before saving.
            if (serverZoneUrl != null) {
                UserTag.Builder tagBuilder = UserTag.newBuilder();
                tagBuilder.setName("Server");
                tagBuilder.setValue(serverZoneUrl);
                
                // save last user
                CachedObject.Builder userBuilder = CachedObject.newBuilder();
                UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
                userInfoBuilder.mergeFrom(currentUser);
                userInfoBuilder.clearLoginNames();
                userInfoBuilder.clearPhone();
                userInfoBuilder.clearEmail();
                userInfoBuilder.clearDeviceId();
                userInfoBuilder.addTags(tagBuilder.build());
                userBuilder.setUser(userInfoBuilder.build());
                LOG.debug("CROSS DC: onUserLoggedIn - save last user, preferred zone = " + currentUser.getPreferredZone());
                binderManager.getCacheStore().saveLastUser(userBuilder.build());
            } else {
                // save last user
                CachedObject.Builder userBuilder = CachedObject.newBuilder();
                UserInfo.Builder userInfoBuilder = UserInfo.newBuilder();
                userInfoBuilder.mergeFrom(currentUser);
                userInfoBuilder.clearLoginNames();
                userInfoBuilder.clearPhone();
                userInfoBuilder.clearEmail();
                userInfoBuilder.clearDeviceId();
                userBuilder.setUser(userInfoBuilder.build());
                LOG.debug("CROSS DC: onUserLoggedIn - save last user, preferred zone = " + currentUser.getPreferredZone());
                binderManager.getCacheStore().saveLastUser(userBuilder.build());
            }
            LOG.debug("save user id=" + getUserId());

            // set user state online
            userState = UserState.USER_STATE_ONLINE;
            
            // connect websocket client with the new user's cookie; the same user is already on it
            if (!sameUser)
                binderManager.getWebsocketClient().connectWithHeaders(
                        binderManager.buildHeaders(binderManager.getAppName()), this);

            // subscribe the open binder again (a reconnect starts a new connection)
            OfflineRequestQueue queue = binderManager.getContactManager().getFirstSubscribedBoard();
            // Only when a binder was subscribed before.
            if (queue != null)
                binderManager.getContactManager().subscribeBoard(queue.getBoard().getId(), null);

            // notify user state change
            binderManager.onUserStateChanged(userState);

            // update api hosts and reconnect if the preferred zone changed
            String oldPreferredZone;
            // A missing previous user counts as zone "", so a first login with zone "eu" compares
            // "" with "eu", rewrites the hosts and restarts the client.
            if (oldUser == null)
                oldPreferredZone = "";
            else {
                oldPreferredZone = oldUser.getPreferredZone();
                if (oldPreferredZone == null)
                    oldPreferredZone = "";
            }
            String newPreferredZone = currentUser.getPreferredZone();
            if (newPreferredZone == null)
                newPreferredZone = "";
            LOG.debug("CROSS DC: old preferred zone = " + oldPreferredZone + ", new preferred zone=" + newPreferredZone);

            // Equal zones, both empty included, leave hosts and connection as they are; moving
            // from "eu" to "" rewrites the hosts with the apiUrl and siteUrl labels.
            if (oldPreferredZone.equals(newPreferredZone) == false) {
                LOG.debug("CROSS DC: preferred zone has been changed from " + oldPreferredZone + " to "
                        + newPreferredZone);
                updateApiHosts(newPreferredZone);
                binderManager.getWebsocketClient().restart();
            }
        }
    }

    /**
     * The API for user registration
     *
     * @param accountInfo :the user account info
     * @param callback :the callback for the result
     * @param cookie :the user data came along with the API call
     * @return the error code
     */
    public int register(UserInfo accountInfo, ResponseCallback callback, Object cookie) {

        LOG.debug("register, user state=" + userState);

        // Any loaded user, OFFLINE as well as ONLINE, makes register fail with 10101. The caller's
        // callback and cookie travel inside a CallbackHolder as the request cookie, with this
        // class as the response callback, so onResponse updates the session before the caller
        // hears the result.
        if (userState != UserState.USER_STATE_NONE) {
            return 10101;
        }

        CachedObject.Builder builder = CachedObject.newBuilder();
        builder.setUser(accountInfo);
        CallbackHolder cbHolder = new CallbackHolder(callback, cookie);
        return binderManager.getWebsocketClient().sendRequest(RequestType.USER_REQUEST_REGISTER,
                builder.build(), null, null, null, this, cbHolder);
    }

    /**
     * The API for user login
     *
     * @param accountInfo :the user account info
     * @param callback :the callback for the result
     * @param cookie :the user data came along with the API call
     * @return the error code
     */
    public int login(UserInfo accountInfo, ResponseCallback callback, Object cookie) {

        LOG.debug("login, user state=" + userState);

        // Same guard and wrapping as register; a successful answer runs onUserLoggedIn through
        // handleRequestResult.
        if (userState != UserState.USER_STATE_NONE) {
            return 10101;
        }

        CachedObject.Builder builder = CachedObject.newBuilder();
        builder.setUser(accountInfo);
        CallbackHolder cbHolder = new CallbackHolder(callback, cookie);
        return binderManager.getWebsocketClient().sendRequest(RequestType.USER_REQUEST_LOGIN,
                builder.build(), null, null, null, this, cbHolder);
    }
    
    public int loginWithToken(String uid, String token, ResponseCallback callback, Object cookie) {

        LOG.debug("login with uid and token, user state=" + userState);

        // Empty arguments give 400 before the state check, so they return 400 even with a user
        // loaded. The result arrives as a connect response, so the callback waits in
        // pendingCallback instead of travelling with a request.
        if (uid == null || uid.length() == 0 || token == null || token.length() == 0) {
            return 400;
        }

        if (userState != UserState.USER_STATE_NONE) {
            return 10101;
        }

        pendingCallback = new CallbackHolder(callback, cookie);
        return binderManager.getWebsocketClient().connect(uid, token);
    }
    
    public int loginWithAccessToken(String accessToken, ResponseCallback callback, Object cookie) {

        LOG.debug("login with access token, user state=" + userState);

        // Same order of checks as loginWithToken; the access token goes to the client, and the
        // session token later comes from the connect response.
        if (accessToken == null || accessToken.length() == 0) {
            return 400;
        }

        if (userState != UserState.USER_STATE_NONE) {
            return 10101;
        }

        pendingCallback = new CallbackHolder(callback, cookie);
        return binderManager.getWebsocketClient().connectWithToken(accessToken);
    }

    /**
     * The API for user logout
     *
     * @param callback :the callback for the result
     * @param cookie :the user data came along with the API call
     * @return the error code
     */
    public int logout(ResponseCallback callback, Object cookie) {
        LOG.warn("logout, user state=" + userState);
        int ret = 0;
        // NONE returns 10102. OFFLINE runs LogoutOfflineTask on the reactor thread, posting it
        // when called from any other thread, and returns 10000 without calling the callback.
        // ONLINE sends a logout request whose success resets the session in handleRequestResult.
        if (userState == UserState.USER_STATE_NONE) {
            ret = 10102;
        } else if (userState == UserState.USER_STATE_OFFLINE) {
            Reactor reactor = Reactor.getInstance();
            NamedTask cTask = new LogoutOfflineTask(this, "logoutOffline");
            if (!reactor.isReactorThread()) {
                reactor.post(cTask);
            } else {
                cTask.dispatch();
            }
            ret = 10000;
        } else {
            CallbackHolder cbHolder = new CallbackHolder(callback, cookie);
            ret = binderManager.getWebsocketClient().sendRequest(RequestType.USER_REQUEST_LOGOUT,
                    null, null, null, null, this, cbHolder);
        }
        return ret;
    }

    public int logoutOverHttp(ResponseCallback callback, String c_user, String token,
            Object cookie) {
        LOG.debug("logout, user state=" + userState);

        // Either value empty gives 400. Values are URL-encoded, so a c_user of "a b" is sent as
        // "a+b", under serverUrl + "/user/logout". This class receives the HTTP result, whose
        // completion or success clears the pending logout; 10001 is returned whether or not the
        // request went out.
        if (StringUtils.isEmpty(c_user) || StringUtils.isEmpty(token))
            return 400;

        String logoutUrl = ServerConfig.serverUrl + "/user";
        HttpManager httpMgr = new HttpManager();

        try {
            String query = "/logout?" + "c_user=" + URLEncoder.encode(c_user, "utf-8") + "&token="
                    + URLEncoder.encode(token, "utf-8");
            httpMgr.get(logoutUrl + query, null, this, cookie);
        } catch (UnsupportedEncodingException e) {
            LOG.error(e.getMessage());
        }

        return 10001;
    }

    public void handleRequestResult(Response response, OfflineRequest req, Object cookie) {

        // Only successful or invalid-token responses act: success of register or login runs
        // onUserLoggedIn, success of logout runs resetSession, and an invalid token on register or
        // login runs resetSession; req and cookie are not read.
        if (response != null) {
            if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                switch (response.getRequestType()) {
                    case USER_REQUEST_REGISTER:
                    case USER_REQUEST_LOGIN:
                        onUserLoggedIn(response.getUserPayload());
                        break;
                    case USER_REQUEST_LOGOUT:
                        resetSession();
                        break;
                    default:
                        break;
                }
            } else if (response.getStatus() == ResponseCode.RESPONSE_ERROR_INVALID_TOKEN) {
                switch (response.getRequestType()) {
                    case USER_REQUEST_REGISTER:
                    case USER_REQUEST_LOGIN:
                        resetSession();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void handleConnectResponse(Response response) {
        // A null response does nothing and leaves pendingCallback waiting. Otherwise the roster id
        // is taken from every response, and the zone and token only when present, before the
        // status is acted on.
        if (response != null) {
            rosterId = response.getRosterId();
            if (response.hasServerZoneUrl()) {
                serverZoneUrl = response.getServerZoneUrl();
            }
            if(response.hasToken()) {
                token = response.getToken();    //token for the session
            }

            // Only a verified token logs the user in and only an invalid token resets; plain
            // connect success and service-unavailable are just logged.
            switch (response.getStatus()) {
                case RESPONSE_CONNECTION_TOKEN_VERIFIED:
                    LOG.debug("Token verified, roster id=" + rosterId);
                    onUserLoggedIn(response.getUserPayload());
                    break;
                case RESPONSE_ERROR_INVALID_TOKEN:
                    LOG.debug("Invalid token, roster id=" + rosterId);
                    resetSession();
                    break;
                case RESPONSE_CONNECT_SUCCESS:
                    LOG.debug("Connect success, roster id=" + rosterId);
                    break;
                case RESPONSE_ERROR_SERVICE_UNAVAILABLE:
                    LOG.debug("Service unavaliable, roster id=" + rosterId);
                    break;
                default:
                    break;
            }

            // The pending caller hears every status once, with a null request, after the session
            // has been updated; the holder is then dropped.
            if (pendingCallback != null) {
                if (pendingCallback.getCallback() != null)
                    pendingCallback.getCallback().onResponse(response, null, pendingCallback.getUserData());
                pendingCallback = null;
            }
        }
    }

    @Override
    public void onResponse(Response response, OfflineRequest req, Object cookie) {
        CallbackHolder cbHolder = null;
        // Connect responses are matched by request type before the cookie is looked at, so they
        // never reach handleRequestResult.
        if (response != null && response.getRequestType() == RequestType.CLIENT_REQUEST_CONNECT) {
            handleConnectResponse(response);
            return;
        } else if (cookie != null) {
            if (cookie instanceof String) {
                // The marker string sent by enterForeground only clears the pending-sync flag; the
                // response is not otherwise handled.
                if(((String) cookie).equals("DIDENTERFOREGROUND")) {
                    binderManager.setPendingSync(false);
                    return;
                }
            }
            // Any other non-null cookie must be a CallbackHolder, since it is cast without a
            // check. The session is updated before the caller's callback runs; that callback
            // receives the unwrapped user data, and a null response is still passed on to it.
            cbHolder = (CallbackHolder) cookie;
            cookie = cbHolder.getUserData();
            handleRequestResult(response, req, cookie);
            if (cbHolder.getCallback() != null)
                cbHolder.getCallback().onResponse(response, req, cbHolder.getUserData());
        } else {
            handleRequestResult(response, req, cookie);
        }
    }

    /**
     * The API for resend verification email
     * 
     * @param callback :the callback for the result
     * @param cookie :the user data came along with the API call
     * @return the error code
     */
    public int resendVerificationEmail(ResponseCallback callback, String cookie) {
        // Requires ONLINE, else logs and returns 10103; the request carries an empty CachedObject.
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("userState=" + userState);
            return 10103;
        }

        CachedObject.Builder builder = CachedObject.newBuilder();
        CallbackHolder cbHolder = new CallbackHolder(callback, cookie);
        return binderManager.getWebsocketClient().sendRequest(
                RequestType.USER_REQUEST_RESEND_VERIFICATION_EMAIL, builder.build(), null,
                null, null, this, cbHolder);
    }

    /**
     * The API to join a group
     * 
     * @param groupInfo :the group info
     * @param callback :the callback for the result
     * @param cookie :the user data came along with the API call
     * @return the error code
     */
    public int joinGroup(GroupInfo groupInfo, ResponseCallback callback, String cookie) {
        // Requires ONLINE; the group info is carried in the group field of the request object.
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("userState=" + userState);
            return 10103;
        }

        CachedObject.Builder builder = CachedObject.newBuilder();
        builder.setGroup(groupInfo);
        CallbackHolder cbHolder = new CallbackHolder(callback, cookie);
        return binderManager.getWebsocketClient().sendRequest(
                RequestType.GROUP_REQUEST_JOIN, builder.build(), null, null, null, this,
                cbHolder);
    }

    /**
     * The API for update user email
     * 
     * @param accInfo :the user account info
     * @param callback :the callback for the result
     * @param cookie :the user data came along with the API call
     * @return the error code
     */
    public int updateEmail(UserInfo accInfo, ResponseCallback callback, String cookie) {
        // Same ONLINE guard and wrapping; the given user info is carried in the user field.
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("userState=" + userState);
            return 10103;
        }

        CachedObject.Builder builder = CachedObject.newBuilder();
        builder.setUser(accInfo);
        CallbackHolder cbHolder = new CallbackHolder(callback, cookie);
        return binderManager.getWebsocketClient().sendRequest(
                RequestType.USER_REQUEST_UPDATE_EMAIL, builder.build(), null, null,
                null, this, cbHolder);
    }

    /**
     * The API to read out the user capacities
     * 
     * @param accInfo :the user account info
     * @param callback :the callback for the result
     * @param cookie :the user data came along with the API call
     * @return the error code
     */
    public int readCap(UserInfo accInfo, ResponseCallback callback, String cookie) {
        // Same ONLINE guard and wrapping, with the read-capacity request type.
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("userState=" + userState);
            return 10103;
        }

        CachedObject.Builder builder = CachedObject.newBuilder();
        builder.setUser(accInfo);
        CallbackHolder cbHolder = new CallbackHolder(callback, cookie);
        return binderManager.getWebsocketClient().sendRequest(RequestType.USER_REQUEST_READ_CAP,
                builder.build(), null, null, null, this, cbHolder);
    }

    @Override
    public void onProgress(HttpManager http, Object data, String url, long total, long loaded) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrazo.binder.http.HttpCallback#onRedirect(com.belrazo.binder.http.HttpManager,
     * java.lang.Object, java.lang.String, org.apache.http.HttpResponse)
     */
    @Override
    public void onRedirect(HttpManager http, Object data, String url, HttpResponse response) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belrazo.binder.http.HttpCallback#onFailure(com.belrazo.binder.http
     * .HttpManager, java.lang.Object, java.lang.String, int)
     */
    @Override
    public void onFailure(HttpManager http, Object data, String url, int statusCode) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belrazo.binder.http.HttpCallback#onComplete(com.belrazo.binder.http
     * .HttpManager, java.lang.Object, java.lang.String, int)
     */
    @Override
    public void onComplete(HttpManager http, Object data, String url, int statusCode) {
        // Both completion and success clear the pending logout; a failure leaves it saved, so a
        // later httpLogout sends it again.
        binderManager.getCacheStore().clearPendingLogout();
    }

    @Override
    public void onSuccess(HttpManager http, Object data, String url, int statusCode, String content,
            byte[] body) {
        binderManager.getCacheStore().clearPendingLogout();
    }

    public void httpLogout() {
        // The user of a log-out made while offline; does nothing if there is none.
        CachedObject lastUser = binderManager.getCacheStore().loadPendingLogout();
        if (lastUser != null && lastUser.hasUser()) {
            UserInfo user = lastUser.getUser();
            // This class receives the HTTP result; the "HttpLogout" cookie is not read by any of
            // its HTTP callbacks.
            logoutOverHttp(this, user.getId(), getLoginName(user), "HttpLogout");
        }
    }

    public String getDeviceId() {
        String ret = null;
        if(currentUser != null) {
            ret = currentUser.getDeviceId();
        }
        return ret;
    }
    
    /**
     * Drops the values cached from the current user, so they are read again from the user as
     * it now stands; the server zone is the one such value.
     */
    public void clearCache() {
        serverZoneUrl = null;
    }

    /**
     * The current user's unique id; null when no user is loaded.
     */
    public String getUniqueId() {
        String ret = null;
        if(currentUser != null) {
            ret = currentUser.getUniqueId();
        }
        return ret;
    }

    /**
     * Schedules the next queued request of the current user's offline queue, as after a
     * reconnect; nothing happens when no user is loaded or no queue exists.
     */
    public void retryPendingRequests() {
        OfflineRequestQueue queue = getUserInfo();
        if (queue != null) {
            binderManager.getWebsocketManager().scheduleNextRequest(queue);
        }
    }

    /**
     * No state check here; the marker string used as cookie makes onResponse clear the
     * pending-sync flag instead of unwrapping a CallbackHolder.
     */
    public int enterForeground() {
        CachedObject.Builder builder = CachedObject.newBuilder();
        return binderManager.getWebsocketClient().sendRequest(
                RequestType.USER_REQUEST_ENTER_FOREGROUND,
                builder.build(), null, null, null, this,
                "DIDENTERFOREGROUND");
    }
    
    public int deleteContact(UserInfo accInfo, ResponseCallback callback, Object cookie) {
        // Same ONLINE guard and CallbackHolder wrapping as the other account requests, sending the
        // given user info with the delete-contact request type.
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("userState=" + userState);
            return 10103;
        }

        CachedObject.Builder builder = CachedObject.newBuilder();
        builder.setUser(accInfo);
        CallbackHolder cbHolder = new CallbackHolder(callback, cookie);
        return binderManager.getWebsocketClient().sendRequest(
                RequestType.USER_REQUEST_DELETE_CONTACT, builder.build(), null, null,
                null, this, cbHolder);
    }

    public int removeFavorite(UserInfo accInfo, ResponseCallback callback, Object cookie) {
        // Same as deleteContact, with the remove-favorite request type.
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("userState=" + userState);
            return 10103;
        }

        CachedObject.Builder builder = CachedObject.newBuilder();
        builder.setUser(accInfo);
        CallbackHolder cbHolder = new CallbackHolder(callback, cookie);
        return binderManager.getWebsocketClient().sendRequest(
                RequestType.USER_REQUEST_REMOVE_FAVORITE, builder.build(), null, null,
                null, this, cbHolder);
    }
    
    public int removeMentionMe(UserInfo accInfo, ResponseCallback callback, Object cookie) {
        // Same as deleteContact, with the USER_REQUEST_REMOVE_MENTIONME request type.
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("userState=" + userState);
            return 10103;
        }

        CachedObject.Builder builder = CachedObject.newBuilder();
        builder.setUser(accInfo);
        CallbackHolder cbHolder = new CallbackHolder(callback, cookie);
        return binderManager.getWebsocketClient().sendRequest(
                RequestType.USER_REQUEST_REMOVE_MENTIONME, builder.build(), null, null,
                null, this, cbHolder);
    }    
}
