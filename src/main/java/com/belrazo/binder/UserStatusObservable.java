/*
 * Process-wide Observable created lazily with double-checked locking. BinderApplicationDelegate
 * calls notifyStatusChanged when the user goes online. That method notifies every registered
 * observer with no argument, so observers must read the status themselves; the isOnline value is
 * not forwarded.
 */
package com.belrazo.binder;

import java.util.Observable;

public class UserStatusObservable extends Observable {
    private static UserStatusObservable instance = null;

    private UserStatusObservable() {
    }

    public static UserStatusObservable getInstance() {
        if (instance == null) {
            synchronized (UserStatusObservable.class) {
                if (instance == null) {
                    instance = new UserStatusObservable();
                }
            }
        }
        return instance;
    }

    public void notifyStatusChanged(boolean isOnline) {
        // Required because java.util.Observable's notifyObservers does nothing unless the object
        // is marked changed first.
        setChanged();
        notifyObservers();
    }
}
