package com.belrazo.binder.util.timer;

/**
 * Something that a SecondTimerHub calls once per second.
 */
public interface Tickable {
    void tick();
}
