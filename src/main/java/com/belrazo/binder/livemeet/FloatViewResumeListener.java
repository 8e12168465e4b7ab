/*
 * Handles a click on the floating meet indicator's mask by bringing the meet back to full screen,
 * but only when a meet model exists and its meet has not ended.
 */
package com.belrazo.binder.livemeet;

class FloatViewResumeListener implements MXMeetIndicatorFloatView.OnMaskClickListener {
    final MeetManager manager;

    FloatViewResumeListener(MeetManager manager) {
        this.manager = manager;
    }

    @Override
    public void onMaskClick() {
        if (manager.meetModel != null) {
            if (!manager.meetModel.isMeetEnded()) {
                MeetManager.logMeet("onResumeMeetView()");
                manager.switchToFullScreen();
            }
        }
    }
}
