/*
 * Stand-in for the WebRTC-based audio conference engine of live meetings (org.webrtc), whose
 * native media library no registry here serves. It lets a meeting run without sound: joining
 * reports success, mute and unmute keep their state, leaving ends the session, and no audio is
 * captured, sent or played.
 */
package org.webrtc.audioconf;

import java.util.ArrayList;
import java.util.List;

/** The conference to join and how. */
public class MXAudioConfConfig {
    public String serverAddr;
    public int udpPort;
    public int tcpPort;
    public String meetId;
    public String token;
    public String rosterId;
    public String zone;
    public boolean isMute;
    public final List<MXEdgeServerInfo> edgeServers = new ArrayList<MXEdgeServerInfo>();

    public void addEdgeServer(MXEdgeServerInfo edgeServer) {
        edgeServers.add(edgeServer);
    }
}
