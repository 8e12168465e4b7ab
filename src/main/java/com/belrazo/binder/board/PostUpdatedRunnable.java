package com.belrazo.binder.board;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.PauseMessage;

class PostUpdatedRunnable implements Runnable {
    final BinderManager2 manager;
    final BoardState binder;
    PostUpdatedRunnable(BinderManager2 manager, BoardState binder){
        this.manager = manager;
        this.binder = binder;
    }

    @Override
    public void run() {
        // Code 2 marks an updated binder. Receivers tell the events apart by this code.
        PauseMessage pauseMessage = new PauseMessage(2);
        pauseMessage.setBinder(binder);
        BusHolder.getInstance().post(pauseMessage);
    }
}
