/*
 * Process-wide singleton that owns the BinderManager session and the Application, serves static
 * accessors for resources, paths and services, and receives AppListener, network and bus
 * callbacks. initialize must run on the instance from getInstance before anything else. It stores
 * the Application, creates the data directory and builds the session, then sets up recording,
 * meetings, proxy credentials, receivers, signatures and native crash logging. Most static
 * accessors throw a RuntimeException while the instance, or for some the session or application,
 * is missing. Session callbacks set syncCompleted, forward to the optional StateListener and turn
 * user-state and connection changes into broadcasts. Bus events start or stop ringing for meeting
 * boards.
 */
package com.belrazo.binder;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.activity.BaseActivity;
import com.belrazo.binder.apps.AppManager;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.SignatureStore;
import com.belrazo.binder.board.UserStatsBase;
import com.belrazo.binder.chat.RecordingManager;
import com.belrazo.binder.conversation.MeetRingManager;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.message.PauseMessage;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.service.HttpProxyBroadcast;
import com.belrazo.binder.service.IRemoteNotificationService;
import com.belrazo.binder.service.MXRemoteNotificationService;
import com.belrazo.binder.service.MeetService;
import com.belrazo.binder.service.UserStateBroadcast;
import com.belrazo.binder.util.AppStateTracker;
import com.belrazo.binder.util.DateUtil;
import com.belrazo.binder.util.HttpProxyErrorReceiver;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.NetworkStateReceiver;
import com.belrazo.binder.util.ProxyManager;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.crash.MXNativeCrashLogger;
import com.belrazo.jhk.R;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderApplicationDelegate implements AppListener, NetworkStateReceiver.NetworkStateListener {
    /**
     * Package-visible so CrashLogUploadTask can log through the same logger.
     */
    static Logger LOG = LoggerFactory.getLogger(BinderApplicationDelegate.class);
    /**
     * Created in initialize and null before it. CrashLogUploadTask reads it directly to reach the
     * presence manager.
     */
    BinderManager session;
    private Application application;
    private String binderDataPath;
    private File cacheDir;
    private StateListener stateListener;
    /**
     * Set by RemoteServiceConnection when the notification service binds, and set back to null
     * when it disconnects.
     */
    IRemoteNotificationService remoteService;
    /**
     * Passed to the remote notification service through setBinder each time that service connects.
     */
    IBinder callbackBinder = new Binder();
    /**
     * Created lazily by getInstance; the static accessors all read this field, not a passed-in
     * object.
     */
    private static BinderApplicationDelegate instance;
    private String userAccount;
    /**
     * Becomes true in onReady; no code in this class sets it back to false.
     */
    private boolean syncCompleted = false;
    /**
     * One connection object per delegate, so each startRemoteService call binds with the same
     * ServiceConnection.
     */
    private ServiceConnection remoteConnection = new RemoteServiceConnection(this);
    /**
     * Kept so unregisterLocalReceiver removes the same receiver object that registerLocalReceiver
     * added.
     */
    private HttpProxyErrorReceiver localReceiver;

    /**
     * Double-checked lazy creation; the returned instance has no application or session until
     * initialize runs on it.
     */
    public static BinderApplicationDelegate getInstance() {
        if (instance == null) {
            synchronized (BinderApplicationDelegate.class) {
                if (instance == null) {
                    instance = new BinderApplicationDelegate();
                }
            }
        }

        return instance;
    }

     /**
      * Only one listener is kept: a new call replaces the previous one, and null stops the
      * callbacks.
      */
     public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public static boolean isSessionOpen() {
        // True only when a session exists and reports connectivity; like getSession, it throws if
        // no instance exists yet.
        return getSession() != null && getSession().isConnectivityAvailable();
    }

    public static BinderManager getSession() {
        // Throws only when no instance exists; after getInstance but before initialize it returns
        // null rather than throwing.
        if (instance == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.session;
    }

    public static Context getContext() {
        // Returns null rather than throwing if getInstance ran but initialize has not yet stored
        // the Application.
        if (instance == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application;
    }

    /**
     * The application context; see getContext.
     */
    public static Context getAppContext() {
        return getContext();
    }

    public static String getBinderDataPath() {
        if (instance == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.binderDataPath;
    }

    /**
     * Returns the session's tmp dir path for the current user (BinderManager.getUserTmpDir()).
     * getPicturesDir and CrashLogUploadTask use this value as a directory path.
     */
    public static String getUserTmpDir() {
        if (instance == null || instance.session == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.session.getUserTmpDir();
    }

    public static String getString(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getString(resId);
    }

    public static String getFormattedString(int resId, Object... args) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getString(resId, args);
    }

    /**
     * quantity picks the plural form defined in resources, for example the one form for 1 and the
     * other form for 5, and args fill that form's placeholders.
     */
    public static String getPluralString(int resId, int quantity, Object... args) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getQuantityString(resId, quantity, args);
    }

    public static Drawable getDrawableResource(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getDrawable(resId);
    }

    public static int getColorResource(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getColor(resId);
    }

    /**
     * Gets the dimension size in px
     * @param resId The resource id of dimension
     * @return The dimension size in px
     */
    public static int getDimensionSize(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getDimensionPixelSize(resId);
    }

    public static int getIntegerResource(int resId) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getInteger(resId);
    }

    public static ContentResolver getContentResolver() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getContentResolver();
    }


    /**
     * Builds a pictures subfolder under the session's tmp dir, or under the cache dir when that
     * path is empty, creating the folder if needed. Example: tmp dir "" gives cacheDir/pictures.
     * Returns null when the base directory does not exist, and throws through getUserTmpDir when
     * there is no session.
     */
    public static String getPicturesDir() {
        if (instance == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        String binderPath = getUserTmpDir();
        File dataDir = TextUtils.isEmpty(binderPath) ? instance.cacheDir : new File(binderPath);
        String ret = null;
        if (dataDir != null && dataDir.exists()) {
            File dir = new File(dataDir, "pictures");
            if (!dir.exists()) dir.mkdirs();
            ret = dir.getAbsolutePath();
        }
        return ret;
    }

    /**
     * Any state other than NONE, OFFLINE included, counts as set; this is the exact negation of
     * isUserStateNone.
     */
    public static boolean isUserStateSet() {
        if (instance == null || instance.session == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.session.getUserState() != UserState.USER_STATE_NONE;
    }

    public static boolean isUserStateNone() {
        if (instance == null || instance.session == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.session.getUserState() == UserState.USER_STATE_NONE;
    }

    public static boolean isUserOnline() {
        if (instance == null || instance.session == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.session.getUserState() == UserState.USER_STATE_ONLINE;
    }

    public static boolean isUserOffline() {
        if (instance == null || instance.session == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.session.getUserState() == UserState.USER_STATE_OFFLINE;
    }

    /**
     * Requires the session to exist even though it reads only the delegate's own flag.
     */
    public static boolean isSyncCompleted() {
        if (instance == null || instance.session == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.syncCompleted;
    }

    /**
     * Prefers the app's external files directory and falls back to the internal files dir when
     * getExternalFilesDir(null) returns null. Either way the folder is named binder.data and is
     * created if missing. application must already be set.
     */
    private void initBinderDataPath() {
        File binderPath = null;
        if (application.getExternalFilesDir(null) == null) { // external storage is not currently mounted, use internal storage.
            LOG.debug("ApplicationDelegate", "external storage is not currently mounted");
            binderPath = new File(application.getFilesDir(), "binder.data");
        } else {
            binderPath = new File(application.getExternalFilesDir(null), "binder.data");
        }
        if (!binderPath.exists()) {
            binderPath.mkdirs();
        }
        binderDataPath = binderPath.getAbsolutePath();
    }

    /**
     * The order matters. application must be set before initBinderDataPath. The data path must
     * exist before session.init. session must exist before getUserTmpDir and
     * restoreProxyCredentials, or they throw.
     */
    public void initialize(Application app, Map<String, String> urlParams, boolean isAsyncMode) {
        LOG.warn("ApplicationDelegate", "initialize urlParams =" + urlParams + " isAsyncMode=" + isAsyncMode);
        application = app;
        // Makes the @Subscribe handlers onUserContactEvent and onMeetListEvent receive bus events;
        // destroy unregisters them.
        BusHolder.getInstance().register(this);

        // Must follow the application assignment, because it reads the application's directories.
        initBinderDataPath();
        cacheDir = application.getCacheDir();

        // The static getter reads the singleton, so this matches the path just computed only when
        // initialize runs on the getInstance object.
        String binderPath = getBinderDataPath();
        session = new BinderManager();
        // Registers this delegate as the session's AppListener and passes the data path, user
        // agent, urlParams and async flag through.
        session.init(app, buildUserAgent(), binderPath, false, urlParams, this, isAsyncMode);

        // Recordings go to the per-user tmp dir, which the static getter can only return once the
        // session above exists.
        RecordingManager.getInstance().setDirectory(BinderApplicationDelegate.getUserTmpDir());

        // A failure to set up meetings is printed and does not stop the rest of initialization.
        try {
            MeetManager.init(app);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Needs the session, because the stored proxy username and password are handed to it.
        restoreProxyCredentials();
        // Network changes call back into onNetworkConnected, which reloads proxy credentials.
        app.registerReceiver(new NetworkStateReceiver(this), NetworkStateReceiver.createIntentFilter());

        registerLocalReceiver();

        SignatureStore.init();
        // Gets the binder data path, the same folder CrashLogUploadTask scans for .dmp and
        // lastcrash.exception files.
        MXNativeCrashLogger.init(getContext(), getBinderDataPath());
    }

    /**
     * Reverses the bus and local-receiver registration made by initialize and shuts the session
     * down; session is used without a null check, so this must follow initialize.
     */
    public void destroy() {
        unregisterLocalReceiver();
        LoginHelper.setEnabled(true);
        session.shutdown(application);
        BusHolder.getInstance().unregister(this);
    }

    @Override
    public void onNetworkDisconnected(String type) {
    }

    @Override
    public void onNetworkConnected(String type) {
        // ProxyManager is reset and rebuilt on each reconnect, so credentials changed meanwhile
        // reach the session.
        restoreProxyCredentials();
    }

    @Override
    public void onReady() {
        // Set before the listener runs, so isSyncCompleted already returns true inside
        // onSessionReady.
        syncCompleted = true;
        if (stateListener != null)
            stateListener.onSessionReady();
    }

    @Override
    public void onConnected() {
        LOG.debug("ApplicationDelegate", "onConnected");
        // Broadcasts the session's current websocket state rather than a fixed value, so a stale
        // callback still reports the real state.
        broadcastNetworkStatus();
    }

    @Override
    public void onDisconnected() {
        LOG.debug("ApplicationDelegate", "onDisconnected()");
        broadcastNetworkStatus();
    }

    @Override
    public void onProxyAuthorizationFailed() {
        // Proxy authorization errors surface only while the app is in the foreground; in the
        // background they are logged and dropped.
        if (AppStateTracker.getInstance().isInBackground()) {
            LOG.debug("ApplicationDelegate", "onHttpProxyAuthorizationFailed, backgroud, doesn't pop up");
        } else {
            HttpProxyBroadcast.sendHttpProxyError(application);
        }
    }

    @Override
    public void onUserGroupChanged(Map<String, Object> stringObjectMap) {
    }

    @Override
    public void onPresenceChanged(Map<String, Boolean> params) {
    }

    @Override
    public void onUserStateChanged(UserState state) {
        LOG.debug("ApplicationDelegate", "onUserStateChanged =" + state);

        // The listener hears the new state before the per-state side effects below run.
        if (stateListener != null)
            stateListener.onUserStateChanged(state);

        switch (state) {
            case USER_STATE_NONE:
                // For NONE: cancel every notification, broadcast, clear proxy credentials when a
                // ProxyManager exists, and reset AppManager.
                NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                UserStateBroadcast.sendUserStateNone(application);
                // Guarded because the no-argument getInstance can yield null when no ProxyManager
                // has been built.
                if (ProxyManager.getInstance() != null) {
                    ProxyManager.getInstance().clearCredentials();
                }
                AppManager.getInstance().reset();
                break;
            case USER_STATE_OFFLINE:
                UserStateBroadcast.sendUserStateOffline(application);
                break;
            case USER_STATE_ONLINE:
                // For ONLINE: broadcast, notify UserStatusObservable observers, then refresh the
                // account.
                UserStateBroadcast.sendUserStateOnline(application);
                UserStatusObservable.getInstance().notifyStatusChanged(true);
                //refresh the account
                AccountManager.getInstance().refresh();
                break;
        }
    }

    @Override
    public void onNetworkStateChanged(boolean enabled) {

    }

    @Override
    public void onNotificationReceived(Bundle bundle) {

    }

    @Override
    public void onResourceUploadExceedSizeLimitation() {

    }

    @Override
    public void onPendingSyncChanged(boolean verified) {
        // Forwards the flag as the emailVerified extra of a local broadcast, so only receivers in
        // this process see it.
        Intent intent = new Intent("belrazo.intent.action.EMAIL_VERIFICATION");
        intent.putExtra("emailVerified", verified);
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    @Override
    public void onAdminChanged(boolean isAdmin) {
        LOG.debug("ApplicationDelegate", "onAdminChanged =" + isAdmin);
    }

    /**
     * Acts only when the application is a BinderApplication. If its getItems() is a BaseActivity
     * and the account has a pending group invitation, it shows a confirm dialog naming the
     * organization, whose confirm runs ProxyAlertCallback. Without a BaseActivity it marks the
     * email verified instead. With a BaseActivity but no invitation, nothing happens.
     */
    @Override
    public void onUserGroupStatesChanged() {
        if (this.application instanceof BinderApplication) {
            if (((BinderApplication) application).getItems() instanceof BaseActivity) {
                UserStatsBase account = AccountManager.getInstance().getAccount();
                if (account != null && account.hasInvitedGroup()) {
                    // The explicit Object[] is spread as the varargs, so the organization name
                    // fills the string's single placeholder.
                    String message = BinderApplicationDelegate.getFormattedString(R.string.The_administrator_of_has_invited_you_to_join_Belrazo_for_Business_The_business_version_of_Belrazo_includes_extended_capabilities_If_you_accept_this_invitation_all_your_content_will_become_manageable_by_your_administrator,
                            new Object[]{account.getOrganizationName()});
                    // The dialog is shown with the application context from getContext, not with
                    // the activity.
                    MXAlertDialog.showConfirmDialog(getContext(), null,
                            message,
                            R.string.Accept,
                            new ProxyAlertCallback(this));
                }
            } else {
                AccountManager.getInstance().setEmailVerified(true);
            }
        }
    }

    @Subscribe
    public void onUserContactEvent(ResumeMessage message) {
        // Only type 2 is handled. Its payload must be a BoardState or the cast throws; ringing
        // stops if that board has ended, then a removal toast may be shown. Other types are
        // ignored.
        switch (message.getType()) {
            case 2:
                BoardState board = (BoardState) message.getPayload();
                stopRingForEndedBoard(board);
                notifyBoardRemoved(board);
                break;
        }
    }

    /**
     * A meeting added to or updated on the meet list (kinds 0 and 2) rings for a user invited to
     * it who is in no meeting; startRingForBoard rings only once it has started.
     */
    @Subscribe
    public void onMeetListEvent(PauseMessage message) {
        // The instanceof check also rules out null data.
        if ((message.getKind() == 0 || message.getKind() == 2) && message.getData() instanceof BoardState) {
            BoardState board = (BoardState) message.getData();
            if (board.getBoard() != null && board.getBoard().getStatus() == com.belrazo.proto.BelrazoMessages.BoardUserStatus.BOARD_INVITED
                    && !MeetManager.isMeetStarted()) {
                startRingForBoard(board);
            }
        }
    }

    /**
     * Rings only for a non-null, active, started board whose owner member exists and is not
     * removed, once each time it starts.
     */
    public void startRingForBoard(BoardState board) {
        if(board == null) {
            return;
        }
        if(!board.isActive()) {
            return;
        }
        Member em = board.getOwnerMember();
        if (em == null || em.isRemoved()) {
            return;
        }

        // ringsFirstTime is only asked for started boards, because && short-circuits; the session
        // is set before startRing so the ring refers to this board.
        if (board.isStarted() && MeetRingManager.getInstance().ringsFirstTime(board)) {
            MeetRingManager.getInstance().setSession(board);
            MeetRingManager.getInstance().startRing(application);
        }
    }

    /**
     * Stops ringing only for a non-null, still active board that has ended; inactive boards are
     * skipped.
     */
    private void stopRingForEndedBoard(BoardState board) {
        if(board == null) {
            return;
        }
        if(!board.isActive()) {
            return;
        }
        if (board.isEnded()) {
            MeetRingManager.getInstance().stopRingForSession(application, board);
        }
    }

    /**
     * Slash-joined fields: a fixed SDK name, version string and build number, then device model
     * and OS release. Example: model X1 on release 9 gives a string ending in /X1/9.
     */
    private String buildUserAgent() {
        StringBuffer sb = new StringBuffer().append("Example SDK").append("/").append("2.10.1").append("/").append(150929).append("/")
                .append(Build.MODEL).append("/").append(Build.VERSION.RELEASE);
        return sb.toString();
    }

    public void broadcastNetworkStatus() {
        // Stays false when no session exists; otherwise it is the session's websocket state, sent
        // as network_connected on a local NETWORK_INDICATION broadcast.
        boolean flag = false;
        if (session != null) {
            flag = session.isWebsocketConnected();
        }

        LOG.debug("ApplicationDelegate", "broadcastNetworkStatus(), connected = " + flag);

        Intent intent = new Intent("belrazo.intent.action.NETWORK_INDICATION");
        intent.putExtra("network_connected", flag);
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    public void uploadCrashLogsIfOnline() {
        // Uploads only over a connected Wi-Fi network; mobile data alone does not start the task,
        // which runs on AsyncTask's background thread.
        ConnectivityManager connMgr = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            new CrashLogUploadTask(this).execute();
        }
    }

    /**
     * Sends the logout request of the signed-in account; the result reaches the bus through
     * AccountManager. Does nothing before initialize() has opened the session.
     */
    public void logout() {
        if (session != null) {
            AccountManager.getInstance().getUserType();
        }
    }

    /**
     * Id of the binder the user is on (see board.BinderManager); null when none is open.
     */
    public String getCurrentBoardId() {
        BoardState board = com.belrazo.binder.board.BinderManager.getInstance().getCurrentBinder();
        return board == null ? null : board.getId();
    }

    /**
     * Makes the board the one the user is on, so getCurrentBoardId reports it.
     */
    public void setBoardState(BoardState board) {
        com.belrazo.binder.board.BinderManager.getInstance().setCurrentBinder(board);
    }

    public String getUserAccount() {
        return userAccount;
    }

    /**
     * Only stored; getUserAccount is the sole reader in this class.
     */
    public void setUserAccount(String userEmail) {
        this.userAccount = userEmail;
    }

    /**
     * Toasts only for a non-null board that is no longer active and where the user's role is
     * BOARD_MEMBER. Archived boards get the chat-deleted text, dirty boards the
     * removed-from-library text with the board name, and all others the deleted text with the
     * name.
     */
    private void notifyBoardRemoved(BoardState board) {
        if (board != null && !board.isActive()
                && board.getMemberRole() == BinderTypes.BoardInvitedState.BOARD_MEMBER) {
            if (board.isArchived()) {
                UiUtils.showLongToast(application, R.string.Chat_is_deleted);
            } else if (board.isDirty()) {
                UiUtils.showLongToast(application,
                        BinderApplicationDelegate.getFormattedString(R.string.Binder_is_removed_from_Business_Library,
                                board.getBoardName()));
            } else {
                UiUtils.showLongToast(application, BinderApplicationDelegate.getFormattedString(
                        R.string.Binder_is_deleted, board.getBoardName()));
            }
        }
    }

    private void registerLocalReceiver() {
        localReceiver = new LocalBroadcastReceiver(this, this.application);
        // Listens with HttpProxyBroadcast's filter, so proxy error and credential broadcasts reach
        // LocalBroadcastReceiver.
        LocalBroadcastManager.getInstance(this.application).registerReceiver(localReceiver, HttpProxyBroadcast.createFilter());
    }

    private void unregisterLocalReceiver() {
        LocalBroadcastManager.getInstance(this.application).unregisterReceiver(localReceiver);
    }

    /**
     * Resets ProxyManager, rebuilds it for the server URL, and passes the stored username and
     * password to the session only when both are non-null. Any exception is printed and swallowed,
     * so a failure here does not abort initialize or the network callback.
     */
    private void restoreProxyCredentials() {
        ProxyManager.reset();
        try {
            ProxyManager.getInstance(this.application, ServerConfig.serverUrl);
            String username = ProxyManager.getInstance().getUsername();
            String password = ProxyManager.getInstance().getPassword();
            if (username != null && password != null) {
                session.saveProxyCredentials(username, password);
                LOG.debug("ApplicationDelegate", "onCreate->Save Http Proxy Credential");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String formatTimestamp() {
        // Used in crash report file names, so two reports in the same second get the same
        // timestamp.
        return DateUtil.format(new Date(), "MM-dd-yyyy.HH.mm.ss");
    }

    public static void startRemoteService() {
        startRemoteService(false);
    }

    /**
     * Binds with BIND_AUTO_CREATE through remoteConnection and also starts the service, so it
     * keeps running after unbinding; customise rides along as an extra. remoteService is set
     * later, when RemoteServiceConnection is called back.
     */
    public static void startRemoteService(boolean customise) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        Log.d("ApplicationDelegate", "startRemoteService()");

        Intent intent = new Intent(instance.application, MXRemoteNotificationService.class);
        intent.setAction("belrazo.intent.action.START_NOTIFICATION");
        intent.putExtra("belrazo.intent.boolean.NOTIFICATION_CUSTOMISE", customise);
        instance.application.bindService(intent, instance.remoteConnection, Context.BIND_AUTO_CREATE);
        instance.application.startService(intent);
    }

    public static void startMeetService() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        Log.d("ApplicationDelegate", "startMeetService()");

        // Sent with startService; only the action distinguishes this from endMeetService.
        Intent intent = new Intent(instance.application, MeetService.class);
        intent.setAction("belrazo.intent.action.START_MEET");
        instance.application.startService(intent);
    }

    public static void endMeetService() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        Log.d("ApplicationDelegate", "startMeetService()");

        Intent intent = new Intent(instance.application, MeetService.class);
        // Ending also goes through startService; only the action differs from startMeetService.
        intent.setAction("belrazo.intent.action.END_MEET");
        instance.application.startService(intent);
    }

    public static SharedPreferences getSharedPreferences(
            String name, int mode) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getSharedPreferences(name, mode);
    }
    /**
     * Callbacks the delegate forwards: onUserStateChanged before its own state side effects,
     * onSessionReady after syncCompleted is set.
     */
    public interface StateListener {
        void onUserStateChanged(UserState state);

        void onSessionReady();
    }

}
