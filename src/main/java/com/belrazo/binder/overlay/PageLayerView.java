package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.c.Annotation;
import com.belrazo.binder.c.UndoRedoStateHub;
import com.belrazo.binder.livemeet.MXMeetIndicatorFloatView;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.util.TextMetrics;
import com.belrazo.binder.widget.TouchWebView;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A page shown as layers, bottom to top: the content (the page's background image, or a web view
 * holder), the annotation elements drawn by an SVG layer, the overlay used for text input and the
 * laser pointer, and the frame that shows loading progress and an action button. Subclasses fill
 * the content through the hooks createViews, initViews, initChildViews, showBackground and
 * loadContent.
 */
public abstract class PageLayerView extends ZoomFrameLayout implements CanvasView.OnCanvasEventListener {

    /**
     * Told when the user asks to reload the page.
     */
    public interface PageViewListener {
        void onRefresh();
    }

    /**
     * Told when a media page leaves the app to be played.
     */
    public interface PlaybackHost {
        void onExternalPlayback();
    }

    protected BasePage page;
    protected PageItem pageItem;
    protected TextMetrics pageSize;

    protected ImageLayerView imageLayer;
    protected ImageLayerView webViewHolder;
    protected TouchWebView webView;
    protected SvgPageView elementLayer;
    /** Takes the strokes of the chosen tool over the element layer. */
    protected DrawView drawView;
    protected AnnotationOverlayView annotationLayer;
    protected OverlayFrameLayout overlayFrame;
    /** The live meet indicator a web page keeps for the meet it is shown in; null elsewhere. */
    protected MXMeetIndicatorFloatView meetManager;

    protected PageViewListener pageViewListener;
    protected PlaybackHost playbackHost;

    protected boolean zoomEnabled = true;
    protected boolean loadingIndicatorShown = true;
    protected boolean primary;
    protected boolean floatMode = true;

    private final Matrix displayMatrix = new Matrix();
    /** The size offered to the page while unzoomed, which a pinch grows. */
    private Point fitSize;

    /** The items placed on the page by key (the path of their picture), each in its own layer. */
    private final Map<String, MovableIconLayout> textItems = new HashMap<>();
    /** The bubbles and tags placed on the page, each in its own layer. */
    private final Map<Annotation, MovableIconLayout> annotationViews = new IdentityHashMap<>();

    public PageLayerView(Context context) {
        super(context);
        buildLayers(context);
    }

    public PageLayerView(Context context, boolean keepScale) {
        super(context, keepScale);
        buildLayers(context);
    }

    private void buildLayers(Context context) {
        createViews(context);
        initViews(context);
        initChildViews(context);
    }

    // ---- hooks --------------------------------------------------------------------------------

    /**
     * Creates the content layer; the default is an image layer for the page's background.
     */
    protected void createViews(Context context) {
        imageLayer = new ImageLayerView(context);
    }

    /**
     * Adds the content and the annotation layers.
     */
    protected void initViews(Context context) {
        if (imageLayer != null) {
            addView(imageLayer, fullSize());
        }
        if (webViewHolder != null) {
            addView(webViewHolder, fullSize());
        }
        elementLayer = new SvgPageView(context);
        elementLayer.setOnCanvasEventListener(this);
        addView(elementLayer, fullSize());
        drawView = new DrawView(context);
        drawView.setLayer(this);
        elementLayer.setActiveDrawView(drawView);
        addView(drawView, fullSize());
        annotationLayer = new AnnotationOverlayView(context);
        addView(annotationLayer, fullSize());
    }

    /**
     * Adds the frame on top that shows the progress of loading and the action button.
     */
    protected void initChildViews(Context context) {
        overlayFrame = new OverlayFrameLayout(context);
        addView(overlayFrame, fullSize());
        overlayFrame.showActionButton(false);
    }

