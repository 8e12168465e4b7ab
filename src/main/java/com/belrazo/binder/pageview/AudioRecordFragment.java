/*
 * Base for editor screens that record, replay and delete one voice clip, show an action bar and
 * react to the soft keyboard. The recorder panel calls onStartRecord, onStopRecord, onPlay and
 * onDelete. These share recordPath as the one current clip, and loadRecordDuration reads that
 * file's length back into the panel. Playback keeps a single MediaPlayer that each play replaces
 * and onCompletion frees. Layout resizes become messages for StatusHandler, which calls the
 * subclass's hideInputPanel or showInputPanel.
 */
package com.belrazo.binder.pageview;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.belrazo.binder.chat.RecordingManager;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.MXAudioRecorderPanel;
import com.belrazo.binder.widget.MXResizeLinearLayout;
import com.belrazo.jhk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AudioRecordFragment extends PendingTaskFragment implements
        MediaPlayer.OnCompletionListener, ActionBarProvider, MXAudioRecorderPanel.OnEventListener,
        MXResizeLinearLayout.OnResizeListener {
    static private Logger logger = LoggerFactory.getLogger(AudioRecordFragment.class);
    static private String logTag = AudioRecordFragment.class.getSimpleName();
    protected MXAudioRecorderPanel recordPanel;
    /**
     * Path of the current clip, or null when there is none; subclasses may preset it, and onDelete
     * or a failed start clears it.
     */
    protected String recordPath;
    /**
     * Player for the running playback, or null when idle.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Built with the no-argument Handler constructor, so it runs messages on the looper of the
     * thread that constructs the fragment, later than the onResize call that sent them.
     */
    private StatusHandler handler = new StatusHandler();

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean isPreloading) {
        // The delegate passes the bar back to setupActionBar, so subclasses change the bar by
        // overriding that method.
        return new TitleBarDelegate(this);
    }

    /**
     * Shows the panel as done with the clip's length in whole seconds. It does nothing when
     * recordPath is null or the duration is missing or empty; any error is only logged.
     * recordPanel must already be assigned.
     */
    public void loadRecordDuration() {
        if (null != recordPath) {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(recordPath);
                metadataRetriever.setDataSource(fis.getFD());

                String timeString = metadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!StringUtils.isEmpty(timeString)) {
                    // The duration is in milliseconds and integer division truncates, so "83500"
                    // shows as 83 seconds.
                    long time = Long.parseLong(timeString);
                    recordPanel.setStatus(MXAudioRecorderPanel.RecordStatus.REC_DONE, (int) (time / 1000));
                }
            } catch (Throwable e) {
                logger.error(logTag, "initAudioStatus", e);
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The retriever is released on every path, even when opening or reading the file
                // failed.
                try {
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Set ActionBar's Style and add actions.
     */
    protected void setupActionBar(ActionBarView actionBar) {
        actionBar.setTitle(getTitleResId());
        actionBar.setLeftText(R.string.Cancel);
        actionBar.setRightBoldText(R.string.Done);
    }

    protected abstract int getTitleResId();

    protected abstract void hideInputPanel();

    protected abstract void showInputPanel();

    protected void stopPlayback() {
        // Ends any running recording as well as playback, so leaving the editor while recording
        // also stops it.
        RecordingManager.getInstance().stopRecording(false);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling the field makes later null checks treat the player as gone.
            mediaPlayer = null;
        }
    }

    @Override
    public void onStartRecord(View view) {
        // initRecord must come before getRecordAbsPath. Recording starts only once a path is
        // obtained, and the path is kept so onPlay and onDelete can use it. A start that fails
        // drops the path and puts the panel back to ready, as no recording runs.
        RecordingManager.getInstance().createOutputFile();
        recordPath = RecordingManager.getInstance().getOutputPath();
        if (null == recordPath) {
            logger.error(logTag, "onStartRecord getRecordAbsPath is null");
            return;
        }
        // On a failed start the path is dropped, so onPlay and onDelete then do nothing.
        if (!RecordingManager.getInstance().startRecording()) {
            recordPath = null;
            recordPanel.setStatus(MXAudioRecorderPanel.RecordStatus.REC_READY, 0);
        }
    }

    @Override
    public void onStopRecord(View view) {
        // recordPath is kept, so the finished clip can be played or deleted.
        RecordingManager.getInstance().stopRecording(false);
    }

    @Override
    public void onPlay(View view) {
        if (null != recordPath) {
            FileInputStream fis = null;
            try {
                // Each play releases any earlier player and builds a new one. The completion
                // listener lets onCompletion release it.
                releasePlayer();
                mediaPlayer = new MediaPlayer();
                fis = new FileInputStream(recordPath);
                mediaPlayer.setDataSource(fis.getFD());
                mediaPlayer.setOnCompletionListener(this);
                // Any failure here releases the half-built player and leaves mediaPlayer null.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                releasePlayer();
            } catch (IOException e) {
                e.printStackTrace();
                releasePlayer();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                releasePlayer();
            } finally {
                // The stream is closed on every path, including after a successful start.
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDelete(View view) {
        if (null != recordPath) {
            File temFile = new File(recordPath);
            if (temFile.exists()) {
                // The result of delete is ignored; recordPath is cleared either way.
                temFile.delete();
            }
            // With no path, later plays do nothing and a subclass that builds its result from
            // recordPath sees no voice.
            recordPath = null;
        }
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        if (null != mediaPlayer) {
            // A completion from any player other than the current one is ignored.
            if (mp == mediaPlayer) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                // Tells the panel that playback has finished.
                recordPanel.setPlayDone(null);
            }
        }
    }

    @Override
    public void onResize(int w, int h, int oldw, int oldh) {
        boolean isKeyboardShown = false;
        // Any shrink in height counts as the keyboard opening, for example 1200 to 700; the same
        // or a greater height counts as it closing.
        if (oldh > h) {
            isKeyboardShown = true;
        }

        Message msg = new Message();
        // Code 1 is the only one StatusHandler acts on; arg1 carries the keyboard flag as 1 or 0.
        msg.what = 1;
        msg.arg1 = isKeyboardShown ? 1 : 0;
        handler.sendMessage(msg);
    }

    class StatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.arg1 == 1) {
                        hideInputPanel();
                    } else {
                        showInputPanel();
                    }
                    break;
            }

            // Every message, including code 1, also goes to the base Handler.
            super.handleMessage(msg);
        }
    }

}
