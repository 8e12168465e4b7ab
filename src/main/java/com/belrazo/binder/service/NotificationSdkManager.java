/*
 * Owns one BinderManager for the remote notification service and acts as its AppListener. init
 * records the Context and picks a binder.data.remote folder, in external files when mounted and
 * internal files otherwise. createBinderSdk then replaces any running SDK with a new one on that
 * folder, and cleanup shuts it down. Of the listener callbacks, only onNotificationReceived does
 * more than log: it rebroadcasts the payload to this app's package. Call order is getInstance,
 * init, then createBinderSdk.
 */
package com.belrazo.binder.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.belrazo.binder.AppListener;
import com.belrazo.binder.BinderManager;
import com.belrazo.binder.UserState;
import com.belrazo.binder.intent.NotificationHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationSdkManager implements AppListener {
    private static NotificationSdkManager instance;
    private String binderDataPath;
    private boolean notificationCustomised = false;

    private static final String TAG = NotificationSdkManager.class.getSimpleName();

    private static Logger logger = LoggerFactory.getLogger(NotificationSdkManager.class);
    private Context context;
    private BinderManager sdk;

    public static NotificationSdkManager getInstance() {
        if (instance == null) {
            synchronized (NotificationSdkManager.class) {
                if (instance == null) {
                    instance = new NotificationSdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads through the static instance, so getInstance must have run or this throws
     * NullPointerException, and init must have run or it returns null.
     */
    static String getBinderDataPath() {
        return instance.binderDataPath;
    }


    private void initDataDirectory() {

        File binderDatafolder = null;

        // A null external files dir means external storage is unavailable, so the folder falls
        // back to internal storage.
        if (context.getExternalFilesDir(null) == null) {
            logger.debug("{}: external storage is not currently mounted", TAG);
            binderDatafolder = new File(context.getFilesDir(), "binder.data.remote");
        } else {
            binderDatafolder = new File(context.getExternalFilesDir(null),
                    "binder.data.remote");
        }

        if (!binderDatafolder.exists()) {
            binderDatafolder.mkdirs();
        }

        binderDataPath = binderDatafolder.getAbsolutePath();

    }



    /**
     * Must run before getBinderDataPath or createBinderSdk, which both depend on the folder it
     * sets.
     */
    void init(Context context) {
        this.context = context;
        initDataDirectory();
    }

    void createBinderSdk() {
        logger.error("{}: createBinderSDK", TAG);
        String remoteDataPath = NotificationSdkManager.getBinderDataPath();
        // Shutting down any earlier SDK first keeps at most one instance alive; for example, two
        // calls in a row give one cleanup and one new BinderManager each time.
        if (sdk != null) {
            cleanup();
        }
        logger.error("{}: newSDK", TAG);
        sdk = new BinderManager();

        Map<String, String> configs = new HashMap<String, String>();
        configs.put("client_id", "YOUR_CLIENT_ID");
        configs.put("a", "");

        sdk.init(context, buildSdkInfo(), remoteDataPath, true, configs, this, true);
    }

    private String buildSdkInfo() {
        // Builds a slash-separated string of three fixed fields followed by the device model and
        // Android release, such as name/2.10.1/150929/model/release.
        StringBuffer output = new StringBuffer();
        output.append("Example SDK");
        output.append("/");
        output.append("2.10.1");
        output.append("/");
        output.append("150929");
        output.append("/");
        output.append(Build.MODEL);
        output.append("/");
        output.append(Build.VERSION.RELEASE);
        return output.toString();
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onConnected() {
        logger.error("{}: onConnected", TAG);
    }

    @Override
    public void onDisconnected() {
        logger.error("{}: onDisconnected", TAG);

    }

    @Override
    public void onProxyAuthorizationFailed() {
        logger.error("{}: onHttpProxyAuthorizationFailed", TAG);
    }

    @Override
    public void onUserStateChanged(UserState state) {
        logger.trace("{}: onUserStateChanged = {}", TAG, state.name());
    }

    @Override
    public void onNetworkStateChanged(boolean networkConnected) {
        logger.trace("{}: onNetworkStateChanged ={}", TAG, networkConnected);
    }

    @Override
    public void onUserGroupStatesChanged() {
        logger.error("{}: onUserGroupStatesChanged", TAG);

    }

    @Override
    public void onPresenceChanged(Map<String, Boolean> accountidsMap) {

    }

    @Override
    public void onUserGroupChanged(Map<String, Object> elements) {

    }

    @Override
    public void onNotificationReceived(Bundle notification) {
        Intent intent = new Intent("com.belrazo.push.intent.RECEIVE");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("belrazo", "");
        // putExtras runs after the marker extra, so a same-named key in the payload replaces it.
        intent.putExtras(notification);
        context.sendBroadcast(intent);
    }

    @Override
    public void onResourceUploadExceedSizeLimitation() {
        logger.trace("{}: onResourceUploadExceedSizeLimitation", TAG);

    }

    @Override
    public void onPendingSyncChanged(boolean pendingSync) {

    }

    @Override
    public void onAdminChanged(boolean isAdmin) {
        logger.trace("{}: onAdminChanged ={}", TAG, isAdmin);
    }

    public void cleanup() {
        logger.error("{}: cleanup", TAG);
        if (sdk != null) {
            // The helper's builder is reset before shutdown; setting sdk to null afterward makes
            // repeated cleanup calls do nothing.
            NotificationHelper.resetBuilder();
            sdk.shutdown(context);
            sdk = null;
        }
    }

    public void setCustomised(boolean notificationCustomised) {
        this.notificationCustomised = notificationCustomised;
    }
}
