/*
 * Runs one live meeting on the client. It drives the session model (liveModel), the
 * audio-conference media model, the desktop-share engine and the video provider, and reports what
 * happens to a LiveMeetDelegate. User actions such as start, join, share, mute and end go to
 * liveModel or to a media component, and their results come back through the callback overrides,
 * which start the next step: joining audio, joining or capturing a screen share, or updating the
 * roster UI. Most methods return without effect once liveModel is null. Teardown follows a fixed
 * order: audio first, then screen share, then the live model, because the first two still read
 * liveModel.
 */
package com.belrazo.binder.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ErrorCodes;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.audio.AudioRouteListener;
import com.belrazo.binder.audio.AudioRouteUtil;
import com.belrazo.binder.audio.BluetoothUtil;
import com.belrazo.binder.audio.PhoneCallMonitor;
import com.belrazo.binder.audio.ProximityController;
import com.belrazo.binder.engineui.DesktopShareEngine;
import com.belrazo.binder.screenshare.model.AnnotationElement;
import com.belrazo.binder.engineui.desktopshare.ConnectParams;
import com.belrazo.binder.screenshare.model.PageElement;
import com.belrazo.binder.livemeet.DialInFragment;
import com.belrazo.binder.livemeet.MeetEventBus;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.service.HttpProxyBroadcast;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.ProxyInfo;
import com.belrazo.binder.util.ProxyManager;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.Stopwatch;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;
import com.belrazo.mxvideo.IAVProvider;
import com.belrazo.mxvideo.IAVProviderSink;
import com.belrazo.mxvideo.MXAVConfig;
import com.belrazo.mxvideo.MXAVProvider;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.proto.BelrazoMessages;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.webrtc.audioconf.MXAudioConfConfig;
import org.webrtc.audioconf.MXAudioDeviceUtil;
import org.webrtc.audioconf.MXEdgeServerInfo;
import org.webrtc.audioconf.MXNetworkProxyInfo;
import org.webrtc.audioconf.MXRTCMediaModel;
import org.webrtc.audioconf.MXRTCMediaModelCallback;
import org.webrtc.audioconf.MXRosterNetwork;

/**
 * One object receives callbacks from every meeting component: desktop-share engine and attendee
 * events, audio routing, Bluetooth rejoin, phone-call state, the video provider and the audio
 * media model. Session-model callbacks arrive through the LiveMeetAdapter overrides, which
 * createSdkModel registers with setCallbacks(this, this).
 */
