/*
 * Activity that hosts one conversation fragment for a board. The static openChat, openPages and
 * openTodoDetail methods look up the board, make it BinderManager's current board, and start this
 * activity with the target binder id, a target view of 0, 2 or 1, and a switchToNewBinder flag.
 * onCreate uses that flag to replace the fragment, adds a new fragment on a first start, and
 * otherwise recovers the restored one. onNewIntent recreates the activity when a new intent
 * carries the flag. setConversationClass must run first, because the fragment class comes from
 * that static field. The activity listens on the event bus between onCreate and onDestroy.
 */
package com.belrazo.binder.conversation;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.InvitationDialogActivity;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.message.PauseMessage;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.todo.TaskDetailsFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MXConversationActivity extends InvitationDialogActivity {
    private static Logger logger = LoggerFactory.getLogger(MXConversationActivity.class);

    private Bundle extras;
    /**
     * The hosted fragment; every method that forwards to it checks it for null first.
     */
    private AbsConversationFragment conversation;

    // the class of conversation to instantiate when this activity is started
    private static Class<? extends AbsConversationFragment> conversationClass;

    /**
     * Returns the class set by setConversationClass. If no class was set, onCreate fails with a
     * NullPointerException at getName.
     */
    public static Class<? extends AbsConversationFragment> onRegisterSucceeded() {
        return conversationClass;
    }

    /**
     * Set the class of conversation fragment.
     */
    public static void setConversationClass(Class<? extends AbsConversationFragment> clazz) {
        MXConversationActivity.conversationClass = clazz;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("MXConversationActivity", "onCreate");
        // Registered here and unregistered in onDestroy, so the Subscribe methods below receive
        // events only between those two calls.
        BusHolder.getInstance().register(this);

        // Phones are locked to portrait; other devices keep their orientation.
        if (AndroidUtils.isPhone(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.setContentView(R.layout.activity_conversation);

        Intent intent = this.getIntent();
        extras = intent.getExtras();
        // A switch request replaces whatever fragment is in the container, even after a restore or
        // a recreate, so the newly requested board is shown.
        if (intent != null && intent.hasExtra("switchToNewBinder")) {

            // Removed before the extras are copied, so the fragment's arguments do not carry the
            // flag.
            intent.removeExtra("switchToNewBinder");
            conversation = (AbsConversationFragment) Fragment.instantiate(this, onRegisterSucceeded().getName());

            Bundle bundle = new Bundle();
            bundle.putAll(intent.getExtras());
            FragmentUtil.replaceFragmentById(this.getSupportFragmentManager(), conversation, bundle, R.id.layout_content_container);
        } else if (savedInstanceState == null) {
            // create conversation fragment

            conversation = (AbsConversationFragment) Fragment.instantiate(this, onRegisterSucceeded().getName());

            Bundle bundle = new Bundle();
            if (intent != null)
                bundle.putAll(intent.getExtras());

            FragmentUtil.addFragmentById(this.getSupportFragmentManager(), conversation, bundle, R.id.layout_content_container);
        } else {
            // On restore, the fragment manager has already re-added the fragment, so it is only
            // looked up by container id.
            conversation = (AbsConversationFragment) FragmentUtil.findFragmentById(this.getSupportFragmentManager(), R.id.layout_content_container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu request is passed to the fragment as a more request. Returning false
        // stops Android from showing a menu.
        if (conversation != null) {
            // forward to our fragment
            conversation.onMoreRequested();
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        if (conversation != null) {
            // The fragment gets the first chance at the back press; only an unhandled press
            // reaches the superclass.
            handled = conversation.isBackHandled();
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage event) {
        // Only type 2 events are acted on. Their data is a BoardState, and the activity finishes
        // when that board is the one the fragment shows.
        switch (event.getType()) {
            case 2:
                BoardState currentBoard = (BoardState) event.getData();
                if (currentBoard != null && conversation != null) {
                    if (conversation.isSameBinder(currentBoard)) {
                        super.finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Token message) {
        switch (message.getType()) {
            // Type 105 shows a progress message with the Copying text.
            case 105:
                ProgressHud.showMessage(this, BinderApplicationDelegate.getString(R.string.Copying));
                break;
            default:
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onMeetListViewEvent(PauseMessage event) {
        switch (event.getType()) {
            // Type 8 shows a toast saying the meet could not be scheduled.
            case 8:
                UiUtils.showToast(BinderApplicationDelegate.getContext(), BinderApplicationDelegate.getString(R.string.Failed_to_schedule_this_Meet_please_try_again));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the active time to 0 as the activity is destroyed.
        BinderManager.getInstance().setActiveTime(0L);
        BusHolder.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w("MXConversationActivity", "onResume");
        Intent intent = getIntent();
        // While the activity is in the foreground, the target binder id from the intent is set as
        // the user account; onPause sets it back to null.
        if (intent != null && intent.hasExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@")) {
            BinderApplicationDelegate.getInstance().setUserAccount(intent.getStringExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BinderApplicationDelegate.getInstance().setUserAccount(null);

        // The current board is cleared only when the activity is finishing, not on an ordinary
        // pause.
        if (super.isFinishing()) {
            BinderManager.getInstance().clearCurrentBoard();
        }
    }

    public void taskDetailsDoneClicked(View v) {
        if (conversation != null) {
            // Each task handler does nothing unless the fragment currently has a to-do details
            // fragment. For the done and star handlers, v must be a CheckBox because it is cast.
            TaskDetailsFragment todoDetailsFragment = conversation.getTodoDetailsFragment();
            if (todoDetailsFragment != null) {
                CheckBox checkBox = (CheckBox) v;
                todoDetailsFragment.setCompleted(checkBox.isChecked());
            }
        }
    }

    public void taskDetailsStarClicked(View v) {
        if (conversation != null) {
            TaskDetailsFragment todoDetailsFragment = conversation.getTodoDetailsFragment();
            if (todoDetailsFragment != null) {
                CheckBox checkBox = (CheckBox) v;
                todoDetailsFragment.onStateChanged(checkBox.isChecked());
            }
        }
    }

    public void taskReminderClicked(View v) {
        if (conversation != null) {
            TaskDetailsFragment todoDetailsFragment = conversation.getTodoDetailsFragment();
            if (todoDetailsFragment != null) {
                todoDetailsFragment.showReminderPicker();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only a switch request is acted on. The new intent replaces the stored one, and recreate
        // runs onCreate again, which then replaces the fragment. Other new intents are ignored.
        if (intent != null && intent.hasExtra("switchToNewBinder")) {
            super.setIntent(intent);
            super.recreate();
        }
    }

    private static void openChatForBinder(Context context, BoardState userBoard, boolean newTask, Bundle bundle) {
        Log.w("MXConversationActivity", "openChat() START userBoard=" + userBoard);
        // A null board returns without starting anything. A null context falls back to the
        // application context.
        if (userBoard == null) {
            return;
        }

        // The board is made current before startActivity runs.
        BinderManager.getInstance().setCurrentBoard(userBoard);

        if (context == null) {
            context = BinderApplicationDelegate.getContext();
        }

        Intent i = new Intent();
        i.putExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@", userBoard.getBoardUid());
        i.putExtra("@BELRAZO_BINDER_TARGET_VIEW@", 0);

        // Caller extras are merged after the target extras, so a bundle with the same keys
        // overrides them. switchToNewBinder is set afterwards, so the caller's bundle cannot
        // override it.
        if (bundle != null) {
            i.putExtras(bundle);
        }

        // Starting an activity from the Application context requires FLAG_ACTIVITY_NEW_TASK; an
        // activity context starts it in its own task.
        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.putExtra("switchToNewBinder", true);

        i.setClass(context, MXConversationActivity.class);
        Log.w("MXConversationActivity", "openChat(), startActivity");
        context.startActivity(i);
    }

    /**
     * Opens the board with target view 2. An empty id returns at once. The board is looked up in
     * BinderModel first and in ActionDispatcher second, and an unknown board only logs an error.
     */
    public static void openPages(Context context, String boardId) {
        Log.w("MXConversationActivity", "openPages() with boardId=" + boardId);
        if (TextUtils.isEmpty(boardId)) {
            return;
        }

        if (context == null) {
            context = BinderApplicationDelegate.getContext();
        }

        BinderModel model = BinderModel.getInstance();
        BoardState userBoard = model.getBoard(boardId);
        if (userBoard == null) {
            userBoard = ActionDispatcher.getInstance().findBoard(boardId);
        }

        if (userBoard == null) {
            Log.e("MXConversationActivity", "openChat(), binder not loaded");
            return;
        }

        BinderManager.getInstance().setCurrentBoard(userBoard);

        Intent i = new Intent();
        i.putExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@", boardId);
        i.putExtra("@BELRAZO_BINDER_TARGET_VIEW@", 2);
        i.putExtra("switchToNewBinder", true);

        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        i.setClass(context, MXConversationActivity.class);
        context.startActivity(i);
    }


    /**
     * Uses the same lookup as openPages, then calls openChatForBinder with target view 0 and the
     * caller's bundle.
     */
    public static void openChat(Context context, String boardId, Bundle bundle) {
        Log.w("MXConversationActivity", "openChat() with boardId");
        //
        // ensure that the specified board is available
        //
        if (TextUtils.isEmpty(boardId)) {
            Log.e("MXConversationActivity", "openChat(), binder id is empty");
            return;
        }

        BinderModel model = BinderModel.getInstance();
        BoardState userBoard = model.getBoard(boardId);
        if (userBoard == null) {
            userBoard = ActionDispatcher.getInstance().findBoard(boardId);
        }

        if (userBoard == null) {
            Log.e("MXConversationActivity", "openChat(), binder not loaded");
            return;
        }

        openChatForBinder(context, userBoard, false, bundle);
    }


    /**
     * open todo detail with specified binder
     */
    public static void openTodoDetail(Context context, String boardId, long todoSequence) {
        Log.w("MXConversationActivity", "openTodoDetail() with boardId=" + boardId + " and todoSequence=" + todoSequence);
        // Unlike the other openers, a null context returns instead of falling back to the
        // application context, and only ActionDispatcher is searched for the board.
        if (context == null) {
            return;
        }

        BoardState userBoard = ActionDispatcher.getInstance().findBoard(boardId);
        if (userBoard == null) {
            Log.w("MXConversationActivity", "openTodoDetail, cannot find " + boardId);
            return;
        }

        BinderManager.getInstance().setCurrentBoard(userBoard);

        Intent i = new Intent();
        i.putExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@", boardId);
        // Target view 1; openChatForBinder passes 0 and openPages passes 2.
        i.putExtra("@BELRAZO_BINDER_TARGET_VIEW@", 1);

        // A sequence of 0 or less leaves out the to-do sequence extra.
        if (todoSequence > 0L) {
            i.putExtra("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@", todoSequence);
        }

        i.putExtra("switchToNewBinder", true);

        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        i.setClass(context, MXConversationActivity.class);
        context.startActivity(i);
    }
}
