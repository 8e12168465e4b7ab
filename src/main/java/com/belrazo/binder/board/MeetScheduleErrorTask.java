/*
 * When run, posts a PauseMessage constructed with 8 on the BusHolder bus, with the failure code
 * and message from the scheduling callback. It has the same shape as the message MeetEventTask
 * posts.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.PauseMessage;

class MeetScheduleErrorTask implements Runnable {
    final MeetScheduleCallback owner;
    final int code;
    final String message;

    MeetScheduleErrorTask(MeetScheduleCallback o, int c, String m) {
        owner = o;
        code = c;
        message = m;
    }

    @Override
    public void run() {
        PauseMessage msg = new PauseMessage(8);
        msg.setCode(code);
        msg.setMessage(message);
        BusHolder.getInstance().post(msg);
    }
}
