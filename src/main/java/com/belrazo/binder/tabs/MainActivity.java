/*
 * The app's main screen checks on every create or new intent that sync has finished and the
 * account is ready, and otherwise hands off to the splash or signed-out screen and finishes. A
 * ready instance builds four tab fragments in a FragmentTabHost whose tab strip is hidden, so tabs
 * change only through the left sliding panel's items, bus events or binder-opening requests.
 * Incoming intents, Otto bus events and a local user-state broadcast are turned into UI actions
 * here. Requests to open a binder end in onResult, which this activity also receives as the
 * ClipRegistry listener. On tablets showing the Timeline tab, the binder opens inside
 * BindersFragment; in all other cases it opens in MXConversationActivity.
 */
package com.belrazo.binder.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ErrorCodes;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.InvitationDialogActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.AbstractDataStore;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSelection;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.ContactManager;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.board.InviteModel;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.binder.callback.StringBundleCallback;
import com.belrazo.binder.contacts.ContactSyncManager;
import com.belrazo.binder.contacts.PeopleListFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.intent.NotificationHandler;
import com.belrazo.binder.intent.SchemeFilter;
import com.belrazo.binder.intent.ShareReceiveHelper;
import com.belrazo.binder.intent.ViewIntentHandler;
import com.belrazo.binder.landingpage.BelrazoSplashActivity;
import com.belrazo.binder.landingpage.SignedOutActivity;
import com.belrazo.binder.landingpage.UpdateFragment;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.meet.MeetListFragment;
import com.belrazo.binder.message.ErrorMessage;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.StartMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.profile.ProfileActivity;
import com.belrazo.binder.service.PushNotificationManager;
import com.belrazo.binder.service.UserStateBroadcast;
import com.belrazo.binder.settings.SettingsFragment;
import com.belrazo.binder.sliding.BaseSlidingFragment;
import com.belrazo.binder.support.v4.FragmentTabHost;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to drawer motion, tab changes, sliding-panel item picks and string-plus-bundle results,
 * the last used for opening a binder by its id.
 */
