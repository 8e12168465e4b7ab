/*
 * Three session states; isOnline and isOnlineOrConnected compare against them.
 */
package com.belrazo.binder;

public enum UserState {
    USER_STATE_NONE,
    USER_STATE_OFFLINE,
    USER_STATE_ONLINE;
}
