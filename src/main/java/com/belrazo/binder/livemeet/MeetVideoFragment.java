/*
 * Hosts the meet's video frame and a speakerphone toggle, and hands the frame to the meet model
 * for display. The host activity must implement VideoFragmentListener, which receives frame
 * clicks; onAttach throws otherwise. The fragment is on MeetEventBus from onCreate to onDestroy
 * and uses audio events to resync, show or hide the speaker toggle. Video is placed in the frame
 * during onViewCreated only when autoStart is set and the model already has an active session.
 * Other starts come through showVideoFrame and setVideoLayout.
 */
package com.belrazo.binder.livemeet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.jhk.R;
import com.belrazo.mxvideo.IAVProvider;

/**
 * <p>
 * M&V video fragment
 * </p>
 */
public class MeetVideoFragment extends PendingTaskFragment
        implements MXVideoFrame.OnEventListener {

    private static final String tag = MeetVideoFragment.class.getSimpleName();

    private VideoFragmentListener listener;
    private ToggleButton speakerToggle;
    private MXVideoFrame videoFrame;
    private boolean autoStart = false;

    /**
     * Takes effect only if called before the view is created, since onViewCreated reads it once.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        }

        // Events can arrive before onViewCreated has set speakerToggle, which is why the event
        // handlers check it for null.
        MeetEventBus.registerEvents(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mxvideo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        videoFrame = (MXVideoFrame) view.findViewById(R.id.fl_video_container);

        videoFrame.setOnEventListener(this);
        // Only an already active session is moved into this frame and set to normal window mode.
        // Otherwise the frame stays empty until showVideoFrame or setVideoLayout.
        if (MeetManager.getMeetModel() != null && autoStart) {
            if (MeetManager.getMeetModel().isVideoSessionActive()) {
                MeetManager.getMeetModel().updateVideoContainer(videoFrame);
                MeetManager.getMeetModel().setVideoWindowMode(IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal);
            }
        }

        speakerToggle = (ToggleButton) view.findViewById(R.id.toggle_speaker);

        // The toggle mirrors the current speakerphone state. It is shown only when audio is joined
        // and the device has telephony, and INVISIBLE keeps its layout space.
        boolean status = AndroidUtils.isSpeakerphoneOn();
        speakerToggle.setChecked(status);
        if(MeetManager.getMeetModel().isAudioJoined() && AndroidUtils.hasTelephony()) {
            speakerToggle.setVisibility(View.VISIBLE);
        } else {
            speakerToggle.setVisibility(View.INVISIBLE);
        }
        // Attached after setChecked, so the initial sync does not call setSpeakerphone.
        speakerToggle.setOnCheckedChangeListener(new SpeakerToggleListener(this));

    }

    @Override
    public void onDestroyView() {
        if (MeetManager.getMeetModel() != null) {
            // restore the video frame
            if (videoFrame.getChildCount() != 0) {
                MeetManager.getMeetModel().updateVideoContainer(videoFrame);
            }
        }
        super.onDestroyView();
    }

    /*
     * Activities and Fragment
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time if the activity does not implement VideoFragmentListener, rather
        // than on the first frame click.
        try {
            listener = (VideoFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnVideoFragmentEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach; onVideoFrameClick checks for null, so clicks after detach are
        // dropped.
        listener = null;
    }

    @Override
    public void onDestroy() {
        MeetEventBus.unregisterEvents(this);

        super.onDestroy();

    }

    public void showVideoFrame() {
        // Starts a session only if none is active, so repeated calls do not restart video.
        if (!MeetManager.getMeetModel().isVideoSessionActive()) {
            MeetManager.getMeetModel().startVideoSession(videoFrame, false);
        }
    }

    public void setVideoLayout(int layout) {
        MeetManager.getMeetModel().startVideoWithCamera(layout, videoFrame);
    }

    public void switchVideoWindow() {
        if (MeetManager.getMeetModel() != null) {
            MeetManager.getMeetModel().switchVideoWindow();
        }
    }

    public void restoreVideoFrame() {
        if (MeetManager.getMeetModel() != null && MeetManager.getMeetModel().isVideoSessionActive()) {
            MeetManager.getMeetModel().updateVideoContainer(videoFrame);
        }
    }

    @Override
    public void onVideoFrameClick(MXVideoFrame videoFrame) {
        if (listener != null) {
            listener.onVideoFrameClicked();
        }
    }

    /**
     * Visibility changes only once the toggle exists and only on devices with telephony.
     */
    private void setSpeakerVisibility(int visibility) {
        if (speakerToggle != null && AndroidUtils.hasTelephony()) {
            speakerToggle.setVisibility(visibility);
        }
    }

    /**
     * Implemented by the hosting activity
     */
    public interface VideoFragmentListener {
        void onVideoFrameClicked();
    }

    /*
     * Event bus
     */

    @com.squareup.otto.Subscribe
    public void onAudioEvent(MeetEventBus.AudioEvent dataEvent) {
        // Type 1793 resyncs the checked state from the current speakerphone setting, 1794 shows
        // the toggle, and 1795 hides it; other types are ignored.
        switch (dataEvent.getEventType()) {
            case 1793: {
                if (speakerToggle != null) {
                    boolean status = AndroidUtils.isSpeakerphoneOn();
                    speakerToggle.setChecked(status);
                }
                break;
            }
            case 1794: {
                setSpeakerVisibility(View.VISIBLE);
                break;
            }

            case 1795: {
                setSpeakerVisibility(View.INVISIBLE);
                break;
            }

            default:
                break;
        }
    }
}
