package com.belrazo.binder.util.timer;

import java.util.TimerTask;

/**
 * The hub's timer task: each run makes the hub tick its listeners.
 */
class TickTask extends TimerTask {
    final SecondTimerHub owner;

    TickTask(SecondTimerHub owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.tick();
    }
}
