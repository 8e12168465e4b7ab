/*
 * Stand-in for the WebRTC-based audio conference engine of live meetings (org.webrtc), whose
 * native media library no registry here serves. It lets a meeting run without sound: joining
 * reports success, mute and unmute keep their state, leaving ends the session, and no audio is
 * captured, sent or played.
 */
package org.webrtc.audioconf;

public final class MXAudioDeviceUtil {
    private MXAudioDeviceUtil() {
    }

    /** Whether audio goes through the Java audio API rather than the native one: there is no native engine here. */
    public static boolean shouldUseJavaAPI() {
        return true;
    }
}
