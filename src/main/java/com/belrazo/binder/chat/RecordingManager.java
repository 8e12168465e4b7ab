/*
 * Records microphone audio to a 3GPP file with AAC audio through a single shared instance. Calls
 * go in order: setDirectory, then createOutputFile to fix outputPath, then startRecording, then
 * stopRecording. When cancelled, stopRecording also deletes the file.
 */
package com.belrazo.binder.chat;

import android.media.MediaRecorder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingManager {
    private static Logger LOG = LoggerFactory.getLogger(RecordingManager.class);
    private static volatile RecordingManager INSTANCE;
    private String directory;
    private String outputPath;

    private MediaRecorder recorder;

    private RecordingManager(){

    }

    public static RecordingManager getInstance(){
        if(INSTANCE == null){
            INSTANCE = new RecordingManager();
        }
        return INSTANCE;
    }

    public void setDirectory(String comment){
        this.directory = comment;
    }

    public String getOutputPath(){
        return outputPath;
    }

    public void createOutputFile() {
        String prefix = "chat/voice";

        // The prefix includes a folder, so a time of 1234 gives directory/chat/voice1234.3gp, and
        // mkdirs creates that chat folder.
        String name = prefix + String.valueOf(System.currentTimeMillis())+ ".3gp";
        File output = new File(directory, name);
        if (!output.exists()) {
            output.getParentFile().mkdirs();
            try {
                output.createNewFile();
            } catch (IOException e) {
                // A failed create is only logged, and outputPath is set anyway.
                e.printStackTrace();
            }
        }
        outputPath = output.getAbsolutePath();
    }

    /**
     * Returns false when prepare or start failed; then no recording runs.
     */
    public boolean startRecording(){
        recorder = new MediaRecorder();
        // Source, format and encoder are set before the output file and prepare, the order
        // MediaRecorder requires.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        boolean hasError = false;
        try {
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            hasError = true;
        } catch (IOException e) {
            e.printStackTrace();
            hasError = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            hasError = true;
        }

        // On failure the recorder is released and cleared, so a later stopRecording does nothing.
        if (hasError) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
        return !hasError;
    }

    public void stopRecording(boolean cancel) {
        if (recorder != null) {
            try {
                // stop can throw, for example when nothing was captured. The recorder is released
                // in either case.
                recorder.stop();
            } catch (Throwable t) {
                LOG.error("AudioRecorder", "stop()", t);
            } finally {
                recorder.release();
                recorder = null;
            }

            // Cancelling deletes the output file. Without cancel, outputPath still points at the
            // finished recording.
            if(cancel && !TextUtils.isEmpty(outputPath)) {
                File file = new File(outputPath);
                if(file.exists()) {
                    file.delete();
                }
            }

        }
    }
}
