/*
 * Runs one client session: init builds managers that each hold this instance, then either connects
 * at once or posts AsyncInitTask to the Reactor, whose PostInitRunnable finishes the connect on
 * the main thread. The websocket client reports back through the ConnectionListener methods, and
 * the second-timer hub drives tick for periodic cleanup and board syncing. A scheduled
 * ProxyCheckTimer re-reads the system proxy and restarts the socket when it changes. Several
 * methods dereference fields that only init sets, so they need init to have run first.
 */
package com.belrazo.binder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.board.AbstractDataStore;
import com.belrazo.binder.board.AbstractDownloadManager;
import com.belrazo.binder.board.AuthService;
import com.belrazo.binder.board.AuthServiceBase;
import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BinderCache;
import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.board.BinderPage;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardListController;
import com.belrazo.binder.board.BoardManager;
import com.belrazo.binder.board.DefaultDownloadManager;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.board.MeetSession;
import com.belrazo.binder.board.UserProfileUpdater;
import com.belrazo.binder.board.UserStatsBase;
import com.belrazo.binder.offline.ObjectCacheManager;
import com.belrazo.binder.http.HttpManager;
import com.belrazo.binder.network.ConnectivityChecker;
import com.belrazo.binder.reactor.ClientConfig;
import com.belrazo.binder.reactor.ConnectionListener;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.reactor.ScheduledTask;
import com.belrazo.binder.reactor.XeBinderClient;
import com.belrazo.binder.request.BinderResourceMgr;
import com.belrazo.binder.storage.LocalFileStore;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.timer.SecondTimerHub;
import com.belrazo.binder.util.timer.Tickable;
import com.belrazo.proto.BelrazoMessages.PushNotification;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderManager implements ConnectionListener, Tickable {
    private static final Logger LOG = LoggerFactory.getLogger(BinderManager.class);
    /**
     * Package-private, like websocketClient and sessionListener, so AsyncInitTask and
     * PostInitRunnable can reach them.
     */
    UserSessionManager userSession = null;
    private BoardRequestSender2 feedManager = null;
    private BoardSubscriptionManager contactManager = null;
    private RequestHelper presenceManager = null;
    private BinderStateCache heartbeatManager = null;
    private LocalFileStore cacheStore = null;
    private BinderResourceMgr eventDispatcher = null;
    private ObjectCacheManager websocketManager = null;
    /**
     * Stays null until initSync or AsyncInitTask creates it; in async mode that happens after init
     * returns, which is why the callbacks check it.
     */
    XeBinderClient websocketClient = null;
    /**
     * Created in init; before that addListener and removeListener do nothing.
     */
    private SecondTimerHub connectivityRegistry = null;
    ConnectivityChecker connectivityChecker = null;
    AppListener sessionListener = null;
    private String appName = null;
    private boolean subscriptionEnabled = false;
    private long lastSequence = 0L;
    public static String apiUrl;
    public static String siteUrl;
    private boolean websocketConnected = false;
    /**
     * Values are millisecond timestamps compared against the purge cutoff; ConcurrentHashMap
     * iterators tolerate concurrent changes, so the purge can remove entries while the map is in
     * use.
     */
    private Map<String, Long> notificationCache = new ConcurrentHashMap<>();
    /**
     * Counts ticks toward the notification purge; see tick.
     */
    private int heartbeatCounter = 0;
    /**
     * Whether a proxy was in effect after the last updateProxySettings or saveProxyCredentials;
     * each new detection is compared with it to decide on a websocket restart.
     */
    private boolean proxyActive = false;
    /**
     * Set by getStatusCode; onConnected then calls enterForeground once the socket is up.
     */
    private boolean pendingSync = false;
    /**
     * ProxyCheckTimer built in the constructor, scheduled by connectBoard and unscheduled by
     * shutdown.
     */
    private ScheduledTask websocketTimer;
    private int tickCounter = 0;
    /**
     * Query suffix of the last connectBoard, reused by buildBoardUrl; null until then.
     */
    private String boardSiteSuffix;
    static String sessionKey;

    public BinderManager() {
        // Only the timer is built here; it stays idle until connectBoard schedules it.
        this.websocketTimer = new ProxyCheckTimer(this, "WebSocketSecondTimer", 1000L, 0);
        this.tickCounter = 0;
        this.boardSiteSuffix = null;
    }

    /**
     * Each of these factory methods builds a new object bound to this manager on every call; none
     * caches its result.
     */
    public AuthServiceBase getRequestFactory() {
        return new AuthService(this);
    }

    public GroupDataSource getBoardFactory() {
        return new BoardListController(this);
    }

    public UserStatsBase getFeedFactory() {
        return new UserProfileUpdater(this);
    }

    public AbstractDataStore getFileFactory() {
        return new BoardManager(this);
    }

    public BinderSession getTaskFactory() {
        return new BinderCache(this);
    }

    public BasePage getGroupFactory() {
        return new BinderPage(this);
    }

    public BinderController getMessageFactory() {
        return new MeetSession(this);
    }

    public AbstractDownloadManager getDataFactory() {
        return new DefaultDownloadManager(this);
    }

    /**
     * A new binder model (BinderSession) of this session; see getTaskFactory.
     */
    public BinderSession newBinderSession() {
        return getTaskFactory();
    }

    /**
     * Despite its getter name, this too returns a new BinderCache each call, so callers needing
     * one session must keep the result.
     */
    public BinderSession getBinderSession() {
        return getTaskFactory();
    }

    /**
     * A new binder list data source; see getBoardFactory.
     */
    public GroupDataSource getGroupDataSource() {
        return getBoardFactory();
    }

    /**
     * A new model of the signed-in user's account; see getFeedFactory.
     */
    public UserStatsBase getUserStats() {
        return getFeedFactory();
    }

    /**
     * A new store of the user's binders, contacts and teams; see getFileFactory.
     */
    public AbstractDataStore getUserAccount() {
        return getFileFactory();
    }

    /**
     * A new login and registration service; see getRequestFactory.
     */
    public AuthServiceBase getAuthService() {
        return getRequestFactory();
    }

    /**
     * A new download manager; see getDataFactory.
     */
    public AbstractDownloadManager getDownloadManager() {
        return getDataFactory();
    }

    /**
     * A new meet controller; see getMessageFactory.
     */
    public BinderController getBinderController() {
        return getMessageFactory();
    }

    /**
     * The parameter named dataFolder is stored as appName and later becomes the User-Agent base;
     * customParam is the folder handed to LocalFileStore.
     */
    public void init(Context context, String dataFolder, String customParam, boolean isSubscriptionEnabled, Map<String, String> queryParams, AppListener appListener, boolean async) {
        LOG.info("appName=" + dataFolder + ", dataFolder=" + customParam + " isAsyncMode=" + async);
        long start = System.currentTimeMillis();
        this.appName = dataFolder;
        this.subscriptionEnabled = isSubscriptionEnabled;
        if (appListener != null) {
            // Wrapped only when given, so sessionListener stays null otherwise and each callback
            // checks it.
            this.sessionListener = new UiThreadListener(appListener);
        }

        this.lastSequence = 0L;
        // The hub gets this listener before the managers below exist, so tick null-checks
        // each of them.
        this.connectivityRegistry = new SecondTimerHub();
        this.connectivityRegistry.addListener(this);
        this.connectivityChecker = new ConnectivityChecker(this);
        this.connectivityChecker.register(context);
        // All managers must exist before either init path runs, because both call
        // userSession.initUserState and connectBoard reads userSession for its headers.
        this.cacheStore = new LocalFileStore(customParam);
        this.eventDispatcher = new BinderResourceMgr(this);
        this.websocketManager = new ObjectCacheManager(this);
        this.userSession = new UserSessionManager(this);
        this.feedManager = new BoardRequestSender2(this);
        this.contactManager = new BoardSubscriptionManager(this);
        this.presenceManager = new RequestHelper(this);
        this.heartbeatManager = new BinderStateCache(this);
        // In async mode init returns before the websocket client exists and the connect happens
        // later, so the timing logged below covers only the synchronous part.
        if (async) {
            this.startAsyncInit(context, dataFolder, queryParams);
        } else {
            this.initSync(context, dataFolder, queryParams);
        }

        Log.w("BinderSDK", String.format("init func took time(ms)=%d in %s mode", new Object[]{Long.valueOf(System.currentTimeMillis() - start), async ? "ASYNC" : "SYNC"}));
    }

    private void startAsyncInit(Context context, String appName, Map<String, String> queryParams) {
        AsyncInitTask initTask = new AsyncInitTask(this, "ReadUserState", context, appName, queryParams);
        Reactor.getInstance().post(initTask, true);
    }

    /**
     * Does inline, on the caller's thread, what AsyncInitTask and PostInitRunnable split: the
     * client must exist and the user state be loaded before connectBoard, and onReady comes last.
     */
    private void initSync(Context context, String appName, Map<String, String> queryParams) {
        System.currentTimeMillis();
        this.websocketClient = new XeBinderClient(this);
        this.websocketClient.addListener(this);
        this.userSession.initUserState();
        this.connectBoard(context, appName, queryParams);
        if (this.sessionListener != null) {
            this.sessionListener.onReady();
        }
    }

    /**
     * Keys whose value is null go in as bare names, the others as key=value. The params array and
     * "&" are passed to the library join. An empty result yields an empty suffix with no flag. With no params
     * the suffix is just the flag, e.g. "pnoff".
     */
    final void connectBoard(Context context, String appName, Map<String, String> queryParams) {
        String siteUrl = ServerConfig.socketUrl + "/board?";
        String querySuffix;
        if (queryParams != null && !queryParams.isEmpty()) {
            String[] params = new String[queryParams.size()];
            int i = 0;

            // Map iteration order sets the parameter order: {a=1, b=null} iterated a first gives
            // "a=1&b", to which "&pnoff" or "&suboff" is then added.
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                if (entry.getValue() == null) {
                    params[i] = entry.getKey();
                } else {
                    params[i] = String.format("%s=%s", new Object[]{entry.getKey(), entry.getValue()});
                }
                i++;
            }

            String queryString = org.apache.commons.lang3.StringUtils.join(params, "&");
            if (!TextUtils.isEmpty(queryString)) {
                querySuffix = this.appendNotificationFlags(queryString, true);
            } else {
                querySuffix = "";
            }
        } else {
            querySuffix = this.appendNotificationFlags("", false);
        }

        // Kept so buildBoardUrl can rebuild the same query later.
        this.boardSiteSuffix = querySuffix;
        String fullUrl = siteUrl + querySuffix;
        LOG.info("site url: " + fullUrl);
        HashMap<String, String> requestHeaders = this.buildHeaders(appName);
        new ProxyRefreshTimer(this, "WebSocketSecondTimer", 0L, 1);
        // Connects with the Cookie and User-Agent headers just built, then schedules the proxy
        // check on the Reactor.
        this.websocketClient.connectWithHeaders(requestHeaders, this.userSession);
        Reactor.getInstance().schedule(this.websocketTimer);
        Reactor.getInstance().setContext(context);
    }

    public boolean isSubscriptionEnabled() {
        return this.subscriptionEnabled;
    }

    /**
     * hasQuery decides whether a "&" separator goes first; subscriptionEnabled picks "suboff" over
     * "pnoff". Example: "a=1" with subscription on gives "a=1&suboff".
     */
    private String appendNotificationFlags(String target, boolean hasQuery) {
        return hasQuery ? (this.subscriptionEnabled ? target + "&suboff" : target + "&pnoff") : (this.subscriptionEnabled ? target + "suboff" : target + "pnoff");
    }

    /**
     * Example: cookie "c=1", subscription on, zone "z", user id "u7" and appName "App" give Cookie
     * "c=1;AWSELB=z" and User-Agent "App/u7". With no cookie and no zone no Cookie header is sent
     * and the User-Agent is appName alone.
     */
    protected HashMap<String, String> buildHeaders(String appName) {
        HashMap<String, String> headers = new HashMap<>();
        String cookieValue = this.userSession.buildCookieHeader();
        if (this.subscriptionEnabled) {
            String awsElb = this.userSession.getServerZoneUrl();
            if (!StringUtils.isEmpty(awsElb)) {
                if (StringUtils.isEmpty(cookieValue)) {
                    cookieValue = "AWSELB=" + awsElb;
                } else {
                    cookieValue = cookieValue + ";AWSELB=" + awsElb;
                }
            }
        }

        if (!StringUtils.isEmpty(cookieValue)) {
            headers.put("Cookie", cookieValue);
            appName = appName + "/" + this.userSession.getUserId();
        }

        headers.put("User-Agent", appName);
        LOG.debug("user-agent: " + appName);
        // Locale.toString gives forms like "en_US", with an underscore.
        headers.put("Accept-Language", Locale.getDefault().toString());
        return headers;
    }

    /**
     * Needs init first, as connectivityRegistry and connectivityChecker are used without null
     * checks. The websocket teardown is queued as ShutdownTask on the Reactor, while HttpManager
     * and the connectivity receiver are shut down at once.
     */
    public void shutdown(Context context) {
        Reactor.getInstance().unschedule(this.websocketTimer);
        this.connectivityRegistry.removeListener(this);
        this.connectivityRegistry.stop();
        if (this.websocketManager != null) {
            this.websocketManager.close();
        }

        ShutdownTask shutdownTask = new ShutdownTask(this, "ShutdownWebsocket", 0L, 1);
        Reactor.getInstance().schedule(shutdownTask);
        HttpManager.shutdown();
        this.connectivityChecker.unregister(context);
    }

    /**
     * Needs init, since websocketManager is dereferenced without a check.
     */
    public void resume() {
        this.websocketManager.saveAll();
    }

    @Override
    public void tick() {
        if (this.eventDispatcher != null) {
            this.eventDispatcher.periodicCleanup();
        }

        if (this.websocketManager != null) {
            this.websocketManager.tick();
        }

        // Incremented before the test, so the purge runs on every 301st tick.
        ++this.heartbeatCounter;
        if (this.heartbeatCounter > 300) {
            this.purgeOldNotifications();
            this.heartbeatCounter = 0;
        }

        // Tested before the increment, so the first sync comes on the 62nd tick and later ones
        // every 61 ticks.
        if (this.tickCounter > 60) {
            this.tickCounter = 0;
            if (this.heartbeatManager != null) {
                this.heartbeatManager.syncBoardFlags();
            }
        }

        ++this.tickCounter;
        // Runs on every tick, unlike the throttled sync above.
        if (this.heartbeatManager != null) {
            this.heartbeatManager.flushPendingBoards();
        }

    }

    // Picks up the system HTTP proxy and, when asked to, restarts the websocket if the proxy appeared, vanished or moved
    synchronized void updateProxySettings(boolean onHttpThread) {
        // The method is synchronized, so callers update proxyActive and ClientConfig one at a
        // time.
        boolean proxyFound = false;
        boolean hostChanged = false;

        try {
            // Only the first HTTP proxy with a socket address is used; a URISyntaxException leaves
            // proxyFound false, which disables the proxy below.
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(ServerConfig.serverUrl));

            for (int i = 0; proxies != null && i < proxies.size(); ++i) {
                Proxy proxy = proxies.get(i);
                if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                    InetSocketAddress addr = (InetSocketAddress) proxy.address();
                    // A null host or non-positive port in ClientConfig means nothing was known, so
                    // the first proxy seen never counts as a change. Example: stored p1:8080 and
                    // found p2:8080 set hostChanged.
                    if ((ClientConfig.host == null || addr.getHostName().equals(ClientConfig.host)) && (ClientConfig.port <= 0 || addr.getPort() == ClientConfig.port)) {
                        hostChanged = false;
                    } else {
                        hostChanged = true;
                    }

                    ClientConfig.setServer(addr.getHostName(), addr.getPort());
                    proxyFound = true;
                    break;
                }
            }
        } catch (URISyntaxException ex) {
            LOG.error(ex.getMessage(), ex);
        }

        // Applied whatever onHttpThread is, so a call with false also updates ClientConfig and
        // proxyActive; a later call with true then restarts only on a host change.
        ClientConfig.setEnabled(proxyFound);

        // The two branches exclude each other because hostChanged is only set when a proxy was
        // found, so one pass restarts the websocket at most once.
        if (onHttpThread) {
            if (!proxyFound && this.proxyActive) {
                ClientConfig.setEnabled(false);
                HttpManager.disableProxy();
                if (this.websocketClient != null) {
                    this.websocketClient.restart();
                }
            }

            if (proxyFound && !this.proxyActive || hostChanged) {
                ClientConfig.setEnabled(true);
                HttpManager.enableProxy();
                if (this.websocketClient != null) {
                    this.websocketClient.restart();
                }
            }
        }

        this.proxyActive = proxyFound;
    }

    public UserState getUserState() {
        return this.getUserSession().getUserState();
    }

    public void onUserStateChanged(UserState state) {
        LOG.info("user state change, state=" + state);
        if (this.sessionListener != null) {
            this.sessionListener.onUserStateChanged(state);
        }

    }

    public boolean isNetworkConnected() {
        return isConnectivityAvailable();
    }

    public boolean isConnected() {
        return isConnectivityAvailable();
    }

    /**
     * Returns false, with an error log, before init registers the checker.
     */
    public boolean isConnectivityAvailable() {
        boolean result = false;
        if (this.connectivityChecker != null) {
            result = this.connectivityChecker.isAvailable();
        } else {
            LOG.error("no connectivity registered");
        }

        return result;
    }

    /**
     * eventDispatcher exists once init runs, but the websocket client may still be null while
     * AsyncInitTask is pending.
     */
    public void onNetworkStateChanged(boolean connected) {
        LOG.warn("network state change, reachable=" + connected);
        if (this.eventDispatcher != null) {
            this.eventDispatcher.setEnabled(connected);
        }

        if (this.websocketClient != null) {
            this.websocketClient.setDebugMode(connected);
        }

        if (this.sessionListener != null) {
            this.sessionListener.onNetworkStateChanged(connected);
        }

    }

    @Override
    public void onConnected() {
        LOG.info("websocket connected");
        this.websocketConnected = true;
        if (this.sessionListener != null) {
            this.sessionListener.onConnected();
        }
        if (this.userSession != null) {
            this.userSession.httpLogout();
        }
        // If getStatusCode asked for foreground entry while disconnected, pendingSync makes it
        // happen here once the socket is up.
        if (this.pendingSync) {
            this.getUserSession().enterForeground();
        }
    }

    @Override
    public void onDisconnected() {
        LOG.info("websocket disconnected");
        this.websocketConnected = false;
        this.userSession.goOffline();
        if (this.sessionListener != null) {
            this.sessionListener.onDisconnected();
        }

    }

    @Override
    public void onProxyAuthorizationFailed() {
        LOG.error("http proxy authorization failed");
        if (this.sessionListener != null) {
            this.sessionListener.onProxyAuthorizationFailed();
        }

    }

    public void setProxyCredentials(String username, String password) {
        saveProxyCredentials(username, password);
    }

    public void saveProxyCredentials(String username, String password) {
        Log.d("BinderSDK", "saveHttpProxyCredential userName=" + username);
        // When no proxy host is known yet, a detection pass without restart fills ClientConfig
        // first.
        if (StringUtils.isEmpty(ClientConfig.host)) {
            updateProxySettings(false);
        }

        // Forced true, so the next ProxyCheckTimer pass restarts again only if the proxy vanished
        // or its host changed.
        this.proxyActive = true;
        ClientConfig.setCredentials(username, password);
        HttpManager.enableProxy();
        Log.d("BinderSDK", "saveHttpProxyCredential m_websocket=" + this.websocketClient);
        if (this.websocketClient != null) {
            this.websocketClient.restart();
        }

    }

    public boolean isWebsocketConnected() {
        return this.websocketConnected;
    }

    public UserSessionManager getUserSession() {
        return this.userSession;
    }

    public BoardRequestSender2 getFeedManager() {
        return this.feedManager;
    }

    public BoardSubscriptionManager getContactManager() {
        return this.contactManager;
    }

    public RequestHelper getPresenceManager() {
        return this.presenceManager;
    }

    public BinderStateCache getHeartbeatManager() {
        return this.heartbeatManager;
    }

    public LocalFileStore getCacheStore() {
        return this.cacheStore;
    }

    public BinderResourceMgr getEventDispatcher() {
        return this.eventDispatcher;
    }

    public ObjectCacheManager getWebsocketManager() {
        return this.websocketManager;
    }

    public XeBinderClient getWebsocketClient() {
        return this.websocketClient;
    }

    public ConnectivityChecker getConnectivityChecker() {
        return this.connectivityChecker;
    }

    public String getAppName() {
        return this.appName;
    }

    public void onGroupStatusChanged() {
        LOG.info("group status changed");
        if (this.sessionListener != null) {
            this.sessionListener.onUserGroupStatesChanged();
        }

    }

    public void onPresenceChanged(Map<String, Boolean> boolMap) {
        LOG.info("presence status changed");
        if (this.sessionListener != null) {
            this.sessionListener.onPresenceChanged(boolMap);
        }

    }

    public void onNotificationReceived(PushNotification notification) {
        // Each field goes in only when present, so receivers must expect missing keys; badge
        // becomes a string while page_sequence and feed_sequence stay longs.
        if (this.subscriptionEnabled && this.sessionListener != null) {
            Bundle bundle = new Bundle();
            if (notification.hasSequence()) {
                bundle.putString("sequence", notification.getSequence());
            }

            if (notification.hasBody()) {
                bundle.putString("body", notification.getBody());
            }

            if (notification.hasActionLocKey()) {
                bundle.putString("action_loc_key", notification.getActionLocKey());
            }

            if (notification.hasLocKey()) {
                bundle.putString("loc_key", notification.getLocKey());
            }

            if (notification.hasArg1()) {
                bundle.putString("arg1", notification.getArg1());
            }

            if (notification.hasArg2()) {
                bundle.putString("arg2", notification.getArg2());
            }

            if (notification.hasArg3()) {
                bundle.putString("arg3", notification.getArg3());
            }

            if (notification.hasArg4()) {
                bundle.putString("arg4", notification.getArg4());
            }

            if (notification.hasBadge()) {
                bundle.putString("badge", String.valueOf(notification.getBadge()));
            }

            if (notification.hasSound()) {
                bundle.putString("sound", notification.getSound());
            }

            if (notification.hasSessionKey()) {
                bundle.putString("session_key", notification.getSessionKey());
            }

            if (notification.hasBoardId()) {
                bundle.putString("board_id", notification.getBoardId());
            }

            if (notification.hasPageSequence()) {
                bundle.putLong("page_sequence", notification.getPageSequence());
            }

            if (notification.hasFeedSequence()) {
                bundle.putLong("feed_sequence", notification.getFeedSequence());
            }

            if (notification.hasUserId()) {
                bundle.putString("user_id", notification.getUserId());
            }

            if (notification.hasBelrazo()) {
                bundle.putString("belrazo", notification.getBelrazo());
            }

            if (notification.hasId()) {
                bundle.putString("id", notification.getId());
            }

            this.sessionListener.onNotificationReceived(bundle);
        }
    }

    // Drops cached notifications older than 30 minutes
    private void purgeOldNotifications() {
        // Example: at now = 10,000,000 ms the cutoff is 8,200,000, so an entry stamped 8,000,000
        // is removed.
        long cutoff = System.currentTimeMillis() - 1800000L;

        Iterator<Map.Entry<String, Long>> iterator = this.notificationCache.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().longValue() < cutoff) {
                iterator.remove();
            }
        }

        LOG.warn("cached notifications=" + this.notificationCache.size());
    }

    /**
     * Example: suffix "a=1&pnoff" and token "t" give socketUrl +
     * "/board?a=1&pnoff&access_token=t". With no suffix, before connectBoard or when the joined
     * params were empty, the token opens the query with "?"; an empty token adds nothing.
     */
    public String buildBoardUrl(String token) {
        String siteUrl = "";
        if (StringUtils.isNotEmpty(this.boardSiteSuffix)) {
            siteUrl = siteUrl + ServerConfig.socketUrl + "/board?" + this.boardSiteSuffix;
            if (StringUtils.isNotEmpty(token)) {
                siteUrl = siteUrl + "&access_token=" + token;
            }
        } else {
            siteUrl = siteUrl + ServerConfig.socketUrl + "/board";
            if (StringUtils.isNotEmpty(token)) {
                siteUrl = siteUrl + "?access_token=" + token;
            }
        }

        return siteUrl;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    static void setSessionKey(String sessionKey) {
        BinderManager.sessionKey = sessionKey;
    }

    public long getSequenceNumber() {
        return this.lastSequence;
    }

    /**
     * Returns the cache store's tmp dir path (getTmpDir) for the current user id, or null before init.
     */
    public String getUserTmpDir() {
        String tmpDir = null;
        if (this.cacheStore != null && this.userSession != null) {
            tmpDir = this.cacheStore.getTmpDir(this.userSession.getUserId());
        }

        return tmpDir;
    }

    /**
     * One line of this session's state for diagnostic logs: user state, network, websocket and the
     * last sequence number. It reads state only; nothing is sent.
     */
    public String getDebugInfo() {
        return "userState=" + (this.userSession != null ? this.getUserState() : null)
                + ", networkConnected=" + this.isNetworkConnected()
                + ", websocketConnected=" + this.isWebsocketConnected()
                + ", sequence=" + this.lastSequence;
    }

    public boolean isOnlineOrConnected() {
        // Needs init, as getUserState dereferences userSession unchecked; USER_STATE_OFFLINE
        // counts too, so any state but NONE makes this true.
        return this.getUserState() != UserState.USER_STATE_NONE || this.isWebsocketConnected();
    }

    public boolean isOnline() {
        // Either an online user state or an open websocket is enough.
        return this.getUserState() == UserState.USER_STATE_ONLINE || this.isWebsocketConnected();
    }

    public int getStatusCode() {
        // pendingSync is set on every call; when disconnected, foreground entry waits for
        // onConnected and 10001 is returned, which ErrorCodes.isFailure treats as in progress
        // rather than failure.
        setPendingSync(true);
        return this.isWebsocketConnected() ? this.getUserSession().enterForeground() : 10001;
    }

    void setPendingSync(boolean pendingSync) {
        this.pendingSync = pendingSync;
    }

    public void addListener(Tickable listener) {
        // Ignored before init creates the hub.
        if (this.connectivityRegistry != null) {
            this.connectivityRegistry.addListener(listener);
        }

    }

    public void removeListener(Tickable listener) {
        if (this.connectivityRegistry != null) {
            this.connectivityRegistry.removeListener(listener);
        }

    }

    static {
        // Copied once when the class loads, so later changes to ServerConfig do not reach these
        // fields; connectBoard reads ServerConfig.socketUrl directly.
        apiUrl = ServerConfig.serverUrl;
        siteUrl = ServerConfig.socketUrl;
        sessionKey = null;
    }
}