public class LiveMeetPresenter extends LiveMeetAdapter implements View.OnClickListener,
        DesktopShareEngine.EngineListener, DesktopShareEngine.AttendeeListener, AudioRouteListener,
        BluetoothUtil.RejoinListener, PhoneCallMonitor.CallStateListener, IAVProviderSink,
        MXRTCMediaModelCallback {

    private static final String logTag = LiveMeetPresenter.class.getSimpleName();

    public interface LiveMeetCallback {
        void onStart();

        void onEnd();
    }

    /**
     * Keeps the monitor geometry that sized the bitmap next to the bitmap itself, so
     * initSSAttendeeBitmap can compare the stored size with an incoming monitor and decide whether
     * to reuse or reallocate.
     */
    private class MonitorBitmapData {
        public PageElement monitor = null;
        public Bitmap bitmap = null;
    }

    // non-UI
    private AudioManager audioManager = (AudioManager) BinderApplicationDelegate.getContext()
            .getSystemService(Context.AUDIO_SERVICE);
    /**
     * Set true only by onACStreamStatusJoined and false only by leaveAudioSession.
     */
    private boolean audioSessionActive = false;

    /**
     * Counts consecutive UDP audio network reports with a packet loss rate of 50 or more. Any
     * report below 50 resets it to zero, and at 3 onACNetworkIndication drops audio and rejoins
     * over TCP.
     */
    int networkFailureCount = 0;

    // UI related
    private Activity activity;

    /**
     * Null when the constructor finds no session or after quitLiveSession has run. Almost every
     * method checks it before doing anything.
     */
    LiveSessionModel liveModel;

    /**
     * Read by isNotInit and isInProgress. It moves NotInit, then Initializing (start or join
     * accepted), then InProgress (onStarted or onJoined), and back to NotInit on leave, end or
     * reset.
     */
    private MeetStatus.SessionState meetStateUnused;
    /**
     * For the presenter it is set by onDesktopSharePageCreated, and isDesktopSharePage tests it
     * for null. For an attendee it is filled on the first DS_STARTED status.
     * stopScreenShareSession and stopScreenShareComponent clear it.
     */
    private PageItem desktopSharePage;

    // interruption
    boolean endedByMyself;
    /**
     * Written by beginInterruption. It is read by endInterruption, which leaves it set, and by
     * onAudioConfUpdated, which clears it after re-muting.
     */
    private boolean mutedBeforeInterruption;
    /**
     * Replaced by startLiveSession and joinLiveSession. Later steps read its flags: starting,
     * scheduled, skipAutoJoinAudio, autoStartDesktopShare and allowSave.
     */
    private LiveSessionParams sessionParams;

    /**
     * The recording clock handed out by getRecordingClock. setRecordingStatus starts and stops it,
     * and destroy stops it and sets it to null.
     */
    private Stopwatch stopwatch;
    private AudioRouteUtil audioRouteUtil;

    /**
     * Index chosen in the join-audio options list: 0 for internet audio, 1 for dial-in, -1 for
     * none or any other index.
     */
    private int lastIndex = -1;

    private BluetoothUtil bluetoothUtil;

    /**
     * View class names that setExcludedViews receives once a presenter's desktop share has
     * started.
     */
    private static final String[] indicatorViewNames = {"MXMeetIndicatorFloatView"};

    /**
     * Created lazily by initSSAttendeeBitmap when an attendee receives monitor data, and emptied
     * by tryReleaseMonitorBitmap.
     */
    private MonitorBitmapData monitorBitmapData;
    /**
     * Remembers a pause request so that a capture started later by startScreenShareComponent
     * begins paused. resumeScreenCapture clears it.
     */
    private boolean screenCapturePaused;

    /**
     * Difference between the stopwatch base time and the current elapsed time, taken at pause and
     * added back at resume so the clock continues from where it stopped. Reset to 0 in destroy.
     */
    private long recordingTimeOffset;

    LiveMeetCallback callback;

    /**
     * Lists supplied by setParticipantLists. participantIds, emailAddresses and phoneNumbers are
     * used by openPagesAndInviteParticipants when the host's session starts.
     */
    protected List<PageItem> pageItems;
    protected List<String> participantIds;

    private MXAVProvider avProvider;
    private MXAVConfig.MXVideoConfConfig videoConfig;

    private List<String> emailAddresses;

    private List<String> phoneNumbers;

    private DesktopShareEngine.AttendeeListener attendeeListener;
    private LiveSessionCallback lifecycleCallback;
    private DesktopShareEngine desktopShareEngine;

    /**
     * Decor view of the activity that started the screen share. onConnected passes it to
     * startCapture.
     */
    protected View shareView;

    /**
     * The instance obtained from MXRTCMediaModel.getInst. It is non-null from a successful
     * joinAudioConference until leaveAudioSession or rejoin releases it, and joinAudioSession and
     * joinAudioConference refuse to start while it is set.
     */
    private MXRTCMediaModel mediaModel;

    /**
     * Set by endLiveSession (when a model exists) and by onSessionEnded. onConnectionRestored
     * checks it to skip rejoining anything. Only the field initializer gives it false.
     */
    private boolean meetEnded;
    /**
     * Set to true by joinAudioSession once a join is attempted. No method in this class sets it
     * back.
     */
    private boolean audioJoinRequested;
    /**
     * True between onConnectionLost and onConnectionRestored. While it is true,
     * onACNetworkIndication leaves audio but does not rejoin over TCP.
     */
    private boolean reconnecting;

    /**
     * Callback of the reconnecting alert. It is non-null while that alert is up, and
     * dismissReconnectingDialog uses it to close the alert.
     */
    private ReconnectCancelListener reconnectDialog;

    /**
     * Plain counter for callers, changed only through incrementCounter and resetCounter.
     */
    private int counter;

    /**
     * Last value passed to setMyAudioStatus, which also forwards each value to the delegate.
     */
    private MeetStatus.AudioStatus audioStatus;

    /**
     * Gives sessionParams a default value so that setDelegate and showStartingDialog can read its
     * flags before any start or join call.
     */
    public LiveMeetPresenter(Activity activity) {
        this.activity = activity;
        liveModel = null;
        meetStateUnused = MeetStatus.SessionState.NotInit;
        endedByMyself = false;
        mutedBeforeInterruption = false;
        audioJoinRequested = false;
        sessionParams = new LiveSessionParams();
        // Registered on the bus until destroy(). createSdkModel leaves liveModel null when no SDK
        // is available, and most calls then do nothing.
        BusHolder.getInstance().register(this);
        createSdkModel();
        // The "%s" format is applied to the stopwatch display. The clock does not run until
        // setRecordingStatus starts it.
        stopwatch = Stopwatch.create();
        stopwatch.setTimeFormat("%s");
        // Only logs which audio device API is in use. setEcMode and onACStreamStatusJoined branch
        // on the same check.
        if (MXAudioDeviceUtil.shouldUseJavaAPI()) {
            Log.w(logTag, "!!! Use Java API.");
        } else {
            Log.w(logTag, "!!! Use Native API.");
        }
        // Created here but registered only in onACStreamStatusJoined, and unregistered by
        // leaveAudioSession and destroy.
        audioRouteUtil = new AudioRouteUtil(BinderApplicationDelegate.getContext());
    }

    /**
     * Bluetooth rejoin releases the media model directly rather than through leaveAudioSession, so
     * the model is not told audio left, no audio event is posted and the audio status does not
     * change. It then rejoins over UDP, but only if this roster is still in the VoIP session.
     */
    @Override
    public void rejoin() {
        if (mediaModel != null) {
            mediaModel.setCallback(null);
            mediaModel.leaveAudioConference();
            MXRTCMediaModel.releaseInst();
            mediaModel = null;
        }

        Log.d(logTag, "onBluetoothDeviceToggle");
        BoardEntry self = getMyRoster();
        if (self != null && self.isInVoipSession()) {
            joinAudioConference(false, 1);
        }
    }

    /**
     * Null when there is no live model, so callers must handle a missing status.
     */
    public BinderTypes.RecordingStatus getRecordingStatus() {
        return (liveModel == null) ? null : liveModel.getRecordingStatus();
    }

    /**
     * Only STARTED and RESUMED start the clock and only PAUSED stops it. Any other status changes
     * the model but leaves the clock as it is.
     */
    public void setRecordingStatus(BinderTypes.RecordingStatus status) {
        if (liveModel != null) {
            logMessage("setRecordingStatus(), set status to " + status);
            liveModel.setRecordingStatus(status);
            if (stopwatch != null) {
                if (status == BinderTypes.RecordingStatus.RECORDING_STARTED ||
                        status == BinderTypes.RecordingStatus.RECORDING_RESUMED) {
                    // Adding the negative offset moves the base time back by the time already
                    // recorded. Example: recording starts at elapsed time 1000 (offset 0, base
                    // 1000) and pauses at 4000, giving offset 1000 - 4000 = -3000. On resume at
                    // 9000 the base becomes 6000, so the clock shows 3000 and keeps counting from
                    // there.
                    stopwatch.setBaseTime(SystemClock.elapsedRealtime() + recordingTimeOffset);
                    stopwatch.start();
                } else if (status == BinderTypes.RecordingStatus.RECORDING_PAUSED) {
                    // Taken before stop, while the base still reflects the running clock.
                    recordingTimeOffset = stopwatch.getBaseTime() - SystemClock.elapsedRealtime();
                    stopwatch.stop();
                }
            }
        }
    }

    public Stopwatch getRecordingClock() {
        return stopwatch;
    }

    /**
     * Sends the text to the session model's log under the "Android" tag with a "[Meet]" prefix.
     * Without a live model or with an empty message nothing is sent, so anything logged after
     * quitLiveSession is lost.
     */
    public void logMessage(String message) {
        if (liveModel != null && !TextUtils.isEmpty(message)) {
            liveModel.sendLog("Android", String.format("[Meet] %s", message));
        }
    }

    /**
     * Order matters. Audio must be left before quitLiveSession, because leaveAudioSession does
     * nothing once liveModel is null.
     */
    public void destroy() {
        // Logged first, while liveModel still exists to carry the message.
        logMessage("onDestroy()");
        ProgressHud.dismissLocked();

        if (bluetoothUtil != null) {
            bluetoothUtil.deinit();
        }
        if (audioRouteUtil != null) {
            audioRouteUtil.unregister();
            audioRouteUtil = null;
        }

        // From here on no bus events reach this presenter while its components are torn down.
        BusHolder.getInstance().unregister(this);

        if (avProvider != null) {
            leaveVideoSession();
        }

        // Unlike stopScreenShareComponent, this path passes no listener to releaseEngine and does
        // not call onDSEngineStopped, so the delegate is not told that the share stopped.
        if (desktopShareEngine != null) {
            desktopShareEngine.setAttendeeListener((DesktopShareEngine.AttendeeListener) null);
            desktopShareEngine.destroy();
            DesktopShareEngine.releaseEngine((DesktopShareEngine.EngineListener) null);
            desktopShareEngine = null;
        }

        leaveAudioSession();
        quitLiveSession();

        if (stopwatch != null) {
            stopwatch.stop();
            recordingTimeOffset = 0;
            stopwatch = null;
        }
        tryReleaseMonitorBitmap();

        // Audio mode returns to normal whether or not audio was ever joined.
        AudioManager mgr = (AudioManager) BinderApplicationDelegate.getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        mgr.setMode(AudioManager.MODE_NORMAL);
        // Observers of the inherited observable are removed and the reference cleared. The null
        // check makes a second destroy call skip this step.
        if (observable != null)
        {
            observable.deleteObservers();
            observable = null;
        }
        Log.d(logTag, "onDestroy done");
    }

    /**
     * Keeps the activity used for dialogs and progress HUDs. The activity's decor view (or null
     * when there is no activity) goes to the desktop-share engine, but only while this user
     * presents.
     */
    public void onTopActivityChanged(Activity topActivity) {
        logMessage("onTopActivityChanged(), topActivity = " + topActivity);
        this.activity = topActivity;
        if (this.activity != null) {
            onViewChanged(topActivity.getWindow().getDecorView());
        } else {
            onViewChanged((View) null);
        }

    }

    /**
     * The top activity was destroyed, so the presenter no longer holds it or its view.
     */
    public void onTopActivityDestroyed() {
        logMessage("onTopActivityDestroyed()");
        onTopActivityChanged(null);
    }

    /**
     * Leaves a meet that has ended: audio, screen share and the live model are released and the
     * delegate is told the meet finished.
     */
    public void leaveMeet() {
        logMessage("leaveMeet()");
        meetStateUnused = MeetStatus.SessionState.NotInit;
        ProgressHud.dismissLocked();
        leaveAudioSession();
        // Runs before quitLiveSession because stopScreenShareSession reads liveModel to find and
        // clear the desktop-share page.
        stopScreenShareSession();
        quitLiveSession();
        resetToNotInit();
    }

    /**
     * True while this client is joined to the audio conference.
     */
    public boolean isAudioSessionReady() {
        return audioSessionActive;
    }

    /**
     * audioSessionActive follows the conference: activating rejoins audio over UDP when this
     * roster is in the VoIP session but its stream is not joined, as after a reconnect, and the
     * join sets it; deactivating leaves audio, which clears it.
     */
    public void setAudioSessionActive(boolean active) {
        logMessage("setAudioSessionActive(), active = " + active);
        if (active) {
            BoardEntry self = getMyRoster();
            // The audioSessionActive check prevents a second join while the stream is already up.
            // joinAudioConference also refuses while a media model exists.
            if (!audioSessionActive && self != null && self.isInVoipSession()) {
                joinAudioConference(false, 1);
            }
        } else {
            leaveAudioSession();
        }
    }

    /**
     * A newly attached delegate is brought up to date with the meet URL and host, the audio icon
     * and the end-button label. This happens only when a session has at least started
     * initializing.
     */
    public void setDelegate(LiveMeetDelegate newDelegate) {
        delegate = newDelegate;
        if (!isNotInit() && delegate != null) {
            updateSessionInfo();
            setVoipIconByRosterStatus();
            setButtonEndLiveSessionText(sessionParams.starting);
        }
    }

    public LiveSessionModel getLiveModel() {
        return (liveModel == null) ? null : liveModel;
    }

    public void setParticipantLists(List<PageItem> items, List<String> ids,
                                    List<String> emails, List<String> phones) {
        pageItems = items;
        participantIds = ids;
        emailAddresses = emails;
        phoneNumbers = phones;
    }

    public void setShareListener(DesktopShareEngine.AttendeeListener l) {
        attendeeListener = l;
    }

    public void setLifecycleCallback(LiveSessionCallback cb) {
        lifecycleCallback = cb;
    }

    /**
     * Asks the engine to resend sharing info only when an attendee listener is installed to
     * receive it.
     */
    public void refreshSharingInfo() {
        Log.d(logTag, "checkToRefreshSharingInfo");
        if (attendeeListener != null && desktopShareEngine != null) {
            desktopShareEngine.refreshSharingInfo();
        }
    }

    public void incrementCounter() {
        counter++;
    }

    public void resetCounter() {
        counter = 0;
    }

    public int getCounter() {
        return counter;
    }

    public boolean isNotInit() {
        return meetStateUnused == MeetStatus.SessionState.NotInit;
    }

    /**
     * True only after onStarted or onJoined has completed.
     */
    public boolean isInProgress() {
        return meetStateUnused == MeetStatus.SessionState.InProgress;
    }

    /**
     * Logs when there is no live model, which helps trace calls that arrive after teardown.
     */
    public BoardEntry getMyRoster() {
        BoardEntry self = null;
        if (liveModel != null) {
            self = liveModel.getMyRoster();
        } else {
            logMessage("getMyRoster() returns null");
        }
        return self;
    }

    public String getMeetId() {
        return (liveModel == null) ? null : liveModel.getMeetId();
    }

    public String getMeetUrl() {
        return (liveModel == null) ? null : liveModel.getMeetUrl();
    }


    /**
     * Returns true for any code that ErrorCodes.isFailure does not flag, and false when there is
     * no live model.
     */
    public boolean startDocumentShare(PageItem pageItem) {
        boolean ret = false;
        if (liveModel != null) {
            logMessage("startDocumentShare()");
            int rc = liveModel.startDocumentShare(pageItem);
            if (ErrorCodes.isFailure(rc)) {
                logMessage("startDocumentShare(), error code: " + rc);
                ret = false;
            } else {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * The return code tells the caller which path ran: 10000 means nothing was stopped (no model,
     * or no page sharing), 10001 means a desktop share was stopped, and 500 means a page-share
     * clear was requested.
     */
    public int stopShare() {
        int rc = 10000;
        logMessage("stopShare()");
        if (liveModel != null) {
            if (desktopShareEngine != null && desktopShareEngine.isSharing()) {
                logMessage("stopShare(), DS is in progress, stop it");
                stopScreenShareSession();
                rc = 10001;
            } else if (!liveModel.isPageSharingStarted()) {
                logMessage("stopShare(), isPageSharingStarted() returns false");
            } else {
                int ret = liveModel.clearPresentedPage();
                logMessage("stopShare(). clearPresentedPage() returns " + ret);
                // The progress HUD is shown only for a clearPresentedPage return of 10001.
                if (ret == 10001) {
                    ProgressHud.showProgress(activity, false);
                }
                rc = 500;
            }
        }

        return rc;
    }

    private String getString(int resId) {
        return BinderApplicationDelegate.getString(resId);
    }

    /**
     * A running desktop-share engine counts first. Otherwise the model's page-sharing or
     * desktop-share flags decide. The result is false without a live model.
     */
    public boolean isShareStarted() {
        boolean ret = false;

        if (liveModel != null) {
            if (desktopShareEngine != null && desktopShareEngine.isSharing()) {
                logMessage("isShareStarted(), DS started");
                ret = true;
            } else {
                ret = liveModel.isPageSharingStarted() || liveModel.isDesktopShareStarted();
                logMessage("isShareStarted(), ret = " + ret);
            }
        }

        return ret;
    }

    public boolean isPageSharing() {
        return (liveModel == null) ? false : liveModel.isPageSharingStarted();
    }

    public void muteAll() {
        logMessage("Mute all");
        if (liveModel != null) {
            liveModel.muteAll();
        }
    }

    /**
     * Muting yourself goes through the local media model so the microphone actually stops. Other
     * rosters are muted through the model's muteRoster request. The roster must be non-null.
     */
    public void muteRoster(BoardEntry sRoster) {
        if (sRoster.isMyself()) {
            muteMyself();
        } else {
            logMessage(String.format("Mute, roster id = %s, SSRC = %d", sRoster.getRosterId(), sRoster.getSsrc()));
            if (liveModel != null) {
                liveModel.muteRoster(true, sRoster);
            }
        }
    }

    /**
     * Any screen share is stopped before the presenter role moves, so the old presenter's capture
     * does not continue. Nothing happens when the model or roster is null.
     */
    public void changePresenter(BoardEntry sRoster) {
        if (liveModel != null && sRoster != null) {
            stopScreenShareSession();
            logMessage(String.format("Change presenter, roster id = %s, SSRC = %d", sRoster.getRosterId(), sRoster.getSsrc()));
            liveModel.setPresenter(sRoster);
        }
    }

    /**
     * Only a presenting client with an engine passes the view on, because the engine captures from
     * it.
     */
    private void onViewChanged(View topView) {
        // DS page
        if (liveModel != null && liveModel.isPresenter() && desktopShareEngine != null) {
            logMessage("onViewChanged()");
            desktopShareEngine.setTopView(topView);
        }
    }

    /**
     * Stores the activity even when this user is not presenting. For a presenter the paused flag
     * is cleared first, so a share that starts later is not paused. A running capture is
     * re-pointed at the new activity's view and then resumed.
     */
    public void resumeScreenCapture(Activity activity) {
        logMessage("resumeScreenCapture()");

        this.activity = activity;
        if (isPresenter()) {
            screenCapturePaused = false;
            if (isScreenCaptureRunning()) {
                onTopActivityChanged(activity);
                desktopShareEngine.resumeCapture();
            }
        }
    }

    /**
     * The flag is set even without a running capture, so startScreenShareComponent starts the next
     * capture paused.
     */
    public void pauseScreenCapture() {
        logMessage("pauseScreenCapture()");

        if (isPresenter()) {
            screenCapturePaused = true;
            if (isScreenCaptureRunning()) {
                desktopShareEngine.pauseCapture();
            }
        }
    }

    /**
     * Requires an engine and a desktop-share page, and then reports whether the engine is sharing.
     */
    public boolean isScreenCaptureRunning() {
        return (desktopShareEngine != null && isDesktopSharePage()) ? desktopShareEngine.isSharing() : false;
    }

    /**
     * Returns the model's host flag. isAttendee treats a user who is neither presenter nor host as
     * an attendee.
     */
    public boolean isLiveModelPresenting() {
        return (liveModel != null) && liveModel.isHost();
    }

    public boolean isPresenter() {
        return (liveModel != null) && liveModel.isPresenter();
    }

    public boolean isAttendee() {
        return !isPresenter() && !isLiveModelPresenting();
    }

    public boolean isDesktopSharePageItem(PageItem page) {
        return page != null && (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE);
    }

    /**
     * Only considered when a desktop-share page exists. It then asks the model whether the current
     * page is shared by someone else.
     */
    public boolean isOtherParticipantSharing() {
        return (liveModel != null && isDesktopSharePage()) ? liveModel
                .isPageSharedByOther(liveModel.getCurrentPage()) : false;
    }

    /**
     * Same flag as isAudioSessionReady: set on stream join, cleared by leaveAudioSession.
     */
    public boolean isAudioJoined() {
        return audioSessionActive;
    }

    public PageItem getCurrentPage() {
        return (liveModel != null) ? liveModel.getCurrentPage() : null;
    }

    public void switchToPage(PageItem pageItem) {
        logMessage("switchToPage() begin");
        if (liveModel != null) {
            liveModel.switchToPage(pageItem);
        }
        logMessage("switchToPage() end");
    }

    /**
     * The rosters and the invitees who have not joined yet, as onRosterAdded hands them on: the
     * grid and the participant list fill from these when they open.
     */
    public List<BoardEntry> getParticipants() {
        return getAttendees();
    }

    public List<BoardEntry> getAttendees() {
        // Returns a fresh empty list without a live model, so callers can iterate without a null
        // check.
        return (liveModel != null) ? liveModel.getAttendees() : new ArrayList<>();
    }

    /**
     * Finds the other party of a two-person meet. With exactly two rosters it returns the first
     * roster that is not this user, for example [me, B] gives B. With one roster, three or more,
     * or no model it returns null.
     */
    public BoardEntry findSpeakerRoster() {
        BoardEntry sRoster = null;
        if (liveModel == null) {
            return null;
        }

        // only for a two-party meet: the other roster
        if (liveModel.getRosterCount() <= 2 && liveModel.getRosterCount() > 1) {
            Iterator<BoardEntry> it = liveModel.getRosters()
                    .iterator();
            do {
                if (!it.hasNext()) {
                    return null;
                }

                sRoster = it.next();

            } while (sRoster.isMyself());
        }

        return sRoster;
    }

    public MeetStatus.AudioStatus getAudioStatus() {
        return this.audioStatus;
    }

    /**
     * isContextInvalid requires model, activity and delegate, and fails the start without a HUD. A
     * return of 10001 moves the state to Initializing and labels the button "End". 10201 and 10103
     * show the connectivity alert and finish the meet. Any other code only dismisses the HUD and
     * returns false.
     */
    public boolean startLiveSession(LiveSessionParams sessionParams) {
        this.sessionParams = sessionParams;
        int ret = 0;
        logMessage("startLiveSession()");
        boolean bResult = true;

        if (isContextInvalid()) {
            logMessage("startLiveSession(), no context");
            bResult = false;
        } else {
            showStartingDialog();

            if (sessionParams.scheduled) {
                // A scheduled session is started from its stored session object. Otherwise a new
                // one is created from topic and password.
                ret = liveModel.startScheduledSession(sessionParams.scheduledSession);
            } else {
                ret = liveModel.startSession(this.sessionParams.topic, sessionParams.password);
            }
            logMessage("startLiveSession(), ret = " + ret);
            if (ret == 10001) {
                setButtonEndLiveSessionText(true);
                // State only reaches Initializing here. onStarted later sets InProgress.
                meetStateUnused = MeetStatus.SessionState.Initializing;
                logMessage("startLiveSession() end");
            } else if (ret == 10201 || ret == 10103) {
                logMessage("startLiveSession(), no connection");
                ProgressHud.dismissLocked();
                String msg = getString(R.string.Network_connectivity_is_required_to_complete_the_task);
                MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(), msg, null);
                if (delegate != null) {
                    delegate.onMeetFinished();
                }
                bResult = false;
            } else {
                logMessage("startLiveSession(), error!!");
                ProgressHud.dismissLocked();
                bResult = false;
            }
        }

        return bResult;
    }

    /**
     * Unlike startLiveSession, an incomplete context throws IllegalArgumentException here. Any
     * return other than 10201 or 10103 counts as joining.
     */
    public boolean joinLiveSession(LiveSessionParams sessionParams) {
        logMessage("joinLiveSession(), sessin number: " + sessionParams.sessionNumber);
        this.sessionParams = sessionParams;
        int ret = 0;
        boolean bResult = true;

        if (isContextInvalid()) {
            logMessage("joinLiveSession(), no context");
            throw new IllegalArgumentException("context is invalid");
        } else {
            showStartingDialog();

            // A non-empty join key selects the keyed join. Otherwise only the session number is
            // sent.
            if (TextUtils.isEmpty(sessionParams.joinKey)) {
                ret = liveModel.joinSession(this.sessionParams.sessionNumber);
            } else {
                ret = liveModel.joinSessionWithKey(this.sessionParams.sessionNumber, this.sessionParams.joinKey);
            }

            logMessage("joinLiveSession(), ret = " + ret);
            if (ret == 10201 || ret == 10103) {
                logMessage("joinLiveSession(), no connection");
                // The model is asked to end the failed session but is not released, so liveModel
                // stays set.
                liveModel.endSession();
                MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(),
                        getString(R.string.Network_connectivity_is_required_to_complete_the_task), null);
                if (delegate != null) {
                    delegate.onMeetFinished();
                }
                bResult = false;
            } else {
                // Joiners get "Leave" on the end button, where starters get "End".
                setButtonEndLiveSessionText(false);
                meetStateUnused = MeetStatus.SessionState.Initializing;
                logMessage("joinLiveSession(), end");
            }
        }

        return bResult;
    }

    public boolean isMeetEnded() {
        return meetEnded;
    }

    /**
     * Builds the end or leave prompt. On a tablet, a host who can save and whose params allow
     * saving gets a list of End and End and Save, and everyone else gets a one-button confirm. On
     * a handset, a host who can save gets End and Save plus End, without checking allowSave. Each
     * confirming choice ends the session through endLiveSession, and Cancel only logs.
     */
    @SuppressWarnings("deprecation")
    private void showEndOptions(View v) {
        int contentId = R.string.Do_you_want_to_leave_the_Meet;
        int positiveId = R.string.Leave;
        int neutralId = -1;
        if (liveModel != null) {
            boolean canSave = canSaveMeet();
            logMessage("showEndOptions(), save binder? " + canSave);
            AlertDialog.Builder builder = null;
            if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
                logMessage("showEndOptions(), on tablet");
                getString(R.string.Do_you_want_to_end_your_Meet);
                if (!liveModel.isHost()) {
                    getString(R.string.Do_you_want_to_leave_the_Meet);
                    neutralId = -1;
                    positiveId = R.string.Leave;

                } else {
                    contentId = R.string.Do_you_want_to_end_your_Meet;
                    if (canSave && sessionParams.allowSave) {
                        neutralId = R.string.End_and_Save;
                        positiveId = R.string.End;
                    } else {
                        positiveId = R.string.End;
                    }
                }

                // A neutralId still at -1 means there is only one action, so a simple confirm
                // dialog is enough.
                if (neutralId == -1) {
                    logMessage("showEndOptions(), show confirm dialog");
                    MXAlertDialog.showConfirmDialog(BinderApplicationDelegate.getContext(),
                            null, getString(contentId), positiveId, new MXAlertDialog.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    endLiveSession();
                                    logMessage("SHOW End or Leave dialog positive button");
                                }
                            });
                    return;
                }

                // The positive option is item 0 and the neutral option item 1. The callback
                // compares string ids, not positions.
                final ArrayList<Integer> options = new ArrayList<>();
                options.add(positiveId);
                options.add(neutralId);
                MXAlertDialog.showListDialog(BinderApplicationDelegate.getContext(),
                        getString(R.string.Ending_Meet), options, new MXAlertDialog.ItemCallback() {
                            @Override
                            public void onItemSelected(int selectedIndex) {
                                logMessage("SHOW End or leave dialog, onSelected, select index " + selectedIndex);
                                if (options.get(selectedIndex) == R.string.End_and_Save) {
                                    endLiveSession();
                                } else if (options.get(selectedIndex) == R.string.Leave) {
                                    endLiveSession();
                                } else {
                                    endLiveSession();
                                }
                            }
                        });
                return;
            } else {
                logMessage("showEndOptions(), on handset");
                if (activity != null && liveModel != null) {
                    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    logMessage("ENd or Leave dialog, positive button");
                                    endLiveSession();
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                    logMessage("ENd or Leave dialog, neutral button");
                                    endLiveSession();
                                    break;
                                default:
                                    logMessage("which = " + which);
                                    break;
                            }

                        }
                    };
                    // The handset dialog is built on the activity, while the tablet dialogs use
                    // the application context through MXAlertDialog.
                    builder = new AlertDialog.Builder(activity);
                    if (liveModel.isHost()) {
                        builder.setMessage(R.string.Do_you_want_to_end_your_Meet);
                        if (canSave) {
                            builder.setPositiveButton(R.string.End_and_Save, l);
                            builder.setNeutralButton(R.string.End, l);
                        } else {
                            builder.setPositiveButton(R.string.End, l);
                        }
                    } else {
                        builder.setMessage(R.string.Do_you_want_to_leave_the_Meet);
                        builder.setPositiveButton(R.string.Leave, l);
                    }

                    builder.setNegativeButton(R.string.Cancel, l);

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            logMessage("ENd or Leave dialog, cancel");
                        }

                    });
                    AlertDialog dlg = builder.create();
                    dlg.show();
                }
            }
        }
    }


    /**
     * Only the host can save. With one page the meet is saveable unless that page is the
     * desktop-share page. With two or more pages it is saveable, and with zero it is not. Example:
     * pages [DS page] gives false, and [DS page, whiteboard] gives true.
     */
    final boolean canSaveMeet() {
        boolean ret = false;
        if (liveModel != null) {
            if (isLiveModelPresenting()) {
                int nCount = liveModel.getPages().size();
                if (nCount == 1) {
                    PageItem p = liveModel.getFirstPage();
                    ret = !isDesktopSharePageItem(p);
                } else {
                    ret = nCount > 0;
                }
            }
        }

        return ret;
    }

    public void endOrLeaveLiveSession(View anchor) {
        logMessage("endOrLeaveLiveSession()");
        showEndOptions(anchor);
    }

    public void createChatMessage(String text) {
        logMessage("createChatMessage()");
        if (liveModel != null) {
            liveModel.createChatMessage(text, (String) null, 0L, (String) null);
        }
    }

    public boolean isAudioJoinRequested() {
        return audioJoinRequested;
    }

    /**
     * Runs only while no media model exists and an activity is available. A user click shows the
     * internet-audio or dial-in choice. Otherwise it joins over UDP right away with the "Enable
     * Voice" HUD.
     */
    public void joinAudioSession(boolean userclick) {
        if (mediaModel == null && activity != null) {
            audioJoinRequested = true;
            if (userclick) {
                joinAudioConferenceAlert(activity.getWindow().getDecorView());
            } else {
                joinAudioConference(true, 1);
            }
        } else {
            logMessage("joinAudioSession(), already in audio conference");
        }
    }

    /**
     * The invitation text carries the meet ID through the Please_join_my_Meet_ format string.
     */
    public void inviteParticipants(List<String> ids, List<String> emails, List<String> phones) {
        if (liveModel != null) {
            logMessage("inviteParticipants()");
            String content = BinderApplicationDelegate.getFormattedString(R.string.Please_join_my_Meet_,
                    new Object[]{getMeetId()});
            liveModel.invite(ids, emails, phones, content);
        }
    }


    /**
     * The presenter relies on its own desktopSharePage. Others scan every page of the model for
     * the desktop-share type, so any such page counts even if it is not current.
     */
    public boolean isDesktopSharePage() {
        boolean ret = false;
        if (liveModel != null) {
            if (isPresenter()) {
                ret = desktopSharePage != null;
            } else {
                Iterator<PageItem> iterator = liveModel.getPages().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }


    /**
     * Only requests a desktop-share page. The engine starts later: onDesktopSharePageCreated
     * switches to the page, onPageSwitched calls startScreenShareComponent, and onConnected starts
     * capture. A true return means the request was sent, not that sharing began.
     */
    public boolean startScreenShareSession(boolean paused) {
        boolean bSuccess = false;
        if (liveModel != null && isPresenter() && activity != null) {
            if (!BinderApplicationDelegate.isUserOnline()) {
                logMessage("startScreenShareSession(), it is offline");
                UiUtils.showToast(BinderApplicationDelegate.getContext(),
                        getString(R.string.Network_connectivity_is_required_to_complete_the_task));
            } else {
                // The decor view is captured now because onConnected later hands it to
                // startCapture.
                shareView = activity.getWindow().getDecorView();
                screenCapturePaused = paused;
                logMessage("startScreenShareSession(), connecting...");
                liveModel.createDesktopSharePage((PageItem) null);
                ProgressHud.showMessageCancelable(activity, getString(R.string.Connecting), false);
                bSuccess = true;
            }
        } else {
            logMessage("startScreenShareSession(), start failed");
        }
        return bSuccess;
    }

    /**
     * Returns true whenever the current page is a desktop-share page, even if the share is not
     * active yet or is already joined. It expects liveModel to be set.
     */
    protected boolean joinScreenShareSession() {
        logMessage("joinScreenShareSession()");
        boolean bResult = false;
        PageItem page = liveModel.getCurrentPage();
        if (page == null || !isDesktopSharePageItem(page)) {
            logMessage("joinScreenShareSession(), failed to join");
            bResult = false;
        } else {
            bResult = true;

            if (!liveModel.isDesktopShareActive()) {
                logMessage("joinScreenShareSession(), DS is not started");
            } else {
                logMessage("joinScreenShareSession(), DS is started");
                if (!isScreenShareJoined()) {
                    logMessage("joinScreenShareSession(), joining...");
                    ProgressHud.showMessage(activity, getString(R.string.Joining));
                    startScreenShareComponent(page);
                } else {
                    logMessage("joinScreenShareSession(), already joined");
                }
            }
        }

        return bResult;
    }

    /**
     * With a desktop-share page, a presenter or host marks the share stopped, removes the page and
     * clears the presented page, showing a loading HUD when the clear returns 10001. An attendee
     * only releases its engine. Without a desktop-share page, any leftover engine is released.
     */
    private void stopScreenShareSession() {
        logMessage("stopScreenShareSession()");

        // With liveModel null but an engine present this does not return: isDesktopSharePage then
        // gives false, so the engine branch below releases the engine.
        if (liveModel == null && desktopShareEngine == null) {
            logMessage("stopScreenShareSession(), live model is null");
            return;
        }
        ProgressHud.dismissLocked();

        boolean wanted = isDesktopSharePage();

        if (wanted) {
            if (isPresenter() || isLiveModelPresenting()) {
                logMessage("stopScreenShareSession(), setDesktopShareStopped() returns " + liveModel.setDesktopShareStopped(desktopSharePage));
                liveModel.removeDesktopSharePage(desktopSharePage);
                desktopSharePage = null;
                int ret = liveModel.clearPresentedPage();
                logMessage("stopScreenShareSession(), clearPresentedPage() returns " + ret);
                if (ret == 10001) {
                    ProgressHud.showLoading(activity);
                } else {
                    logMessage("stopScreenShareSession(), failed to stop DS");
                }
            } else {
                logMessage("stopScreenShareSession(), called by Attendee");
                stopScreenShareComponent();
            }
        } else {
            if (desktopShareEngine != null) {
                logMessage("stopScreenShareSession(), called by Presenter");
                stopScreenShareComponent();
            }
        }
    }

    /**
     * A successful release runs onDSEngineStopped right away. Otherwise a loading HUD stays up.
     * Either way the engine and page references are dropped.
     */
    protected void stopScreenShareComponent() {
        logMessage("stopScreenShareComponent()");
        if (desktopShareEngine != null) {
            if (DesktopShareEngine.releaseEngine((DesktopShareEngine.EngineListener) this)) {
                onDSEngineStopped();
            } else {
                logMessage("stopScreenShareComponent(), failed to release DS engine");
                ProgressHud.showLoading(activity);
            }

            logMessage("stopScreenShareComponent() end");
            desktopShareEngine = null;
            desktopSharePage = null;
        }
    }

    /**
     * Creates the engine on first use and registers this as its attendee listener. Nothing starts
     * if creation failed or the engine is already connected. The presenter starts sharing and
     * excludes the indicator view; an attendee joins. Both use the current proxy settings and the
     * same connect parameters.
     */
    protected void startScreenShareComponent(PageItem page) {
        logMessage("startScreenShareComponent()");
        if (desktopShareEngine == null) {
            logMessage("startScreenShareComponent(), create DS engine");
            desktopShareEngine = DesktopShareEngine.createEngine();
            if (desktopShareEngine != null) {
                desktopShareEngine.setAttendeeListener((DesktopShareEngine.AttendeeListener) this);
            }
        }

        if (desktopShareEngine == null || desktopShareEngine.isConnected()) {
            logMessage("startScreenShareComponent(), failed to initialize");
        } else {
            ProxyInfo info = ProxyManager.getInstance().getProxyInfo();
            if (isPresenter()) {
                logMessage("startScreenShareComponent(), called by presenter");
                boolean result = desktopShareEngine.startDesktopShare(buildDesktopShareParams(page), info);
                if (result) {
                    desktopShareEngine.setExcludedViews(Arrays.asList(indicatorViewNames));
                }

                logMessage("startScreenShareComponent(), StartDS() returns " + result);

                logMessage("startScreenShareComponent(), mIsSSPaused = " + screenCapturePaused);
                // A pause requested before the engine existed is applied now.
                if (this.screenCapturePaused)
                    desktopShareEngine.pauseCapture();
            } else {
                logMessage("startScreenShareComponent(), called by attendee");
                boolean ret = desktopShareEngine.joinDesktopShare(buildDesktopShareParams(page), info);
                logMessage("startScreenShareComponent(), JoinDS() returns " + ret);
            }
        }
    }

    /**
     * The delegate is asked to start sharing only when no desktop-share page exists yet.
     */
    protected void tryAutoStartDesktopShare() {
        logMessage("tryAutoStartDesktopShare()");

        if (delegate != null && !isDesktopSharePage()) {
            delegate.onAutoStartDesktopShare();
            logMessage("tryAutoStartDesktopShare() end");
        }
    }

    protected boolean isScreenShareJoined() {
        return (desktopShareEngine != null && desktopShareEngine.isConnected());
    }

    // connType: 1 = UDP, 2 = TCP
    protected void joinAudioConference(boolean useAudio, int connType) {
        logMessage("joinAudioConference(), connType = " + connType);
        if (mediaModel == null && liveModel != null && liveModel.isAudioConfAvailable()
                && activity != null) {
            leaveAudioSession();

            // Status shows offline until onACStreamStatusJoined reports the stream as joined.
            setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusOfflined);

            // The AudioManager gets the "voip=on;" parameter before the media model is created.
            audioManager.setParameters("voip=on;");

            boolean created = false;
            if (mediaModel == null) {
                try {
                    logMessage("joinAudioConference(), create MXRTCMediaModel instance");
                    MXRTCMediaModel.createInst(activity);
                    mediaModel = MXRTCMediaModel.getInst();
                    created = true;
                } catch (MXRTCMediaModel.MXRTCExcpetion e) {
                    logMessage("joinAudioConference(), e = " + e);
                    e.printStackTrace();
                    return;
                }

            }

            // The callback is set before the join so that every stream event for this conference
            // reaches this presenter.
            mediaModel.setCallback((MXRTCMediaModelCallback) this);
            if (created) {
                MXAudioConfConfig config = new MXAudioConfConfig();
                config.serverAddr = liveModel.getAudioServerAddr();
                config.udpPort = (int) liveModel.getAudioUdpPort();
                // The TCP port is fixed at 443, and the UDP port comes from the model.
                config.tcpPort = 443;
                config.meetId = liveModel.getAudioConfId();
                config.token = liveModel.getAudioToken();
                config.zone = liveModel.getAudioZone();
                // Without its own roster the client joins muted. Otherwise it keeps the roster's
                // current mute state.
                if (liveModel.getMyRoster() != null) {
                    config.rosterId = liveModel.getMyRoster().getRosterId();
                    config.isMute = liveModel.getMyRoster().isMuted();
                } else {
                    config.isMute = true;
                }

                Log.d(logTag, "Audio mute status=" + config.isMute + " myRoster=" + liveModel.getMyRoster());

                // Each edge server from the model is copied into the conference config with its
                // zone, address and UDP port.
                List<BelrazoMessages.EdgeServer> edgeServerList = liveModel.getEdgeServers();
                for (BelrazoMessages.EdgeServer edgeServerInfo : edgeServerList) {
                    MXEdgeServerInfo mxEdgeServerInfo = new MXEdgeServerInfo();
                    mxEdgeServerInfo.avaiabilityZone = edgeServerInfo.getZone();
                    mxEdgeServerInfo.serverAddr = edgeServerInfo.getServerAddr();
                    mxEdgeServerInfo.udpPort = edgeServerInfo.getUdpPort();
                    config.addEdgeServer(mxEdgeServerInfo);
                }

                MXNetworkProxyInfo proxyInfo = createProxyInfo();
                mediaModel.joinAudioConference(config, proxyInfo, BinderApplicationDelegate.getContext().getPackageName());

                // The "Enable Voice" HUD stays up until a stream callback (joined, joining, left
                // or error) dismisses it.
                if (useAudio) {
                    ProgressHud.showMessage(activity, getString(R.string.Enable_Voice));
                }
                logMessage("joinAudioConference() end");
            }
        } else {
            logMessage("joinAudioConference(), mMediaModel = " + mediaModel);
            logMessage("joinAudioConference(), mLiveModel = " + liveModel);
            logMessage("joinAudioConference(), mTopActivity = " + activity);
        }
    }

    /**
     * Starts from an empty proxy info. Host and port are filled only when the proxy is enabled,
     * and credentials with the authorization flag only when a username is set.
     */
    protected MXNetworkProxyInfo createProxyInfo() {
        MXNetworkProxyInfo info = new MXNetworkProxyInfo();
        if (ProxyManager.getInstance() != null) {
            ProxyInfo proxyInfo = ProxyManager.getInstance().getProxyInfo();
            if (proxyInfo.enabled) {
                // The manager detects HTTP proxies only.
                info.httpEnabled = ProxyManager.getInstance().isProxyEnabled();
                info.proxy = ProxyManager.getInstance().getProxyAddress().getHostName();
                info.port = ProxyManager.getInstance().getProxyAddress().getPort();
                if (ProxyManager.getInstance().getUsername() != null) {
                    info.name = ProxyManager.getInstance().getUsername();
                    info.pass = ProxyManager.getInstance().getPassword();
                    info.authorization = true;
                }
            }
        }
        return info;
    }

    /**
     * Needs an active application session. Without one liveModel stays null and the presenter does
     * nothing.
     */
    protected void createSdkModel() {
        logMessage("createSdkModel()");
        if (BinderApplicationDelegate.getSession() != null) {
            liveModel = new LiveSessionModel(BinderApplicationDelegate.getSession());
            liveModel.setCallbacks(this, this);
            logMessage("createSdkModel() end");
        }
    }

    /**
     * The HUD text follows sessionParams.starting: "Starting" for a new meet, "Joining" otherwise.
     */
    protected void showStartingDialog() {
        if (activity != null) {
            if (sessionParams.starting) {
                ProgressHud.showMessageCancelable(activity,
                        getString(R.string.Starting), false);
            } else {
                ProgressHud.showMessageCancelable(activity,
                        getString(R.string.Joining), false);
            }
        }
    }

    /**
     * Sends invitations to the lists stored by setParticipantLists. It does not open any pages.
     */
    protected void openPagesAndInviteParticipants() {
        logMessage("openPagesAndInviteParticipants()");
        inviteParticipants(participantIds, emailAddresses, phoneNumbers);
    }

    /**
     * Local audio and sharing are torn down before the model is asked to end the session.
     */
    public void endLiveSession() {
        logMessage("endLiveSession()");
        endedByMyself = true;
        // The call monitor stops first so that a phone call during teardown cannot trigger
        // beginInterruption.
        PhoneCallMonitor.getInstance().stopListening();
        leaveAudioSession();
        stopScreenShareSession();

        if (liveModel != null) {
            // quitLiveSession below sends the one end (or leave) request
            meetEnded = true;
        }

        boolean online = BinderApplicationDelegate.isUserOnline();
        logMessage("endLiveSession(), online? " + online);
        logMessage("endLiveSession(), ended? " + meetEnded);
        // Because meetEnded is set whenever a model exists, the progress branch below runs only
        // when there is no model and the device is online.
        if (!online || meetEnded) {
            quitLiveSession();
            resetToNotInit();
        } else {
            int resId = R.string.Ending_Meet;

            if (liveModel != null && !liveModel.isHost()) {
                logMessage("endLiveSession(), leaving...");
                resId = R.string.Leaving_Meet;
            } else {
                logMessage("endLiveSession(), ending...");
            }
            if (activity != null) {
                ProgressHud.showMessageCancelable(activity, getString(resId), false);
            } else {
                UiUtils.showLongToast(BinderApplicationDelegate.getContext(), resId);
            }
        }
    }

    /**
     * Does nothing unless model, activity and delegate are all present, so audio stays up while
     * there is no delegate. Otherwise the model is told audio left, routing listeners stop, the
     * flag is cleared, an audio event is posted, the proximity sensor stops, the media model is
     * released, the status becomes None, the audio mode returns to normal and volume keys control
     * the ring stream again.
     */
    public void leaveAudioSession() {
        logMessage("leaveAudioSession()");

        Log.d(logTag, "leaveAudioSession");

        if (isContextInvalid()) {
            logMessage("leaveAudioSession(), no context");
        } else {
            if (mediaModel != null) {
                // The model is told first, while the media model still exists.
                liveModel.setAudioLeft();

                if (audioRouteUtil != null) {
                    audioRouteUtil.unregister();
                }

                audioSessionActive = false;

                postAudioEvent(1795);

                logMessage("leaveAudioSession(), destroy media model");

                ProximityController.getInstance().stop();

                // The callback is cleared before leaving so that events from this leave do not
                // reach the presenter.
                mediaModel.setCallback(null);
                mediaModel.leaveAudioConference();
                MXRTCMediaModel.releaseInst();
                mediaModel = null;
                setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusNone);

                audioManager.setMode(AudioManager.MODE_NORMAL);

                activity.setVolumeControlStream(AudioManager.STREAM_RING);

            }
            logMessage("leaveAudioSession() end");
        }

    }

    /**
     * Every audio status change goes through here so the stored field and the delegate's icon stay
     * in step.
     */
    private void setMyAudioStatus(MeetStatus.AudioStatus status) {
        logMessage("setMyAudioStatus(), set to " + status);
        this.audioStatus = status;
        if (delegate != null) {
            delegate.onAudioStatusChanged(status);
        }
    }


    /**
     * After endSession and release, liveModel is null and almost every other method becomes a
     * no-op.
     */
    private void quitLiveSession() {
        logMessage("quitLiveSession()");
        if (liveModel != null) {
            liveModel.endSession();
            liveModel.release();
            liveModel = null;
            logMessage("quitLiveSession() end");
        }
    }

    /**
     * True when any of model, activity or delegate is missing. Several entry points refuse to act
     * in that case.
     */
    private boolean isContextInvalid() {
        return (liveModel == null || activity == null || delegate == null);
    }

    /**
     * Picks the icon in priority order: joined by phone, then in VoIP (muted or not), then
     * conference available but not joined (offline), else None. Example: in VoIP with VoIP muted
     * gives AudioConfStatusMuted.
     */
    private void setVoipIconByRosterStatus() {
        logMessage("setVoipIconByRosterStatus()");
        if (liveModel != null && delegate != null) {
            BoardEntry self = liveModel.getMyRoster();
            if (self != null) {
                logMessage("setVoipIconByRosterStatus(), name: " + self.getName());
                logMessage("setVoipIconByRosterStatus(), isInVoipSession? " + self.isInVoipSession()
                        + ", isMuted? " + self.isMuted());

                if (self.isTelephonyJoined()) {
                    setMyAudioStatus(MeetStatus.AudioStatus.kTelephonyConfStatusOnlined);
                } else if (self.isInVoipSession()) {
                    if (self.isVoipMuted()) {
                        setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusMuted);
                    } else {
                        setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusOnlined);
                    }
                } else if (liveModel.isAudioConfAvailable()) {
                    setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusOfflined);
                } else {
                    setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusNone);
                }
                logMessage("setVoipIconByRosterStatus() end");
            }
        }
    }

    /**
     * Every path that finishes the meet ends here or calls onMeetFinished itself.
     */
    private void resetToNotInit() {
        meetStateUnused = MeetStatus.SessionState.NotInit;
        if (delegate != null) {
            delegate.onMeetFinished();
        }
    }

    /**
     * Scans the rosters in order and returns the first whose SSRC matches. It returns null when
     * none matches or there is no model.
     */
    private BoardEntry findRosterBySsrc(long ssrc) {
        Log.d(logTag, "got speaker roster's ssrc = " + String.valueOf(ssrc));
        long myssrc;
        BoardEntry roster = null;
        if (liveModel != null) {
            Iterator<BoardEntry> iterator = liveModel.getRosters().iterator();
            BoardEntry next;
            do {
                if (!iterator.hasNext()) {
                    return roster;
                }

                next = iterator.next();
                myssrc = next.getSsrc();
                Log.d(logTag, "ssrc of roster " + next.getName() + " is " + myssrc);
                if (ssrc == myssrc) {
                    roster = next;
                    break;
                }
            } while (true);
        }

        return roster;
    }

    /**
     * The host first invites the stored participants. The delegate gets session info only once a
     * host roster exists. Each current attendee is replayed through onRosterAdded, so the delegate
     * and video provider see the full list. The current page index is reported only when the state
     * is already InProgress.
     */
    protected void onSessionInProgress(boolean isHost) {
        logMessage("onSessionInProgress(), is Host? " + isHost);
        if (isHost) {
            openPagesAndInviteParticipants();
        }
        if (delegate != null && liveModel.getHostRoster() != null) {
            updateSessionInfo();
        }
        setVoipIconByRosterStatus();
        List<BoardEntry> attendees = getAttendees();
        for (BoardEntry sRoster : attendees) {
            onRosterAdded(sRoster);
        }
        if (isInProgress()) {
            List<PageItem> pageItems = liveModel.getPages();
            PageItem curPage = liveModel.getCurrentPage();
            logMessage("onSessionInProgress(), current page: " + curPage);
            int curIndex = 0;
            if (curPage != null && pageItems != null) {
                // indexOf gives -1 when the current page is missing from the list, and that value
                // goes to the delegate unchanged.
                curIndex = pageItems.indexOf(curPage);
            }
            logMessage("onSessionInProgress(), current page position: " + curIndex);
            if (delegate != null) {
                delegate.onPageSelected(curIndex);
            }
        }
    }

    protected void updateSessionInfo() {
        if (delegate != null && liveModel != null) {
            delegate.onSessionInfoUpdated(liveModel.getMeetUrl(), liveModel.getHostRoster().getName(), getMeetId());
        }
    }

    /**
     * Item 0 joins internet audio directly and item 1 opens the dial-in screen. Dial-in with no
     * numbers shows a toast telling the user to contact the account admin.
     */
    public void showJoinAudioOptions() {
        final ArrayList<Integer> options = new ArrayList<>();
        options.add(R.string.Call_using_Internet_Audio);
        options.add(R.string.Dial_in);

        MXAlertDialog.showListDialog(BinderApplicationDelegate.getContext(), (String) null, options,
                new MXAlertDialog.ItemCallback() {
                    @Override
                    public void onItemSelected(int selected) {
                        logMessage("joinAudioConferenceAlert(), onSelected, select dial in options" + selected);
                        lastIndex = selected;
                        if (lastIndex == 0) {
                            // Calls with userclick false so the join happens at once instead of
                            // showing this list again.
                            joinAudioSession(false);
                        } else if (lastIndex == 1) {
                            List<BelrazoMessages.TelephonyNumber> list = getDialInNumbers();
                            if (list == null || list.isEmpty()) {
                                UiUtils.showToast(BinderApplicationDelegate.getContext(),
                                        BinderApplicationDelegate.getString(R.string.you_need_to_contact_your_account_admin));

                            } else {
                                showDialInDialog();
                            }

                        } else {
                            lastIndex = -1;
                        }
                    }
                });
    }

    /**
     * Returns without a dialog when there is no activity or the activity is finishing.
     */
    protected void joinAudioConferenceAlert(View anchor) {
        logMessage("joinAudioConferenceAlert()");
        if (activity == null) {
            return;
        } else if (activity.isFinishing()) {
            return;
        }

        showJoinAudioOptions();

        logMessage("joinAudioConferenceAlert() end");
    }

    /**
     * Expects liveModel to be set.
     */
    public List<BelrazoMessages.TelephonyNumber> getDialInNumbers() {
        return liveModel.getDialInNumbers();
    }

    /**
     * Opens the dial-in fragment in a stack activity with an empty argument bundle.
     */
    final void showDialInDialog() {
        logMessage("showDialInDialog()");

        Bundle args = new Bundle();

        UiUtils.startStackActivity(BinderApplicationDelegate.getContext(), MXStackActivity.class,
                DialInFragment.class.getName(), args);
    }

    protected void setButtonEndLiveSessionText(boolean bStart) {
        logMessage("setButtonEndLiveSessionText(), bStart = " + bStart);
        if (delegate != null) {
            delegate.setEndButtonText(bStart ? getString(R.string.End) : getString(R.string.Leave));
            logMessage("setButtonEndLiveSessionText() end");
        }
    }

    /**
     * Acts only when a media model exists and is muted. The local stream is unmuted first, then
     * the model is updated so other participants see the change.
     */
    public void unmuteMyself() {
        logMessage("unmuteMyself()");
        if (mediaModel != null && mediaModel.isMuted()) {
            mediaModel.unmuteAudio();
            if (liveModel != null) {
                liveModel.setMuted(false);
                logMessage("unmuteMyself() end");
            }
        } else {
            logMessage("unmuteMyself(), mMediaModel = " + mediaModel);
        }
    }

    /**
     * Mirror of unmuteMyself: local mute first, then the model. Nothing happens without a media
     * model or when already muted.
     */
    public void muteMyself() {
        logMessage("muteMyself()");
        if (mediaModel != null && !mediaModel.isMuted()) {
            mediaModel.muteAudio();
            if (liveModel != null) {
                liveModel.setMuted(true);
                logMessage("muteMyself() end");
            }
        } else {
            logMessage("muteMyself(), mMediaModel = " + mediaModel);
        }
    }


    /**
     * During page sharing, attendees also get onSharedPageSwitched before the general page-switch
     * notice. Expects liveModel to be set.
     */
    @Override
    public void onPageChanged(PageItem pageItem) {
        logMessage("onPageSwitched()");
        if (liveModel.isPageSharingStarted() && !isPresenter() && delegate != null) {
            delegate.onSharedPageSwitched();
        }
        if (delegate != null) {
            delegate.onPageSwitched(pageItem);
        }
    }


    @Override
    public void onBoardPagesChanged() {
        if (delegate != null) {
            delegate.onBoardPagesChanged();
        }
    }

    @Override
    public void onUploadProgress(PageItem pageItem, long uploadedSize, long totalSize) {
        if (delegate != null) {
            delegate.onUploadProgress(pageItem, uploadedSize, totalSize);
        }
    }

    /**
     * A join toast appears only for other rosters flagged shouldNotifyJoin. The delegate and any
     * video provider are told, then video participation is re-checked, which may leave or offer
     * video.
     */
    @Override
    public void onRosterAdded(BoardEntry sRoster) {
        if (liveModel != null) {
            sRoster.getUserId();
            String name = sRoster.getName();
            logMessage("onUserRosterEnter(), name = " + name);
            if (!sRoster.isMyself()) {
                if (sRoster.shouldNotifyJoin()) {
                    UiUtils.showToast(BinderApplicationDelegate.getContext(),
                            BinderApplicationDelegate.getFormattedString(R.string._joined_Meet, new Object[]{name}));
                }
            }
            if (delegate != null) {
                delegate.onRosterEnter(sRoster);
            }
            if (avProvider != null) {
                MXAVConfig.MXRoster mxRoster = toMxRoster(sRoster);
                avProvider.appRosterJoined(mxRoster);
            }
            checkToJoinOrLeaveVideo();
        }
    }

    @Override
    public void onRosterUpdated(BoardEntry sRoster) {
        Log.d(logTag, "onUserRosterUpdated roster.isMute=" + sRoster.isMuted());
        if (liveModel != null) {
            // A roster whose audio changed and that is in neither telephony nor VoIP gets its
            // network quality reset to Good.
            if (sRoster.hasAudioUpdate() && !sRoster.isTelephonyJoined() && !sRoster.isInVoipSession()) {
                sRoster.setSecurity(BoardEntry.SecurityLevel.Good);
            }
            if (delegate != null) {
                delegate.onRosterUpdated(sRoster);
            }
            if (avProvider != null) {
                MXAVConfig.MXRoster mxRoster = toMxRoster(sRoster);
                avProvider.appRosterUpdated(mxRoster);
            }
            checkToJoinOrLeaveVideo();
            // For another roster, the toast says it left audio (neither VoIP nor phone), is
            // unmuted (neither VoIP- nor phone-muted), or is muted. Example: in VoIP with VoIP
            // muted gives the "is muted" toast.
            if (sRoster.hasAudioUpdate()) {
                String msg = "";
                // isTelephonyJoined only tests whether this update changed the telephony join
                // state.
                boolean telephonyChanged = isTelephonyJoined(sRoster);
                if (telephonyChanged) {
                    updateRosterAudioStatus(sRoster);
                }
                if (!sRoster.isMyself()) {
                    if (!sRoster.isInVoipSession() && !sRoster.isTelephonyJoined()) {
                        msg = BinderApplicationDelegate.getFormattedString(R.string._left_audio_session,
                                new Object[]{sRoster.getName()});
                        UiUtils.showToast(BinderApplicationDelegate.getContext(), msg);
                    } else if (!sRoster.isVoipMuted() && !sRoster.isTelephonyMuted()) {
                        msg = BinderApplicationDelegate.getFormattedString(R.string._is_unmuted,
                                new Object[]{sRoster.getName()});
                        UiUtils.showToast(BinderApplicationDelegate.getContext(), msg);
                    } else {
                        msg = BinderApplicationDelegate.getFormattedString(R.string._is_muted,
                                new Object[]{sRoster.getName()});
                        UiUtils.showToast(BinderApplicationDelegate.getContext(), msg);
                    }

                }
            }

        }
    }

    private void updateRosterAudioStatus(BoardEntry sRoster) {
        // When this user joins by phone, the VoIP stream is dropped and the status shows
        // telephony. Otherwise it shows offline.
        if (sRoster.isMyself()) {
            if (sRoster.isTelephonyJoined()) {
                leaveAudioSession();
                setMyAudioStatus(MeetStatus.AudioStatus.kTelephonyConfStatusOnlined);
            } else {
                setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusOfflined);
            }
        } else if (sRoster.isTelephonyJoined()) {
            setMyAudioStatus(MeetStatus.AudioStatus.kTelephonyConfStatusOnlined);
        } else {
            setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusOfflined);
        }
    }

    /**
     * Removing this user's own roster is ignored here. For others a toast appears, the delegate
     * and video provider are told, and video is re-checked.
     */
    @Override
    public void onRosterRemoved(BoardEntry sRoster) {
        logMessage("onUserRosterLeft()");
        if (liveModel != null && !sRoster.isMyself()) {
            String name = sRoster.getName();
            logMessage("onUserRosterLeft(), name = " + name);
            UiUtils.showToast(BinderApplicationDelegate.getContext(),
                    BinderApplicationDelegate.getFormattedString(R.string._left_Meet,
                            new Object[]{name}));
            if (delegate != null) {
                delegate.onRosterLeft(sRoster);
                logMessage("onUserRosterLeft() end");
            }
            if (avProvider != null) {
                MXAVConfig.MXRoster mxRoster = toMxRoster(sRoster);
                avProvider.appRosterLeft(mxRoster);
            }
            checkToJoinOrLeaveVideo();
        } else {
            logMessage("onUserRosterLeft(), mLiveModel = " + liveModel);
        }
    }

    @Override
    public void onSessionEnded() {
        super.onSessionEnded();
        // The order is audio, then screen share, then the live model. The first two still use
        // liveModel, which quitLiveSession sets to null.
        meetEnded = true;
        ProgressHud.dismissLocked();
        dismissReconnectingDialog();
        leaveAudioSession();
        stopScreenShareSession();
        quitLiveSession();
        logMessage("onSessionEnded(), mIsEndByMyself = " + endedByMyself
                + ", mIsMeetEnded = " + meetEnded);
        // A meet this user ended resets silently. One ended by someone else shows the "Meet ended"
        // alert, which also finishes the meet through the delegate.
        if (!endedByMyself) {
            showMeetEndAlertDialog();
        } else {
            resetToNotInit();
        }
        // Stopped last so that no phone-call callback starts an interruption after the meet is
        // gone.
        PhoneCallMonitor.getInstance().stopListening();
    }

    /**
     * Shows the alert and finishes the meet. Without a delegate only the alert appears.
     */
    public void showMeetEndAlertDialog() {
        logMessage("showMeetEndAlertDialog()");
        String msg = getString(R.string.Meet_ended);
        MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(), msg, null);
        if (delegate != null) {
            delegate.onMeetFinished();
            logMessage("showMeetEndAlertDialog() end");
        }

    }

    public void refreshReconnectDialog() {
        dismissReconnectingDialog();
    }

    /**
     * The host's start: auto-recording is checked, call monitoring starts, the delegate learns the
     * session started as host, the HUD goes, participants are invited and the state becomes
     * InProgress. Expects a delegate.
     */
    @Override
    public void onStarted(String topic) {
        super.onStarted(topic);
        logMessage("onLiveShareStarted(), key = " + topic);
        if (liveModel != null) {
            checkAutoRecording();
            PhoneCallMonitor.getInstance().startListening(this);
            delegate.onSessionStarted(true);
            ProgressHud.dismissLocked();
            onSessionInProgress(true);
            meetStateUnused = MeetStatus.SessionState.InProgress;
            logMessage("onLiveShareStarted() end");
        }
    }

    /**
     * The delegate gets the raw code and message after the generic failure alert.
     */
    @Override
    public void onStartFailed(int errorCode, String error) {
        super.onStartFailed(errorCode, error);
        logMessage("onLiveShareStartFailed(), code = " + errorCode
                + ", message = " + error);
        ProgressHud.dismissLocked();
        String msg = getString(R.string.Failed_to_start_Meet);
        MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(), msg, null);
        if (delegate != null) {
            delegate.onStartFailed(errorCode, error);
            logMessage("onLiveShareStartFailed() end");
        }
    }

    /**
     * Without full context only the HUD is dismissed. Otherwise this mirrors onStarted for a
     * joiner, and then joins audio automatically unless sessionParams.skipAutoJoinAudio is set.
     */
    @Override
    public void onJoined(String topic) {
        super.onJoined(topic);
        logMessage("onLiveShareJoined(), key = " + topic);
        ProgressHud.dismissLocked();

        if (isContextInvalid()) {
            logMessage("onLiveShareJoined(), no context");
        } else {
            checkAutoRecording();
            PhoneCallMonitor.getInstance().startListening(this);
            delegate.onSessionStarted(false);
            onSessionInProgress(false);
            meetStateUnused = MeetStatus.SessionState.InProgress;
            if (!liveModel.isAudioConfAvailable()) {
                setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusNone);
            }

            if (!sessionParams.skipAutoJoinAudio)
                joinAudioSession(false);
            logMessage("onLiveShareJoined() end");
        }

    }

    /**
     * Codes 404, 60010 and 60020 each get their own alert text, and other codes show no alert. The
     * delegate always learns the meet finished.
     */
    @Override
    public void onJoinFailed(int errorCode, String error) {
        super.onJoinFailed(errorCode, error);
        logMessage("onLiveShareJoinFailed code=" + errorCode
                + ", message=" + error);
        ProgressHud.dismissLocked();

        String msg = null;
        if (errorCode == 404) {
            msg = getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        } else if (errorCode == 60010) {
            msg = getString(R.string.The_Meet_has_not_started);
        } else if (errorCode == 60020) {
            msg = getString(R.string.Meet_ended);
        }

        if (!TextUtils.isEmpty(msg)) {
            MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(), msg, null);
        }

        if (delegate != null) {
            delegate.onMeetFinished();
        }
        logMessage("onLiveShareJoinFailed() end");

    }

    /**
     * Leaving completed on the server: audio and model are released and the meet finishes. A
     * failed leave below does the same teardown.
     */
    @Override
    public void onLeft() {
        super.onLeft();
        logMessage("onLiveShareLeft()");
        meetStateUnused = MeetStatus.SessionState.NotInit;
        ProgressHud.dismissLocked();
        leaveAudioSession();
        quitLiveSession();
        resetToNotInit();
    }

    @Override
    public void onLeaveFailed(int errorCode, String error) {
        super.onLeaveFailed(errorCode, error);
        logMessage("onLiveShareLeaveFailed(), code = " + errorCode
                + ", message = " + error);

        meetStateUnused = MeetStatus.SessionState.NotInit;
        ProgressHud.dismissLocked();
        leaveAudioSession();
        quitLiveSession();
        resetToNotInit();
    }

    @Override
    public void onAudioStateUpdated() {
        logMessage("onUpdateAudioConfStatusSuccess()");
        setVoipIconByRosterStatus();
        logMessage("onUpdateAudioConfStatusSuccess() end");
    }

    @Override
    public void onAudioStateFailed(int errorCode, String error) {
        logMessage("onUpdateAudioConfStatusFailed(), code = " + errorCode
                + ", message = " + error);
    }

    @Override
    public void onInvited() {
        logMessage("onInviteToLiveShareSuccess()");
        UiUtils.showToast(BinderApplicationDelegate.getContext(), getString(R.string.Your_invitation_has_been_sent_out));
    }

    @Override
    public void onInviteFailed(int errorCode, String error) {
        logMessage("onInviteToLiveShareFailed()");
        UiUtils.showToast(BinderApplicationDelegate.getContext(),
                getString(R.string.Unable_to_send_your_invitation_Please_try_again));
    }

    /**
     * Expects liveModel to be set. When the conference is available the status shows offline, and
     * audio is joined automatically unless sessionParams.skipAutoJoinAudio is set.
     */
    @Override
    public void onAudioConfStarted(String confId, String hostname, long port, String token) {
        super.onAudioConfStarted(confId, hostname, port, token);
        logMessage("onAudioConfStarted(), confId = " + confId + ", address = "
                + hostname);
        if (liveModel.isAudioConfAvailable()) {
            setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusOfflined);
            if (!sessionParams.skipAutoJoinAudio) {
                joinAudioSession(false);
                logMessage("onAudioConfStarted() end");
            }
        }
    }

    /**
     * A changed conference is rejoined over UDP only by a roster already in the VoIP session. A
     * mute saved by beginInterruption is re-applied locally, on the model and in the status, and
     * then cleared.
     */
    @Override
    public void onAudioConfUpdated(String confId, String hostname, long port, String token) {
        logMessage("onAudioConfUpdated(), confId = " + confId + ", address = "
                + hostname);

        if (liveModel != null) {
            if (liveModel.getMyRoster().isInVoipSession()) {
                if (liveModel.isAudioConfAvailable()) {
                    joinAudioConference(false, 1);
                    if (mutedBeforeInterruption) {
                        mediaModel.muteAudio();
                        liveModel.setMuted(true);
                        setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusMuted);
                        mutedBeforeInterruption = false;
                    }
                }
            }
            logMessage("onAudioConfUpdated() end");
        }

    }

    @Override
    public void onAudioConfEnded() {
        logMessage("onAudioConfEnded()");
    }

    /**
     * Audio and screen share are dropped while the link is down. onConnectionRestored rejoins
     * them.
     */
    @Override
    public void onConnectionLost() {
        logMessage("onLiveShareDisconnected()");
        super.onConnectionLost();
        reconnecting = true;

        showReconnectingDialog();
        leaveAudioSession();
        stopScreenShareSession();

    }

    /**
     * The listener object is reused across alerts, so Cancel always leads to onSessionEnded.
     */
    public void showReconnectingDialog() {
        logMessage("showReconnectingDlg()");
        if (reconnectDialog == null) {
            reconnectDialog = new ReconnectCancelListener();
        }

        MXAlertDialog.showAlert(BinderApplicationDelegate.getContext(),
                BinderApplicationDelegate.getString(R.string.Reconnecting), R.string.Cancel, reconnectDialog);
    }

    /**
     * Does nothing beyond clearing the flag once the meet has ended. Otherwise the alert closes. A
     * presenter whose switched page is gone stops page sharing and shows the participant list,
     * while an attendee rejoins any running desktop share. Audio is rejoined when this roster is
     * in VoIP.
     */
    @Override
    public void onConnectionRestored() {
        super.onConnectionRestored();
        reconnecting = false;
        logMessage("onLiveShareReconnected()");
        Log.d(logTag, "onLiveShareReconnected");

        if (isMeetEnded()) {
            logMessage("onLiveShareReconnected(), meet ended");
        } else {
            dismissReconnectingDialog();
            if (isPresenter()) {
                logMessage("onLiveShareReconnected(), called by presenter");
                PageItem curPage = liveModel.getSwitchedPage();
                if (curPage == null) {
                    logMessage("onLiveShareReconnected(), switch to participants panel");
                    liveModel.stopPageSharing();
                    if (delegate != null) {
                        delegate.showParticipants();
                    }
                }
            } else {
                checkToJoinDesktopShare();
            }
            // rejoin audio session
            BoardEntry self = getMyRoster();
            if (self != null && self.isInVoipSession()) {
                joinAudioConference(false, 1);
            }
            logMessage("onLiveShareReconnected() end");

        }
    }

    /**
     * Losing our roster from the session is handled exactly like the session ending.
     */
    @Override
    public void onRosterNotInSession() {
        onSessionEnded();
    }

    /**
     * The alert is closed through onTaskFailed and the reference dropped, so the next reconnect
     * creates a new listener.
     */
    private void dismissReconnectingDialog() {
        logMessage("dismissReconnectingDlg()");

        if (reconnectDialog != null) {
            MXAlertDialog.onTaskFailed(reconnectDialog);
            reconnectDialog = null;
        }
    }

    /**
     * The new page is stored before switching, because later steps (onConnected,
     * stopScreenShareSession) pass desktopSharePage to the model.
     */
    @Override
    public void onDesktopSharePageCreated(PageItem newPageItem) {
        logMessage("onDesktopSharePageCreatedSuccess()");
        super.onDesktopSharePageCreated(newPageItem);
        desktopSharePage = newPageItem;

        int ret = liveModel.switchToPage(newPageItem);
        logMessage("onDesktopSharePageCreatedSuccess(), switchToPage(page) returns " + ret);
        if (ErrorCodes.isFailure(ret)) {
            stopScreenShareSession();
        } else {
            // For a return of 10000 the switch is handled right here by calling onPageSwitched.
            // Other non-failure returns wait for the model to call it.
            if (ret == 10000) {
                onPageSwitched();
            }
            logMessage("onDesktopSharePageCreatedSuccess() end");
        }

    }

    /**
     * The delegate hears that the share stopped, so its UI leaves the starting state.
     */
    @Override
    public void onCreateDesktopSharePageFailed(int errorCode, String error) {
        super.onCreateDesktopSharePageFailed(errorCode, error);
        logMessage("onDesktopSharePageCreatedFailed(), code = " + errorCode
                + ", message = " + error);
        ProgressHud.dismissLocked();
        if (delegate != null) {
            delegate.onDesktopShareStopped();
        }

    }

    /**
     * Starts or joins the engine only when the switched page is a desktop-share page. Other page
     * types need nothing here.
     */
    @Override
    public void onPageSwitched() {
        logMessage("onSwitchPageRequestSuccess()");

        if (liveModel != null) {
            PageItem curPage = liveModel.getSwitchedPage();
            if (curPage == null) {
                logMessage("onSwitchPageRequestSuccess(), current page is null");
            } else {
                BinderTypes.PageType pageType = curPage.getPageType();
                logMessage("onSwitchPageRequestSuccess(), page type: " + pageType);
                if (pageType == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
                    startScreenShareComponent(curPage);
                }
                logMessage("onSwitchPageRequestSuccess() end");
            }
        }
    }

    /**
     * Only a failed switch to a desktop-share page tears the share down. Other failures are just
     * logged.
     */
    @Override
    public void onPageSwitchFailed(int errorCode, String error) {
        logMessage("onSwitchPageRequestFailed()");

        if (liveModel != null) {
            PageItem page = liveModel.getSwitchedPage();
            if (page == null) {
                logMessage("onSwitchPageRequestFailed(), current switched page is null");
            } else {
                logMessage("onSwitchPageRequestFailed(), code = " + errorCode + ", message = " + error);
                BinderTypes.PageType type = page.getPageType();
                logMessage("onSwitchPageRequestFailed(), type = " + type);
                if (type == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
                    stopScreenShareSession();
                }
                logMessage("onSwitchPageRequestFailed() end");
            }
        }
    }

    @Override
    public void onRecordingStateChanged() {
        logMessage("onSetRecordingStatusSuccess()");
    }

    @Override
    public void onRecordingStateFailed(int errorCode, String error) {
        logMessage("onSetRecordingStatusFailed(), number = " + errorCode
                + ", message = " + error);
    }

    @Override
    public void onRecordingSaved() {
        logMessage("onSaveRecordingRequestSuccess()");
    }

    @Override
    public void onRecordingSaveFailed(int errorCode, String error) {
        logMessage("onSaveRecordingRequestFailed(), number = " + errorCode
                + ", message = " + error);
    }

    @Override
    public void onRecordingStatusChanged(BinderTypes.RecordingStatus status) {
        logMessage("onRecordingStatusUpdated(), new status: " + status);
        if (delegate != null) {
            delegate.onRecordingStatusUpdated(status);
        }
    }


    @Override
    public void onPauseRecordingRequestSuccess() {

    }

    @Override
    public void onResumeRecordingRequestSuccess() {

    }

    @Override
    public void onStopRecordingRequestSuccess() {

    }

    @Override
    public void onStopRecordingRequestFailed(int errorCode, String error) {

    }

    @Override
    public void onDeleteRecordingRequestSuccess() {

    }

    @Override
    public void onDeleteRecordingRequestFailed(int errorCode, String error) {

    }

    @Override
    public void onPauseRecordingRequestFailed(int errorCode, String error) {

    }


    @Override
    public void onSessionStatusLoaded(BinderTypes.SessionState status) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * A presenter or host whose desktop-share page was deleted releases the engine before the
     * superclass handles the deletion.
     */
    @Override
    public void onBoardPageDeleted(PageItem page) {
        logMessage("boardPageDeleted()");
        if (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
            logMessage("boardPageDeleted(), it's DS page");
            if (isPresenter() || isLiveModelPresenting()) {
                ProgressHud.dismissLocked();
                stopScreenShareComponent();
            }

        }
        super.onBoardPageDeleted(page);
    }

    /**
     * DS_STOPPED releases the engine for everyone. On DS_STARTED an attendee records the page (if
     * it has none) and joins, while the presenter only drops the HUD and tells the delegate
     * capture is live.
     */
    @Override
    public void onDsStatusChanged(PageItem page, BinderTypes.DsStatus status) {
        logMessage("onDesktopShareStatusUpdated(), new status: " + status);
        if (liveModel != null) {
            if (status == BinderTypes.DsStatus.DS_STOPPED) {
                stopScreenShareComponent();
            } else if (status == BinderTypes.DsStatus.DS_STARTED) {
                if (!isPresenter()) {
                    if (desktopSharePage == null) {
                        logMessage("onDesktopShareStatusUpdated(), assign DS page");
                        desktopSharePage = page;
                    }
                    joinScreenShareSession();
                } else {
                    ProgressHud.dismissLocked();
                    if (delegate != null) {
                        delegate.onDesktopShareStarted(true);
                    }
                }
            }
        }
    }

    /**
     * The toast appears only if this user became presenter. Any desktop share is stopped before
     * the delegate hears of the change.
     */
    @Override
    public void onPresenterChanged() {
        logMessage("onPresenterChanged()");
        if (isPresenter()) {
            String msg = getString(R.string.You_are_the_presenter_now);
            UiUtils.showToast(BinderApplicationDelegate.getContext(), msg);
        }
        if (isDesktopSharePage()) {
            stopScreenShareSession();
        }

        if (delegate != null) {
            delegate.onPresenterChanged();
        }

        logMessage("onPresenterChanged() end");
    }

    /**
     * The toast names the new presenter. It needs full context and expects a presenter roster.
     */
    @Override
    public void onPresenterSet() {
        logMessage("onSetPresenterSuccess()");
        if (isContextInvalid()) {
            logMessage("onSetPresenterSuccess(), no context");
        } else {
            String msg = liveModel.getPresenterRoster().getName() + " " + getString(R.string.Change_to_Presenter);
            UiUtils.showToast(BinderApplicationDelegate.getContext(), msg);
            logMessage("onSetPresenterSuccess() end");
        }
    }

    /**
     * The model state is set first and the local stream muted after, when there is one.
     */
    @Override
    public void onMutedByOther() {
        logMessage("onAudioMuteByHost()");
        if (liveModel != null) {
            liveModel.setMuted(true);
            if (mediaModel != null) {
                mediaModel.muteAudio();
            }
        }
    }

    @Override
    public void onEndedChanged(boolean isExpired) {
        logMessage("onLiveShareExpired(), isExpired = " + isExpired);
        super.onEndedChanged(isExpired);
        if (delegate != null) {
            delegate.onExpired(isExpired);
        }
    }

    @Override
    public void onPageSharingStopped() {
        logMessage("onPageSharingStopped()");
        if (delegate != null) {
            delegate.onPageSharingStopped();
        }
        ProgressHud.dismissLocked();
    }

    @Override
    public void onStopPageSharingRequestSuccess() {
        logMessage("onStopPageSharingRequestSuccess()");
        ProgressHud.dismissLocked();
        if (delegate != null) {
            delegate.onPageSharingStopped();
        }
    }

    @Override
    public void onStopPageSharingFailed(int errorCode, String error) {
        logMessage("onStopPageSharingRequestFailed(), code = " + errorCode
                + ", message = " + error);
        ProgressHud.dismissLocked();
        UiUtils.showToast(BinderApplicationDelegate.getContext(), "Fail to stop share");
    }


    /**
     * Taking a call or dialling out both interrupt audio. Ringing alone does nothing, and
     * returning to idle rejoins.
     */
    @Override
    public void onCallStateOffHook() {
        logMessage("onCallStateOffHook()");
        beginInterruption();
    }

    @Override
    public void onOutgoingCall() {
        logMessage("onOutgoingCall()");
        beginInterruption();
    }

    @Override
    public void onCallStateIdle() {
        logMessage("onCallStateIdle()");
        endInterruption();
    }

    @Override
    public void onCallStateRinging() {

    }

    /**
     * Saves the mute state before a phone call takes the audio, so endInterruption and
     * onAudioConfUpdated can restore it.
     */
    private void beginInterruption() {
        logMessage("beginInterruption()");
        if (mediaModel != null) {
            // Read before leaving, because leaveAudioSession releases the media model.
            mutedBeforeInterruption = mediaModel.isMuted();
            leaveAudioSession();
        }
    }

    /**
     * Rejoins over UDP whether or not an interruption began. A saved mute is written to the model
     * and the status, and the flag stays set for onAudioConfUpdated.
     */
    private void endInterruption() {
        logMessage("endInterruption()");
        joinAudioConference(false, 1);
        if (mutedBeforeInterruption) {
            liveModel.setMuted(true);
            setMyAudioStatus(MeetStatus.AudioStatus.kAudioConfStatusMuted);
        }
        logMessage("endInterruption() end");
    }


    /**
     * Builds the engine connection: a wss URL on port 443 with the /ds path, an "MDS
     * sessionId:token" authorization, and the page key. The cookie carries the page owner's roster
     * id, or a random long when the model knows no owner.
     */
    private ConnectParams buildDesktopShareParams(PageItem pageItem) {
        ConnectParams p = new ConnectParams();
        SecureRandom rand = new SecureRandom();
        p.url = "wss://" + liveModel.getDsServer() + ":" + 443 + "/ds";
        p.authorization = "MDS " + liveModel.getDsSessionId() + ":" + liveModel.getDsToken();
        p.pageKey = liveModel.getPageKey(pageItem);
        BoardEntry sRoster = liveModel.getPageOwner(pageItem);
        p.isPresenter = liveModel.isPresenter();
        if (sRoster != null) {
            p.cookie = "sessionid=" + sRoster.getRosterId();
        } else {
            p.cookie = "sessionid=" + String.valueOf(rand.nextLong());
        }

        return p;
    }

    /**
     * The attendee bitmap is sized before the listener sees the new monitor, so getMonitorBitmap
     * is ready when it asks.
     */
    @Override
    public void onMonitorShared(PageElement monitor, int[] ss) {
        logMessage("OnMointorShared()");
        initSSAttendeeBitmap(monitor);
        if (attendeeListener != null) {
            attendeeListener.onMonitorShared(monitor, ss);
        }
    }

    @Override
    public void onMonitorUnshared(PageElement monitor) {
        logMessage("OnMonitorUnshared()");
        if (attendeeListener != null) {
            attendeeListener.onMonitorUnshared(monitor);
        }
    }

    /**
     * Creates the bitmap lazily if an update arrives before any share notice.
     */
    @Override
    public void onMonitorUpdated(final PageElement mon, final Rect rect, final int[] clipRect) {
        if (monitorBitmapData == null) {
            initSSAttendeeBitmap(mon);
        }
        if (attendeeListener != null) {
            attendeeListener.onMonitorUpdated(mon, rect, clipRect);
        }
    }

    @Override
    public void onMouseUpdate(AnnotationElement ae) {
        if (attendeeListener != null) {
            attendeeListener.onMouseUpdate(ae);
        }
    }

    /**
     * A presenter asks the model to clear the presented page, while an attendee frees its frame
     * bitmap. The delegate is told in both cases. Nothing happens without a live model.
     */
    @Override
    public void onDSEngineStopped() {
        logMessage("OnDSEngineStopped()");
        ProgressHud.dismissLocked();
        if (liveModel != null) {
            if (liveModel.isPresenter()) {
                logMessage("OnDSEngineStopped(), it is presenter");
                // stop screen sharing
                liveModel.clearPresentedPage();
            } else {
                tryReleaseMonitorBitmap();
            }

            if (delegate != null) {
                delegate.onDesktopShareStopped();
            }
            logMessage("OnDSEngineStopped() end");
        }
    }

    /**
     * An attendee frees its bitmap first. Then, if a model or engine remains, the share is stopped
     * through the normal path.
     */
    @Override
    public void onDisconnected() {
        boolean presenter = isPresenter();
        logMessage("OnDisconnected(), presenter? " + presenter);
        if (!presenter) {
            tryReleaseMonitorBitmap();
        }

        if (liveModel == null && desktopShareEngine == null) {
            Log.w(logTag, "OnDisconnected invalid mLiveModel and mDSModel");
        } else {
            ProgressHud.dismissLocked();
            stopScreenShareSession();
            logMessage("OnDisconnected() end");
        }
    }

    /**
     * A presenter starts capturing the stored shareView and reports the share page as started. An
     * attendee drops the HUD and gets the joined page. The presenter path expects an engine.
     */
    @Override
    public void onConnected() {
        logMessage("OnConnected()");
        if (liveModel != null || desktopShareEngine != null) {
            boolean bIsPresenter = isPresenter();
            logMessage("OnConnected(), presenter? " + bIsPresenter);
            if (bIsPresenter) {
                Log.d(logTag, "OnConnected, setDesktopShare Status Started");
                desktopShareEngine.startCapture(shareView);
                int ret = liveModel.setDesktopShareStarted(desktopSharePage);
                logMessage("OnConnected(), ret = " + ret);
            } else {
                ProgressHud.dismissLocked();
                if (delegate != null) {
                    delegate.onDesktopShareJoined(liveModel.getCurrentPage());
                }

            }
            logMessage("OnConnected() end");
        }
    }

    /**
     * Only width and height are compared, not position. Example: rects (0,0,100,50) and
     * (10,10,110,60) count as the same. Either argument null gives false.
     */
    private boolean isSameMonitorSize(PageElement pa1, PageElement pa2) {
        boolean bSame = false;
        Log.d(logTag, "isSameSize mon1=" + pa1 + " mon2=" + pa2);
        if (pa1 != null && pa2 != null) {
            if (pa1.rect.width() != pa2.rect.width() || pa1.rect.height() != pa2.rect.height()) {
                bSame = false;
            } else {
                bSame = true;
                Log.d(logTag, "isSameSize->same size");
            }
        }
        return bSame;
    }

    /**
     * A recycled bitmap is dropped and the method returns, so the next call allocates. An
     * unchanged size reuses the bitmap. A new size recycles it and falls through to allocate. Null
     * or zero-sized rects allocate nothing.
     */
    private void initSSAttendeeBitmap(PageElement monitor) {
        logMessage("initSSAttendeeBitmap(), monitor = " + monitor);
        if (monitorBitmapData == null) {
            monitorBitmapData = new MonitorBitmapData();
            logMessage("initSSAttendeeBitmap(), mMonBmpData is created");
        }

        boolean bSizeChanged = !isSameMonitorSize(monitorBitmapData.monitor, monitor);
        logMessage("initSSAttendeeBitmap(), monitor size changed? " + bSizeChanged);
        if (monitorBitmapData.bitmap != null) {
            if (monitorBitmapData.bitmap.isRecycled()) {
                logMessage("initSSAttendeeBitmap(), recycled");
                monitorBitmapData.bitmap = null;
                System.gc();
                return;
            } else {
                // reuse
                if (!bSizeChanged) {
                    logMessage("initSSAttendeeBitmap(), reuse old bitmap");
                    return;
                } else {
                    logMessage("initSSAttendeeBitmap(), recycle old bitmap");
                    monitorBitmapData.bitmap.recycle();
                    System.gc();

                    // Allocation continues only if the recycle really took effect.
                    if (!monitorBitmapData.bitmap.isRecycled())
                        return;
                }

            }
        }

        Rect rt = monitor.rect;
        if ((rt != null) && (rt.width() != 0) && (rt.height() != 0)) {
            monitorBitmapData.monitor = new PageElement(monitor);
            try {
                logMessage("initSSAttendeeBitmap(), create bitmap, size = " + rt);
                // ARGB_8888 uses 4 bytes per pixel, so a 1280 x 720 monitor needs 3,686,400 bytes.
                // On OutOfMemoryError the bitmap stays null while the monitor geometry is already
                // stored.
                monitorBitmapData.bitmap = Bitmap.createBitmap(rt.width(), rt.height(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError err) {
                logMessage("initSSAttendeeBitmap(), OutOfMemoryError!!");
                System.gc();
                Log.w(logTag, "Allocate buffer, but out-of-memory");
            }
        }

    }

    /**
     * Acts only while an engine exists. A null bitmap just clears the monitor, a recycled one is
     * dropped, and a live one is recycled with both fields cleared.
     */
    private void tryReleaseMonitorBitmap() {
        logMessage("tryReleaseSSAttendeeBitmap()");
        if (this.monitorBitmapData != null) {
            Bitmap bmp = null;
            if (this.desktopShareEngine != null) {
                if (this.monitorBitmapData.bitmap == null) {
                    this.monitorBitmapData.monitor = null;
                } else if (this.monitorBitmapData.bitmap.isRecycled()) {
                    this.monitorBitmapData.bitmap = bmp;
                } else {
                    this.monitorBitmapData.bitmap.recycle();
                    this.monitorBitmapData.bitmap = bmp;
                    this.monitorBitmapData.monitor = null;
                    System.gc();
                    logMessage("tryReleaseSSAttendeeBitmap() end");
                }
            }
        }
    }

    public Bitmap getMonitorBitmap() {
        return (monitorBitmapData == null) ? null : monitorBitmapData.bitmap;
    }

    /*
     * IAVProviderSink
     */
    @Override
    public void onAVStatusNotification(int avStatus, long errorCode, boolean broadcasted) {
        Log.d(logTag, "onAVStatusNotification status=" + avStatus + " code=" + errorCode + " broadcasted=" + broadcasted);
        if (avStatus == 3) {
            if (videoConfig != null && videoConfig.isBroadcast && !broadcasted) {
            }
            if (delegate != null) {
                delegate.onVideoSessionChanged(true);
            }
        } else if (avStatus == 5 || avStatus == 0 || avStatus == 1) {
            if (avProvider != null) {
                MXAVProvider.releaseInst();
                avProvider = null;
            }
            if (delegate != null) {
                delegate.onVideoSessionChanged(false);
            }

            if (avStatus == 1) {
                String msg = BinderApplicationDelegate.getString(R.string.Failed_to_initialize_video_session);
                MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(), msg, null);
            }
        }
    }

    /**
     * The model records the broadcast flag only while a provider and model exist. The delegate is
     * told in every case.
     */
    @Override
    public void onAVVideoBroadcasted(boolean broadcasted) {
        Log.d(logTag, "onAVVideoBroadcasted broadcasted=" + broadcasted + " mLiveModel=" + liveModel);
        if (avProvider != null && liveModel != null) {
            liveModel.setVideoBroadcasted(broadcasted);
        }
        if (delegate != null) {
            delegate.onVideoBroadcasted(broadcasted);
        }
    }


    @Override
    public void onDesktopShareChanged(String confId, String hostname, String accessCode, String token, long port) {
        logMessage(String.format("onDesktopShareConfUpdated, confId = %s, address = %s, port = %d",
                confId, hostname, port));
    }

    @Override
    public void onDesktopShareStopped() {
        logMessage("onDesktopShareConfEnded()");
    }

    /**
     * Names at most two other speakers and adds "..." when a third known speaker appears. This
     * user and unknown SSRCs are skipped. Example: SSRCs for me, Ann, Bo and Cy give "Ann, Bo..."
     * plus the "are speaking" text. No toast appears when no other speaker is found.
     */
    @Override
    public void onACStreamActivedSpeakers(final long[] ssrcs) {
        boolean remain = false;
        Log.d(logTag, "ssrcs = " + Arrays.toString(ssrcs));
        if (ssrcs != null && ssrcs.length != 0) {
            StringBuffer sb = new StringBuffer();
            List<String> speakers = new ArrayList<>(2);
            for (int i = 0; i < ssrcs.length; i++) {
                BoardEntry sRoster = findRosterBySsrc(ssrcs[i]);
                if (sRoster != null) {
                    if (sRoster.isMyself()) {
                        Log.d(logTag, "got ssrc for myself: " + ssrcs[i]);
                    } else {
                        if (speakers.size() == 2) {
                            remain = true;
                            break;
                        }
                        speakers.add(sRoster.getName());
                    }
                }
            }

            if (speakers.size() == 0) {
                return;
            }
            String separactor = "";
            for (String n : speakers) {
                sb.append(separactor).append(n);
                separactor = ", ";
            }
            if (remain) {
                sb.append("...");
            }

            String message;
            if (speakers.size() == 1) {
                message = sb.toString() + BinderApplicationDelegate.getString(R.string._is_speaking);
            } else {
                message = sb.toString() + BinderApplicationDelegate.getString(R.string._are_speaking);
            }
            Log.d(logTag, "message = " + message);

            if (!StringUtils.isEmpty(message)) {
                UiUtils.showToast(BinderApplicationDelegate.getContext(), message);
            }
        } else {
            return;
        }
    }

    /**
     * Audio events go out on the meeting event bus for any listening UI.
     */
    private void postAudioEvent(final int type) {
        MeetEventBus.AudioEvent event = new MeetEventBus.AudioEvent(type);
        MeetEventBus.postEvent(event);
    }

    /**
     * The stream is up: the flag is set, volume keys control the call stream, and the speakerphone
     * turns on unless a wired headset is in. The proximity sensor starts, echo cancellation and
     * route listening are set up, the local mute is matched to the roster, the model gets our
     * SSRC, and desktop share may auto-start. Expects mediaModel to be set.
     */
    @Override
    public void onACStreamStatusJoined(int connectionType) {
        audioSessionActive = true;
        postAudioEvent(1794);
        if (activity != null) {
            activity.setVolumeControlStream(
                    AudioManager.STREAM_VOICE_CALL);
        }
        if (!audioManager.isWiredHeadsetOn()) {
            AndroidUtils.setSpeakerphone(true);
            postAudioEvent(1793);
        }

        logMessage(String.format("onACStreamStatusJoined(), code = %d", connectionType));
        ProgressHud.dismissLocked();
        ProximityController.getInstance().start();
        if (liveModel != null) {
            // The native audio path goes through headsetUnplugged, which sets EC mode 4, named kEcAECM by
            // ecModeName.
            if (MXAudioDeviceUtil.shouldUseJavaAPI()) {
                setEcMode(1);
            } else {
                headsetUnplugged();
            }

            if (audioRouteUtil != null) {
                audioRouteUtil.register();
                audioRouteUtil.setListener(this);
            }

            BoardEntry self = liveModel.getMyRoster();
            if (self != null) {
                boolean isMuted = self.isMuted();

                Log.d(logTag, "onACStreamStatusJoined(), isMuted = " + isMuted);
                logMessage("onACStreamStatusJoined(), isMuted = " + isMuted);
                if (isMuted) {
                    mediaModel.muteAudio();
                } else {
                    mediaModel.unmuteAudio();
                }

                long ssrc = mediaModel.getSSRC();
                logMessage("onACStreamStatusJoined(), ssrc = " + ssrc);
                // Recording our SSRC lets findRosterBySsrc match this user in speaker and
                // network-quality callbacks.
                liveModel.setAudioJoined(ssrc, mediaModel.isMuted());
                setVoipIconByRosterStatus();
                if (sessionParams.autoStartDesktopShare) {
                    tryAutoStartDesktopShare();
                }

            } else {
                logMessage("onACStreamStatusJoined(), roster is null");
            }
        }
    }

    /**
     * The stream is reconnecting, so the HUD (or a toast without an activity) says so and the
     * model marks audio left until joined again.
     */
    @Override
    public void onACStreamStatusJoining(int connectionType) {
        logMessage(String.format("onACStreamStatusJoining(), connection type = %d",
                connectionType));

        ProgressHud.dismissLocked();
        if (activity != null) {
            ProgressHud.showMessage(activity, getString(R.string.Reconnecting_Audio));
        } else {
            UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.Reconnecting_Audio);
        }

        logMessage("onACStreamStatusJoining(), reconnecting...");
        if (liveModel != null) {
            liveModel.setAudioLeft();
        }
    }

    /**
     * The model is told audio left only while the conference is still available.
     */
    @Override
    public void onACStreamStatusLeft(int errorCode) {
        logMessage(String.format("onACStreamStatusLeft, code = %d",
                errorCode));
        ProgressHud.dismissLocked();
        if (liveModel != null) {
            if (liveModel.isAudioConfAvailable()) {
                logMessage("onACStreamStatusLeft(), set audio status to left");
                liveModel.setAudioLeft();
            }
            logMessage("onACStreamStatusLeft() end");
        }
    }

    /**
     * Audio is torn down first. Then a proxy error goes to the proxy broadcast and any other error
     * shows a retry alert, or a toast when there is no activity.
     */
    @Override
    public void onACStreamStatusError(int error) {
        logMessage(String.format("onACStreamStatusError, code = %d",
                error));
        ProgressHud.dismissLocked();
        if (liveModel != null) {
            leaveAudioSession();
            // 13 is handled as a proxy failure
            if (error == 13) {
                onProxyFailed();
            } else {
                if (activity != null) {
                    String msg = getString(R.string.Audio_connection_failed_Please_try_again);
                    MXAlertDialog.showMessage(BinderApplicationDelegate.getContext(), msg, null);
                } else {
                    UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.Audio_connection_failed_Please_try_again);
                }
                logMessage("onACStreamStatusError() end");
            }
        }
    }

    /**
     * Reports for connection types other than 1 only dismiss the HUD. For UDP, three reports in a
     * row with at least 50% loss switch to TCP. Example: losses 60, 55, 70 reach 3 and leave
     * audio, while 60 then 20 resets to 0.
     */
    @Override
    public void onACNetworkIndication(int connType, int networkLatency, int packetLossRate) {
        Log.d(logTag, String.format("onACNetworkIndication, connection type = %d, latency = %d, loss rate = %d", connType, networkLatency, packetLossRate));

        if (connType != 1) {
            ProgressHud.dismissLocked();
        } else {
            if (packetLossRate >= 50) {
                MeetManager.logMeet(String.format("onACNetworkIndication, connection type = %d, latency = %d, loss rate = %d", connType, networkLatency, packetLossRate));
                networkFailureCount++;
            } else {
                networkFailureCount = 0;
            }

            // after three lossy UDP reports in a row, rejoin over TCP
            if (networkFailureCount >= 3) {
                ProgressHud.dismissLocked();
                leaveAudioSession();
                MeetManager.logMeet(String.format("onACNetworkIndication, switch to TCP connection"));
                if (!reconnecting) {
                    joinAudioConference(true, 2);
                }
            }
        }
    }

    @Override
    public void onACDeviceVolumeLevel(long inputDevice, long outputDevice) {
        logMessage("onACDeviceVolumeLevel(), l1 = " + inputDevice + ", l2 = " + outputDevice);
    }

    /**
     * Maps each report's quality to a level (Good unless Medium, Weak or Bad) and updates only
     * rosters whose level changed. A roster counts once per report. One event 1026 is posted per
     * changed roster.
     */
    @Override
    public void onACRostersNetwork(MXRosterNetwork[] rosterNetworks) {
        List<BoardEntry> speakers;
        if (rosterNetworks != null) {
            speakers = new ArrayList<BoardEntry>();
            boolean isMyself = false;
            for (int i = 0; i < rosterNetworks.length; i++) {
                MXRosterNetwork sRN = rosterNetworks[i];
                if (sRN != null) {
                    BoardEntry.SecurityLevel level = BoardEntry.SecurityLevel.Good;
                    switch (sRN.quality) {
                        case AudioQualityMedium:
                            level = BoardEntry.SecurityLevel.Medium;
                            break;
                        case AudioQualityWeak:
                            level = BoardEntry.SecurityLevel.Weak;
                            break;
                        case AudioQualityBad:
                            level = BoardEntry.SecurityLevel.Bad;
                            break;
                        default:
                            break;
                    }

                    BoardEntry sRoster = findRosterBySsrc((long) sRN.ssrc);
                    // The indexOf check keeps a roster from being handled twice when several
                    // entries share its SSRC.
                    if (sRoster != null && speakers.indexOf(sRoster) == -1) {
                        if (sRoster.getSecurity() != level) {
                            sRoster.setSecurity(level);
                            if (sRoster.isMyself()) {
                                isMyself = true;
                            }

                            speakers.add(sRoster);
                        }
                    }
                }
            }

            for (BoardEntry s : speakers) {
                MeetEventBus.PageShareEvent event = new MeetEventBus.PageShareEvent(1026);
                event.shareTarget = s;
                MeetEventBus.postEvent(event);
            }

        }
    }

    @Override
    public void onProxyFailed() {
        logMessage("OnProxyFailed()");
        HttpProxyBroadcast.sendHttpProxyError(activity);
    }

    /**
     * True only when the model returns 10001. No model gives false.
     */
    public boolean reinviteAttendee(List<String> emails, List<String> phones) {
        logMessage("reinviteAttendee()");
        boolean ret = false;
        if (liveModel != null) {
            int rc = liveModel.reinvite(emails, phones, null);
            logMessage("reinviteAttendee(), ret = " + rc);
            if (rc == 10001) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Null when the resource or model is missing or no roster owns the resource.
     */
    public String getRosterNameOf(CommentResource resource) {
        String result = null;
        if ((resource != null) && liveModel != null) {
            BoardEntry sRoster = liveModel.getRosterOf(resource);
            if (sRoster != null) {
                result = sRoster.getName();
            }
        }

        return result;
    }

    /**
     * Posts the audio route event and selects EC mode 4. The speakerphone is left as it is.
     */
    @Override
    public void headsetUnplugged() {
        Log.w(logTag, "onNoise");
        logMessage("onNoise");
        postAudioEvent(1793);
        setEcMode(4);
    }

    /**
     * A plugged headset turns the speakerphone off and disables echo cancellation with mode -1.
     */
    @Override
    public void headsetPlugged() {
        Log.w(logTag, "onQuiet");
        logMessage("onQuiet");
        AndroidUtils.setSpeakerphone(false);
        postAudioEvent(1793);
        setEcMode(-1);
    }

    /**
     * Applies only on the native audio path and with a media model. A return of -1 is logged as a
     * failure.
     */
    private void setEcMode(final int newMode) {
        if (mediaModel != null && !MXAudioDeviceUtil.shouldUseJavaAPI()) {
            int ret = mediaModel.setEcStatus(newMode);
            String ecMode = ecModeName(newMode);
            Log.w(logTag, "Set EC mode to " + ecMode);
            logMessage("Set EC mode to " + ecMode);
            if (ret == -1) {
                Log.e(logTag, "Can't set mode to " + ecMode);
                logMessage("Can't set mode to " + ecMode);
            }
        }
    }

    /**
     * Turns an EC mode number into a name used only in log messages. Unlisted values give
     * "Unknown".
     */
    private String ecModeName(int mode) {
        String name;
        switch (mode) {
            case -1:
                name = "disable";
                break;
            case 0:
                name = "kEcUnchanged";
                break;
            case 1:
                name = "kEcDefault";
                break;
            case 2:
                name = "kEcConference";
                break;
            case 3:
                name = "kEcAEC";
                break;
            case 4:
                name = "kEcAECM";
                break;
            default:
                name = "Unknown";
                break;
        }
        return name;
    }

    /**
     * True when this update's change list includes the telephony join-state change.
     */
    private boolean isTelephonyJoinChanged(BoardEntry sRoster) {
        List<BinderTypes.UpdateType> changes = sRoster.getUpdateTypes();
        return changes.contains(BinderTypes.UpdateType.UpdatedTypeTelephonyJoinStateChanged);
    }

    private boolean isTelephonyJoined(BoardEntry sRoster) {
        return isTelephonyJoinChanged(sRoster);
    }

    /**
     * Cancel on the reconnecting alert ends the session locally through onSessionEnded.
     */
    private class ReconnectCancelListener implements MXAlertDialog.AlertCallback {
        @Override
        public void onAction() {
            onSessionEnded();
            reconnectDialog = null;
        }
    }

    /**
     * Does nothing when a provider already exists. Otherwise the config comes from the model, the
     * provider is created once (silent return if that fails or throws), video is joined and every
     * participant is registered. Expects liveModel and our roster to be set.
     */
    public void startVideoSession(final FrameLayout videoContainer, final boolean broadcast) {
        if (isVideoSessionActive()) {
            Log.w(logTag, "startVideoSession already in video session");
        } else {
            videoConfig = new MXAVConfig.MXVideoConfConfig();
            videoConfig.serverAddr = liveModel.getVideoServerAddr();
            videoConfig.token = liveModel.getVideoToken();
            videoConfig.meetId = liveModel.getVideoConfId();
            videoConfig.isPresenter = liveModel.isPresenter();
            videoConfig.udpPort = (int) liveModel.getVideoUdpPort();
            videoConfig.tcpPort = 443;
            videoConfig.isBroadcast = broadcast;
            videoConfig.rosterId = getMyRoster().getRosterId();

            if (avProvider == null) {
                try {
                    if (MXAVProvider.createInst(BinderApplicationDelegate.getContext(), this, videoContainer)) {
                        avProvider = MXAVProvider.getInst();
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            avProvider.joinVideo(videoConfig, null, videoContainer);
            appRosterJoinedAll();
        }
    }

    /**
     * Always joins as a broadcaster. If our video is already running only the camera changes;
     * otherwise video starts on the given camera.
     */
    public void startVideoWithCamera(final int cameraType, final FrameLayout videoContainer) {
        startVideoSession(videoContainer, true);

        if (isMyVideoStarted()) {
            setCameraType(cameraType);
        } else {
            startMyVideo(cameraType);
        }
    }

    /**
     * Registers each participant with a newly joined provider, the same way onRosterAdded does for
     * later arrivals.
     */
    private void appRosterJoinedAll() {
        if (avProvider != null) {
            List<BoardEntry> rosters = getParticipants();
            for (BoardEntry sRoster : rosters) {
                MXAVConfig.MXRoster mxRoster = toMxRoster(sRoster);
                avProvider.appRosterJoined(mxRoster);
            }
        }
    }

    /**
     * Copies names, roster id and host and presenter flags into the video SDK's roster type.
     */
    private MXAVConfig.MXRoster toMxRoster(BoardEntry sRoster) {
        MXAVConfig.MXRoster mxRoster = new MXAVConfig.MXRoster();
        mxRoster.firstName = sRoster.getFirstName();
        mxRoster.name = sRoster.getName();
        mxRoster.rosterId = sRoster.getRosterId();
        mxRoster.isHost = sRoster.isHost();
        mxRoster.isPresenter = sRoster.isPresenter();

        return mxRoster;
    }

    /**
     * The model's broadcast flag is cleared even when no provider was running.
     */
    public void leaveVideoSession() {
        Log.w(logTag, "leaveVideoSession");
        if (avProvider != null) {
            avProvider.leaveVideo();
            MXAVProvider.releaseInst();
            avProvider = null;
        }
        if (liveModel != null) {
            liveModel.setVideoBroadcasted(false);
        }
    }

    public void stopMyVideo() {
        if (avProvider != null) {
            avProvider.stopMyVideo();
        }
    }

    /**
     * Pause and resume act only while our own video is running.
     */
    public void pauseMyVideo() {
        if (avProvider != null && isMyVideoStarted()) {
            avProvider.pauseMyVideo();
        }
    }

    public void resumeMyVideo() {
        if (avProvider != null && isMyVideoStarted()) {
            avProvider.resmueMyVideo();
        }
    }

    public void updateVideoContainer(final FrameLayout container) {
        if (avProvider != null) {
            avProvider.updateContainer(container);
        }
    }

    public void setVideoWindowMode(final IAVProvider.E_AVVideoWindowMode mode) {
        if (avProvider != null) {
            avProvider.setVideoWindowMode(mode);
        }
    }

    public boolean isVideoSessionActive() {
        return avProvider != null;
    }

    /**
     * True when the provider's current camera id equals the front camera id.
     */
    public boolean isFrontCameraActive() {
        boolean ret = false;
        if (avProvider != null) {
            int id = MXCamerasUtil.getFrontCameraId();
            if (avProvider.getCurrentCameraType() == id) {
                ret = true;
            }
        }

        return ret;
    }

    public boolean isMyVideoStarted() {
        return (avProvider == null) ? false : avProvider.isMyVideoStarted();
    }

    public void setCameraType(final int cameraType) {
        if (avProvider != null) {
            avProvider.setCurrentCameraType(cameraType);
        }
    }

    public void startMyVideo(final int cameraType) {
        if (avProvider != null) {
            avProvider.startMyVideo(cameraType);
        }
    }

    public void onVideoContainerChanged(final int newContainerId) {
        if (avProvider != null) {
            avProvider.onUIContainerChanged(newContainerId);
        }
    }

    /**
     * If another participant's video runs and we have no session, the delegate is offered to join.
     * If nobody else's runs and ours is off, the session is left. If ours runs, the session stays.
     */
    public void checkToJoinOrLeaveVideo() {
        if (isOtherVideoStarted()) {
            if (!isVideoSessionActive()) {
                if (delegate != null) {
                    delegate.onOtherVideoStarted((BoardEntry) null);
                }
            }
        } else if (!isMyVideoStarted()) {
            Log.w(logTag, "checkToJoinOrLeaveVideo my video isn't started, leaveVideo");
            leaveVideoSession();
            if (delegate != null) {
                delegate.onVideoSessionLeft();
            }
        } else {
            Log.w(logTag, "checkToJoinOrLeaveVideo my video is started");
        }
    }

    /**
     * Our own roster is skipped, so our video alone never counts.
     */
    public boolean isOtherVideoStarted() {
        boolean ret = false;
        List<BoardEntry> rosters = getParticipants();
        for (BoardEntry sRoster : rosters) {
            if (sRoster.isVideoStarted()) {
                if (!sRoster.isMyself()) {
                    ret = true;
                    Log.d(logTag, "isOtherVideoStarted sRoster=" + sRoster.getName() + "'s video is started");
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Same invitation text and request as inviteParticipants.
     */
    public void sendInvitations(List<String> ids, List<String> emails, List<String> phones) {
        if (liveModel != null) {
            logMessage("inviteParticipants()");
            String content = BinderApplicationDelegate.getFormattedString(R.string.Please_join_my_Meet_,
                    new Object[]{getMeetId()});
            liveModel.invite(ids, emails, phones, content);
        }
    }

    /**
     * Invites the contacts picked during the meet: groups by id, and users by email or by name.
     */
    public void addParticipants(List<String> names, List<String> emails, List<String> groups) {
        inviteParticipants(groups, emails, names);
    }

    /**
     * The text of an SMS invitation, the same one invitations carry; null without a live model.
     */
    public String getInviteSmsText() {
        if (liveModel == null) {
            return null;
        }
        return BinderApplicationDelegate.getFormattedString(R.string.Please_join_my_Meet_,
                new Object[]{getMeetId()});
    }

    /**
     * Video leaves the full panel for the thumbnail window.
     */
    public void switchVideoWindow() {
        setVideoWindowMode(IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeThumbs);
    }

    /**
     * Only a share turning on needs a check. Turning off is handled by the stop callbacks.
     */
    @Override
    public void onShareStateChanged(boolean bIsShared) {
        if (bIsShared) {
            checkToJoinScreenShare();
        }
    }

    @Override
    public void onSharedPageReady() {
        checkToJoinScreenShare();
    }

    /**
     * When sharing is on, event 514 with the switched page is posted for the UI and a running
     * desktop share is joined.
     */
    private void checkToJoinScreenShare() {
        if (isShareStarted()) {
            MeetEventBus.TripleEvent event = new MeetEventBus.TripleEvent(514);
            event.first = liveModel.getSwitchedPage();
            MeetEventBus.postEvent(event);
            checkToJoinDesktopShare();
        }
    }

    /**
     * Joins only when the model reports the desktop share started, so a shared document page alone
     * does not start the engine.
     */
    private void checkToJoinDesktopShare() {
        logMessage("checkToJoinScreenShareSession()");
        if (liveModel != null) {
            if (liveModel.isDesktopShareStarted()) {
                logMessage("checkToJoinScreenShareSession(), DS started");
                joinScreenShareSession();
            } else {
                logMessage("checkToJoinScreenShareSession(), DS not started");
            }
        }
    }


    /**
     * Starts recording when the board owner has auto-recording on and the status is not already
     * STARTED. Example: a PAUSED status becomes STARTED and the clock resumes from the stored
     * offset.
     */
    private void checkAutoRecording() {
        logMessage("checkAutoRecording()");

        if (liveModel != null) {
            BoardState boardState = liveModel.getBoardState();
            if (boardState != null) {
                logMessage("checkAutoRecording(), autoRecording = " + liveModel.isAutoRecording());
                BinderTypes.RecordingStatus curStatus = getRecordingStatus();
                logMessage("checkAutoRecording(), oldStatus = " + curStatus);

                Member owner = boardState.getOwner();
                if (owner != null && owner.isAutoRecordingOn()) {
                    if (curStatus != BinderTypes.RecordingStatus.RECORDING_STARTED) {
                        setRecordingStatus(BinderTypes.RecordingStatus.RECORDING_STARTED);
                    }
                }
            }
        }
    }
}
