package com.belrazo.binder.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.util.PageSourceHelper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records a note clip: the microphone together with snapshots of the page view, encoded as an
 * MP4 file (H.264 video at a fixed frame rate showing the last captured snapshot, AAC audio).
 * The screen captures the view whenever it changes; the last capture stays on screen until the
 * next. Pausing stops both the picture and the sound without leaving a gap in the clip.
 */
public class NoteRecorder {
    private static final Logger LOG = LoggerFactory.getLogger(NoteRecorder.class);

    /**
     * Told about the recording on the main thread.
     */
    public interface RecorderCallback {
        /** Recording has started. */
        void onStarted();

        /** Recording has stopped; the clip is being written. */
        void onRecordStop();

        /**
         * The clip is written. path is null when nothing could be recorded; startTime is when the
         * recording started, in milliseconds since the epoch.
         */
        void onRecordingSaved(String path, long startTime);
    }

    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    private static final int FRAME_RATE = 10;
    private static final int VIDEO_BIT_RATE = 1000000;
    private static final int MAX_VIDEO_SIDE = 1280;
    private static final int SAMPLE_RATE = 44100;
    private static final int AUDIO_BIT_RATE = 64000;
    private static final int AUDIO_CHUNK = 2048;
    private static final long TIMEOUT_US = 10000;

    private static NoteRecorder instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object frameLock = new Object();

    private RecorderCallback listener;
    private AudioRecord audioRecord;
    private Bitmap frame;
    private volatile boolean recording;
    private volatile boolean paused;
    private volatile boolean active;
    private volatile boolean discard;
    private long startTime;
    private Thread worker;

    public static synchronized NoteRecorder getInstance() {
        if (instance == null) {
            instance = new NoteRecorder();
        }
        return instance;
    }