public class MainActivity extends InvitationDialogActivity implements DrawerLayout.DrawerListener, View.OnClickListener,
                                                            TabHost.OnTabChangeListener,
                                                            BaseSlidingFragment.OnItemSelectedListener,
                                                            StringBundleCallback {
    private static final String TAG = MainActivity.class.getName();
    private static Logger logger = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Holds extras queued by switchToFragmentMode when a tablet is already on the Timeline tab.
     * onResume reads them and clears them, so each batch is handled at most once.
     */
    private Bundle pendingExtras;
    /**
     * Cancelled with interruption and set to null in onDestroy whenever it is set.
     */
    private AsyncTask<Void,Void,Void> loadTask;

    private FragmentTabHost tabHost;

    private BaseSlidingFragment slidingPanel;

    private DrawerLayout drawerLayout;

    private View rootView;

    /**
     * Set by the first Back press that may exit and checked by the second. onResume resets it, so
     * leaving the screen between presses restarts the two-press sequence. It is package-visible,
     * so classes in this package can reach it.
     */
    boolean exitPending;

    /**
     * True only after onCreate got past the user check and registered with the bus, so onDestroy
     * unregisters only an instance that actually registered.
     */
    private boolean receiverRegistered;

    /**
     * Registered with the local broadcast manager using the UserStateBroadcast filter once the
     * layout is set up, and unregistered in onDestroy.
     */
    private BroadcastReceiver eventReceiver = new UserStateReceiver(this);
    /**
     * Created with the activity, so the delayed flag reset and the meet start that are posted to
     * it run on the thread that created the activity.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // This is set before the user check, so even an instance that is about to redirect and
        // finish becomes the ClipRegistry listener.
        ClipRegistry.setListener(this);

        // When the check fails, a splash or signed-out screen has already been started and this
        // activity is finishing. Returning here leaves the layout unset and drawerLayout null,
        // which onDestroy relies on to skip the push-service detach.
        if (!isUserReady()) {
            return;
        }

        if (AndroidUtils.isPhone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Only a fresh start clears notifications, attaches the push service and loads models. A
        // recreation after a configuration change passes a non-null state and skips all of this.
        if (savedInstanceState == null) {
            // remove all notifications
            NotificationManager notificationManager =
                    (NotificationManager) UiUtils.getSystemServiceByName(this, Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            // sync notification
            PushNotificationManager service = (PushNotificationManager) UiUtils.getSystemServiceByName(
                    BinderApplicationDelegate.getContext(), "com.belrazo.binder.service.PushNotificationService");
            // The lookup can return null, and in that case the service is neither attached here
            // nor detached later.
            if (service != null) {
                service.attach(BinderApplicationDelegate.getContext());
            }
            // load contact data
            ContactSyncManager.getInstance().load();
            CreateBinderModel.getInstance().initialize();
            InviteModel.getInstance().initialize();
            if (FeatureToggles.getInstance().isClipWatermarkEnabled()) {
                String path = FeatureToggles.getInstance().getClipWatermarkPath();
                Log.d(TAG, "onCreate(), clip watermark image path:" + path);
            }
            FeatureToggles.getInstance().refresh();
        }

        // Pairs with the unregister in onDestroy. The flag records that this step happened.
        BusHolder.getInstance().register(this);
        receiverRegistered = true;

        setContentView(R.layout.activity_belrazo_main);

        rootView = super.findViewById(R.id.MX_RootView);

        // find drawer layout
        drawerLayout = (DrawerLayout) super.findViewById(R.id.drawer);
        drawerLayout.setFocusableInTouchMode(false);
        drawerLayout.setDrawerListener(this);

        // The tab strip is hidden, so the tags given to the tabs below are the only way to select
        // them.
        TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        tabWidget.setVisibility(View.GONE);

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setOnTabChangedListener(this);
        // setup must run before any addTab call, because the host needs the fragment manager and
        // the content container id to create tab fragments.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // The conversation id is taken off the launching intent so that a later read of getIntent
        // does not reopen it. The id, which may be null, goes only into the Timeline tab's
        // arguments.
        String chatId = getIntent().getStringExtra("@mainactivity_conversation_id@");
        if (chatId != null) {
            getIntent().removeExtra("@mainactivity_conversation_id@");
        }

        // Timeline tab
        Bundle args = new Bundle();
        args.putString("@mainactivity_conversation_id@", chatId);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Timeline").setIndicator("Timeline");
        tabHost.addTab(tabSpec, BindersFragment.class, args);

        // BinderShelf tab
        tabSpec = tabHost.newTabSpec("BinderShelf").setIndicator("BinderShelf");
        tabHost.addTab(tabSpec, ShelfFragment.class, null);

        // Meet tab
        tabSpec = tabHost.newTabSpec("Meet").setIndicator("Meet");
        tabHost.addTab(tabSpec, MeetListFragment.class, null);

        // Todo tab
        tabSpec = tabHost.newTabSpec("Todo").setIndicator("Todo");
        tabHost.addTab(tabSpec, TodoListFragment.class, null);

        slidingPanel = (BaseSlidingFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(), R.id.left_sliding_panel);
        // In two-pane layouts the panel's width is forced to the left pane's minimum width taken
        // from UiUtils.
        if (AndroidUtils.isTwoPane(this)) {
            View leftView = slidingPanel.getView();
            leftView.getLayoutParams().width = UiUtils.getLeftPaneMinWidth(this);
        }
        if (slidingPanel != null) {
            slidingPanel.setListener(this);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, UserStateBroadcast.createFilter());

        if (isSplashSupported()) {
            UiUtils.startStackActivity(this, MXStackActivity.class, UpdateFragment.class.getName(), null);
        }

        // On a fresh start the launch intent is offered to all four intent handlers in turn.
        // Request code 9 is the same code that onActivityResult checks for a binder pick.
        if (savedInstanceState == null) {
            ViewIntentHandler.handleViewIntent(this, 9, getIntent());
            NotificationHandler.process(this, getIntent());
            SchemeFilter.route(this, getIntent());
            ShareReceiveHelper.handleShareIntent(this, 9, getIntent());
        }

        Log.d(TAG, "onCreate() done");
    }


    /**
     * Relaunches the splash screen with a copy of the current intent, so its action and extras
     * carry over, and finishes this activity. A null intent gives a plain splash intent.
     * isUserReady also calls it when sync has not completed.
     */
    public void onRegisterSucceeded() {
        Intent intent = getIntent();
        Intent newIntent;
        if (intent == null ) {
            newIntent = new Intent(this, BelrazoSplashActivity.class);
        } else {
            newIntent = new Intent(intent);
            newIntent.setClass(this, BelrazoSplashActivity.class);
        }
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newIntent);
        finish();
    }

    /**
     * Returns true only when sync has completed and both account flags are set. If sync is
     * incomplete, it restarts the splash screen and finishes. If either flag is false, it starts
     * the signed-out screen and finishes. In both of those cases it returns false, and callers
     * must stop at once. The local named isEmailVerified holds the result of needsUpgrade.
     */
    private boolean isUserReady() {
        boolean ready = false;

        if (!BinderApplicationDelegate.isSyncCompleted()) {
            // SDK not initialized, go back to the splash page
            Log.w(TAG, "checkUserState(), SDK is not initialized");
            onRegisterSucceeded();
        } else {
            boolean isEmailVerified = AccountManager.getInstance().needsUpgrade();
            boolean isUserStateSet = BinderApplicationDelegate.isUserStateSet();
            Log.v(TAG, "checkUserState(), email verified: " + isEmailVerified);
            Log.v(TAG, "checkUserState(), logged in: " + isUserStateSet);
            if (isEmailVerified && isUserStateSet) {
                ready = true;
            } else {
                goToSignedOut();
                super.finish();
            }
        }
        return ready;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
        }
        return false;
    }

    /**
     * Runs on every return to the screen. It clears the exit flag, applies any pending logout, and
     * then applies tablet extras queued by switchToFragmentMode.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        exitPending = false;

        syncPendingLogout();

        // Extras are handed to the Timeline fragment only when they name a target binder. Whether
        // or not they do, they are cleared afterwards, so a batch without a binder id is dropped.
        if (AndroidUtils.isTablet(this) && pendingExtras != null && !pendingExtras.isEmpty()) {
            if (pendingExtras.getString("@BELRAZO_BINDER_TARGET_BINDER_ID@") != null) {
                Fragment fragment = tabHost.getFragment("Timeline");
                if (fragment != null) {
                    ((BindersFragment) fragment).setSavedState(pendingExtras);
                }
                // Switching the tab here also selects panel item 0, so the panel's highlight
                // matches the Timeline tab.
                if (!tabHost.getCurrentTabTag().equals("Timeline")) {
                    tabHost.setCurrentTabByTag("Timeline");
                    if (slidingPanel != null) {
                        slidingPanel.selectItem(0);
                    }
                }
            }
            pendingExtras.clear();
        }
        Log.d(TAG, "onResume done");
    }

    private boolean isDrawerOpen() {
        return (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START));
    }

    /**
     * Steps are taken in this order. First, the Timeline fragment on a tablet may consume the
     * press. Next, a closed drawer is opened instead of leaving. Then, with the drawer open,
     * UiUtils enabled and no meet running, two presses are needed to exit. Any other case falls
     * back to the default Back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (AndroidUtils.isTablet(this) &&
                tabHost.getCurrentTabTag().equals("Timeline")) {
            Fragment fragment = tabHost.getFragment("Timeline");
            if (fragment != null) {
                if (((BindersFragment) fragment).isBackHandled()) {
                    return;
                }
            }
        }

        if (!isDrawerOpen()) {
            drawerLayout.openDrawer(Gravity.START);
        } else if ((UiUtils.isEnabled()) && (!MeetManager.isMeetStarted())) {
            if (exitPending) {
                // The second press finishes the activity, shuts down the session and kills the
                // whole process, so nothing runs after this call.
                super.onBackPressed();
                BinderApplicationDelegate.getSession().shutdown(BinderApplicationDelegate.getContext());
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                exitPending = true;
                UiUtils.showToast(this, R.string.Please_click_BACK_again_to_exit);
                // A toast explains the second press. The runnable is posted to run 2000 ms later.
                handler.postDelayed(new ClearFlagRunnable(this), 2000);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When AccountManager's flag is set, the user is logged out and the flag is cleared, so this
     * happens once per setting of the flag.
     */
    private void syncPendingLogout() {
        if (AccountManager.getInstance().isEmailVerified()) {
            BinderApplicationDelegate.getInstance().logout();
            AccountManager.getInstance().setEmailVerified(false);
        }
    }

    /**
     * Dialog id 1 builds the logout confirmation with a Logout and a Cancel button. Any other id
     * is passed to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog = null;
        if (id == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.Are_you_sure_you_want_to_Logout);
            builder.setPositiveButton(R.string.Logout, new ActionClickListener(this));
            builder.setNegativeButton(R.string.Cancel, new NoOpClickListener(this));
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id, bundle);
        }
        return dialog;
    }

    /**
     * Runs the same user check as onCreate and stops if the user is not ready. Five app-specific
     * actions each call their own handler. Any other intent goes through the same four handlers as
     * a fresh launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (!isUserReady()) {
            return;
        }

        final String action = intent.getAction();

        if ("com.belrazo.action.CREATE_BINDER".equals(action)) {
            createBinderFromIntent();

        } else if ("com.belrazo.action.CREATE_PRIVATE_CHAT".equals(action)) {
            startPrivateChat(intent);

        } else if ("com.belrazo.action.START_CALL".equals(action)) {
            startMeet(intent);

        } else if ("com.belrazo.action.OPEN_BINDER".equals(action)) {
            openCurrentBinder();

        } else if ("com.belrazo.action.OPEN_SEARCHED_BINDER".equals(action)) {
            openSearchedBinder(intent);

        } else {
            if ("action_switch_to_fragment_mode".equals(action) &&
                    AndroidUtils.isTablet(this)) {
                // The activity's stored intent is replaced only for the switch-to-fragment-mode
                // action. For every other action, getIntent still returns the earlier intent.
                setIntent(intent);
                switchToFragmentMode(intent);
            }

            ViewIntentHandler.handleViewIntent(this, 9, intent);
            NotificationHandler.process(this, intent);
            SchemeFilter.route(this, intent);
            ShareReceiveHelper.handleShareIntent(this, 9, intent);
        }
    }

    /**
     * Sends the current binder to the registered listener with target view 0. In onResult that
     * value falls to the default branch and opens the conversation. Nothing happens if there is no
     * current binder or no listener.
     */
    private void openCurrentBinder() {
        BoardState board = BinderManager.getInstance().getCurrentBinder();

        if (board != null) {
            final String binderId = board.getBoardUid();

            if (ClipRegistry.getListener() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                ClipRegistry.getListener().onResult(binderId, bundle);
            }
        }
    }

    private void openSearchedBinder(Intent intent) {
        if (ClipRegistry.getListener() != null) {
            String binderId = intent.getStringExtra("searched_binder_id");
            int binderTab = intent.getIntExtra("searched_binder_tab", 0);
            Bundle bundle = new Bundle();

            bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", binderTab);
            if (intent.hasExtra("searched_feed_sequence")) {
                long feedSequence = intent.getLongExtra("searched_feed_sequence", 0);
                bundle.putLong("@BELRAZO_BINDER_FEED_SEQUENCE@", feedSequence);
            }
            if (intent.hasExtra("searched_todo_sequence")) {
                long todoSequence = intent.getLongExtra("searched_todo_sequence", 0);
                bundle.putLong("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@", todoSequence);
            }
            ClipRegistry.getListener().onResult(binderId, bundle);
        }
    }

    /**
     * Code 9 is the request code that the intent handlers were given. On success, the picked
     * binder is opened with the result's extras and target view forced to 0. On cancel, the
     * pending shares are taken away. Other codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            if (ClipRegistry.getListener() != null) {
                BoardState binder = BinderManager.getInstance().getPickedBinder();
                if (binder != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                    ClipRegistry.getListener().onResult(binder.getBoardUid(), bundle);
                }
            }
        } else if (requestCode == 9) {
            // the pick was cancelled: its shares go, so no binder opened later takes them
            BinderManager.getInstance().takePendingShares();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Model caches are cleaned up only when the activity is finishing. Merely going to the
     * background keeps them.
     */
    @Override
    protected void onPause() {
        if (super.isFinishing()) {
            BinderManager2.getInstance().cleanup();
            ContactManager.getInstance().cleanup();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Bus unregistering depends on the flag, while the local receiver is always unregistered.
        super.onDestroy();
        if (receiverRegistered) {
            BusHolder.getInstance().unregister(this);
            receiverRegistered = false;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // This pairs with attach in onCreate. It runs only for an instance that got past the user
        // check in onCreate and is really finishing, not on a rotation.
        PushNotificationManager service = (PushNotificationManager) UiUtils.getSystemServiceByName(
                BinderApplicationDelegate.getContext(), "com.belrazo.binder.service.PushNotificationService");
        if (service != null && drawerLayout != null && isFinishing()) {
            service.detach(BinderApplicationDelegate.getContext());
        }
    }

    /**
     * Event type 20 opens the board carried in the event, unless the request tag is
     * "invite_contacts", and in that case nothing is done. Type 21 only dismisses the HUD. The
     * data for type 20 is cast to BoardState.
     */
    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage event) {
        switch (event.getEventType()) {
            case 20: {
                if (!"invite_contacts".equals(event.getRequestTag())) {
                    ProgressHud.dismissLocked();
                    BoardState board = (BoardState)event.getData();
                    onResult(board.getBoardUid(), null);
                }
                break;
            }
            case 21: {
                ProgressHud.dismissLocked();
                break;
            }

            default:
        }
    }

    @com.squareup.otto.Subscribe
    public void onBoardListViewModelEvent(StartMessage event) {
        switch (event.getEventType()) {
            // Types 17 and 18 act only for the create request that createBinderFromIntent starts.
            // Type 17 finishes and opens the new board, and type 18 just dismisses the HUD and
            // cleans up.
            case 17: {
                BoardState board = (BoardState)event.getData();
                // Only results of this screen's create request are handled. reset() comes last,
                // after the new board has been given its cover and settings and has been opened.
                if ("com.belrazo.binder.createBinder".equals(event.getRequestTag())) {
                    CreateBinderModel.getInstance().createBoardWith(board, true);
                    CreateBinderModel.getInstance().sendCoverTo(board);
                    CreateBinderModel.getInstance().sendSettingsTo(board);
                    ProgressHud.dismissLocked();
                    // open the new created binder
                    onResult(board.getBoardUid(), null);
                    CreateBinderModel.getInstance().cleanup();
                }
                break;
            }
            case 18: {
                if ("com.belrazo.binder.createBinder".equals(event.getRequestTag())) {
                    ProgressHud.dismissLocked();
                    CreateBinderModel.getInstance().cleanup();
                }
                break;
            }
            // Types 0 and 1 report a copy result with a toast and close the HUD shown for token
            // 202.
            case 0:
                UiUtils.showCenteredToast(BinderApplicationDelegate.getContext(),
                        BinderApplicationDelegate.getString(R.string.Copy_Done));
                ProgressHud.dismissLocked();
                break;
            case 1:
                UiUtils.showCenteredToast(BinderApplicationDelegate.getContext(),
                        BinderApplicationDelegate.getString(R.string.Copy_Failed));
                ProgressHud.dismissLocked();
                break;
            case 11: {
                BoardState board = (BoardState)event.getData();
                // Type 11 opens the board only when it is present and isActive returns false.
                if (board != null && (!board.isActive())) {
                    ProgressHud.dismissLocked();
                    onResult(board.getBoardUid(), null);
                }
                break;
            }
            default:
        }
    }

    /**
     * Maps token types to screen actions. Type 158 switches to Timeline without changing the
     * sliding panel's selected item, unlike openInTimeline.
     */
    @com.squareup.otto.Subscribe
    public void processEvent(Token event) {
        switch (event.getType()) {
            case 104:
                onLoginSucceeded();
                break;

            case 163: {
                startChatWithUser(event);
                break;
            }

            case 199: {
                confirmLeaveOrDelete(event);
                break;
            }

            case 200: {
                confirmLeaveChat(event);
                break;
            }

            case 202:
                ProgressHud.showMessage(this, BinderApplicationDelegate.getString(R.string.Copying));
                break;

            case 168:
                openDrawer();
                break;
            case 158:
                tabHost.setCurrentTabByTag("Timeline");
                break;
            default:
        }
    }

    /**
     * The board travels in the token's spare slot and is stored in BinderSelection before the
     * dialog opens. The dialog receives only the wording and a callback bound to this activity.
     * The owner sees the delete wording, and anyone else sees the leave wording.
     */
    private void confirmLeaveChat(Token event) {
        final BoardState board = (BoardState)event.getSpare();
        if (board != null) {
            BinderSelection.getInstance().select(board);
            String confirmString;
            int nButtonTitleRes;

            if (board.isCurrentUserOwner()) {
                confirmString = BinderApplicationDelegate.getString(R.string.This_chat_will_be_ended_and_the_history_will_be_permanently_deleted_for_all_members_Do_you_want_to_continue);
                nButtonTitleRes = R.string.Delete;
            } else {
                confirmString = BinderApplicationDelegate.getString(R.string.Do_you_want_to_leave_chat);
                nButtonTitleRes = R.string.Leave;
            }

            MXAlertDialog.showConfirmDialog(this, null, confirmString, nButtonTitleRes, new BinderDeleteCallback(this));
        }
    }

    /**
     * Like confirmLeaveChat, but the message is a format string filled with the board name. For
     * example, a non-owner gets the leave text for that name with a Leave button.
     */
    private void confirmLeaveOrDelete(Token token) {
        final BoardState board = (BoardState)token.getSpare();
        if (board != null) {
            BinderSelection.getInstance().select(board);
            int nConfirmRes = R.string.Do_you_want_to_leave;
            int nButtonTitleRes = R.string.Leave;

            if (board.isCurrentUserOwner()) {
                nConfirmRes = R.string.Do_you_want_to_delete_permanently;
                nButtonTitleRes = R.string.Delete;
            }

            MXAlertDialog.showConfirmDialog(this, null,
                    getString(nConfirmRes, board.getBoardName()), nButtonTitleRes, new BinderRemoveCallback(this));
        }
    }

    /**
     * Type 1 only dismisses the HUD. Type 2 also shows a message that logout failed.
     */
    @com.squareup.otto.Subscribe
    public void onUserProfileEvent(ErrorMessage event) {
        switch (event.getEventType()) {
            case 1:
                ProgressHud.dismissLocked();
                break;

            case 2:
                ProgressHud.dismissLocked();
                MXAlertDialog.showMessage(this, getString(R.string.Failed_to_Logout), null);
                break;

            default:
        }
    }

    /**
     * Only user type 10001 gets the Sign_Out HUD. Every other type sees nothing after a login
     * event.
     */
    protected void onLoginSucceeded() {
        if (AccountManager.getInstance().getUserType() == 10001) {
            ProgressHud.showMessageCancelable(this, getString(R.string.Sign_Out), false);
        }
    }


    private void openContactsScreen() {
        UiUtils.startStackActivity(this, MXStackActivity.class, PeopleListFragment.class.getName(), null);
    }

    private void openDrawer() {
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * An email takes precedence over a Facebook id, and the names go with either one. With both
     * empty, or no bundle, no binder is created.
     */
    private void startChatWithUser(Token event) {
        Bundle bundle = event.getBundle();
        if (bundle != null) {
            String email = bundle.getString("email");
            String fbId = bundle.getString("facebookID");
            String firstName = bundle.getString("firstName");
            String lastName = bundle.getString("lastName");
            if (!TextUtils.isEmpty(email)) {
                BinderModel.getInstance().createBinderWithDefaults(email, firstName, lastName);
            } else if (!TextUtils.isEmpty(fbId)) {
                BinderModel.getInstance().createBinder(fbId, firstName, lastName);
            }
        }
    }

    @Override
    public void onTabChanged(String s) {
        // Nothing to do!!!
    }

    final void placeholder() {
    }

    @Override
    public void onItemSelected(int nItem) {
        // Items 1 to 4 pick a tab, 5 to 7 open screens, and any other number only closes the
        // drawer, which happens after every selection.
        switch (nItem) {
            case 1:
                tabHost.setCurrentTabByTag("Timeline");
                break;
            case 2:
                tabHost.setCurrentTabByTag("Todo");
                break;
            case 3:
                tabHost.setCurrentTabByTag("BinderShelf");
                break;
            case 4:
                tabHost.setCurrentTabByTag("Meet");
                break;
            case 5:
                SettingsFragment.showErrorDialog(this);
                break;

            case 6:
                openContactsScreen();
                break;

            case 7:
                startActivity(new Intent(this, ProfileActivity.class));
                break;

            default:
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Starts the signed-out screen without finishing this activity. isUserReady, the other caller
     * of goToSignedOut, finishes right after it.
     */
    final void signOut() {
        goToSignedOut();
    }

    private void goToSignedOut() {
        Intent newIntent = new Intent(this, SignedOutActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(newIntent);
    }

    /**
     * Acts only on tablets, for this action, when the intent has extras. If a tab other than
     * Timeline is showing, the same intent object is retargeted at MXConversationActivity in a new
     * task. Otherwise the action and extras are queued in pendingExtras for onResume.
     */
    private void switchToFragmentMode(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && AndroidUtils.isTablet(this) && intent.getExtras() != null) {
                if ("action_switch_to_fragment_mode".equals(action)) {
                    if (!tabHost.getCurrentTabTag().equals("Timeline")) {
                        intent.putExtra("switchToNewBinder", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(this, MXConversationActivity.class);
                        startActivity(intent);
                    } else {
                        if (pendingExtras == null) {
                            pendingExtras = new Bundle();
                        }
                        pendingExtras.putString("open_binders_mode", action);
                        pendingExtras.putAll(intent.getExtras());
                    }
                }
            }
        }
    }

    private void createBinderFromIntent() {
        ProgressHud.showMessage(this, null);
        // Only a failure is handled here. Otherwise the request is finished by the
        // StartMessage handler for the create request tag, which dismisses the HUD.
        int result = CreateBinderModel.getInstance().createBinder(null);
        if (ErrorCodes.isFailure(result)) {
            ProgressHud.dismissLocked();
            UiUtils.showLongToast(this, R.string.Created_binder_failed);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    @Override
    public void onDrawerOpened(View drawerView) {}

    @Override
    public void onDrawerClosed(View drawerView) {}

    @Override
    public void onDrawerStateChanged(int newState) {
        if (AndroidUtils.isTablet(this) &&
                tabHost.getCurrentTabTag().equals("Timeline")) {
            Fragment fragment = tabHost.getFragment("Timeline");
            if (fragment != null) {
                ((BindersFragment) fragment).isBackHandled();
            }
        }
    }

    /**
     * Builds the list of participants from the peer and the current account, then reuses a
     * matching board if one exists. For example, peer email a plus account email b gives emails
     * [a, b] and an empty id list. A match dismisses the HUD and opens the first board. Otherwise
     * addUsers is called, and this method leaves the HUD showing.
     */
    private void startPrivateChat(Intent intent) {
        if (intent != null) {
            ProgressHud.showLoading(this);
            AbstractDataStore service = BinderModel.getInstance().getService();
            if (service != null) {
                List<String> emails = new ArrayList<String>();
                List<String> userIds = new ArrayList<String>();
                String peerEmail = intent.getStringExtra("peer_email");
                String peerUid = intent.getStringExtra("peer_user_id");

                if (!TextUtils.isEmpty(peerEmail)) {
                    emails.add(peerEmail);
                } else if (!TextUtils.isEmpty(peerUid)) {
                    userIds.add(peerUid);
                }

                // The value from getEmail() goes into the email list and getUserEmail() into the
                // user-id list, so the current account is the second participant.
                String accountEmail = AccountManager.getInstance().getEmail();
                String userId = AccountManager.getInstance().getUserEmail();

                if (!TextUtils.isEmpty(accountEmail)) {
                    emails.add(accountEmail);
                } else if (!TextUtils.isEmpty(userId)) {
                    userIds.add(userId);
                }

                List<BoardState> boards = service.getEntriesFiltered(emails, userIds);
                if (boards != null && !boards.isEmpty()) {
                    ProgressHud.dismissLocked();
                    onResult(boards.get(0).getBoardUid(), null);
                } else {
                    int retCode = service.addUsers(emails, userIds, null, null);
                    if (retCode == 10001) {
                        // pending: nothing to do here
                    }
                }
            } else {
                ProgressHud.dismissLocked();
            }
        }
    }

    /**
     * Unlike startPrivateChat, only the peer goes into the lists. The meet name is formatted from
     * the current user's display name. The start is posted to the handler, so it runs after
     * onNewIntent returns.
     */
    private void startMeet(Intent intent) {
        if (intent != null) {
            String peerEmail = intent.getStringExtra("peer_email");
            String peerUid = intent.getStringExtra("peer_user_id");
            String displayName = AccountManager.getInstance().getDisplayName();
            final String meetName = BinderApplicationDelegate.getFormattedString(R.string._Meet, displayName);
            List<String> emails = new ArrayList<String>();
            List<String> userids = new ArrayList<String>();
            if (!TextUtils.isEmpty(peerEmail)) {
                emails.add(peerEmail);
            } else if (!TextUtils.isEmpty(peerUid)) {
                userids.add(peerUid);
            }

            handler.post(new LiveMeetStartRunnable(this, meetName, emails, userids));
        }
    }

    /**
     * Passing true locks the drawer closed, and passing false unlocks it. Before the layout is
     * set, drawerLayout is null and the call does nothing.
     */
    public void setDrawerLockEnabled(boolean enable) {
        if (drawerLayout != null) {
            if (enable == true) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    @Override
    public void onResult(String binderId, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
            bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            openConversation(binderId, bundle);
            return;
        }

        int targetView = bundle.getInt("@BELRAZO_BINDER_TARGET_VIEW@");
        switch (targetView) {
            case 1:
                long todoSequence = bundle.getLong("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@");
                openTodoItem(binderId, todoSequence, bundle);
                break;
            case 2:
                openInTimeline(binderId, bundle);
                break;
            default:
                openConversation(binderId, bundle);
                break;
        }
    }

    /**
     * Only a tablet that is already on the Timeline tab shows the binder in place. A tablet on
     * another tab, and every phone, open MXConversationActivity.
     */
    private void openConversation(String binderId, Bundle extra) {
        if (AndroidUtils.isTablet(this)) {
            if (!tabHost.getCurrentTabTag().equals("Timeline")) {
                MXConversationActivity.openChat(this, binderId, extra);
            } else {
                Fragment frag = tabHost.getFragment("Timeline");
                if (frag != null) {
                    ((BindersFragment) frag).switchToBinder(binderId, extra);
                }
            }
        } else {
            MXConversationActivity.openChat(this, binderId, extra);
        }
    }

    private void openTodoItem(String binderId, long todoSequence, Bundle extra) {
        if (AndroidUtils.isTablet(this) &&
            tabHost.getCurrentTabTag().equals("Timeline")) {
            Fragment frag = tabHost.getFragment("Timeline");
            if (frag != null) {
                ((BindersFragment) frag).switchToBinder(binderId, extra);
            }
        } else {
            MXConversationActivity.openTodoDetail(this, binderId, todoSequence);
        }
    }

    /**
     * On a tablet the Timeline tab is selected first, with panel item 0, and then the fragment
     * switches to the binder. Phones open pages by binder id alone, so the extras are not used.
     */
    private void openInTimeline(String binderId, Bundle extra) {
        if (AndroidUtils.isTablet(this)) {
            if (!tabHost.getCurrentTabTag().equals("Timeline")) {
                tabHost.setCurrentTabByTag("Timeline");
                if (slidingPanel != null) {
                    slidingPanel.selectItem(0);
                }
            }
            Fragment frag = tabHost.getFragment("Timeline");
            if (frag != null) {
                ((BindersFragment) frag).switchToBinder(binderId, extra);
            }
        } else {
            MXConversationActivity.openPages(this, binderId);
        }
    }
}