    /**
     * Lays every layer over the whole view.
     */
    protected void layoutChildren(int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.layout(0, 0, right - left, bottom - top);
            }
        }
    }

    /**
     * Loads what the content layer shows besides the background: the page's elements, laid out
     * at the page's own size unless a size was set (and at its turned size once the page turns);
     * forced reloads it even when loaded before.
     */
    protected void loadContent(boolean forced) {
        if (pageSize == null || pageSize.width == page.getHeight() && pageSize.height == page.getWidth()) {
            setPageSize((int) page.getWidth(), (int) page.getHeight());
        }
        if (elementLayer != null) {
            elementLayer.loadElements(page.getElements());
        }
    }

    /**
     * Shows the page's background; fromFile when the page's own file has arrived. Pages without
     * a background image (web pages) show their content through loadContent instead.
     */
    protected void showBackground(boolean fromFile) {
    }

    /**
     * Releases what the content holds (bitmaps, web content).
     */
    protected void cleanUp() {
        stopWebView();
        clearLayers();
    }

    protected void clearContent() {
        resetViews();
    }

    /**
     * Empties every layer.
     */
    protected void resetViews() {
        clearLayers();
        if (imageLayer != null && imageLayer.getImageView() != null) {
            imageLayer.getImageView().setImageDrawable(null);
        }
    }

    /**
     * Removes the drawn elements and the text and pointer effects.
     */
    protected void clearLayers() {
        if (elementLayer != null) {
            elementLayer.loadElements(new java.util.ArrayList<PageElement>());
        }
        if (annotationLayer != null) {
            annotationLayer.clearEffect();
            annotationLayer.clearText();
        }
    }

    protected void setLoadingIndicator(boolean show) {
        loadingIndicatorShown = show;
        if (overlayFrame != null) {
            overlayFrame.updateProgress(show, 100, 0);
        }
    }

    /**
     * Stops what a web page is doing; pages without web content have nothing to stop.
     */
    public void stopWebView() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public float getBackgroundImageScale() {
        return 1f;
    }

    /**
     * status is the page's load state; the indicator shows until progress reaches 100.
     */
    public void onStatusChanged(int status, int progress) {
        setLoadingIndicator(progress < 100);
    }

    public void onViewPaused(boolean paused) {
        if (paused && annotationLayer != null) {
            annotationLayer.clearEffect();
        }
    }

    // ---- page -----------------------------------------------------------------------------------

    public void setPageViewModel(BasePage model) {
        this.page = model;
        this.pageItem = model;
        reload(false);
    }

    public void setOnPageViewEventListener(PageViewListener listener) {
        this.pageViewListener = listener;
    }

    public void setPlaybackHost(PlaybackHost host) {
        this.playbackHost = host;
    }

    /**
     * The page is laid out at this size, in pixels, whatever its own size is.
     */
    public void setPageSize(int width, int height) {
        pageSize = new TextMetrics(width, height);
        if (imageLayer != null) {
            imageLayer.setPageSize(pageSize);
        }
        if (elementLayer != null) {
            elementLayer.setPageSize(pageSize);
        }
        requestLayout();
    }

    /**
     * In float mode the page may be moved around; otherwise it stays where it is laid out.
     */
    public void setFloatMode(boolean floatMode) {
        this.floatMode = floatMode;
        setGestureEnabled(floatMode && zoomEnabled);
    }

    public boolean isReady() {
        return page != null && (page.loadBackground() != null || page.loadOriginalImage(false) != null);
    }

    /**
     * Shows the page again; forced when its file has just arrived.
     */
    public void reload(boolean forced) {
        if (page == null) {
            return;
        }
        loadContent(forced); // sets the page size, which showBackground decodes to
        showBackground(forced);
        setLoadingIndicator(!isReady());
        invalidate();
    }

    public void refresh() {
        reload(true);
        if (pageViewListener != null) {
            pageViewListener.onRefresh();
        }
    }

    public void clear() {
        clearContent();
        invalidate();
    }

    public void startPrimary() {
        primary = true;
        UndoRedoStateHub.getInstance().setBoardPage(page);
        UndoRedoStateHub.getInstance().setSvgSource(elementLayer::getAllSvgElements);
        onViewPaused(false);
    }

    public void stopPrimary() {
        primary = false;
        stopWebView();
        onViewPaused(true);
        cleanUp();
    }

    @Override
    public void release() {
        cleanUp();
        super.release();
    }

    public void pause() {
        onViewPaused(true);
    }

    /**
     * Gives the page the input focus, so keys and gestures go to it.
     */
    public void activate() {
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void setOffset(int x, int y) {
        scrollTo(x, y);
    }

    public void setContentVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (imageLayer != null) {
            imageLayer.setVisibility(visibility);
        }
        if (webViewHolder != null) {
            webViewHolder.setVisibility(visibility);
        }
        if (elementLayer != null) {
            elementLayer.setVisibility(visibility);
        }
    }

    /**
     * Shows how much of the page's file has arrived; the bar goes once all of it is there.
     */
    public void setDownloadProgress(int totalBytes, int bytes) {
        if (overlayFrame != null) {
            overlayFrame.updateProgress(bytes < totalBytes, totalBytes, bytes);
        }
    }

    /**
     * While a tool draws on the page, a drag draws instead of scrolling.
     */
    public boolean canScrollBy(int dx, int dy) {
        return !EditorState.getInstance().isEditMode();
    }

    public void addElement(PageElement element) {
        if (elementLayer != null) {
            elementLayer.addElement(element);
        }
    }

    public void removeElement(PageElement element) {
        if (elementLayer != null) {
            elementLayer.removeElement(element);
        }
    }

    public void updateElement(PageElement element) {
        if (elementLayer != null) {
            elementLayer.updateElement(element);
        }
    }

    /**
     * Places the picture stored at the path uuid on the page, centered, in a layer of its own; the
     * item is kept under that key until removeTextItem. A path that holds no picture adds nothing,
     * and a key already placed is shown again with the picture it holds now.
     */
    public void addTextItem(String uuid) {
        if (uuid == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(uuid);
        if (bitmap == null) {
            return;
        }
        removeTextItem(uuid);
        MovableIconLayout item = new MovableIconLayout(getContext());
        item.getMovableView().setImageBitmap(bitmap);
        item.setIconSize(bitmap.getWidth(), bitmap.getHeight());
        placeItem(item);
        textItems.put(uuid, item);
        sendItem(item, uuid, null, null);
    }

    /**
     * Takes the item placed under uuid off the page; unknown keys are ignored.
     */
    public void removeTextItem(String uuid) {
        if (uuid == null) {
            return;
        }
        MovableIconLayout item = textItems.remove(uuid);
        if (item != null) {
            removeView(item);
        }
    }

    /**
     * Shows the bubble or tag's icon, mirrored when the annotation is flipped, centered on the
     * page in a layer of its own. An annotation that replaces an edited one takes its place.
     */
    public void addAnnotation(Annotation annotation) {
        if (annotation == null || annotation.resId == 0) {
            return;
        }
        if (annotation.getOriginal() != null) {
            removeAnnotation(annotation.getOriginal());
        }
        removeAnnotation(annotation);
        MovableIconLayout item = new MovableIconLayout(getContext());
        item.setIconResId(annotation.resId);
        if (item.getOriginalIconSize().width <= 0) {
            item.setIconSize(64, 64); // a shape of no size of its own, as iconFile draws it
        }
        ImageView icon = item.getMovableView();
        icon.setScaleX(annotation.flipped ? -1f : 1f);
        icon.setContentDescription(annotation.text);
        placeItem(item);
        annotationViews.put(annotation, item);
        sendItem(item, iconFile(icon), annotation.hasVoice ? null : annotation.text, annotation.hasVoice ? annotation.voicePath : null);
    }

    /**
     * The placed item becomes an element of the page, as a drawn stroke does: its picture where
     * the item is, in page units, grouped with its text or recording. The files go up with the
     * element as its resources, named as the files are.
     */
    private void sendItem(MovableIconLayout item, String picture, String text, String voice) {
        if (page == null || picture == null) {
            return;
        }
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture, size);
        float[] box = {item.getPosition().x, item.getPosition().y, item.getPosition().x + size.outWidth, item.getPosition().y + size.outHeight};
        Matrix inverse = new Matrix();
        if (getCurrentDisplayMatrix().invert(inverse)) {
            inverse.mapPoints(box);
        }
        List<String> paths = new ArrayList<>(Arrays.asList(picture));
        String svg = "<image x=\"" + DrawView.number(box[0]) + "\" y=\"" + DrawView.number(box[1]) + "\" width=\"" + DrawView.number(box[2] - box[0])
                + "\" height=\"" + DrawView.number(box[3] - box[1]) + "\" resource=\"" + new File(picture).getName() + "\"/>";
        BinderTypes.ElementType type = BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
        if (voice != null) {
            paths.add(voice);
            svg = "<g>" + svg + "<audio resource=\"" + new File(voice).getName() + "\"/></g>";
            type = BinderTypes.ElementType.PAGE_ELEMENT_TYPE_AUDIO_TAG;
        } else if (text != null) {
            svg = "<g>" + svg + "<text x=\"" + DrawView.number(box[0]) + "\" y=\"" + DrawView.number(box[3]) + "\">"
                    + StringEscapeUtils.escapeXml10(text) + "</text></g>";
            type = BinderTypes.ElementType.PAGE_ELEMENT_TYPE_TEXT_TAG;
        }
        page.createPageElementWithResourcesId(svg, type, Arrays.asList(new String[paths.size()]), paths);
    }

    /**
     * The icon's picture, as shown (mirrored or not), in a PNG file of its own; a drawable of no
     * size of its own (a shape) is drawn 64 pixels square. Null when the icon has none.
     */
    private String iconFile(ImageView icon) {
        Drawable drawable = icon.getDrawable();
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 64,
                drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(icon.getScaleX(), 1f, bitmap.getWidth() / 2f, 0f);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        File file = new File(getContext().getCacheDir(), UUID.randomUUID() + ".png");
        return BitmapUtils.saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
    }

    /**
     * Takes the annotation's icon off the page. An edited annotation that is not shown itself
     * takes off the one it replaces.
     */
    public void removeAnnotation(Annotation annotation) {
        if (annotation == null) {
            return;
        }
        MovableIconLayout item = annotationViews.remove(annotation);
        if (item == null && annotation.getOriginal() != null) {
            item = annotationViews.remove(annotation.getOriginal());
        }
        if (item != null) {
            removeView(item);
        }
    }

    /**
     * Adds the item's layer over the others, its icon centered in the view.
     */
    private void placeItem(MovableIconLayout item) {
        TextMetrics size = item.getOriginalIconSize();
        item.setPosition((int) ((getWidth() - size.width) / 2), (int) ((getHeight() - size.height) / 2));
        addView(item, fullSize());
    }

    /**
     * The view is no longer on screen: pointer and text effects are dropped.
     */
    public void onHidden() {
        if (annotationLayer != null) {
            annotationLayer.clearEffect();
            annotationLayer.hideLaserPointer();
        }
    }

    /**
     * The pointer moved to point, in view coordinates. A point reported while the window lays
     * itself out (an icon placed on the page) is no pointer move: moving the pointer then would
     * ask for another layout, and so on without end.
     */
    public void onPointChanged(Point point) {
        if (annotationLayer != null && point != null && !isInLayout()) {
            annotationLayer.moveLaserPointer(point.x, point.y);
        }
    }

    /**
     * As large as its parent offers on both axes while unzoomed (the page container's scroll views bound neither), so its picture
     * fits in it; a pinch grows that size by the view scale (the scroll views then offer the grown size).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (viewScale <= minScale) {
            fitSize = new Point(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
        float scale = Math.max(viewScale, minScale);
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (fitSize.x * scale), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (fitSize.y * scale), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutChildren(left, top, right, bottom);
        scrollToHotSpot();
    }

    // ---- canvas of the element layer ----------------------------------------------------------

    @Override
    public boolean isPageReady() {
        return isReady() && pageSize != null;
    }

    @Override
    public boolean isLandscape() {
        return pageSize != null && pageSize.width > pageSize.height;
    }

    @Override
    public TextMetrics getPageSize() {
        return pageSize;
    }

    /**
     * Page units to screen: the page is scaled to the view's width.
     */
    @Override
    public Matrix getCurrentDisplayMatrix() {
        displayMatrix.reset();
        if (pageSize != null && pageSize.width > 0 && getWidth() > 0) {
            float scale = (float) getWidth() / pageSize.width;
            displayMatrix.setScale(scale, scale);
        }
        return displayMatrix;
    }

    @Override
    public Matrix getCurrentDrawMatrix() {
        return getCurrentDisplayMatrix();
    }

    @Override
    public boolean isInteractive() {
        return primary;
    }

    @Override
    public void fillCanvasRect(Rect rect) {
        if (elementLayer != null) {
            elementLayer.invalidate(rect);
        }
    }

    /**
     * The element layer lies over the image or web layer that shows the page.
     */
    @Override
    public boolean isTransparent() {
        return imageLayer != null || webViewHolder != null;
    }

    private static FrameLayout.LayoutParams fullSize() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
