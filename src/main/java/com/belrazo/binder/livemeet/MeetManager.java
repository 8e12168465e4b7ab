/*
 * Keeps at most one live meet per process: a singleton created by init owns the LiveMeetPresenter,
 * and static entry points route start, join and end requests to it. Each public start or join
 * entry point first refuses while a session is in progress, optionally showing an alert.
 * prepareMeet then registers this object on MeetEventBus and builds a presenter on the top
 * activity. The presenter's events come back through the @Subscribe handlers, which call the
 * stored listeners or open LiveMeetActivity, and a session-ended event runs tearDownMeet to
 * destroy the presenter and unregister. The floating indicator and the fullscreen meet screen swap
 * through switchToFloatingView and switchToFullScreen.
 */
package com.belrazo.binder.livemeet;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.ActivityLifecycleTracker;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.LiveSessionCallback;
import com.belrazo.binder.board.LiveSessionParams;
import com.belrazo.binder.landingpage.BelrazoSplashActivity;
import com.belrazo.binder.intent.NotificationHelper;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetManager {
    static Logger logger = LoggerFactory.getLogger(MeetManager.class);
	/**
	 * The meet screen class; isMeetActivity counts instances of it, and of the splash activity, as
	 * meet activities.
	 */
	static Class<? extends Activity> activityClass = LiveMeetActivity.class;
    /**
     * Set once by init; most static helpers treat a null instance as "no meet" and return false or
     * null.
     */
    protected static MeetManager instance;
    /**
     * Non-null from prepareMeet until tearDownMeet or a failed join clears it; isInSession also
     * needs the presenter to report that it is initialised.
     */
    protected LiveMeetPresenter meetModel;

    /**
     * Created lazily by switchToFloatingView and dropped by hideFloatView, so null means no
     * indicator exists.
     */
    protected MXMeetIndicatorFloatView floatView;
    /**
     * Stored by startMeet and startScheduleMeet; when null, onMeetStarted opens LiveMeetActivity
     * instead of calling it.
     */
    protected MeetEventListener meetListener;
    /**
     * Stored by joinMeetWithOptions; when null, onMeetJoined opens LiveMeetActivity itself.
     */
    protected JoinListener joinListener;
    /**
     * Stored by endMeetWithListener and called from tearDownMeet; nothing here resets it after the
     * call.
     */
    protected EndListener endListener;
    /**
     * Called last in tearDownMeet, after the float view is hidden.
     */
    protected ReleaseListener releaseListener;
    // Passed to the float view when it is created.
    protected boolean forFirstTime;
    // panel id
    protected int panelId;
    // Whether the floating view is currently shown instead of the full screen meet.
    protected boolean floating = false;
    /**
     * Supplies the top activity for every screen launch, and each new presenter also receives it
     * through the LiveSessionCallback cast in createMeetModel, so the object must implement both
     * types.
     */
    protected ActivityLifecycleTracker sessionCallback;
    /**
     * Builds the lifecycle tracker from this manager and the application when the singleton is
     * created, before any meet starts.
     */
    protected MeetManager(Application application) {
        sessionCallback = new ActivityStateListener(this,application);
    }

    /**
     * A null app throws before anything is set; later calls keep the first instance, even when
     * they pass a different Application.
     */
    public static void init(Application app) throws Exception {
        if (app == null) {
            throw new Exception("Invalid Parameter: app");
        }
        if (instance == null) {
            instance = new MeetManager(app);
        }
    }



    /**
     * Forwards the text to the current presenter's log; it is dropped when no presenter exists.
     */
    public static void logMeet(final String format) {
        if(instance != null && instance.meetModel != null) {
            instance.meetModel.logMessage(format);
        }
    }

    public static MeetManager getInstance() {
        return instance;
    }

    public static LiveMeetPresenter getMeetModel() {
        return instance == null ? null : instance.meetModel;
    }


    /**
     * An empty or null URL never matches; otherwise it compares against the presenter's meet URL.
     */
    public static boolean isCurrentMeet(String meetUrl) {
        if(TextUtils.isEmpty(meetUrl)) {
            return false;
        }

        if (instance != null && instance.meetModel != null) {
            return TextUtils.equals(instance.meetModel.getMeetUrl(), meetUrl);
        }
        return false;
    }

    public static boolean isLive() {
        if (instance != null && instance.meetModel != null) {
            return instance.meetModel.isLiveModelPresenting();
        }
        return false;
    }

    public static boolean isPaused() {
        if (instance != null && instance.meetModel != null) {
            return instance.meetModel.isPresenter();
        }
        return false;
    }

    public static BoardEntry getCurrentAttendee() {
        if (instance != null && instance.meetModel != null) {
            return instance.meetModel.getMyRoster();
        }
        return null;
    }

    /**
     * Re-invites the given attendee, by email if present, otherwise by name.
     */
    public static void reinviteAttendee(BoardEntry roster) {
        if (roster != null) {
            String email = roster.getBoardAlias();
            logMeet("reinviteAttendee(), email = " + email);
            // Both lists stay null unless filled, so the presenter gets null rather than an empty
            // list for the kind that is not used.
            List<String> emailList = null, nameList = null;

            // The alias counts as the email; the board name is sent only when the alias is empty.
            // Example: alias "a@x" gives emailList [a@x] and nameList null, while an empty alias
            // and empty name pass two nulls.
            if(TextUtils.isEmpty(email)) {
                String name = roster.getBoardName();
                if(!TextUtils.isEmpty(name)) {
                    if(nameList == null) {
                        nameList = new ArrayList<>();
                    }
                    nameList.add(name);
                }
            } else {
                if(emailList == null) {
                    emailList = new ArrayList<>();
                }
                emailList.add(email);
            }
            // Going through getMeetModel skips the call when there is no singleton or presenter.
            LiveMeetPresenter model = MeetManager.getMeetModel();
            if (model != null) {
                model.reinviteAttendee(emailList, nameList);
            }
        }
    }

    /**
     * Null before init; otherwise the activity the lifecycle tracker reports as topmost.
     */
    public static Activity getTopActivity() {
        return instance != null && instance.sessionCallback != null ? instance.sessionCallback.getTopActivity() : null;
    }
    /**
     * Starts a new Live Meet Session with the given topic, attendees and listener.
     */
    public static boolean startCall(String meetName, List<String> emails, List<String> names, List<String> ids, String channel, MeetEventListener meetListener) {
        boolean result = false;
        // isMeetInProgress(true) shows the Meet_In_Progress alert and blocks a second concurrent
        // meet.
        if (isMeetInProgress(true)) {
            return false;
        }
        logMeet("startCall(), topic = " + meetName);
        result = instance.startMeet(meetName, emails, names, ids, channel, meetListener);
        return result;
    }

    /**
     * Starts a scheduled live meeting session, or joins it if it has already started.
     */
    public static boolean startScheduledCall(BoardState boardState, MeetEventListener meetListener) {
        // Refuses when a meet is running, when there is no board state, or when the board state is
        // inactive. A started schedule is joined; an unstarted one is created and started here.
        if(isMeetInProgress(true) || boardState == null ||
                !boardState.isActive()) {
            return false;
        }
        logMeet("startScheduledCall(), started? " + boardState.isStarted());
        boolean result = false;
        if(boardState.isStarted()) {
            // Without a listener, a successful join falls back to opening LiveMeetActivity in
            // onMeetJoined.
            if (meetListener == null) {
                result = joinScheduledCall(boardState, (JoinListener) null);
            } else {
                result = joinScheduledCall(boardState, new MeetJoinListener(meetListener));
            }
        } else {
            if (isMeetInProgress(true)) {
                return false;
            }
            if(instance != null) {
                result = MeetManager.getInstance().startScheduleMeet(boardState, meetListener);
            }
        }
        return result;
    }

    /**
     * Builds the presenter, then asks it to create and start a session titled with the board name
     * and flagged as scheduled for this board state, with audio auto-join on and recording off.
     */
    protected boolean startScheduleMeet(BoardState boardState, MeetEventListener meetEventListener) {
        this.logMeet("startScheduleMeet()");
        prepareMeet();
        // Stored before startLiveSession so onMeetStarted can find it when the started event
        // arrives.
        meetListener = meetEventListener;

        LiveSessionParams params = new LiveSessionParams();
        params.topic = boardState.getBoardName();
        params.create = true;
        params.starting = true;
        params.skipAutoJoinAudio = false;
        params.recording = false;
        params.scheduled = true;
        params.scheduledSession = boardState;
        return meetModel.startLiveSession(params);
    }

    /**
     * Fails when a meet is in progress or the board state is missing or inactive. If the board's
     * current session title equals the held presenter's meet URL, it only returns to fullscreen.
     * Otherwise it joins by that title, and an empty title returns false.
     */
    public static boolean joinScheduledMeet(BoardState boardState, JoinListener joinListener) {
        boolean result = false;
        if(isMeetInProgress(true) || boardState == null || !boardState.isActive()) {
            return result;
        }
        // The fullscreen branch needs a presenter to exist, yet the isMeetInProgress check above
        // has already excluded one that counts as in session.
        if(boardState.isStarted() && instance != null && instance.meetModel != null &&
            instance.meetModel.getMeetUrl().equals(boardState.getCurrentSessionTitle())) {
            logMeet("joinCall(), switch to fullscreen");
            instance.switchToFullScreen();
            result = true;
        } else if(!TextUtils.isEmpty(boardState.getCurrentSessionTitle())) {
            result = joinCall(boardState.getCurrentSessionTitle(), joinListener);
        }
        return result;
    }

    /**
     * Returns false without a singleton; otherwise it repeats the in-progress check and defers to
     * joinScheduledMeet.
     */
    public static boolean joinScheduledCall(BoardState boardState, JoinListener joinListener) {
        boolean result = false;
        if (instance != null) {
            logMeet("joinScheduledCall(), meet started? " + isMeetStarted());
            if (isMeetInProgress(true)) {
                return false;
            }
            result = joinScheduledMeet(boardState, joinListener);
        }
        return result;
    }

    /**
     * With no singleton there is nothing to end, so it reports success; otherwise
     * endMeetWithListener decides, returning false when no presenter exists.
     */
    public static boolean endMeet(EndListener endListener) {
        boolean result = false;

        if(instance == null) {
            return true;
        }
        result = instance.endMeetWithListener(endListener);
        return result;
    }

    /**
     * Joins a Live Meet Session with the given meetId.
     */
    public static boolean joinCall(String meetId, JoinListener joinListener) {
        boolean result = false;
        if (isMeetInProgress(true)) {
            return false;
        }
        logMeet("joinCall(), meetId = " + meetId);
        result = instance.joinMeet(meetId, joinListener);
        return result;
    }

    /**
     * With notifyUser set, the alert appears only when a session is found; isMeetStarted passes
     * false to ask silently.
     */
    public static boolean isMeetInProgress(boolean notifyUser) {
        boolean result = false;
        if (instance == null) {
            result = false;
        } else {
            result = instance.isInSession();
            if (result && notifyUser) {
                MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(),
                        BinderApplicationDelegate.getString(R.string.Meet_In_Progress),
                        null);
            }
        }
        return result;
    }

    public static boolean isMeetActivity(Activity activity) {
        return BelrazoSplashActivity.class.isInstance(activity) || activityClass.isInstance(activity);
    }
    public static boolean isMeetStarted() {
        return isMeetInProgress(false);
    }

    /**
     * A presenter that exists but still reports not-initialised does not count as in session.
     */
    final boolean isInSession() {
        return meetModel != null && !meetModel.isNotInit();
    }


    protected void registerBus() {
        MeetEventBus.registerEvents(this);
    }

    protected void unregisterBus() {
        MeetEventBus.unregisterEvents(this);
    }

    /**
     * Registers on the bus, then replaces meetModel with a new presenter bound to the current top
     * activity.
     */
    protected void prepareMeet() {
        this.logMeet("initializeMeet()");
        this.registerBus();
        createMeetModel(sessionCallback.getTopActivity());
    }

    /**
     * The presenter's listeners are cleared before destroy, and meetModel is nulled before
     * endListener runs, so inside onEnd both isLive and isMeetStarted already return false.
     */
    protected void tearDownMeet() {
        this.logMeet("uninitializeMeet()");
        this.unregisterBus();
        floating = false;
        meetModel.setShareListener(null);
        meetModel.setLifecycleCallback(null);
        meetModel.destroy();
        meetModel = null;
        if (endListener != null) {
            endListener.onEnd();
        }

        hideFloatView();

        if (releaseListener != null) {
            releaseListener.onRelease();
        }
    }

    /**
     * The lifecycle tracker becomes the presenter's lifecycle callback through the cast.
     */
    protected void createMeetModel(Activity activity) {
        this.logMeet("createMeetModel(), topActivity = " + activity);
        this.meetModel = new LiveMeetPresenter(activity);
        this.meetModel.setLifecycleCallback((LiveSessionCallback)sessionCallback);
        // The presenter's events reach this manager and the meet screens on MeetEventBus.
        this.meetModel.setDelegate(new MeetBusDelegate());
    }

    /**
     * Starts a new Live Meet Session with the given topic, attendees (users and emails) and listener.
     */
    protected boolean startMeet(String meetName, List<String> emails, List<String> names, List<String> ids, String channel, MeetEventListener meetEventListener) {
        // Offline, it shows the connectivity alert and returns false without creating a presenter.
        // Online, it builds one, passes ids, emails and names as participant lists with the first
        // list argument null, and starts a new session.
        boolean result = false;
        if (!BinderApplicationDelegate.isUserOnline()) {
            this.logMeet("startMeet(), it is offline");
            MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(),
                    BinderApplicationDelegate.getString(R.string.Network_connectivity_is_required_to_complete_the_task),
                    null);
        } else {
            this.logMeet("startMeet(), topic = " + meetName);
            prepareMeet();
            meetListener = meetEventListener;
            meetModel.setParticipantLists(null, ids, emails, names);

            LiveSessionParams params = new LiveSessionParams();
            params.topic = meetName;
            params.create = true;
            params.starting = true;
            params.skipAutoJoinAudio = false;
            params.recording = false;
            // The channel string is sent as the session password.
            params.password = channel;
            result = meetModel.startLiveSession(params);
        }
        return result;
    }

    /**
     * Ends the current meet session; the listener is informed when the meet is torn down.
     */
    protected boolean endMeetWithListener(EndListener listener) {
        if (meetModel == null) {
            return false;
        }
        logMeet("endMeet()");
        endListener = listener;
        // Ending needs a current top activity, whose decor view goes to the presenter; teardown
        // happens later, when the session-ended event reaches onSessionEnded.
        meetModel.endOrLeaveLiveSession(sessionCallback.getTopActivity().getWindow().getDecorView());
        return true;
    }

    /**
     * Joins an existing session with the given meetId.
     */
    private boolean joinMeet(String meetId, JoinListener joinListener) {
        // Joins by session number without creating or starting a session; offline, it only alerts
        // and returns false.
        boolean result = false;
        if (!BinderApplicationDelegate.isUserOnline()) {
            this.logMeet("joinMeet(), it is offline");
            MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(),
                    BinderApplicationDelegate.getString(R.string.Network_connectivity_is_required_to_complete_the_task),
                    null);
        } else {
            LiveSessionParams params = new LiveSessionParams();
            params.starting = false;
            params.sessionNumber = meetId;
            params.create = false;
            params.skipAutoJoinAudio = false;
            result = joinMeetWithOptions(params, joinListener);
        }
        return result;
    }

    /**
     * Joins a meet session with the given options.
     */
    private boolean joinMeetWithOptions(LiveSessionParams params, JoinListener listener) {
        // The listener is stored before prepareMeet and the join so onMeetJoined can find it.
        boolean result = false;
        joinListener = listener;
        prepareMeet();

        try {
            meetModel.joinLiveSession(params);
            result = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            unregisterBus();
            meetModel.setShareListener(null);
            meetModel.setLifecycleCallback(null);
            meetModel.destroy();
            meetModel = null;
            if(listener != null) {
                listener.onJoinFailed();
            }
            result = false;
        }
        return result;
    }

    /**
     * Handles the meet-joined event.
     */
    private void onMeetJoined() {
        // Hands the joined meet's URL and live model to the join listener, or opens the meet
        // screen on the top activity when there is none.
        this.logMeet("onMeetJoined()");
        if(this.joinListener != null) {
            joinListener.onJoined(meetModel.getMeetUrl(), meetModel.getLiveModel());
        } else {
            LiveMeetActivity.joinLiveMeet(sessionCallback.getTopActivity());
        }
    }

    /**
     * Handles the meet-started event.
     */
    private void onMeetStarted() {
        // Ignores the event once the presenter is gone.
        this.logMeet("onMeetStarted()");
        if(meetModel != null) {
            if(meetListener != null) {
                meetListener.onMeetEventWithData(meetModel.getMeetUrl(), meetModel.getLiveModel());
            } else {
                LiveMeetActivity.startLiveMeet(sessionCallback.getTopActivity());
            }
        }
    }

    /**
     * Handles the session-ended event and tears down the meet.
     */
    protected void onSessionEnded() {
        // Both event types 262 and 257 arrive here; the meet service is stopped before the
        // presenter is torn down.
        this.logMeet("onSessionEnded()");
        BinderApplicationDelegate.endMeetService();
        this.tearDownMeet();
    }

    /**
     * Only logs; it is protected, so subclasses can override it.
     */
    protected void onAutoStartDesktopShare() {
        this.logMeet("onAutoStartDesktopShare()");
    }

    /**
     * Inflates the indicator without a parent, applies the forFirstTime field as its expanded
     * state and gives it a resume listener bound to this manager.
     */
    private void createFloatView() {
        floatView = (MXMeetIndicatorFloatView)LayoutInflater.from(BinderApplicationDelegate.getContext()).inflate(R.layout.layout_meet_indicator, null);
        floatView.setExpanded(forFirstTime);
        floatView.setOnListener(new FloatViewResumeListener(this));
    }

    /**
     * switch from floatView to LiveMeetView
     */
    public void switchToFullScreen() {
        // The orientation must be read before hideFloatView, which drops the float view; after
        // that getOrientation returns 0.
        floating = false;
        int mode = getOrientation();
        this.logMeet("switchToFullScreenView(), orientation = " + mode);
        // Reopens the meet screen on the top activity with the stored panelId and the orientation
        // read above.
        LiveMeetActivity.backToMeet(sessionCallback.getTopActivity(), panelId, mode);
        hideFloatView();
        // Runs after hideFloatView, so while a capture is running the float view is gone and
        // showShareToast picks the Screen_sharing_paused message.
        showShareToast(false);
    }

    /**
     * Dropping the reference makes the next switchToFloatingView inflate a new float view.
     */
    final void hideFloatView() {
        this.logMeet("hideFloatView()");
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
            floatView.removePageView();
            floatView.removeThumbnail();
            floatView = null;
        }
    }

    /**
     * Returns 0 when no float view exists.
     */
    public int getOrientation() {
        return floatView == null ? 0 : floatView.getOrientation();
    }

    /**
     * Reuses an existing float view, refreshes it and makes it visible. The forFirstTime parameter
     * only picks the toast text; it is not written to the field of the same name.
     */
    public void switchToFloatingView(int panelId, boolean forFirstTime) {
        floating = true;
        this.panelId = panelId;
        logMeet("switchToFloatingView(), panelID = " + panelId + ", forFirstTime = " + forFirstTime);
        if(floatView == null) {
            createFloatView();
        }
        pauseFloatView();
        floatView.setVisibility(View.VISIBLE);
        // With the float view now visible and a capture running, true shows
        // You_are_sharing_your_screen_now and false shows Screen_sharing_resumed.
        showShareToast(forFirstTime);
    }

    /**
     * Shows nothing unless a screen capture is running; after that, the message depends on whether
     * a visible float view exists.
     */
    private void showShareToast(boolean forFirstTime) {
        if(meetModel != null && meetModel.isScreenCaptureRunning()) {
            if(floatView != null && floatView.getVisibility() == View.VISIBLE) {
                if(!forFirstTime) {
                    UiUtils.showCenteredToast(BinderApplicationDelegate.getContext(), BinderApplicationDelegate.getContext().getString(R.string.Screen_sharing_resumed));
                } else {
                    UiUtils.showCenteredToast(BinderApplicationDelegate.getContext(), BinderApplicationDelegate.getContext().getString(R.string.You_are_sharing_your_screen_now));
                }
            } else {
                UiUtils.showCenteredToast(BinderApplicationDelegate.getContext(), BinderApplicationDelegate.getContext().getString(R.string.Screen_sharing_paused));
            }
        }
    }

    /**
     * Only refreshes the float view, and only when one exists.
     */
    protected void pauseFloatView() {
        if (floatView != null) {
            floatView.refresh();
        }
    }

    /**
     * Listens to events of the meet session itself
     *
     * @param event
     */
    @com.squareup.otto.Subscribe
    public void onProcessMeetSelfEvent(MeetEventBus.ValueEvent event) {
        // Event 262 first passes the event's first and second values to the meet listener as an
        // int code and a URL string, then ends the session like 257; other types are ignored.
        switch (event.getEventType()) {
            case 258:
                this.onMeetJoined();
                break;
            case 259:
                this.onMeetStarted();
                break;
            case 262:
                if(meetListener != null) {
                    meetListener.onMeetEvent((int)event.first, (String)event.second);
                }
                this.onSessionEnded();
                break;
            case 257:
                this.onSessionEnded();
                break;
            default:
                break;
        }
    }

    /**
     * Listens to desktop share events
     *
     * @param event
     */
    @com.squareup.otto.Subscribe
    public void onProcessMeetShareEvent(MeetEventBus.TripleEvent event) {
        // 513 reaches only the logging hook, while 514 and 518 refresh the float view.
        switch (event.getEventType()) {
            case 513:
                this.onAutoStartDesktopShare();
                break;
            case 514:
            case 518:
                this.pauseFloatView();
                break;
            default:
                break;
        }
    }

    /**
     * Listens to roster events
     *
     * @param event
     */
    @com.squareup.otto.Subscribe
    public void onProcessRosterEvent(MeetEventBus.PageShareEvent event) {
        switch (event.getEventType()) {
            case 1025:
            case 1027:
                this.pauseFloatView();
                break;
            case 1028:
                // Returns to fullscreen only when this user's roster entry is pinned and an
                // indicator is showing; switchToFullScreen also hides it.
                if (meetModel.getMyRoster().isPinned()) {
                    if(this.floatView != null) {
                        this.switchToFullScreen();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Listens to board events
     *
     * @param event
     */
    @com.squareup.otto.Subscribe
    public void onProcessBoardEvent(MeetEventBus.PairEvent event) {
        switch (event.getEventType()) {
            case 770:
            case 771:
            case 772:
                this.pauseFloatView();
                break;
            case 778:
                if(this.floatView != null) {
                    // Updates the indicator's audio state from this user's roster entry and the
                    // presenter's counter before the notification.
                    floatView.updateAudioState(meetModel.getMyRoster(), meetModel.getCounter());
                }
                // The event's first value must be a CommentResource, or this cast throws.
                CommentResource msg = (CommentResource) event.first;
                showBoardNotification(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Shows no alert when the commenter has no roster name. Otherwise the title is the BCM string
     * formatted with that name and the file name, and the counter is added as a long "badge"
     * extra.
     */
    private void showBoardNotification(CommentResource commentInfo) {
        if (meetModel != null && commentInfo != null) {
            String userName = meetModel.getRosterNameOf(commentInfo);
            if(!TextUtils.isEmpty(userName)) {
                String title = BinderApplicationDelegate.getFormattedString(R.string.BCM, new Object[]{userName, commentInfo.getFileName()});
                Intent intent = new Intent();
                intent.putExtra("badge", (long)meetModel.getCounter());
                NotificationHelper.showAlert(BinderApplicationDelegate.getContext(), title, intent);
            }
        }
    }

    /**
     * Notified when the meet is torn down.
     */
    public interface ReleaseListener {
        void onRelease();
    }

    /**
     * Called from tearDownMeet, after the presenter is destroyed and meetModel cleared.
     */
    public interface EndListener {
        void onEnd();
    }

    /**
     * Notified when a started meet is ready or fails with an error.
     */
    public interface MeetEventListener {
        /**
         * onMeetEvent gets the int and string carried by event 262 just before teardown;
         * onMeetEventWithData gets the meet URL and live model once the meet has started.
         */
        void onMeetEvent(int errorCode, String url);
        void onMeetEventWithData(String meetUrl, BinderSession session);
    }

    /**
     * Notified when joining a meet succeeds or fails.
     */
    public interface JoinListener {
        /**
         * onJoinFailed fires only when joinLiveSession throws IllegalArgumentException; onJoined
         * fires on event 258.
         */
        void onJoinFailed();
        void onJoined(String meetUrl, BinderSession session);
    }
}