    public void setListener(RecorderCallback listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Recording, or still writing the clip of a recording that has stopped.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Opens the microphone. False when the device cannot record (no encoder support, no
     * permission or the microphone is busy).
     */
    public boolean initAudioRecord() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        releaseAudioRecord();
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minSize <= 0) {
                return false;
            }
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, AUDIO_CHUNK * 4));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return false;
            }
            audioRecord = record;
            return true;
        } catch (RuntimeException e) {
            LOG.error("initAudioRecord(), cannot open the microphone", e);
            return false;
        }
    }

    /**
     * Starts recording with the microphone opened by initAudioRecord. The picture starts with the
     * first captured view.
     */
    public void start() {
        if (recording || active || audioRecord == null) {
            return;
        }
        synchronized (frameLock) {
            frame = null;
        }
        paused = false;
        discard = false;
        startTime = System.currentTimeMillis();
        recording = true;
        active = true;
        final AudioRecord record = audioRecord;
        audioRecord = null;
        final File output = new File(PageSourceHelper.getCacheDirectory(),
                "clip_" + PageSourceHelper.TIMESTAMP_FORMAT.format(startTime) + ".mp4");
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String path = encode(record, output) ? output.getAbsolutePath() : null;
                finish(path, output);
            }
        }, "NoteRecorder");
        worker.start();
        final RecorderCallback l = listener;
        if (l != null) {
            l.onStarted();
        }
    }

    public void pause() {
        if (recording) {
            paused = true;
        }
    }

    public void resume() {
        if (recording) {
            paused = false;
        }
    }

    /**
     * Ends the recording. With discard set the clip is thrown away and onRecordingSaved is not
     * called; otherwise it is written and reported.
     */
    public void stopRecording(boolean discard) {
        if (!recording) {
            return;
        }
        this.discard = discard;
        recording = false;
        final RecorderCallback l = listener;
        if (l != null) {
            l.onRecordStop();
        }
    }

    /**
     * Takes the view as it is now as the picture of the clip.
     */
    public void captureView(View view) {
        capture(view, false);
    }

    /**
     * Same as captureView, with the clip watermark drawn in the lower right corner when the
     * account shows one.
     */
    public void captureWatermarkedView(View view) {
        capture(view, FeatureToggles.getInstance().isClipWatermarkEnabled());
    }

    private void capture(View view, boolean watermark) {
        if (!recording || view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            LOG.error("capture(), no memory for the snapshot", e);
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        if (watermark) {
            String path = FeatureToggles.getInstance().getClipWatermarkPath();
            Bitmap mark = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
            if (mark != null) {
                int margin = Math.max(8, bitmap.getWidth() / 50);
                canvas.drawBitmap(mark, bitmap.getWidth() - mark.getWidth() - margin,
                        bitmap.getHeight() - mark.getHeight() - margin, null);
                mark.recycle();
            }
        }
        synchronized (frameLock) {
            frame = bitmap;
            frameLock.notifyAll();
        }
    }

    private void finish(final String path, File output) {
        final boolean dropped = discard;
        if (dropped || path == null) {
            if (output.exists() && !output.delete()) {
                LOG.warn("finish(), cannot delete " + output);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                active = false;
                worker = null;
                RecorderCallback l = listener;
                if (!dropped && l != null) {
                    l.onRecordingSaved(path, startTime);
                }
            }
        });
    }

    private void releaseAudioRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Runs on the worker thread until the recording stops. Returns whether a clip was written.
     */
    private boolean encode(AudioRecord record, File output) {
        Bitmap first;
        synchronized (frameLock) {
            while (frame == null && recording) {
                try {
                    frameLock.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            first = frame;
        }
        if (first == null) {
            record.release();
            return false;
        }

        int width = first.getWidth();
        int height = first.getHeight();
        if (Math.max(width, height) > MAX_VIDEO_SIDE) {
            float scale = MAX_VIDEO_SIDE / (float) Math.max(width, height);
            width = Math.round(width * scale);
            height = Math.round(height * scale);
        }
        // The encoders want dimensions in whole macroblock pairs.
        width = Math.max(16, width & ~15);
        height = Math.max(16, height & ~15);

        MediaCodec video = null;
        MediaCodec audio = null;
        MediaMuxer muxer = null;
        Track videoTrack = new Track();
        Track audioTrack = new Track();
        boolean written = false;
        try {
            MediaCodecInfo codecInfo = findEncoder(VIDEO_MIME);
            int colorFormat = codecInfo == null ? 0 : pickColorFormat(codecInfo);
            if (codecInfo == null || colorFormat == 0) {
                LOG.error("encode(), no usable video encoder");
                record.release();
                return false;
            }
            MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            video = MediaCodec.createByCodecName(codecInfo.getName());
            video.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, 1);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_CHUNK * 2);
            audio = MediaCodec.createEncoderByType(AUDIO_MIME);
            audio.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Muxing muxing = new Muxing(muxer, videoTrack, audioTrack);

            video.start();
            audio.start();
            record.startRecording();

            boolean semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            int[] argb = new int[width * height];
            byte[] yuv = new byte[width * height * 3 / 2];
            byte[] pcm = new byte[AUDIO_CHUNK * 2];
            long frameIntervalUs = 1000000L / FRAME_RATE;
            long nextFrameUs = 0;
            long audioSamples = 0;
            Bitmap encodedSource = null;
            Bitmap scaled = null;

            while (recording) {
                int read = record.read(pcm, 0, pcm.length);
                if (paused || read <= 0) {
                    continue;
                }
                // The clip's clock is the amount of sound recorded, so pauses leave no gap.
                long audioUs = audioSamples * 1000000L / SAMPLE_RATE;
                queueInput(audio, pcm, read, audioUs, 0);
                audioSamples += read / 2;

                if (audioUs >= nextFrameUs) {
                    Bitmap current;
                    synchronized (frameLock) {
                        current = frame;
                    }
                    if (current != encodedSource) {
                        encodedSource = current;
                        if (scaled != null && scaled != current) {
                            scaled.recycle();
                        }
                        scaled = current.getWidth() == width && current.getHeight() == height ? current
                                : Bitmap.createScaledBitmap(current, width, height, true);
                        scaled.getPixels(argb, 0, width, 0, 0, width, height);
                        toYuv420(argb, yuv, width, height, semiPlanar);
                    }
                    queueInput(video, yuv, yuv.length, nextFrameUs, 0);
                    nextFrameUs += frameIntervalUs;
                }
                muxing.drain(video, videoTrack, false);
                muxing.drain(audio, audioTrack, false);
            }

            record.stop();
            // The picture ends with the last capture, taken just before the stop.
            Bitmap last;
            synchronized (frameLock) {
                last = frame;
            }
            if (last != null && last != encodedSource) {
                Bitmap lastScaled = last.getWidth() == width && last.getHeight() == height ? last
                        : Bitmap.createScaledBitmap(last, width, height, true);
                lastScaled.getPixels(argb, 0, width, 0, 0, width, height);
                toYuv420(argb, yuv, width, height, semiPlanar);
                queueInput(video, yuv, yuv.length, nextFrameUs, 0);
                nextFrameUs += frameIntervalUs;
            }
            long endUs = Math.max(nextFrameUs, audioSamples * 1000000L / SAMPLE_RATE);
            queueInput(video, null, 0, endUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            queueInput(audio, null, 0, endUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            muxing.drain(video, videoTrack, true);
            muxing.drain(audio, audioTrack, true);
            written = muxing.started;
            if (written) {
                muxer.stop();
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("encode(), recording failed", e);
            written = false;
        } finally {
            record.release();
            if (video != null) {
                try {
                    video.stop();
                } catch (RuntimeException ignored) {
                    // not started
                }
                video.release();
            }
            if (audio != null) {
                try {
                    audio.stop();
                } catch (RuntimeException ignored) {
                    // not started
                }
                audio.release();
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException e) {
                    LOG.warn("encode(), muxer release failed", e);
                }
            }
        }
        return written;
    }

    /**
     * Hands data (or, with a null array, only the flags) to the codec, waiting for a free input
     * buffer.
     */
    @SuppressWarnings("deprecation")
    private static void queueInput(MediaCodec codec, byte[] data, int length, long ptsUs, int flags) {
        int index;
        do {
            index = codec.dequeueInputBuffer(TIMEOUT_US);
        } while (index < 0);
        ByteBuffer buffer = codec.getInputBuffers()[index];
        buffer.clear();
        int size = 0;
        if (data != null) {
            size = Math.min(length, buffer.remaining());
            buffer.put(data, 0, size);
        }
        codec.queueInputBuffer(index, 0, size, ptsUs, flags);
    }

    private static final class Track {
        int index = -1;
        boolean ended;
    }

    /**
     * Writes the encoders' output to the muxer, which starts once both tracks are known; samples
     * that come before that are kept until then.
     */
    private static final class Muxing {
        final MediaMuxer muxer;
        final Track video;
        final Track audio;
        boolean started;
        final List<ByteBuffer> pendingData = new ArrayList<ByteBuffer>();
        final List<MediaCodec.BufferInfo> pendingInfo = new ArrayList<MediaCodec.BufferInfo>();
        final List<Track> pendingTrack = new ArrayList<Track>();

        Muxing(MediaMuxer muxer, Track video, Track audio) {
            this.muxer = muxer;
            this.video = video;
            this.audio = audio;
        }

        @SuppressWarnings("deprecation")
        void drain(MediaCodec codec, Track track, boolean untilEnd) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!track.ended) {
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!untilEnd) {
                        return;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track.index = muxer.addTrack(codec.getOutputFormat());
                    if (video.index >= 0 && audio.index >= 0) {
                        muxer.start();
                        started = true;
                        for (int i = 0; i < pendingData.size(); i++) {
                            muxer.writeSampleData(pendingTrack.get(i).index, pendingData.get(i), pendingInfo.get(i));
                        }
                        pendingData.clear();
                        pendingInfo.clear();
                        pendingTrack.clear();
                    }
                } else if (index >= 0) {
                    ByteBuffer data = codec.getOutputBuffers()[index];
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec data is in the track format already.
                        info.size = 0;
                    }
                    if (info.size > 0) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        if (started) {
                            muxer.writeSampleData(track.index, data, info);
                        } else {
                            ByteBuffer copy = ByteBuffer.allocate(info.size);
                            copy.put(data);
                            copy.flip();
                            MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                            pendingData.add(copy);
                            pendingInfo.add(copyInfo);
                            pendingTrack.add(track);
                        }
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        track.ended = true;
                    }
                }
            }
        }
    }

    private static MediaCodecInfo findEncoder(String mime) {
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * A byte-buffer YUV 4:2:0 layout the encoder takes, semi-planar first; 0 when it takes none.
     */
    private static int pickColorFormat(MediaCodecInfo info) {
        int[] formats = info.getCapabilitiesForType(VIDEO_MIME).colorFormats;
        int planar = 0;
        for (int format : formats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                return format;
            }
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                planar = format;
            }
        }
        return planar;
    }

    /**
     * ARGB pixels to YUV 4:2:0 (BT.601, video range): the Y plane, then either interleaved U and V
     * (semi-planar) or the U plane and the V plane.
     */
    private static void toYuv420(int[] argb, byte[] yuv, int width, int height, boolean semiPlanar) {
        int frameSize = width * height;
        int uIndex = frameSize;
        int vIndex = semiPlanar ? frameSize + 1 : frameSize + frameSize / 4;
        int yIndex = 0;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[index++];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[yIndex++] = (byte) clamp(y);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    yuv[uIndex] = (byte) clamp(u);
                    yuv[vIndex] = (byte) clamp(v);
                    uIndex += semiPlanar ? 2 : 1;
                    vIndex += semiPlanar ? 2 : 1;
                }
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
