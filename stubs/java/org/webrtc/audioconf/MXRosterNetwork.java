/*
 * Stand-in for the WebRTC-based audio conference engine of live meetings (org.webrtc), whose
 * native media library no registry here serves. It lets a meeting run without sound: joining
 * reports success, mute and unmute keep their state, leaving ends the session, and no audio is
 * captured, sent or played.
 */
package org.webrtc.audioconf;

/** The audio quality the engine measures for one participant's stream. */
public class MXRosterNetwork {
    public enum Quality {
        AudioQualityGood, AudioQualityMedium, AudioQualityWeak, AudioQualityBad
    }

    public int ssrc;
    public Quality quality = Quality.AudioQualityGood;
}
