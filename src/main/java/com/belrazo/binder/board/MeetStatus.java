package com.belrazo.binder.board;

/**
 * States of a live meet as the presenter tracks them: the session itself and this client's own
 * audio.
 */
public final class MeetStatus {

    private MeetStatus() {
    }

    /**
     * Where the live session stands: none yet, start or join requested, or running.
     */
    public enum SessionState {
        NotInit,
        Initializing,
        InProgress
    }

    /**
     * This client's audio in the meet: no conference, conference available but not joined,
     * joined over VoIP, joined and muted, or joined by telephone.
     */
    public enum AudioStatus {
        kAudioConfStatusNone,
        kAudioConfStatusOfflined,
        kAudioConfStatusOnlined,
        kAudioConfStatusMuted,
        kTelephonyConfStatusOnlined
    }
}
