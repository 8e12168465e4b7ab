/*
 * Holds one process-wide Otto Bus whose ThreadEnforcer.ANY lets any thread post or register.
 */
package com.belrazo.binder;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusHolder {
    private static final Bus instance = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return instance;
    }
}
