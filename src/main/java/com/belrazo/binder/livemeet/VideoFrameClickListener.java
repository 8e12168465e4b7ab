/*
 * Turns a click on a video frame into an onVideoFrameClick call on the frame's event listener,
 * passing the clicked view cast to MXVideoFrame. Nothing happens when no listener is set.
 */
package com.belrazo.binder.livemeet;

import android.view.View;

class VideoFrameClickListener implements View.OnClickListener {
    final MXVideoFrame videoFrame;

    VideoFrameClickListener(MXVideoFrame videoFrame) {
        this.videoFrame = videoFrame;
    }

    @Override
    public void onClick(View view) {
        if (videoFrame.eventListener != null) {
            videoFrame.eventListener.onVideoFrameClick((MXVideoFrame) view);
        }
    }
}
