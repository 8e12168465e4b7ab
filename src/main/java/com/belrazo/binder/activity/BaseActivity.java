/*
 * Adds application-level lifecycle bookkeeping and result routing to the fragment-stack activity.
 * On resume it sets itself as the application's current activity, attaches the application context
 * and hands queued messages to onPendingMessage. On pause it unregisters its back receiver and
 * detaches. Activity results are posted on the BusHolder bus and then split by result code.
 * PageSourceHelper messages come back through onMessage and are routed by what and arg1 to
 * overridable item and task hooks.
 */
package com.belrazo.binder.activity;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belrazo.binder.BinderApplication;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ContextCallback;
import com.belrazo.binder.media.MediaPickTask.PhotoItem;
import com.belrazo.binder.media.MediaPickTask.VideoItem;
import com.belrazo.binder.message.ActivityLaunch;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends DialogStackActivity implements PageSourceHelper.MessageCallback {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Created in the constructor; on each broadcast it receives it calls handleBack, which presses
     * back.
     */
    private BroadcastReceiver activityReceiver;

    /**
     * onPause sets paused true and resumed false, and onResume does the reverse, so after the
     * first of these calls the two flags always differ.
     */
    private boolean paused;

    private boolean resumed;

    /**
     * Delivered in insertion order to onPendingMessage by flushPendingMessages, which empties the
     * list afterwards.
     */
    private ArrayList<Object> pendingMessages = new ArrayList<Object>();

    public BaseActivity() {
        activityReceiver = new BroadcastBackReceiver(this);
    }

    /**
     * The screen's options live in its own action bar: this configures it for the fragment on top
     * of the stack.
     */
    protected void initOptionsMenu() {
        updateActionBar();
    }

    protected void onTaskFailed(VideoItem item) {
        AndroidUtils.lockOrientation(false, this);
    }

    protected void onTaskCompleted(VideoItem item) {
    }

    @Override
    protected void onDestroy() {
        // Clears the application's current activity only when getItems() returns this same
        // instance; any other value is left in place.
        if (((BinderApplication) super.getApplication()).getItems() == this) {
            ((BinderApplication) super.getApplication()).setCurrentActivity(null);
        }
        ProgressHud.releaseContext(this);
        super.onDestroy();
    }

    protected void handleBack() {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        paused = true;
        // Unregistering on every pause means no back broadcast sent through LocalBroadcastManager
        // reaches this activity while it is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activityReceiver);
        ((ContextCallback) super.getApplication()).onDetach(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application app = super.getApplication();
        ((BinderApplication) app).setCurrentActivity(this);
        ((ContextCallback) app).onAttach(getApplicationContext());
        // The flags change before flushPendingMessages, so overrides of onPendingMessage run with
        // resumed true and paused false.
        resumed = true;
        paused = false;
        flushPendingMessages();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is posted on the bus first, whatever its code, so subscribers also see
        // results that the branches below ignore.
        ActivityLaunch activity = new ActivityLaunch();
        activity.requestCode = requestCode;
        activity.resultCode = resultCode;
        activity.data = data;
        BusHolder.getInstance().post(activity);
        Log.d(TAG, "onActivityResult(), requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Only RESULT_OK and RESULT_CANCELED get local handling; any other code, for example
        // RESULT_FIRST_USER, goes only to the bus.
        if (resultCode == RESULT_OK) {
            PageSourceHelper.onActivityResult(getApplicationContext(), this, requestCode, resultCode, data);
        } else if (resultCode == RESULT_CANCELED) {
            onActionCancelled(requestCode);
        }
    }

    protected void onActionCancelled(int requestCode) {
        Log.d(TAG, "onActionCancelled requestCode=" + requestCode);
        // Only request code 3 reaches onCancelRequested; cancels of other requests are just
        // logged.
        if (requestCode == 3) {
            onCancelRequested();
        }
    }

    /**
     * Only what 2 is handled. arg1 picks the hook: 4 onTaskCompleted, 5 onTaskFailed, 1
     * onItemUpdated, 2 onItemsLoaded, 6 onItemRemoved and 7 onItemAdded. Any other value is
     * ignored. obj is cast without a check, so a payload of the wrong type throws
     * ClassCastException.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 2: {
                if (msg.arg1 == 4) {
                    onTaskCompleted((VideoItem) msg.obj);
                } else if (msg.arg1 == 5) {
                    onTaskFailed((VideoItem) msg.obj);
                } else if (msg.arg1 == 1) {
                    onItemUpdated((PhotoItem) msg.obj);
                } else if (msg.arg1 == 2) {
                    onItemsLoaded((List<PhotoItem>) msg.obj);
                } else if (msg.arg1 == 6) {
                    onItemRemoved((PhotoItem) msg.obj);
                } else if (msg.arg1 == 7) {
                    onItemAdded((PhotoItem) msg.obj);
                }
                break;
            }
            default:{
                break;
            }
        }
    }

    @Override
    public void onMessage(Message message) {
        dispatchMessage(message);
    }

    protected void onItemAdded(PhotoItem item) {

    }

    /**
     * Private, so unlike the other item hooks it cannot be overridden, and arg1 6 messages end
     * here.
     */
    private void onItemRemoved(PhotoItem item) {
    }

    protected void onItemsLoaded(List<PhotoItem> items) {
        AndroidUtils.lockOrientation(false, this);
    }

    protected void onItemUpdated(PhotoItem item) {
        AndroidUtils.lockOrientation(false, this);
    }

    protected void onCancelRequested() {
        AndroidUtils.lockOrientation(false, this);
    }

    public void showInfo() {
        MediaUtil.pickImageFromActivity(this, 8);
    }

    protected void flushPendingMessages() {
        // onPendingMessage must not add to pendingMessages during this loop, since changing an
        // ArrayList while a for-each iterates it throws ConcurrentModificationException.
        for (Object o : pendingMessages) {
            onPendingMessage(o);
        }
        pendingMessages.clear();
    }

    protected void onPendingMessage(Object msg) {
    }

    public void startFragment(Fragment fragment, String tag, Bundle args) {
        // The passed fragment only goes to finishFragment; what showFragment displays is
        // determined by tag and args alone.
        UiUtils.finishFragment(this, fragment);
        UiUtils.showFragment(getSupportFragmentManager(), this, tag, args);
    }

    /**
     * Static, so any Activity can call it. It first lets UiUtils finish the stack activity for the
     * given activity, then starts stackClass with args.
     */
    public static void launchStackActivity(Activity activity, Class<? extends MXStackActivity> stackClass, Bundle args) {
        UiUtils.finishStackActivity(activity);
        UiUtils.startStackActivity(activity, stackClass, args);
    }
}
