/*
 * Stand-in for the WebRTC-based audio conference engine of live meetings (org.webrtc), whose
 * native media library no registry here serves. It lets a meeting run without sound: joining
 * reports success, mute and unmute keep their state, leaving ends the session, and no audio is
 * captured, sent or played.
 */
package org.webrtc.audioconf;

/** What the engine reports, on the main thread. */
public interface MXRTCMediaModelCallback {
    void onACStreamActivedSpeakers(long[] ssrcs);

    void onACStreamStatusJoined(int connectionType);

    void onACStreamStatusJoining(int connectionType);

    void onACStreamStatusLeft(int errorCode);

    void onACStreamStatusError(int error);

    void onACNetworkIndication(int connType, int networkLatency, int packetLossRate);

    void onACDeviceVolumeLevel(long inputDevice, long outputDevice);

    void onACRostersNetwork(MXRosterNetwork[] rosterNetworks);

    /**
     * The engine could not reach the conference through the HTTP proxy it was given. This
     * stand-in opens no connection, so it never fails over a proxy and never calls this.
     */
    default void onProxyFailed() {
    }
}
