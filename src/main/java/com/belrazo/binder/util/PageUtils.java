package com.belrazo.binder.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BoardPageListener;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.image.BitmapDecoder;
import com.belrazo.binder.media.MediaPickTask;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.proto.BelrazoMessages;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page helpers of the screens: creating pages from picked media and whiteboards in a binder,
 * classifying pages by type, and rendering a page with its annotations into a bitmap.
 */
public class PageUtils {
    private static final Logger LOG = LoggerFactory.getLogger(PageUtils.class);

    private PageUtils() {
    }

    /**
     * A new whiteboard file named title, in folder (or the binder's root when null). The session
     * picks the default size. Null without a session or when creation fails.
     */
    public static PageGroupItem createWhiteboard(BinderSession session, PageNode folder, String title) {
        if (session == null) {
            LOG.error("createWhiteboard(), no session");
            return null;
        }
        return session.createRecord(folder, 0, 0, title);
    }

    /**
     * A new image file from a picked or taken photo: its scaled file is the page, its preview the
     * thumbnail. Null when the photo has no scaled file or creation fails.
     */
    public static PageGroupItem createImage(MediaPickTask.PhotoItem photo, BinderSession session, PageNode folder) {
        if (photo == null || session == null) {
            LOG.error("createImage(), invalid parameters photo=" + photo + ", session=" + session);
            return null;
        }
        if (TextUtils.isEmpty(photo.scaledPath)) {
            LOG.error("createImage(), no image file");
            return null;
        }
        return session.createTimedRecord(photo.scaledPath, null, photo.width, photo.height,
                photo.previewPath, folder);
    }

    /**
     * Adds each photo of the list as an image file, in list order. Returns the first file that
     * was created, or null when none was.
     */
    public static PageGroupItem createImageWithGroup(List<MediaPickTask.PhotoItem> photos, BinderSession session,
            PageNode folder) {
        if (photos == null || session == null) {
            LOG.error("createImageWithGroup(), invalid parameters photos=" + photos + ", session=" + session);
            return null;
        }
        PageGroupItem first = null;
        for (MediaPickTask.PhotoItem photo : photos) {
            PageGroupItem group = createImage(photo, session, folder);
            if (first == null) {
                first = group;
            }
        }
        return first;
    }

    /**
     * A new video file: the video file is the page's url, its first frame the background and its
     * thumbnail the preview. An empty file path only logs and returns null.
     */
    public static PageGroupItem createVideo(MediaPickTask.VideoItem video, BinderSession session, PageNode folder) {
        if (video == null || session == null) {
            LOG.error("createVideo(), invalid parameters video=" + video + ", session=" + session);
            return null;
        }
        if (TextUtils.isEmpty(video.path)) {
            LOG.error("createVideo(), no video file");
            return null;
        }
        return session.createTimedRecordFull(video.path, video.name, video.width, video.height,
                video.backgroundPath, video.thumbnailPath, video.duration, folder);
    }

    /**
     * Whether the page's source file (the file a web page is edited from) is on the device.
     */
    public static boolean hasPageSourceFile(BasePage page) {
        if (page == null) {
            return false;
        }
        String path = page.getSourcePath();
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Whether the page record names a background image: a server resource that is in its resource
     * list, or a temporary one that is not uploaded yet.
     */
    public static boolean hasPageSource(PageItem page) {
        if (page == null) {
            return false;
        }
        BelrazoMessages.BoardPage record = page.getPage();
        if (record == null) {
            return false;
        }
        if (record.getBackgroundId() == 0) {
            return record.hasBackgroundTmp();
        }
        return OfflineMerger.findBySequence(record.getResourcesList(), record.getBackgroundId()) != null;
    }

    /**
     * Pages that are drawn as a bitmap: whiteboards, images and PDF pages.
     */
    public static boolean isCanvasPage(PageItem page) {
        if (page == null) {
            return false;
        }
        PageType type = page.getPageType();
        return type == PageType.PAGE_TYPE_WHITEBOARD || type == PageType.PAGE_TYPE_IMAGE
                || type == PageType.PAGE_TYPE_PDF;
    }

    /**
     * Same types as isCanvasPage: the pages whose annotations are drawn onto their bitmap.
     */
    public static boolean isBitmapPage(PageItem page) {
        return isCanvasPage(page);
    }

    /**
     * A page with a known type that is not the unsupported type.
     */
    public static boolean isViewablePage(PageItem page) {
        if (page == null) {
            return false;
        }
        PageType type = page.getPageType();
        return type != null && type != PageType.PAGE_TYPE_NOT_SUPPORTED;
    }

    public static boolean isUnsupportedPage(PageItem page) {
        return page != null && page.getPageType() == PageType.PAGE_TYPE_NOT_SUPPORTED;
    }

    /**
     * Draws the page at its own size: white for a whiteboard, else its local background image,
     * with its annotations on top when withAnnotation is set. Null when the page cannot be
     * fetched, has no local background, or drawing fails. The caller owns the bitmap.
     */
    public static Bitmap renderPage(BinderSession session, PageItem pageItem, boolean withAnnotation) {
        if (session == null || pageItem == null) {
            return null;
        }
        BasePage page = session.fetchResult(pageItem, (BoardPageListener) null);
        if (page == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            int width = (int) pageItem.getWidth();
            int height = (int) pageItem.getHeight();
            if (pageItem.getPageType() == PageType.PAGE_TYPE_WHITEBOARD) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
            } else {
                String background = page.loadBackground();
                if (!TextUtils.isEmpty(background) && hasPageSource(pageItem)) {
                    bitmap = BitmapDecoder.decode(background, width, height, true);
                }
            }
            if (bitmap != null && withAnnotation) {
                drawAnnotations(new Canvas(bitmap), page);
            }
        } catch (Throwable t) {
            LOG.error("renderPage(), error when drawing the page", t);
            bitmap = null;
        } finally {
            page.release();
        }
        return bitmap;
    }

    private static void drawAnnotations(Canvas canvas, BasePage page) {
        List<PageElement> elements = page.getElements();
        if (elements == null) {
            return;
        }
        for (PageElement element : elements) {
            if (element == null) {
                continue;
            }
            // A parse error drops only this element; the rest of the page is still drawn.
            try {
                for (com.svg.annotation.AnnotationItem ai : com.svg.annotation.parser.SvgParser
                        .parse(element.getSvgContent()).getElements()) {
                    ai.setPageElement(element);
                    ai.draw(canvas);
                }
            } catch (Exception e) {
                LOG.error("renderPage(), cannot parse element", e);
            }
        }
    }
}
