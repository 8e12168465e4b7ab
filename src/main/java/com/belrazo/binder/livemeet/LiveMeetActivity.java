/*
 * Runs the live meeting screen. A ViewFlipper shows one of three panels: meet control, sharing or
 * video. Four fragments fill the flipper and a chat overlay, with header and footer action bars
 * around them. onCreate requires a meet model from MeetManager, then builds or re-finds the
 * fragments, picks the starting panel with resolvePanelId and registers on MeetEventBus and
 * BusHolder; onDestroy unregisters. Otto-subscribed handlers turn share, roster, recording, board
 * and self events into panel switches and icon updates. Menus appear as PopupMenu or QuickAction
 * on tablets and ActionSheet on handsets, and listener classes call back into the package-private
 * handle methods.
 */
package com.belrazo.binder.livemeet;

import com.baoyz.actionsheet.ActionSheet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BinderViewManager;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.InvitationDialogActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.apps.AddAppFragment;
import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BinderTypes.RecordingStatus;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.board.MeetStatus;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.filedialog.FileSelectionManager;
import com.belrazo.binder.fragment.AddViewFragment;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.pageview.BasePageViewFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.Stopwatch;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewAnimationUtils;
import com.belrazo.binder.widget.CheckableImageButton;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;
import com.belrazo.mxvideo.IAVProvider;
import com.belrazo.mxvideo.util.MXCamerasUtil;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveMeetActivity
        extends InvitationDialogActivity implements View.OnClickListener, AddViewFragment.AddViewListener,
        MeetVideoFragment.VideoFragmentListener, LiveChatFragment.ChatListener, BasePageViewFragment.PageSelectionListener {

    /**
     * Static, so every instance shares it. onResume sets 1000 only when the activity is not
     * finishing and a meet model exists; onPause always sets 1001.
     */
    public static int lifecycleState;

    private static final String logTag = LiveMeetActivity.class.getSimpleName();

    private ImageButton sharingButton;

    private static Logger logger =  LoggerFactory.getLogger(LiveMeetActivity.class);

    /**
     * False until onCreate has registered on both event buses. onDestroy unregisters only while it
     * is true, so an activity that finished early for lack of a meet model never unregisters
     * something it never registered.
     */
    private boolean hasInitialized;

    private TextView badgeView;

    /**
     * The dialog is tagged "add_page_dialog". After recreation onCreate finds it by that tag and
     * sets this activity as its listener again, so selections still reach onSelected.
     */
    private AddViewFragment addPageDialog;

    /**
     * Read from the "floating_orientation" intent extra, default 0. switchToFloating uses it to
     * pick the exit animation; backToMeet takes the same codes 0 to 7 to pick the matching enter
     * animation.
     */
    private int floatingOrientation = 0;

    private ImageButton liveChatButton;

    StringBuilder stringBuilder = new StringBuilder(8);

    /**
     * Set by toggleLiveChat and cleared by onChatWindowClosed. While it is true, board event 778
     * leaves the unread badge alone.
     */
    private boolean liveChatShown;
    /**
     * Read from the "meet_foreground_notification" intent extra. When true, finishing in onPause
     * also navigates up to the parent activity.
     */
    private boolean foregroundNotification;

    /**
     * onCreate instantiates the sharing fragment by this class's name on a fresh start, so it must
     * be set first; if it is null, getName() throws a NullPointerException.
     */
    public static Class<? extends AbsLiveSharingFragment> getMeetActivityClass() {
        return meetActivityClass;
    }

    public static void setMeetActivityClass(Class<? extends AbsLiveSharingFragment> meetActivityClass) {
        LiveMeetActivity.meetActivityClass = meetActivityClass;
    }

    /**
     * Static, so one value serves every instance of the activity.
     */
    private static Class<? extends AbsLiveSharingFragment> meetActivityClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate savedInstanceState="+savedInstanceState);
        // Cleared before super.onCreate, so an early return below leaves it false.
        hasInitialized = false;
        super.onCreate(savedInstanceState);

        // Without a meet model the activity finishes before any layout or bus registration, and
        // onDestroy later skips unregistering.
        if (MeetManager.getMeetModel() == null) {
            super.finish();
            return;
        }

        // Starts the meet service only on a fresh creation. Recreation from saved state skips it.
        if (savedInstanceState == null) {
            //Start MeetService
            BinderApplicationDelegate.startMeetService();
        }

        super.setContentView(R.layout.activity_live_meet);
        // Inflated without a parent. showRecordPanel later installs it as the content of recPopup.
        meetInfoPanel = super.getLayoutInflater().inflate(R.layout.meet_info_panel, null);
        recIndicationAnim = AnimationUtils.loadAnimation(this, R.anim.rec_indication_anim);

        contentView = super.findViewById(R.id.MX_RootView);

        // Must run before showPanelFor. The switch methods it calls use sharingButton, videoButton
        // and the header and footer views that these two calls look up; updateVideoButtonIcon and
        // animateHeaderFooter use them without null checks.
        initHeaderViews();
        initFooterButtons();

        // Replaces fragments dynamically.
        panelFlipper = (ViewFlipper) super.findViewById(R.id.flipper);

        // Example: a fresh start from startLiveMeet has no panel_id extra, so the value is -1. If
        // page sharing is active, it resolves to 1 and the sharing fragment is flagged to present
        // on resume.
        int panelID = resolvePanelId(getIntent(), savedInstanceState);

        // On a fresh start the four fragments are created and added to their containers. On
        // recreation the fragment manager already holds them, so the else branch only looks them
        // up and never adds duplicates.
        if (savedInstanceState == null) {
            meetControlFragment = new MeetControlFragment();
            FragmentUtil.addFragmentById(getSupportFragmentManager(),
                    meetControlFragment, null, R.id.meet_control_container);

            // The concrete sharing fragment class comes from the static meetActivityClass and is
            // created reflectively by name.
            sharingFragment = (AbsLiveSharingFragment) Fragment.instantiate(this, getMeetActivityClass().getName());
            if (panelID == 1) {
                // Let the fragment to show the page when view/resume
                sharingFragment.setPendingPresenting(true);
            }
            FragmentUtil.addFragmentById(getSupportFragmentManager(),
                    sharingFragment, null, R.id.sharing_container);

            liveChatFragment = new LiveChatFragment();
            FragmentUtil.addFragmentById(getSupportFragmentManager(),
                    liveChatFragment, null, R.id.livechat_container);

            videoFragment = new MeetVideoFragment();
            // Video auto-starts for panel 2, or for panel 0 while a video session is active. For
            // example, with no sharing and a live video session, resolvePanelId returns 0 and the
            // video still starts.
            if (panelID == 2 ||
                    (panelID == 0 && MeetManager.getMeetModel().isVideoSessionActive())) {
                videoFragment.setAutoStart(true);
            }
            FragmentUtil.addFragmentById(getSupportFragmentManager(),
                    videoFragment, null, R.id.video_container);
        } else {
            // The lookups can return null. That is why the listener wiring below checks each
            // fragment first.
            meetControlFragment = (MeetControlFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(),
                    R.id.meet_control_container);
            sharingFragment = (AbsLiveSharingFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(),
                    R.id.sharing_container);
            liveChatFragment = (LiveChatFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(),
                    R.id.livechat_container);
            videoFragment = (MeetVideoFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(),
                    R.id.video_container);

            // On recreation, panel 0 never auto-starts video, unlike the fresh path above.
            if (panelID == 1) {
                // Let the fragment to show the page when view/resume
                sharingFragment.setPendingPresenting(true);
            } else if (panelID == 2) {
                videoFragment.setAutoStart(true);
            }
            // Reattaches a dialog that survived recreation, so its selections still come back to
            // this instance.
            addPageDialog = (AddViewFragment) FragmentUtil.findFragmentByTag(super.getSupportFragmentManager(), "add_page_dialog");
            if (addPageDialog != null) {
                addPageDialog.setListener(this);
            }
        }

        if (liveChatFragment != null) {
            liveChatFragment.setListener(this);
        }

        if (sharingFragment != null) {
            sharingFragment.setPageSelectionListener(this);
        }

        // Shows the resolved panel and refreshes the video icon, then subscribes to both buses.
        // The hasInitialized flag below records that the subscription happened.
        showPanelFor(panelID);
        MeetEventBus.registerEvents(this);
        BusHolder.getInstance().register(this);

        Intent i = super.getIntent();
        if (i != null) {
            // The orientation code decides the exit animation when the meeting later returns to
            // floating mode.
            floatingOrientation = i.getIntExtra("floating_orientation", 0);
            foregroundNotification = i.getBooleanExtra("meet_foreground_notification", false);
        }

        hasInitialized = true;
        // Tapping the chat overlay's backdrop goes through onClick to onChatWindowClosed.
        super.findViewById(R.id.livechat_holder).setOnClickListener(this);
    }

    /**
     * Saved state wins over the intent. A missing saved key reads as 0, a missing intent extra as
     * -1 and a null intent as 0. Panel 2 without a video session drops to 0. Then 0 and -1 are
     * resolved from the share state. Example: a presenter whose intent has no extra, with another
     * participant sharing and video active, goes from -1 to 2. Values other than -1, 0, 1 and 2
     * pass through unchanged, and showPanelFor then leaves the flipper as it is.
     */
    private int resolvePanelId(Intent intent, Bundle savedInstanceState) {
        int panelID;
        if (savedInstanceState != null) {
            panelID = savedInstanceState.getInt("panel_id");
        } else {
            panelID = (intent != null ? intent.getIntExtra("panel_id", -1) : 0);
        }

        // Only a video panel with a live session is kept; otherwise it falls back to meet control
        // and may be re-resolved below.
        if (panelID == 2 && !MeetManager.getMeetModel().isVideoSessionActive()) {
            panelID = 0;
        }

        if (panelID == 0 || panelID == -1) {
            // Page sharing always wins, for presenter and viewer alike.
            if (MeetManager.getMeetModel().isPageSharing()) {
                panelID = 1;
            } else if (MeetManager.getMeetModel().isOtherParticipantSharing()) {
                // A viewer follows another participant's share. A presenter stays off it and goes
                // to video when a session is active, otherwise to meet control.
                if (!MeetManager.getMeetModel().isPresenter()) {
                    panelID = 1;
                } else {
                    if (MeetManager.getMeetModel().isVideoSessionActive()) {
                        panelID = 2;
                    } else {
                        panelID = 0;
                    }
                }
            } else {
                panelID = 0;
            }
        }
        return panelID;
    }

    /**
     * Every step is skipped while finishing or when the meet model is gone, so a closing activity
     * does not turn the screen lock back on or touch audio.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!super.isFinishing() && MeetManager.getMeetModel() != null) {
            lifecycleState = 1000;

            // Keeps the display awake while the meeting is in the foreground. onPause clears the
            // flag.
            keepScreenOn();

            // While the attendee is in a VoIP session, the hardware volume keys adjust the
            // voice-call stream instead of the default stream.
            if (MeetManager.getCurrentAttendee() != null && MeetManager.getCurrentAttendee().isInVoipSession()) {
                super.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            }

            // Audio Session active
            if (!MeetManager.getMeetModel().isAudioSessionReady()) {
                MeetManager.getMeetModel().setAudioSessionActive(true);
            }

            // Covers a meeting that ended while the activity was in the background.
            if (MeetManager.getMeetModel().isMeetEnded()) {
                MeetManager.getMeetModel().showMeetEndAlertDialog();
            }
            // When someone else's video is running, the frame is shown. The video panel takes over
            // only when no share is running, so an active share keeps its panel.
            if (MeetManager.getMeetModel().isOtherVideoStarted()) {
                if (videoFragment != null) {
                    videoFragment.showVideoFrame();
                }
                if (!MeetManager.getMeetModel().isShareStarted()) {
                    switchToVideoPanel();
                }
            }
        }
    }

    /**
     * Runs on every pause. The up-navigation and session reset run only when the activity is
     * actually finishing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        lifecycleState = 1001;
        allowScreenOff();

        // when finishing, navigate up to the parent activity
        if (super.isFinishing()) {
            // Only a launch marked by the foreground-notification extra navigates up. MeetSession
            // is reset on any finish, whatever the flag.
            if (foregroundNotification) {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // When the parent is not in this task, or this activity is the task root, the
                // parent's back stack is built fresh with TaskStackBuilder. Otherwise navigateUpTo
                // returns to the existing parent.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)
                        || super.isTaskRoot()) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
            }
            MeetSession.getInstance().reset();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the flipper's child index, which uses the same 0, 1, 2 numbering as the panel
        // ids. resolvePanelId reads it back on recreation.
        outState.putInt("panel_id", panelFlipper.getDisplayedChild());
    }

    @Override
    protected void onDestroy() {
        // A finishing activity with a meeting still started hands its current panel to the
        // floating view. The bus unregistering is guarded by hasInitialized, because an early
        // finish in onCreate never registered.
        MeetManager.logMeet("onDestroy()");
        if (super.isFinishing() && MeetManager.isMeetStarted()) {
            switchToFloating(false);
        }
        super.onDestroy();
        if (hasInitialized) {
            MeetEventBus.unregisterEvents(this);
            BusHolder.getInstance().unregister(this);
            hasInitialized = false;
        }

        View decorView = getWindow().getDecorView();
        // Hides any soft keyboard still attached to the window.
        AndroidUtils.hideSoftInput(this, decorView);
    }

    // Click on the chat window
    public void onChatWindowClosed(View cancelButton) {
        // Unlike toggleLiveChat, closing here does not reset the unread counter. It does tell the
        // sharing fragment that the board is visible again.
        liveChatShown = false;
        // hide soft keyboard if it is open
        View liveChatHolder = super.findViewById(R.id.livechat_holder);
        if (liveChatHolder != null) {
            liveChatHolder.setVisibility(View.GONE);
            AndroidUtils.hideSoftInput(this, liveChatHolder);
        }
        // send resumed event to board
        if (sharingFragment != null) {
            sharingFragment.onBoardResumed();
        }
    }

    @Override
    public void showInfo() {
        // Hands the pick to MediaUtil with the sharing fragment as its target, together with the
        // value 8.
        MediaUtil.pickImage(sharingFragment, 8);
    }

    /**
     * The payload is a TripleEvent. The handler returns immediately when no meet model exists.
     */
    @com.squareup.otto.Subscribe
    public void onProcessMeetShareEvent(MeetEventBus.TripleEvent event) {
        LiveMeetPresenter model = MeetManager.getMeetModel();
        if (model == null) {
            return;
        }
        boolean isSharingPanelShown;
        switch (event.getEventType()) {
            // Event types 514 and 517 behave the same. A non-presenter is moved to the sharing
            // panel unless it is already shown; a presenter stays where it is.
            case 514:
                if (!model.isPresenter()) {
                    isSharingPanelShown = isSharingPanelShown();
                    if (!isSharingPanelShown) {
                        switchToSharing();
                    }
                }
                break;
            case 517:
                if (!model.isPresenter()) {
                    isSharingPanelShown = isSharingPanelShown();
                    if (!isSharingPanelShown) {
                        switchToSharing();
                    }
                }
                break;
            case 518:
                // Falls back to video when a session is live. Otherwise the sharing fragment's own
                // panel is hidden and meet control is shown.
                if (model.isVideoSessionActive()) {
                    switchToVideoPanel();
                } else {
                    if (sharingFragment != null) {
                        sharingFragment.hidePanelIfShown();
                    }
                    switchToMeetControl();
                }
                break;
            case 519:
                // event.first must be a non-null Boolean, because a null would fail on unboxing.
                // finish() comes before switchToFloating so the overridePendingTransition call
                // inside applies to this finish.
                if ((Boolean)event.first) {
                    finish();
                    switchToFloating(true);
                    return;
                } else {
                    switchToSharing();
                }
                break;
            case 520:
                // After a stop, the screen falls back to video or meet control only if no other
                // share is still running. The presenter always gets the toast.
                if (!model.isShareStarted()) {
                    if (model.isVideoSessionActive()) {
                        switchToVideoPanel();
                    } else {
                        switchToMeetControl();
                    }
                }
                if(model.isPresenter()) {
                    UiUtils.showCenteredToast(this, getString(R.string.You_stopped_sharing));
                }
                break;
            default:
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onMeetSelfEvent(MeetEventBus.ValueEvent event) {
        // 257 closes the activity and 261 opens the folder picker that saves the live pages.
        switch (event.getEventType()) {
            case 257:
                onMeetEnded();
                break;
            case 261:
                openSaveToBinder();
                break;
            default:
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onRosterEvent(MeetEventBus.PageShareEvent event) {
        int type = event.getEventType();
        LiveMeetPresenter model = MeetManager.getMeetModel();

        switch (type) {
            case 1026:
                // Refreshes the exit button's label between Leave and End.
                initExitButton();
                break;
            case 1028:
                // Only a presenter sees the sharing button.
                if (model.isPresenter()) {
                    sharingButton.setVisibility(View.VISIBLE);
                } else {
                    sharingButton.setVisibility(View.GONE);
                }
                break;
            case 1029:
                // The payload must be a MeetStatus.AudioStatus.
                updateAudioIcon((MeetStatus.AudioStatus) event.payload);
                break;
            case 1030:
                // With no share running, the video panel is shown. When a screen capture runs
                // while MeetManager reports paused, the video panel is shown too, and the break
                // skips the icon refresh. In any other case the video is presented inside the
                // sharing fragment instead.
                if (videoFragment != null) {
                    videoFragment.showVideoFrame();
                    if (!model.isShareStarted()) {
                        switchToVideoPanel();
                    } else {
                        if (model.isScreenCaptureRunning() && MeetManager.isPaused()) {
                            switchToVideoPanel();
                            break;
                        } else {
                            sharingFragment.updatePresentingVideo(true);
                        }
                    }
                    updateVideoButtonIcon();
                }
                break;
            case 1031:
                if (videoFragment != null) {
                    // Without a share, the screen returns to meet control after the video window
                    // switches.
                    videoFragment.switchVideoWindow();
                    if (!model.isShareStarted()) {
                        switchToMeetControl();
                    }
                    updateVideoButtonIcon();
                }
                break;
            case 1032:
                if (videoButton != null) {
                    updateVideoButtonIcon();
                }
                break;
            case 1033:
                // The payload must be a non-null Boolean. When the user's video stops, the panel
                // is chosen by the same share rules as resolvePanelId: page sharing goes to
                // sharing; another participant's share goes to meet control for a presenter and to
                // sharing for a viewer; otherwise meet control.
                boolean userVideoActive = (Boolean)event.payload;
                if (!userVideoActive) {
                    if (model.isPageSharing()){
                        switchToSharing();
                    } else if (model.isOtherParticipantSharing()) {
                        if (model.isPresenter()) {
                            switchToMeetControl();
                        } else {
                            switchToSharing();
                        }
                    } else {
                        switchToMeetControl();
                    }
                }
                updateVideoButtonIcon();
                break;
            default:
                break;
        }
    }


    @com.squareup.otto.Subscribe
    public void onRecordEvent(MeetEventBus.ToggleEvent event) {
        if (event.getEventType() == 1281) {
            updateRecIndication((RecordingStatus) event.getPayload());
        }
    }

    /**
     * The indicator starts hidden and shows only for started or resumed. Paused, any other status
     * and null all leave it hidden. Nothing happens when the header was never found because no
     * model existed at init.
     */
    private void updateRecIndication(RecordingStatus status) {
        if (actionBarHeader != null) {
            View recIndicationView = actionBarHeader.findViewById(R.id.iv_rec_indication);
            recIndicationView.setVisibility(View.GONE);
            if ((status == RecordingStatus.RECORDING_STARTED || status == RecordingStatus.RECORDING_RESUMED)) {
                recIndicationView.setVisibility(View.VISIBLE);
            } else if (status == RecordingStatus.RECORDING_PAUSED) {
                recIndicationView.setVisibility(View.GONE);
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onBoardEvent(MeetEventBus.PairEvent event) {
        // While chat is open the badge stays as it is; toggleLiveChat already reset it to 0.
        if (event.getEventType() == 778 && !liveChatShown) {
            setBadgeCount(MeetManager.getMeetModel().getCounter());
        }
    }

    /**
     * Skipped while finishing. The page source must be set before the picker opens, and the live
     * model must be a BinderController or the cast throws.
     */
    private void openSaveToBinder() {
        if (!super.isFinishing()) {
            Bundle args = new Bundle();
            args.putBoolean("show_create_binder", true);
            args.putBoolean("show_current_binder", false);
            args.putBoolean("only_show_folders", true);
            args.putString("action_type", "action_save");

            FileSelectionManager.getInstance().setPageSource((BinderController) MeetManager.getMeetModel().getLiveModel());
            UiUtils.startStackActivity(this, MXStackActivity.class,
                    SelectBinderFragment.class.getName(), args);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity. No panel_id is sent,
     * so resolvePanelId starts from -1.
     */
    public static void startLiveMeet(Context context) {
        MeetManager.logMeet("LiveMeetActivity::startLiveMeet()");
        if (context != null) {
            Intent intent = new Intent(context, LiveMeetActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            MeetManager.logMeet("LiveMeetActivity::startLiveMeet() end");
        }
    }

    /**
     * Returns true whenever a context was given and startActivity was called. It does not report
     * whether the activity actually came up.
     */
    public static boolean joinLiveMeet(Context context) {
        boolean started = false;
        MeetManager.logMeet("LiveMeetActivity::joinLiveMeet()");
        if (context != null) {
            Intent intent = new Intent(context, LiveMeetActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("liveshare_mode", false);
            context.startActivity(intent);
            MeetManager.logMeet("LiveMeetActivity::joinLiveMeet() end");
            started = true;
        }
        return started;
    }

    /**
     * Sends the panel to restore and the orientation code, then sets the enter animation; for
     * example 7 zooms in from the north and 3 from the south-west. Codes outside 0 to 7 keep the
     * default transition. overridePendingTransition must follow startActivity directly to take
     * effect.
     */
    public static void backToMeet(Activity activity, int prevPanelID, int orientation) {
        if (activity == null) {
            return;
        }
        MeetManager.logMeet("LiveMeetActivity::backToMeet(), prevPanelID = " + prevPanelID
                + ", orientation = " + orientation);
        Intent intent = new Intent(activity, LiveMeetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("panel_id", prevPanelID);
        intent.putExtra("floating_orientation", orientation);
        activity.startActivity(intent);
        switch (orientation) {
            case 7:
                activity.overridePendingTransition(R.anim.zoom_in_from_north, 0);
                break;
            case 6:
                activity.overridePendingTransition(R.anim.zoom_in_from_south, 0);
                break;
            case 5:
                activity.overridePendingTransition(R.anim.zoom_in_from_east, 0);
                break;
            case 2:
                activity.overridePendingTransition(R.anim.zoom_in_from_west, 0);
                break;
            case 0:
                activity.overridePendingTransition(R.anim.zoom_in_from_north_east, 0);
                break;
            case 1:
                activity.overridePendingTransition(R.anim.zoom_in_from_north_west, 0);
                break;
            case 4:
                activity.overridePendingTransition(R.anim.zoom_in_from_south_east, 0);
                break;
            case 3:
                activity.overridePendingTransition(R.anim.zoom_in_from_south_west, 0);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_exit == id) {
            MeetManager.endMeet(null);
        } else if (R.id.btn_sharing == id) {
            if (sharingButton.isSelected()) {
                showSharingMenu(sharingButton);
            } else {
                showShareOptions(v);
            }
        } else if (R.id.btn_plist == id) {
            openParticipantList();
        } else if (R.id.btn_livechat == id) {
            toggleLiveChat();
        } else if (R.id.btn_switch_to_floating == id) {
            super.finish();
            switchToFloating(false);
        } else if (R.id.btn_voice == id) {
            showAudioMenu(v);
        } else if (R.id.tv_call_id == id) {
            showRecordPanel(v);
        } else if (R.id.btn_video == id) {
            handleVideoClick(v);
        } else if (R.id.livechat_holder == id) {
            onChatWindowClosed(v);
        }
    }

    /**
     * A page share offers Add File and Stop; a screen capture offers only Stop. With neither
     * running, nothing is shown.
     */
    private void showSharingMenu(View anchor) {
        LiveMeetPresenter model = MeetManager.getMeetModel();
        if (model != null) {
            if (model.isPageSharing())
                showSharingOptionsMenu(anchor);
            else if (model.isScreenCaptureRunning()) {
                showStopSharingMenu(anchor);
            }
        }
    }

    /**
     * Item id 15 is the one handleStopSharingItem acts on. Tablets get an anchored PopupMenu and
     * handsets a bottom ActionSheet with Cancel.
     */
    private void showStopSharingMenu(View anchor) {
        ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
        ActionItem actionItem = new ActionItem(15, R.string.Stop_Sharing);
        actionItems.add(actionItem);

        if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
            PopupMenu popup = new PopupMenu(this, anchor);
            for (int i = 0; i < actionItems.size(); i++) {
                ActionItem item = actionItems.get(i);
                // Each PopupMenu item uses the ActionItem's id, so the click listener receives the
                // same id the ActionSheet path uses.
                popup.getMenu().add(0, item.getActionId(), 0, item.getTitleResId());
            }
            popup.setOnMenuItemClickListener(new ActivityPopupItemClickListener(this, anchor));
            popup.show();
        } else {
            ActionSheet.Builder popupMenu = ActionSheet.createBuilder(this, getSupportFragmentManager());
            popupMenu.setCancelButtonTitle(BinderApplicationDelegate.getString(R.string.Cancel));
            popupMenu.setCancelableOnTouchOutside(true);
            popupMenu.setListener(new PopupActionListener(this, anchor));
            popupMenu.setActionItems(actionItems);
            popupMenu.show();
        }
    }

    /**
     * Ids 14 (Add File) and 13 (Stop Sharing) match the cases in handleAddFileOrStop.
     */
    private void showSharingOptionsMenu(View anchor) {
        ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
        ActionItem actionItem = new ActionItem(14, R.string.Add_File);
        actionItems.add(actionItem);
        actionItem = new ActionItem(13, R.string.Stop_Sharing);
        actionItems.add(actionItem);

        if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
            PopupMenu popup = new PopupMenu(this, anchor);
            for (int i = 0; i < actionItems.size(); i++) {
                ActionItem item = actionItems.get(i);
                popup.getMenu().add(0, item.getActionId(), 0, item.getTitleResId());
            }
            popup.setOnMenuItemClickListener(new PopupMenuItemClickListener(this, anchor));
            popup.show();
        } else {
            ActionSheet.Builder popupMenu = ActionSheet.createBuilder(this, getSupportFragmentManager());
            popupMenu.setCancelButtonTitle(BinderApplicationDelegate.getString(R.string.Cancel));
            popupMenu.setCancelableOnTouchOutside(true);
            popupMenu.setListener(new ViewActionListener(this, anchor));
            popupMenu.setActionItems(actionItems);
            popupMenu.show();
        }
    }

    /**
     * Package-private. Only id 15 does anything: it stops the share.
     */
    void handleStopSharingItem(View anchor, int actionId) {
        switch (actionId) {
            case 15:
                stopSharing();
                break;
            default:
                break;
        } // switch (actionId)
    }

    /**
     * 13 stops the share and 14 opens the add-page dialog; any other id is ignored.
     */
    final void handleAddFileOrStop(View anchor, int actionId) {
        switch (actionId) {
            case 13:
                stopSharing();
                break;
            case 14:
                showAddPageDialog();
                break;
            default:
                break;
        } // switch (actionId)
    }

    /**
     * The button is deselected first, whatever stopShare returns. The panel moves to meet control
     * only when stopShare returns 10000; any other result leaves the current panel.
     */
    private void stopSharing() {
        MeetManager.logMeet("LiveMeetActivity::stopSharing()");
        sharingButton.setSelected(false);
        if (MeetManager.getMeetModel().stopShare() == 10000) {
            switchToMeetControl();
        }
    }

    /**
     * Child index 1 is the sharing panel, the one switchToSharing shows.
     */
    private boolean isSharingPanelShown() {
        return panelFlipper.getDisplayedChild() == 1;
    }

    /**
     * Both variants offer id 3 (Share Pages) and id 4 (Share Screen), the ids
     * onShareOptionSelected switches on. Tablets get a QuickAction anchored at the button;
     * handsets get an ActionSheet.
     */
    private void showShareOptions(View itemView) {
        if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
            MeetManager.logMeet("LiveMeetActivity::showShareOptions(), on tablet");
            List<ActionItem> actionItems = new ArrayList<ActionItem>();
            ActionItem actionItem = new ActionItem(3, R.string.Share_Pages);
            actionItems.add(actionItem);
            actionItem = new ActionItem(4, R.string.Share_Screen);
            actionItems.add(actionItem);

            QuickAction quickAction = new QuickAction(this, 1);
            quickAction.addActionItems(actionItems);
            quickAction.setOnActionItemClickListener(new QuickActionSelectListener(this));
            quickAction.show(itemView);
        } else {
            MeetManager.logMeet("LiveMeetActivity::showShareOptions(), on handset");
            ArrayList<ActionItem> actionItems = new ArrayList<>();
            ActionItem actionItem = new ActionItem(3, R.string.Share_Pages);
            actionItems.add(actionItem);
            actionItem = new ActionItem(4, R.string.Share_Screen);
            actionItems.add(actionItem);

            ActionSheet.Builder popupMenu = ActionSheet.createBuilder(this, getSupportFragmentManager());
            popupMenu.setCancelButtonTitle(BinderApplicationDelegate.getString(R.string.Cancel));
            popupMenu.setCancelableOnTouchOutside(true);
            popupMenu.setListener(new ActivityQuickActionListener(this));
            popupMenu.setActionItems(actionItems);
            popupMenu.show();
        }
    }

    /**
     * The model starts the document share before the flipper moves, so the sharing panel opens on
     * a share that is already running.
     */
    private void shareBoardPage(PageItem page) {
        MeetManager.getMeetModel().startDocumentShare(page);
        switchToSharing();
    }

    /**
     * For 3, a pending page from MeetSession is shared when one exists, and the add-page dialog
     * opens either way. For 4, the sharing button is selected only when startScreenShareSession
     * reports success.
     */
    void onShareOptionSelected(int actionId) {
        MeetManager.logMeet("LiveMeetActivity::onShareOptionItemClick(), actionId = " + actionId);
        switch (actionId) {
            case 3:
                // share pages
                PageItem pageItem = MeetSession.getInstance().getPendingMeet();
                if (pageItem != null) {
                    shareBoardPage(pageItem);
                }
                showAddPageDialog();
                break;
            case 4:
                // screen share
                if (MeetManager.getMeetModel().startScreenShareSession(true)) {
                    sharingButton.setSelected(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSelected(int selectId, View sender, Bundle args) {
        if (sharingFragment != null) {
            if (addPageDialog != null) {
                addPageDialog.dismiss();
            }

            switch (selectId) {
                case 0:
                    sharingFragment.createWebNote();
                    break;
                case 1:
                    sharingFragment.createWhiteboard();
                    break;
                case 2:
                    sharingFragment.openLocalBrowser();
                    break;
                case 5:
                    sharingFragment.openWebClip();
                    break;
                case 6:
                    sharingFragment.openFileBrowser();
                    break;
                case 7:
                    sharingFragment.openBinderPicker();
                    break;
                case 8:
                    sharingFragment.openDropboxBrowser();
                    break;
                case 9:
                    sharingFragment.openSharingOptions();
                    break;
                case 10:
                    sharingFragment.stopScreenShare();
                    break;
                case 11:
                    // When BinderViewManager supplies a click listener, it is called with a new
                    // throwaway View. Otherwise the add-app screen opens in a stack activity.
                    View.OnClickListener listener = BinderViewManager.getInstance().getClickListener();
                    if (listener != null) {
                        listener.onClick(new View(this));
                    } else {
                        UiUtils.startStackActivity(this, MXStackActivity.class, AddAppFragment.class.getName(), null);
                    }
                    break;
                case 12:
                    sharingFragment.pickMultipleImages();
                    break;
                case 13:
                    sharingFragment.pickVideo();
                    break;
                case 14:
                    sharingFragment.takePhoto();
                    break;
                case 15:
                    sharingFragment.recordVideo();
                    break;
                default:
                    break;
            } // switch (selectId)
        }
    }

    private void showAddPageDialog() {
        // Removes any earlier dialog by tag first, so at most one "add_page_dialog" exists for
        // onCreate to find after recreation.
        FragmentManager ft = super.getSupportFragmentManager();
        if (addPageDialog != null) {
            FragmentUtil.removeFragmentByTag(ft, "add_page_dialog");
            addPageDialog = null;
        }
        addPageDialog = AddViewFragment.newInstance(this, true);
        addPageDialog.show(ft, "add_page_dialog");
    }

    private void showPanelFor(int type) {
        // Ids 0, 1 and 2 select meet control, sharing and video; any other id leaves the flipper
        // unchanged. The video icon is refreshed in every case.
        MeetManager.logMeet("LiveMeetActivity::showPanelAccordingTo(), panelID = " + type);
        switch (type) {
            case 0:
                switchToMeetControl();
                break;
            case 1:
                switchToSharing();
                break;
            case 2:
                switchToVideoPanel();
                break;
            default:
                break;
        }
        updateVideoButtonIcon();
    }

    private void updateVideoButtonIcon() {
        // Needs videoButton from initFooterButtons; if it was never set, this throws.
        if (MeetManager.getMeetModel().isMyVideoStarted()) {
            videoButton.setImageResource(R.drawable.meet_video_enabled);
        } else {
            videoButton.setImageResource(R.drawable.meet_video);
        }
    }

    private void switchToSharing() {
        // The sharing fragment is used without a null check, so it must exist. Passing true lets
        // it show video within the sharing layout.
        MeetManager.logMeet("LiveMeetActivity::switchToLiveSharing()");
        if (participantListButton != null)
            participantListButton.setSelected(false);
        if (sharingButton != null)
            sharingButton.setSelected(true);
        // Setting the child only when it differs avoids restarting the flipper's transition on the
        // panel already showing.
        if (panelFlipper != null && panelFlipper.getDisplayedChild() != 1) {
            panelFlipper.setDisplayedChild(1);
        }

        sharingFragment.updatePresentingVideo(true);
    }

    /**
     * Presentation inside the sharing fragment is switched off before the flipper moves to child
     * 2. The header and footer are then hidden so the video fills the screen, and the model is put
     * in normal window mode.
     */
    private void switchToVideoPanel() {
        MeetManager.logMeet("LiveMeetActivity::switchToVideoPanel");
        if (sharingFragment != null) {
            sharingFragment.updatePresentingVideo(false);
        }

        if (panelFlipper != null) {
            if (panelFlipper.getDisplayedChild() != 2) {
                panelFlipper.setDisplayedChild(2);
            }
            if (videoFragment != null) {
                videoFragment.restoreVideoFrame();
            }
            animateHeaderFooter(false);
        }
        MeetManager.getMeetModel().setVideoWindowMode(IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal);
    }

    /** Header view functions **/
    private void initHeaderViews() {
        // With no model, the header views stay null. updateRecIndication and isHeaderVisible check
        // for that.
        LiveMeetPresenter model = MeetManager.getMeetModel();
        if (model != null) {
            actionBarHeader = super.findViewById(R.id.action_bar_header);
            initExitButton();
            ImageButton switchButton = (ImageButton) super.findViewById(R.id.btn_switch_to_floating);
            switchButton.setOnClickListener(this);
            callIdView = (TextView) super.findViewById(R.id.tv_call_id);
            callIdView.setOnClickListener(this);
            // The meet URL is shown through the phone-number formatter. Tapping this text opens
            // the record panel in onClick.
            callIdView.setText(BinderUtils.formatPhoneNumber(model.getMeetUrl()));
            updateRecIndication(model.getRecordingStatus());
        }
    }

    private void initExitButton() {
        // The label is End while the live model is presenting and Leave otherwise. Roster event
        // 1026 calls this again, which also sets the same listener again.
        Button leaveButton = (Button) super.findViewById(R.id.btn_exit);
        leaveButton.setOnClickListener(this);
        if (!MeetManager.getMeetModel().isLiveModelPresenting()) {
            leaveButton.setText(getString(R.string.Leave));
        } else {
            leaveButton.setText(getString(R.string.End));
        }
    }

    /**
     * Footer action bar functions
     ***/
    private void initFooterButtons() {
        // Sets each footer button's initial state. A disabled video feature hides the video
        // button. Non-presenters never see the sharing button; for presenters it starts selected
        // when a share is already running.
        LiveMeetPresenter model = MeetManager.getMeetModel();
        if (model != null) {
            // Retrieve the views first.
            actionBarFooter = super.findViewById(R.id.action_bar_footer);
            voiceButton = (ImageButton) super.findViewById(R.id.btn_voice);
            // set initial audio state here; later changes arrive through roster events
            voiceButton.setOnClickListener(this);
            updateAudioIcon(model.getAudioStatus());
            videoButton = (ImageButton) super.findViewById(R.id.btn_video);
            videoButton.setOnClickListener(this);
            if (!FeatureToggles.getInstance().isMeetVideoEnabled()) {
                videoButton.setVisibility(View.GONE);
            }
            participantListButton = (ImageButton) super.findViewById(R.id.btn_plist);
            participantListButton.setOnClickListener(this);
            sharingButton = (ImageButton) super.findViewById(R.id.btn_sharing);
            sharingButton.setOnClickListener(this);

            if (!model.isPresenter()) {
                sharingButton.setVisibility(View.GONE);
            } else {
                sharingButton.setSelected(model.isShareStarted());
            }
            liveChatButton = (ImageButton) super.findViewById(R.id.btn_livechat);
            liveChatButton.setOnClickListener(this);
            badgeView = (TextView) super.findViewById(R.id.tv_badge);

            setBadgeCount(model.getCounter());
        }
    }

    /**
     * Counts of 0 or less hide the badge. 1 to 99 are shown as the number, and anything above 99
     * shows "..."; for example 7 shows "7" and 150 shows "...".
     */
    private void setBadgeCount(int count) {
        badgeView.setVisibility((count > 0 ? View.VISIBLE : View.GONE));
        if (count > 99) {
            badgeView.setText("...");
        } else {
            badgeView.setText(String.valueOf(count));
        }
    }

    private void openParticipantList() {
        // Opens the participant list in a stack activity with no arguments.
        MeetManager.logMeet("LiveMeetActivity::onOpenPariticipantList()");
        UiUtils.startStackActivity(this, MXStackActivity.class,
                ParticipantListFragment.class.getName(), null);
    }

    private void switchToMeetControl() {
        // The sharing button stays selected while a screen capture runs, so it keeps offering the
        // stop menu even though meet control is showing. The header and footer are shown again,
        // with the footer height reserved as video offset.
        MeetManager.logMeet("LiveMeetActivity::switchToMeetControl()");

        if (sharingButton != null) {
            if (MeetManager.getMeetModel().isScreenCaptureRunning()) {
                sharingButton.setSelected(true);
            } else {
                sharingButton.setSelected(false);
            }
        }

        if (panelFlipper != null && panelFlipper.getDisplayedChild() != 0) {
            panelFlipper.setDisplayedChild(0);
        }
        animateHeaderFooter(true);

        // Uses the sharing fragment without a null check, like switchToSharing.
        sharingFragment.updatePresentingVideo(false);
    }

    private void switchToFloating(boolean sharingPage) {
        // Passes the current child index, 0, 1 or 2, to switchToFloatingView along with the flag,
        // then sets an exit animation from floatingOrientation. Callers finish the activity first
        // so the transition applies. The sharing fragment must exist.
        MeetManager.logMeet("LiveMeetActivity::switchToFloating(), isFirstTime = " + sharingPage);
        if (panelFlipper != null) {
            int child = panelFlipper.getDisplayedChild();
            if (child == 0) {
                MeetManager.getInstance().switchToFloatingView(0, sharingPage);
            } else if (child == 1) {
                MeetManager.getInstance().switchToFloatingView(1, sharingPage);
            } else if (child == 2) {
                MeetManager.getInstance().switchToFloatingView(2, sharingPage);
            }
        }

        MeetManager.logMeet("LiveMeetActivity::switchToFloating(), mFloatingOrientation = " + floatingOrientation);
        switch (floatingOrientation) {
            case 7:
                super.overridePendingTransition(0, R.anim.zoom_in_from_north);
                break;
            case 6:
                super.overridePendingTransition(0, R.anim.zoom_in_from_south);
                break;
            case 5:
                super.overridePendingTransition(0, R.anim.zoom_out_to_east);
                break;
            case 2:
                super.overridePendingTransition(0, R.anim.zoom_out_to_west);
                break;
            case 0:
                super.overridePendingTransition(0, R.anim.zoom_out_to_north_east);
                break;
            case 1:
                super.overridePendingTransition(0, R.anim.zoom_out_to_north_west);
                break;
            case 4:
                super.overridePendingTransition(0, R.anim.zoom_out_to_south_east);
                break;
            case 3:
                super.overridePendingTransition(0, R.anim.zoom_out_to_south_west);
                break;
        }
        sharingFragment.updatePresentingVideo(false);
    }

    private void toggleLiveChat() {
        // The flag flips first, so the branch below describes the new state.
        MeetManager.logMeet("LiveMeetActivity::openLiveChat()");
        liveChatShown = !liveChatShown;

        View liveChatHolder = super.findViewById(R.id.livechat_holder);
        MeetManager.logMeet("LiveMeetActivity::openLiveChat(), shown? " + liveChatShown);
        if (liveChatShown) {
            // Opening the chat clears the model's counter and the badge together, so board event
            // 778 starts counting from zero.
            MeetManager.getMeetModel().resetCounter();
            setBadgeCount(0);
            if (sharingFragment != null) {
                // send resumed event to board
                sharingFragment.onBoardResumed();
            }
            liveChatHolder.setVisibility(View.VISIBLE);
        } else {
            liveChatHolder.setVisibility(View.GONE);
            // hide soft keyboard if it is open
            AndroidUtils.hideSoftInput(this, liveChatHolder);
        }
    }

    /**
     * Builds the audio menu from the user's roster entry. A private entry gets Mute All only when
     * pinned or locked. An entry joined to audio also gets Mute or Unmute and Leave Audio. Any
     * other entry gets the join-audio options and no menu.
     */
    private void showAudioMenu(View anchor) {
        // Returns quietly when the user has no roster entry. Ids 7 (Mute All), 5 (Unmute), 6
        // (Mute) and 8 (Leave Audio) match handleAudioAction.
        BoardEntry entry = MeetManager.getMeetModel().getMyRoster();
        if (entry != null) {
            ArrayList<ActionItem> actionItems = new ArrayList<>();
            if (entry.isPrivate()) {
                if (entry.isPinned() || entry.isLocked()) {
                    ActionItem actionItem = new ActionItem(7,
                            R.string.Mute_All);
                    actionItems.add(actionItem);
                }
            } else if (entry.isVoipJoined()) {
                if (entry.isPinned() || entry.isLocked()) {
                    ActionItem actionItem = new ActionItem(7,
                            R.string.Mute_All);
                    actionItems.add(actionItem);
                }

                if (entry.isVoipMuted()) {
                    ActionItem actionItem = new ActionItem(5,
                            R.string.Unmute);
                    actionItems.add(actionItem);
                } else {
                    ActionItem actionItem = new ActionItem(6, R.string.Mute);
                    actionItems.add(actionItem);
                }

                ActionItem actionItem = new ActionItem(8,
                        R.string.Leave_Audio);
                actionItems.add(actionItem);
            } else {
                MeetManager.getMeetModel().showJoinAudioOptions();
            }

            // An empty list shows nothing. That happens for a private entry that is neither pinned
            // nor locked, and for the join-audio path.
            if (actionItems.size() > 0) {
                if (AndroidUtils.isTablet(this)) {
                    QuickAction quickAction = new QuickAction(this, 1);
                    quickAction.addActionItems(actionItems);
                    quickAction.setOnActionItemClickListener(new QuickActionSelectListener2(this));
                    quickAction.show(anchor);
                } else {
                    ActionSheet.Builder popupMenu = ActionSheet.createBuilder(this, getSupportFragmentManager());
                    popupMenu.setCancelButtonTitle(BinderApplicationDelegate.getString(R.string.Cancel));
                    popupMenu.setCancelableOnTouchOutside(true);
                    popupMenu.setListener(new ActivityQuickActionListener2(this));
                    popupMenu.setActionItems(actionItems);
                    popupMenu.show();
                }
            }
        }
    }

    /**
     * Always builds at least one item, so a menu is always shown when the roster entry exists.
     * With the own video running, it offers the other camera (only if more than one exists) and
     * Close Camera (12). Otherwise it offers Front (10) and, with two or more cameras, Back (11).
     * Example: a single-camera device with no video session gets only Front Camera.
     */
    private void showCameraMenu(View anchor) {
        BoardEntry entry = MeetManager.getMeetModel().getMyRoster();
        if (entry != null) {
            ArrayList<ActionItem> actionItems = new ArrayList<>();
            if (MeetManager.getMeetModel().isVideoSessionActive()) {
                if (MeetManager.getMeetModel().isMyVideoStarted()) {
                    if (MXCamerasUtil.getCameraCount() > 1) {
                        if (MeetManager.getMeetModel().isFrontCameraActive()) {
                            ActionItem actionItem = new ActionItem(11,
                                    R.string.Back_Camera);
                            actionItems.add(actionItem);
                        } else {
                            ActionItem actionItem = new ActionItem(10,
                                    R.string.Front_Camera);
                            actionItems.add(actionItem);
                        }
                    }
                    ActionItem actionItem = new ActionItem(12,
                            R.string.Close_Camera);
                    actionItems.add(actionItem);
                } else {
                    ActionItem actionItem = new ActionItem(10,
                            R.string.Front_Camera);
                    actionItems.add(actionItem);
                    if (MXCamerasUtil.getCameraCount() > 1) {
                        actionItem = new ActionItem(11, R.string.Back_Camera);
                        actionItems.add(actionItem);
                    }
                }
            } else {
                ActionItem actionItem = new ActionItem(10, R.string.Front_Camera);
                actionItems.add(actionItem);
                if (MXCamerasUtil.getCameraCount() > 1) {
                    actionItem = new ActionItem(11, R.string.Back_Camera);
                    actionItems.add(actionItem);
                }
            }

            if (AndroidUtils.isTablet(this)) {
                QuickAction quickAction = new QuickAction(this, 1);
                quickAction.addActionItems(actionItems);
                quickAction.setOnActionItemClickListener(new QuickActionSelectListener3(this));
                quickAction.show(anchor);
            } else {
                ActionSheet.Builder popupMenu = ActionSheet.createBuilder(this, getSupportFragmentManager());
                popupMenu.setCancelButtonTitle(BinderApplicationDelegate.getString(R.string.Cancel));
                popupMenu.setCancelableOnTouchOutside(true);
                popupMenu.setListener(new ActivityActionListener(this));
                popupMenu.setActionItems(actionItems);
                popupMenu.show();
            }
        }
    }

    void handleCameraMenuAction(int actionId) {
        // Returns with no effect when the video fragment or the model is missing. switchCamera
        // relies on this check.
        if (videoFragment == null || MeetManager.getMeetModel() == null)
            return;
        switch (actionId) {
            case 10:
                // 10 and 11 pick a camera id, then refreshVideoState chooses where the video is
                // shown.
                switchCamera(MXCamerasUtil.getFrontCameraId());
                refreshVideoState();
                break;
            case 11:
                switchCamera(MXCamerasUtil.getBackCameraId());
                refreshVideoState();
                break;
            case 12:
                // Stop Video
                if (MeetManager.getMeetModel().isOtherVideoStarted()) {
                    MeetManager.getMeetModel().stopMyVideo();
                    videoButton.setImageResource(R.drawable.meet_video);
                } else {
                    if (MeetManager.getMeetModel().isShareStarted()) {
                        switchToSharing();
                    } else {
                        switchToMeetControl();
                    }
                    MeetManager.getMeetModel().leaveVideoSession();
                    videoButton.setImageResource(R.drawable.meet_video);
                }
                break;
            default:
                break;
        }// switch (actionId)
    }

    private void refreshVideoState() {
        // A presenter with a page share, or a viewer with any share, sees the video inside the
        // sharing fragment. Otherwise the video panel is shown; a presenter whose screen capture
        // is running also gets the icon refreshed.
        if (MeetManager.getMeetModel().isPresenter()) {
            if (MeetManager.getMeetModel().isPageSharing()) {
                if (sharingFragment != null) {
                    sharingFragment.updatePresentingVideo(true);
                }
            } else {
                switchToVideoPanel();
                if (MeetManager.getMeetModel().isScreenCaptureRunning()) {
                    updateVideoButtonIcon();
                }
            }
        } else {
            if (MeetManager.getMeetModel().isShareStarted()) {
                if (sharingFragment != null) {
                    sharingFragment.updatePresentingVideo(true);
                }
            } else {
                switchToVideoPanel();
            }
        }
    }

    private void switchCamera(int cameraId) {
        // A running video only changes the camera type in the model. Before video starts, the
        // fragment is given the camera id for its layout.
        if (MeetManager.getMeetModel().isMyVideoStarted()) {
            MeetManager.getMeetModel().setCameraType(cameraId);
        } else {
            videoFragment.setVideoLayout(cameraId);
        }
    }

    void handleAudioAction(int actionId) {
        // Returns with no effect when no model exists. The ids match those showAudioMenu builds;
        // unknown ids are ignored.
        if (MeetManager.getMeetModel() != null) {
            switch (actionId) {
                case 5:
                    MeetManager.getMeetModel().unmuteMyself();
                    break;
                case 6:
                    MeetManager.getMeetModel().muteMyself();
                    break;
                case 7:
                    MeetManager.getMeetModel().muteAll();
                    break;
                case 9:
                    MeetManager.getMeetModel().setAudioSessionActive(false);
                    break;
                case 8:
                    MeetManager.getMeetModel().leaveAudioSession();
                    break;
                default:
                    break;
            } // switch (actionId)
        }
    }

    private void onMeetEnded() {
        // Finishing here lets onDestroy switch to the floating view only if MeetManager still
        // reports the meet as started.
        MeetManager.logMeet("LiveMeetActivity::onMeetEnded()");
        super.finish();
    }

    private void updateAudioIcon(MeetStatus.AudioStatus status) {
        // A null status shows the audio-off icon. Onlined and Muted change the icon only while the
        // current attendee is in a VoIP session, and that attendee must exist. Telephony shows the
        // phone icon and posts AudioEvent 1796.
        MeetManager.logMeet("LiveMeetActivity::onMyAudioStatusChange(), new status: " + status);
        if (voiceButton != null) {
            if (status == null) {
                voiceButton.setImageResource(R.drawable.liveshare_audio_off);
            } else {
                switch (status) {
                    case kAudioConfStatusOnlined:
                        if (MeetManager.getCurrentAttendee().isInVoipSession()) {
                            voiceButton.setImageResource(R.drawable.liveshare_audio_on);
                        }
                        break;
                    case kTelephonyConfStatusOnlined:
                        voiceButton.setImageResource(R.drawable.liveshare_phone_on);
                        MeetEventBus.postEvent(new MeetEventBus.AudioEvent(1796));
                        break;
                    case kAudioConfStatusMuted:
                        if (MeetManager.getCurrentAttendee().isInVoipSession()) {
                            voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
                        }
                        break;
                    case kAudioConfStatusNone:
                    case kAudioConfStatusOfflined:
                        voiceButton.setImageResource(R.drawable.liveshare_audio_off);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void animateHeaderFooter(boolean visible) {
        if (visible) {
            ViewAnimationUtils.animateVisibility(actionBarHeader, 0,
                    View.VISIBLE);
            ViewAnimationUtils.animateVisibility(actionBarFooter, 0,
                    View.VISIBLE);
            setVideoOffset(actionBarFooter.getHeight());
        } else {
            int headerVisibleOffset = actionBarHeader.getHeight();
            int footerVisibleOffset = actionBarFooter.getHeight();

            ViewAnimationUtils.animateVisibility(actionBarHeader,
                    -headerVisibleOffset,
                    View.GONE);
            ViewAnimationUtils.animateVisibility(actionBarFooter,
                    footerVisibleOffset,
                    View.GONE);
            setVideoOffset(0);
        }
    }

    private void setVideoOffset(int offset) {
        if (MeetManager.getMeetModel() != null) {
            // Adds a fixed gap of 10 to the offset. For example, a footer 120 high gives 130 to
            // the model and to the sharing fragment, and a hidden footer gives 10.
            final int videoGap = 10;
            MeetManager.getMeetModel().onVideoContainerChanged(offset + videoGap);
            if (sharingFragment != null) {
                sharingFragment.setVideoBottomMargin(offset + videoGap);
            }
        }
    }

    /** Video functions **/
    private void handleVideoClick(View anchor) {
        // The camera menu opens only when a meet model exists.
        if (MeetManager.getMeetModel() != null) {
            showCameraMenu(anchor);
        }
    }

    /** Recording functions **/
    private void showRecordPanel(View anchor) {
        // Returns when the info panel or the model is missing. The recording clock gets a new
        // listener on every call, bound to this panel's time and status views. The popup is
        // anchored at the header on phones and in portrait, and at the tapped view on landscape
        // tablets.
        String meetId;
        boolean isLiveMode;
        Button recCopy;
        Button recSMS;
        TextView tvRecTime;
        View recRootView;
        CheckableImageButton btnRec;
        TextView tvRecStatus;
        if (meetInfoPanel == null) {
            return;
        }
        LiveMeetPresenter model = MeetManager.getMeetModel();
        if (model == null) {
            return;
        }
        meetId = model.getMeetId();
        isLiveMode = MeetManager.isLive();

        btnRec = (CheckableImageButton) meetInfoPanel.findViewById(R.id.btn_rec);
        tvRecStatus = (TextView) meetInfoPanel.findViewById(R.id.tv_rec_status);
        recRootView = meetInfoPanel.findViewById(R.id.rec_panel);
        tvRecTime = (TextView) meetInfoPanel.findViewById(R.id.tv_rec_time);
        Stopwatch sw = model.getRecordingClock();
        if (sw != null) {
            sw.setListener(new RecordTimerCallback(this, tvRecTime, model, tvRecStatus));
        }
        // The popup and its button listeners are built once. The meet id bound to the copy and SMS
        // buttons is the one read on the first call.
        if (recPopup == null) {
            recPopup = new QuickAction(this, 1);
            recPopup.setOnDismissListener(new PopupDismissListener(this, sw));

            TextView meetLink = (TextView) meetInfoPanel.findViewById(R.id.tv_meet_link);
            if(!TextUtils.isEmpty(meetId)) {
                meetLink.setText(meetId);
            }

            btnRec.setOnClickListener(new RecordToggleClickListener(this, btnRec));
            recCopy = (Button) meetInfoPanel.findViewById(R.id.btn_copy);
            recCopy.setOnClickListener(new CopyClickListener(this, meetId));
            recSMS = (Button) meetInfoPanel.findViewById(R.id.btn_sms);
            recSMS.setOnClickListener(new CopyLinkClickListener(this, meetId));
            recPopup.setContentView(meetInfoPanel);
        }

        // The recording section appears only in live mode. Paused shows "Resume Record" unchecked;
        // started or resumed shows "Recording" checked; any other status shows "Start Record"
        // unchecked.
        if (isLiveMode) {
            recRootView.setVisibility(View.VISIBLE);

            RecordingStatus recordingStatus = model.getRecordingStatus();
            if ((recordingStatus == RecordingStatus.RECORDING_PAUSED
                    || recordingStatus == RecordingStatus.RECORDING_RESUMED
                    || recordingStatus == RecordingStatus.RECORDING_STARTED)) {
                if (recordingStatus == RecordingStatus.RECORDING_PAUSED) {
                    tvRecStatus.setText(R.string.Resume_Record);
                    btnRec.setChecked(false);
                } else {
                    tvRecStatus.setText(R.string.Recording);
                    btnRec.setChecked(true);
                }
            } else {
                tvRecStatus.setText(R.string.Start_Record);
                btnRec.setChecked(false);
            }
        } else {
            recRootView.setVisibility(View.GONE);
        }

        if (AndroidUtils.isPhone(this)) {
            recPopup.show(actionBarHeader);
        } else {
            if (AndroidUtils.isPortrait(this)) {
                recPopup.show(actionBarHeader);
            } else {
                recPopup.show(anchor);
            }
        }
    }

    /**
     * Only acts when MeetManager reports live mode. A paused recording becomes resumed, and any
     * other status becomes started.
     */
    final void onRecResumeClicked(View v) {
        MeetManager.logMeet("LiveMeetActivity::recStartButtonPressed()");
        LiveMeetPresenter model = MeetManager.getMeetModel();
        if (model != null) {
            if (!MeetManager.isLive()) {
                MeetManager.logMeet("LiveMeetActivity::recStartButtonPressed(), not host");
            } else {
                boolean isPaused = (model.getRecordingStatus() == RecordingStatus.RECORDING_PAUSED);
                if (isPaused) {
                    // resume
                    model.setRecordingStatus(RecordingStatus.RECORDING_RESUMED);
                } else {
                    // start
                    model.setRecordingStatus(RecordingStatus.RECORDING_STARTED);
                }
                MeetManager.logMeet("LiveMeetActivity::recStartButtonPressed() end");
            }
        }
    }

    /**
     * Only acts in live mode, and always sets paused, whatever the current status.
     */
    final void onRecPauseClicked(View v) {
        MeetManager.logMeet("LiveMeetActivity::recResumeButtonPressed()");
        LiveMeetPresenter model = MeetManager.getMeetModel();
        if (model != null) {
            if (!MeetManager.isLive()) {
                MeetManager.logMeet("LiveMeetActivity::recResumeButtonPressed(), not host");
            } else {
                model.setRecordingStatus(RecordingStatus.RECORDING_PAUSED);
                MeetManager.logMeet("LiveMeetActivity::recResumeButtonPressed() end");
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onBelrazoEvent(Token tokenFunction) {
        if (tokenFunction.getType() == 117) {
            ProgressHud.dismissLocked();
            UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Saved_successfully);
            LiveMeetPresenter model = MeetManager.getMeetModel();
            if (model != null) {
                model.endLiveSession();
            }
        }
    }

    /**
     * When user select/create pages on Binder.
     */
    @Override
    public void onPageCreated(PageItem page) {
        // Only acts when MeetManager reports paused and the page is not null. Desktop-share pages
        // are ignored. A page share already running only brings the sharing panel forward;
        // otherwise this page starts a new document share.
        Log.d(logTag, "boardPageCreatedBySelf() begin");
        if (MeetManager.isPaused() && page != null) {
            boolean shareScreen = page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE;
            LiveMeetPresenter model = MeetManager.getMeetModel();
            if (model != null && !shareScreen) {
                if (model.isPageSharing()) {
                    switchToSharing();
                } else {
                    Log.d(logTag, "boardPageCreatedBySelf(), start document sharing...");
                    shareBoardPage(page);
                }
            }
        }
        Log.d(logTag, "boardPageCreatedBySelf() end");
    }

    @Override
    public void onPageSelected(PageItem page, boolean contentUpdated, boolean pageAdded) {
    }

    /**
     * Checks hasPages again before stopping, so the share stops only while the fragment really
     * holds no pages.
     */
    @Override
    public void onPagesEmpty() {
        // The share is stopped once the sharing fragment has no pages left.
        if (sharingFragment != null && !sharingFragment.hasPages()) {
            stopSharing();
        }
    }

    @Override
    public void toggleHeaderFooter() {
        boolean show = !isHeaderVisible();
        animateHeaderFooter(show);
    }

    @Override
    public void onVideoFrameClicked() {
        toggleHeaderFooter();
    }

    /** Screen lock functions **/
    private void keepScreenOn() {
        // Adds FLAG_KEEP_SCREEN_ON on resume; allowScreenOff removes it on pause, so the screen
        // can sleep only while the activity is not in the foreground.
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A header that was never found counts as hidden.
     */
    private boolean isHeaderVisible() {
        return actionBarHeader != null && actionBarHeader.getVisibility() == View.VISIBLE;
    }

    /** views on Action bar header **/
    private View actionBarHeader;
    /**
     * The displayed child is the panel id: 0 is what switchToMeetControl shows, 1 is
     * switchToSharing's and 2 is switchToVideoPanel's. onSaveInstanceState saves this index.
     */
    private ViewFlipper panelFlipper;
    private TextView callIdView;
    private Animation recIndicationAnim;

    /** views on Action bar footer **/
    private View actionBarFooter;
    private ImageButton voiceButton;
    private ImageButton videoButton;
    private ImageButton participantListButton;

    /** subview **/
    private MeetVideoFragment videoFragment;
    private MeetControlFragment meetControlFragment;
    private AbsLiveSharingFragment sharingFragment;
    private LiveChatFragment liveChatFragment;
    /**
     * Inflated once in onCreate and reused as the record popup's content on every showRecordPanel
     * call.
     */
    private View meetInfoPanel;

    /**
     * Created on the first showRecordPanel call and reused after that. Its dismiss listener is
     * given the recording clock present at creation.
     */
    QuickAction recPopup;

}
