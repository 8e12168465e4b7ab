/*
 * Reactor task for the asynchronous init path: it creates the websocket client, registers the
 * manager as its listener and loads the user state, then hands itself to PostInitRunnable on the
 * main thread to finish the connect.
 */
package com.belrazo.binder;

import android.content.Context;
import android.util.Log;

import com.belrazo.binder.reactor.NamedTask;
import com.belrazo.binder.reactor.XeBinderClient;

import java.util.Map;

class AsyncInitTask extends NamedTask {
    final Context appContext;
    final String sessionName;
    final BinderManager owner;
    final Map extraParams;

    AsyncInitTask(BinderManager owner, String name, Context appContext, String sessionName, Map extraParams) {
        super(name);
        this.owner = owner;
        this.appContext = appContext;
        this.sessionName = sessionName;
        this.extraParams = extraParams;
    }

    @Override
    public void dispatch() {
        long start = System.currentTimeMillis();
        this.owner.websocketClient = new XeBinderClient(this.owner);
        this.owner.websocketClient.addListener(this.owner);
        this.owner.userSession.initUserState();
        Log.d("BinderSDK", " init asyncTask took=" + (System.currentTimeMillis() - start));
        // The connect is posted only after the client exists and the user state is loaded, since
        // connectBoard uses both.
        MainThreadPoster.getInstance().post(new PostInitRunnable(this));
    }
}
