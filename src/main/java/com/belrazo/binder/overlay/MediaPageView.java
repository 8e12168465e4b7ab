/*
 * Page layer for video, audio and note pages. It shows a poster image and a play button, and a tap
 * on the button hands the media to an outside player. The background is decoded at most 1024 px on
 * each side, with the thumbnail as fallback, and the play button stays hidden until the loading
 * indicator is turned off. Measure specs are rewritten so the layer takes the size it is offered,
 * and the image layer gets first claim on every touch.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.image.BitmapDecoder;
import com.belrazo.binder.image.FileType;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.jhk.R;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPageView extends PageLayerView implements OverlayFrameLayout.OnActionListener {
    private static final String logTag = MediaPageView.class.getSimpleName();
    private static Logger logger = LoggerFactory.getLogger(MediaPageView.class);
    private Bitmap backgroundBitmap;
    private String backgroundPath;
    private boolean launchedExternal;
    private boolean touchDisabled;

    public MediaPageView(Context context) {
        super(context);
        loadingIndicatorShown = false;
        touchDisabled = false;
    }

    @Override
    protected void initChildViews(Context context) {
        logger.debug(logTag, "initChildViews");
        super.initChildViews(context);
        overlayFrame.setActionButtonImage(R.drawable.play_button);
        overlayFrame.setOnActionListner(this);
        // The play button starts hidden; setLoadingIndicator(false) reveals it once loading ends.
        overlayFrame.showActionButton(false);
    }

    /**
     * Laid out at the size that the page view offers (the screen's), as a page no larger than it
     * is, the frame fitted in it and the play button in its middle: the frame is 1024 px, wider
     * than a phone's screen, which would leave the play button past its edge.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(offered(widthMeasureSpec), offered(heightMeasureSpec));
    }

    /**
     * Only an UNSPECIFIED spec with a positive size becomes EXACTLY that size: UNSPECIFIED 720
     * turns into EXACTLY 720, while AT_MOST 720, EXACTLY 720 and UNSPECIFIED 0 pass through
     * unchanged.
     */
    private static int offered(int measureSpec) {
        int size = MeasureSpec.getSize(measureSpec);
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED && size > 0
                ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : measureSpec;
    }

    @Override
    protected void setLoadingIndicator(boolean show) {
        super.setLoadingIndicator(show);
        if (!show) {
            overlayFrame.showActionButton(true);
        }
    }

    @Override
    protected void showBackground(boolean fromFile) {
        // The image is cleared first so the old picture does not stay up if decoding fails.
        ViewRecycler.clearImage(imageLayer.getImageView());
        // A null background clears the image instead of decoding anything.
        if (page.loadBackground() != null) {

            ViewRecycler.recycleBitmap(backgroundBitmap);
            backgroundBitmap = null;
            try {
                System.gc();
                backgroundPath = page.loadBackground();
                // The size is capped at 1024 x 1024; a null result, not an exception, triggers the
                // thumbnail fallback.
                backgroundBitmap = BitmapDecoder.decode(backgroundPath, 1024, 1024);
                logger.debug(logTag, "showBackground decodeFile= " + backgroundPath);
                if (backgroundBitmap != null) {
                    imageLayer.getImageView().setImageBitmap(backgroundBitmap);
                } else {
                    logger.debug(logTag, "showBackground decodeFile=" + page.loadThumbnail());
                    // The thumbnail is then shown whatever its decode returns, null included.
                    backgroundPath = page.loadThumbnail();
                    backgroundBitmap = BitmapDecoder.decode(page.loadThumbnail(), 1024, 1024);
                    imageLayer.getImageView().setImageBitmap(backgroundBitmap);
                }
            } catch (OutOfMemoryError e) {
                // Out of memory leaves the cleared image in place.
                logger.error(logTag, "showBackground OutOfMemoryError e=" + e.getMessage() + " stack=" + e.toString());
                System.gc();
            }

        } else {
            imageLayer.getImageView().setImageBitmap(null);
        }
    }

    @Override
    public void onStatusChanged(int status, int progress) {
        super.onStatusChanged(status, progress);
    }

    @Override
    public void onViewPaused(boolean paused) {
        super.onViewPaused(paused);
    }

    private void playMedia(View view) {
        if (page != null) {
            BinderTypes.PageType contentType = page.getPageType();
            logger.debug(logTag, "doPlayMedia(), contentType = " + contentType);
            // Video and note pages both go to the video player; other page types do nothing.
            switch (contentType) {
                case PAGE_TYPE_VIDEO: // fall through!
                case PAGE_TYPE_NOTE:
                    playVideo();
                    break;
                case PAGE_TYPE_AUDIO:
                    playAudio();
                    break;
                default:
                    break;
            }
        }
    }

    public void playVideo() {
        // Needs both a page and a playback host; without either, the tap is ignored.
        if (page == null || playbackHost == null) {
            return;
        }
        // A local file plays from disk and the host is told that playback went outside this view.
        // Otherwise the page's vector URI is streamed, and nothing happens when that URI is null.
        String localMediaFile = page.getLocalMediaPath();
        if (!TextUtils.isEmpty(localMediaFile)) {
            UiUtils.playVideo(BinderApplicationDelegate.getContext(), FileType.FILE.wrap(localMediaFile));
            playbackHost.onExternalPlayback();
        } else {
            launchedExternal = true;
            URI uri = page.getVectorUri();
            if (uri != null) {
                UiUtils.playVideo(BinderApplicationDelegate.getContext(), uri.toString());
            }
        }
    }

    public void playAudio() {
        if (page == null || playbackHost == null) {
            return;
        }
        String localMediaFile = page.getLocalMediaPath();
        // Audio makes the same choice, local file first and then the vector URI, but does not
        // notify the host.
        if (!TextUtils.isEmpty(localMediaFile)) {
            launchedExternal = true;
            UiUtils.playAudio(BinderApplicationDelegate.getContext(), FileType.FILE.wrap(localMediaFile));
        } else {
            URI uri = page.getVectorUri();
            if (uri != null) {
                // The full URI is passed, including scheme and host.
                UiUtils.playAudio(BinderApplicationDelegate.getContext(), uri.toString());
            }

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchDisabled) {
            return false;
        }

        // The image layer sees each touch first and swallows any it handles, so children get only
        // the touches it declines.
        if (imageLayer.onTouchEvent(ev)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActionClick(View source) {
        playMedia(source);
    }

    @Override
    protected void cleanUp() {
        logger.debug(logTag, "cleanUp this=" + this + " mBackgroundImagePath=" + backgroundPath);
        // Recycles the bitmap, clears the image view and clears the layers.
        ViewRecycler.recycleBitmap(backgroundBitmap);
        backgroundBitmap = null;
        ViewRecycler.clearImage(imageLayer.getImageView());
        clearLayers();
    }
}
