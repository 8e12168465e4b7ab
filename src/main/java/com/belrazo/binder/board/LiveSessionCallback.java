package com.belrazo.binder.board;

/**
 * What the live meet model tells the app around a live session: a request to bring the meet
 * panel back, and the progress and outcome of the session's work. MeetManager's activity tracker
 * implements it and is handed to LiveMeetPresenter.setLifecycleCallback.
 */
public interface LiveSessionCallback {

    /**
     * The meet panel should be shown in full screen again.
     */
    void onRequestToMeetPanel();

    void onStarted();

    void onStopped();

    void onStartFailed(int code, String message);

    void onCompleted(String result);

    void onFailed(int code, String message);

    void onSucceeded(Object result);

    void onCancelled(Object request);

    void onProgress(long progress, long total, Object request);

    void onMessage(String message);

    void onError(int code, String message);
}
