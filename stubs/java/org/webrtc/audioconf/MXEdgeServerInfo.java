/*
 * Stand-in for the WebRTC-based audio conference engine of live meetings (org.webrtc), whose
 * native media library no registry here serves. It lets a meeting run without sound: joining
 * reports success, mute and unmute keep their state, leaving ends the session, and no audio is
 * captured, sent or played.
 */
package org.webrtc.audioconf;

/** One edge server the engine may reach the conference through. */
public class MXEdgeServerInfo {
    public String avaiabilityZone;
    public String serverAddr;
    public int udpPort;
}
