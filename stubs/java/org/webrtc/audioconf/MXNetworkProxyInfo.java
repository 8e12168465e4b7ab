/*
 * Stand-in for the WebRTC-based audio conference engine of live meetings (org.webrtc), whose
 * native media library no registry here serves. It lets a meeting run without sound: joining
 * reports success, mute and unmute keep their state, leaving ends the session, and no audio is
 * captured, sent or played.
 */
package org.webrtc.audioconf;

/** The proxy to reach the conference through; disabled by default. */
public class MXNetworkProxyInfo {
    public boolean httpEnabled;
    public String proxy;
    public int port;
    public String name;
    public String pass;
    public boolean authorization;
}
