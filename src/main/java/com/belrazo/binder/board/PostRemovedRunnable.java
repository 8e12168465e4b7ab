package com.belrazo.binder.board;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.PauseMessage;

class PostRemovedRunnable implements Runnable {
    final BinderManager2 manager;
    final BoardState binder;
    PostRemovedRunnable(BinderManager2 manager, BoardState binder){
        this.manager = manager;
        this.binder = binder;
    }

    @Override
    public void run() {
        // Code 1 marks a removed binder. Receivers tell the events apart by this code.
        PauseMessage pauseMessage = new PauseMessage(1);
        pauseMessage.setBinder(binder);
        BusHolder.getInstance().post(pauseMessage);
    }
}
