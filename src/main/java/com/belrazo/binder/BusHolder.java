package com.belrazo.binder;

import com.e.a.l;

/**
 * One instance is created at class load and shared by all callers.
 */
public final class BusHolder {
    private static final com.e.a.b_2 instance = new com.e.a.b_2(l.a);

    public static com.e.a.b_2 getInstance() {
        return instance;
    }
}
