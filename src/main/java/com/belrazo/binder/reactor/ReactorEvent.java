package com.belrazo.binder.reactor;

/**
 * Represents an event for {@link Reactor} to execute.
 */
public interface ReactorEvent {
    /**
     * Invoked by Reactor to execute the task
     */
    void dispatch();

    /**
     * Returns name of the task.
     */
    String getName();
}
