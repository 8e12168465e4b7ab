/*
 * When run, builds a PauseMessage constructed with 8, sets the stored flags as its code and the
 * title as its message, and posts it on the shared BusHolder bus.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.PauseMessage;

class MeetEventTask implements Runnable {

    final BinderManager2 manager;
    final int flags;
    final String title;

    MeetEventTask(BinderManager2 m, int flags, String title) {
        manager = m;
        this.flags = flags;
        this.title = title;
    }

    @Override
    public void run() {
        PauseMessage msg = new PauseMessage(8);
        msg.setCode(flags);
        msg.setMessage(title);
        BusHolder.getInstance().post(msg);
    }
}
