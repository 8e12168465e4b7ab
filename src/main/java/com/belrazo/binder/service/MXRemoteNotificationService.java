/*
 * Keeps a foreground, Wi-Fi-locked service that polls a lastuser.pb file every 100 ms through
 * RemoteNotificationHandler and follows login state from it. When the file appears, the service
 * copies it into the binder data folder and builds a fresh SDK through NotificationSdkManager.
 * When the file disappears, it cleans up the SDK and deletes the copy, and while the file stays, a
 * newer timestamp triggers another copy. Clients bind to get RemoteBinderCallback, which stores
 * their binder and watches it for death.
 */
package com.belrazo.binder.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Foreground service that polls lastuser.pb and connects or disconnects the notification SDK
 * whenever the login state changes.
 */

public class MXRemoteNotificationService extends Service {

  private static final String LOG_TAG = MXRemoteNotificationService.class.getName();

  private static Logger logger = LoggerFactory.getLogger(MXRemoteNotificationService.class);


  File lastUserFile;
  private boolean userLoggedIn = false;
  /**
   * Timestamp of the last successful copy; it is 0 until the first copy, so any existing file
   * counts as newer.
   */
  private long lastUserModified = 0;

  /**
   * Binder handed in by a client through setBinder; the death recipient clears it again.
   */
  IBinder remoteService = null;

  private WifiManager.WifiLock wifiLock = null;

  final Handler handler = new RemoteNotificationHandler(this);
  static final int EVENT_SCAN_USER_STATE = 100;

  // This is the object that receives interactions from clients.
  private IRemoteNotificationService.RemoteNotificationStub binder =
      new RemoteBinderCallback(this);



  @Override
  public void onCreate() {
    Log.d(LOG_TAG, "onCreate");
    super.onCreate();
    acquireWifiLock();
    
    startForeground(-1000, new Notification());

    // init must run first because it sets the data folder read on the next line.
    NotificationSdkManager.getInstance().init(this);
    userLoggedIn = false;

    // strip the trailing ".remote" to get the main binder data folder
    String path = NotificationSdkManager.getBinderDataPath();
    // Example: a data path ending in binder.data.remote gives binder.data/lastuser.pb in the same
    // parent folder, beside the folder that receives the copy.
    String lastUserPath = path.subSequence(0, path.length() - 7) + "/lastuser.pb";
    lastUserFile = new File(lastUserPath);

    // Starts the polling loop; the handler reposts this message after each scan.
    handler.sendEmptyMessageDelayed(EVENT_SCAN_USER_STATE, 100);
  }

  private void acquireWifiLock() {
    Log.d(LOG_TAG, "Taking wifi lock");
    if (wifiLock == null) {
      wifiLock =
          ((WifiManager) getSystemService(Context.WIFI_SERVICE))
              .createWifiLock("Example_Notification_Service");
      // Not reference counted, so the single release in onDestroy frees the lock however many
      // times acquire ran.
      wifiLock.setReferenceCounted(false);
    }
    wifiLock.acquire();
  }

  private void releaseWifiLock() {
    Log.d(LOG_TAG, "Releasing wifi lock");
    if (wifiLock != null) {
      wifiLock.release();
      wifiLock = null;
    }
  }


  private void copyLastUserFile() {

    String path = NotificationSdkManager.getBinderDataPath() + "/lastuser.pb";
    Log.d(LOG_TAG, "lastuser path = " + lastUserFile.getPath() + "\n" + path);
    File dstFile = new File(path);

    if (lastUserFile.exists()) {
      // The timestamp is stored only after a successful copy, so a failed copy is retried on the
      // next poll.
      try {
        org.apache.commons.io.FileUtils.copyFile(lastUserFile, dstFile);
        lastUserModified = lastUserFile.lastModified();
      } catch (IOException e) {
        e.printStackTrace();
      }

    } else {
      Log.d(LOG_TAG, "UnLogin");
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(LOG_TAG, "onStartCommand");
    if (intent != null) {
      boolean notificationCustomisation =
          intent.getBooleanExtra("belrazo.intent.boolean.NOTIFICATION_CUSTOMISE", false);
      // Only a true extra is applied, so a later intent without it never turns customisation back
      // off.
      if (notificationCustomisation) {
        NotificationSdkManager.getInstance().setCustomised(notificationCustomisation);
      }
    }

    super.onStartCommand(intent, flags, startId);
    // If the process is killed, the system restarts the service and redelivers the last intent, so
    // the customisation flag is read again.
    return START_REDELIVER_INTENT;
  }


  @Override
  public void onDestroy() {
    Log.d(LOG_TAG, "onDestroy");
    releaseWifiLock();
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.d(LOG_TAG, "onConfigurationChanged");
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onLowMemory() {
    Log.d(LOG_TAG, "onLowMemory");
    super.onLowMemory();
  }

  @Override
  public void onTrimMemory(int level) {
    Log.d(LOG_TAG, "onTrimMemory level =" + level);
    super.onTrimMemory(level);
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.d(LOG_TAG, "onBind");
    return binder;
  }

  final void onLastUserFileChanged(File file) {
    // check the file's present and timestamp:
    if (file.exists() != userLoggedIn) {

      userLoggedIn = file.exists();

      handleUserStateChange();

    } else if (userLoggedIn) {
      long modified = file.lastModified();

      // Only a timestamp newer than the last successful copy triggers a recopy, so an unchanged
      // file costs one lastModified call per poll.
      if (modified > lastUserModified) {
        Log.d(LOG_TAG, "lastuser.pb update.");
        copyLastUserFile();
      }
    }
  }

  private void handleUserStateChange() {
    Log.d(LOG_TAG, "onUserStateChange");
    if (userLoggedIn) {
      connectNotification();
    } else {
      disconnectNotification();
    }
  }

  private void disconnectNotification() {

    Log.d(LOG_TAG, "disconnectNotification");
    // The SDK is shut down before its copy of lastuser.pb is removed; a failed delete is only
    // printed.
    NotificationSdkManager.getInstance().cleanup();

    String path = NotificationSdkManager.getBinderDataPath() + "/lastuser.pb";
    File dstFile = new File(path);
    try {
      org.apache.commons.io.FileUtils.forceDelete(dstFile);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void connectNotification() {
    Log.d(LOG_TAG, "buildNotificationConnect");
    refreshNotification();
  }

  private void refreshNotification() {
    // Copying first puts the current lastuser.pb in the data folder before the new SDK is built on
    // it.
    copyLastUserFile();
    NotificationSdkManager.getInstance().createBinderSdk();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d(LOG_TAG, "onUnbind");
    return super.onUnbind(intent);
  }

  @Override
  public void onRebind(Intent intent) {
    Log.d(LOG_TAG, "onRebind");
    super.onRebind(intent);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Log.d(LOG_TAG, "onTaskRemoved");
    super.onTaskRemoved(rootIntent);
  }

  @Override
  protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    Log.d(LOG_TAG, "dump");
    super.dump(fd, writer, args);
  }

  private class BinderDeathRecipient implements IBinder.DeathRecipient {
    @Override
    public void binderDied() {
      Log.d(LOG_TAG, "binderDied()");
      if (remoteService != null) {
        // Unlinks so the dead binder no longer points at this recipient, then drops the reference
        // so a later setBinder starts fresh.
        remoteService.unlinkToDeath(deathRecipient, 0);
        remoteService = null;
      }
    }
  }

  IBinder.DeathRecipient deathRecipient = new BinderDeathRecipient();
}
