/*
 * ServiceConnection used by startRemoteService that keeps the owner's remoteService field in step
 * with the bound notification service. On connect it converts the IBinder with the stub's
 * asInterface and, when that yields an object, hands the owner's callbackBinder to the service. A
 * RemoteException there is printed and remoteService stays set. On disconnect the field goes back
 * to null.
 */
package com.belrazo.binder;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.belrazo.binder.service.IRemoteNotificationService;

class RemoteServiceConnection implements android.content.ServiceConnection {
    final BinderApplicationDelegate owner;

    RemoteServiceConnection(BinderApplicationDelegate owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("ApplicationDelegate", "onServiceConnected(), component name: " + name);
        this.owner.remoteService = IRemoteNotificationService.RemoteNotificationStub.asInterface(service);
        try {
            if (this.owner.remoteService != null)
                this.owner.remoteService.setBinder(this.owner.callbackBinder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("ApplicationDelegate", "onServiceDisconnected(), component name: " + name);
        this.owner.remoteService = null;
    }
}
