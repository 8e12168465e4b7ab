package com.belrazo.binder.callback;

/**
 * Marker interface without members.
 */
public interface MarkerInterface {
}
