/*
 * Drives the service's polling loop: each scan message checks lastuser.pb and queues the next scan
 * 100 ms later, so one message keeps the loop running.
 */
package com.belrazo.binder.service;

import android.os.Handler;
import android.os.Message;

class RemoteNotificationHandler extends Handler {
  final MXRemoteNotificationService service;

  RemoteNotificationHandler(MXRemoteNotificationService service) {
    this.service = service;
  }

  @Override
  public void handleMessage(Message msg) {

    switch (msg.what) {

      case MXRemoteNotificationService.EVENT_SCAN_USER_STATE:
        // polling lastuser.pb
        service.onLastUserFileChanged(service.lastUserFile);
        service.handler.sendEmptyMessageDelayed(MXRemoteNotificationService.EVENT_SCAN_USER_STATE, 100);
        break;
    }

    // Other message codes fall through to the base handler.
    super.handleMessage(msg);
  }

}
