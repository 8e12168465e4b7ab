package com.belrazo.binder.board;

/**
 * The delegate MeetManager hands to LiveMeetPresenter.setDelegate (livemeet.MeetBusDelegate, which
 * posts each event on MeetEventBus for the meet screens). The presenter keeps it in the
 * MeetDelegate field it inherits from LiveMeetAdapter, so every event reaches it through the
 * MeetDelegate methods.
 */
public interface LiveMeetDelegate extends MeetDelegate {
}
