/*
 * Fans a once-per-second tick out to registered Tickable listeners. The constructor starts a
 * daemon Timer that runs a TickTask bound to this hub after one second, then every second. The
 * listener list is guarded by its own monitor, so add and remove wait while a tick is iterating.
 * Duplicate registrations are ignored. stop cancels the timer for good.
 */
package com.belrazo.binder.util.timer;

import java.util.Timer;
import java.util.Vector;

public class SecondTimerHub {

    private Vector<Tickable> listeners = new Vector<Tickable>();
    /**
     * A daemon thread, so the timer doesn't keep the process alive.
     */
    private Timer timer = new Timer("SecondTimer", true);

    public SecondTimerHub() {
        timer.schedule(new TickTask(this), 1000, 1000);
    }

    public void stop() {
        timer.cancel();
    }

    public void tick() {
        synchronized (listeners) {
            for (Tickable listener : listeners) {
                // A listener must not add or remove listeners from inside tick. The lock is
                // reentrant, so the call goes through, and the Vector iterator then throws
                // ConcurrentModificationException.
                listener.tick();
            }
        }
    }

    public void addListener(Tickable listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(Tickable listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
