/*
 * Callback for headset route changes: one method for unplug, one for plug.
 */
package com.belrazo.binder.audio;

public interface AudioRouteListener {
    public void headsetUnplugged();
    public void headsetPlugged();
}
