/*
 * Receives a client's binder over IPC, stores it on the service and registers the service's death
 * recipient so the reference is cleared if that process dies.
 */
package com.belrazo.binder.service;

import android.os.IBinder;
import android.os.RemoteException;

class RemoteBinderCallback extends IRemoteNotificationService.RemoteNotificationStub {

  final MXRemoteNotificationService service;

  RemoteBinderCallback(MXRemoteNotificationService service) {
    this.service = service;
  }

  @Override
  public void setBinder(IBinder binder) {
    service.remoteService = binder;
    try {
      service.remoteService.linkToDeath(service.deathRecipient, 0);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

}
