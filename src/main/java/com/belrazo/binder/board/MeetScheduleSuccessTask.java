/*
 * Posts a PauseMessage constructed with 7, with no code or message, on the BusHolder bus.
 * MeetScheduleCallback queues it on success.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.PauseMessage;

class MeetScheduleSuccessTask implements Runnable {
    final MeetScheduleCallback owner;

    MeetScheduleSuccessTask(MeetScheduleCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        PauseMessage msg = new PauseMessage(7);
        BusHolder.getInstance().post(msg);
    }
}
