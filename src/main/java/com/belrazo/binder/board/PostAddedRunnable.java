/*
 * BinderManager2 posts this Runnable to its Handler when a binder is added. When run, it posts a
 * PauseMessage with code 0 carrying that binder to the app bus.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.PauseMessage;

class PostAddedRunnable implements Runnable {
    final BinderManager2 manager;
    final BoardState binder;
    PostAddedRunnable(BinderManager2 manager, BoardState binder){
        this.manager = manager;
        this.binder = binder;
    }

    @Override
    public void run() {
        PauseMessage pauseMessage = new PauseMessage(0);
        pauseMessage.setBinder(binder);
        BusHolder.getInstance().post(pauseMessage);
    }
}
