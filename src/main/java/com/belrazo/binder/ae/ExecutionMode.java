package com.belrazo.binder.ae;

/**
 * How an agent presenter wants its work and its callbacks run: on the calling thread, or handed
 * off to run later.
 */
public enum ExecutionMode {
    Synchronous,
    Asynchronous
}
