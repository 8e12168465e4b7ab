/*
 * BinderManager2 posts this Runnable after a meet is scheduled. When run, it posts a PauseMessage
 * with code 7 and no binder to the app bus.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.PauseMessage;

class PostRefreshRunnable implements Runnable {
    final BinderManager2 manager;
    PostRefreshRunnable(BinderManager2 manager){
        this.manager = manager;
    }

    @Override
    public void run() {
        PauseMessage pauseMessage = new PauseMessage(7);
        BusHolder.getInstance().post(pauseMessage);
    }
}
