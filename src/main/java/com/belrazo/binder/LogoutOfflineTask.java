/*
 * Offline-logout reactor task: dispatch stores the pending logout and resets the session, then
 * connects the websocket client with the owner's id and login name as read after that reset.
 */
package com.belrazo.binder;

import com.belrazo.binder.reactor.NamedTask;

class LogoutOfflineTask extends NamedTask {
    final UserSessionManager owner;

    LogoutOfflineTask(UserSessionManager owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void dispatch() {
        this.owner.saveUserThenReset();
        this.owner.binderManager.getWebsocketClient().connect(owner.getUserId(), owner.getLoginName());
    }
}
