package com.belrazo.mxvideo;

/**
 * Receives the video provider's status from native code.
 */
public interface IAVProviderSink {

    void onAVStatusNotification(int status, long errcode, boolean isSelf);

    void onAVVideoBroadcasted(boolean watchStart);
}
