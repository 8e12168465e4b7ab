package com.belrazo.binder.board;

/**
 * The delegate a live meet screen hands to LiveMeetPresenter.setDelegate. The presenter keeps it
 * in the MeetDelegate field it inherits from LiveMeetAdapter, so every event reaches it through
 * the MeetDelegate methods.
 */
public interface LiveMeetDelegate extends MeetDelegate {
}
