/*
 * Delegates every bus event and token to AbsLiveSharingFragment unchanged, identifies its requests
 * as LIVE_SHARE, and leaves the invite-failure, share-stop, mute-failure and element-state
 * callbacks empty.
 */
package com.belrazo.binder.livemeet;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.message.Token;

public class LiveShareFragment extends AbsLiveSharingFragment {

    @Override
    @Subscribe
    public void onBoardViewEvent(MeetEventBus.PairEvent event) {
        super.onBoardViewEvent(event);

    }

    @Override
    @Subscribe
    public void onProcessMeetShareEvent(MeetEventBus.TripleEvent event) {
        super.onProcessMeetShareEvent(event);
    }

    @Override
    @Subscribe
    public void onProcessRosterEvent(MeetEventBus.PageShareEvent event) {
        super.onProcessRosterEvent(event);
    }

    @Subscribe
    @Override
    public void processEvent(Token token) {
        // The switch has only a default branch, so every token type goes to the parent.
        switch (token.getType()) {
            default:
                super.processEvent(token);
                break;
        }
    }

    @Override
    @Subscribe
    public void onAudioEvent(MeetEventBus.AudioEvent event) {
        super.onAudioEvent(event);
    }

    @Override
    protected String getRequestFrom() {
        return "LIVE_SHARE";
    }

    public void notifyElementStates() {

    }

    @Override
    public void onInviteFailed(int code, String text) {

    }

    public void onShareStopped() {

    }

    public void onMuteFailed(int code, String text) {

    }
}
