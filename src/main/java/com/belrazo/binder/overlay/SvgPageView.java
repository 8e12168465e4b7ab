/*
 * Draws a page's annotations from one SvgDocument whose AnnotationItems are parsed from
 * PageElement SVG text, each item tagged with the element it came from. loadElements fills the
 * document once; addElement, updateElement, removeElement and elementDeleted change it or its
 * flags and invalidate just the affected area mapped to screen coordinates. onDraw paints the page
 * rectangle, an optional white background and every undeleted item not being edited by
 * activeDrawView. handleTap maps a touch to page coordinates and reports a hit tag to the
 * SvgEventListener. pageSize must be set before elements are loaded or added, since the document's
 * size is taken from it.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.c.Comment;
import com.belrazo.binder.c.PageManager;
import com.belrazo.binder.c.UndoRedoStateHub;
import com.svg.annotation.AnnotationItem;
import com.svg.annotation.SvgDocument;
import com.svg.annotation.TagItem;
import com.svg.annotation.SvgElement;
import com.svg.annotation.parser.SvgParser;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvgPageView extends CanvasView {
    private static final String TAG = SvgPageView.class.getSimpleName();
    private static Logger LOGGER = LoggerFactory.getLogger(SvgPageView.class);
    /**
     * When set, items whose page element it is editing are not drawn here, and it supplies the
     * cached comments for pending items.
     */
    private DrawView activeDrawView;

    public void setEventCallback(SvgEventListener listener) {
        this.eventCallback = listener;
    }

    public void setActiveDrawView(DrawView activeDrawView) {
        this.activeDrawView = activeDrawView;
    }
    /**
     * Returns a fresh empty list when nothing is loaded yet, otherwise whatever the document's
     * getElements returns.
     */
    public List<AnnotationItem> getAllSvgElements() {
        if(svgDocument == null)
            return new ArrayList<AnnotationItem>();

        return svgDocument.getElements();
    }

    /**
     * Null until the first loadElements, addElement or updateElement creates it.
     */
    private SvgDocument svgDocument = null;
    /**
     * Reused on every draw to avoid allocating a Rect per frame.
     */
    private Rect pageBounds = new Rect();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SvgPageView(Context context) {
        super(context);
    }

    /**
     * Work happens between save and restore so the matrix and clip applied here never leak to
     * later drawing; any exception is logged and the frame is left partly drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing waits until both the page size and the event listener are available.
        if(pageSize == null || eventListener == null) return;

        boolean isLandscape = eventListener.isLandscape();
        // The landscape flag is pushed to the PageManager singleton on every draw.
        PageManager.getInstance().setLandscape(isLandscape);

        long startTime = System.currentTimeMillis();
        try {
            canvas.save();
            // The display matrix maps page coordinates to screen; without one the canvas is scaled
            // so the whole page fits.
            Matrix m = getDisplayMatrix();
            if (m == null) {
                scaleCanvasToFit(canvas, pageSize.width, pageSize.height);
            } else {
                canvas.concat(m);
            }

            pageBounds.set(0, 0, (int) pageSize.width, (int) pageSize.height);
            if (!eventListener.isTransparent()) {     // draw white background if not transparent
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawRect(pageBounds, paint);
            }

            // Clipped after the background so items reaching outside the page are cut at its edge.
            canvas.clipRect(pageBounds);

            if(svgDocument != null) {
                for (AnnotationItem svgItem : svgDocument.getElements()) {
                    // Deleted items stay in the list and are skipped here; items being edited are
                    // left to the draw view.
                    if (!svgItem.isDeleted() && isElementVisible(svgItem))
                        svgItem.draw(canvas);
                }
            }

        } catch (Exception e) {
            LOGGER.error(TAG, "ERROR", e);
        } finally {
            canvas.restore();
            long endTime = System.currentTimeMillis();
            LOGGER.debug(TAG, String.format("onDrawElements end, cost %f seconds", (float) (endTime - startTime) / 1000.0f));
        }
    }

    /**
     * Visible unless the active draw view is currently editing this item's page element.
     */
    private boolean isElementVisible(AnnotationItem element) {
        if(activeDrawView == null)
            return true;

        return !activeDrawView.isEditingElement(element.pageElement);
    }
    private boolean isAnnotationVisible(PageElement elem) {
        if(activeDrawView == null)
            return true;

        return !activeDrawView.isEditingElement(elem);
    }

    /**
     * Builds the document only when none exists, so later calls do nothing. An element whose text
     * fails to parse is skipped, and an item that fails to add is logged and skipped, so one bad
     * element does not stop the rest. Nothing is invalidated here.
     */
    public void loadElements(List<PageElement> elements) {
        if(svgDocument == null) {
            svgDocument = new SvgDocument();
            svgDocument.setHeight(pageSize.height);
            svgDocument.setWidth(pageSize.width);
            RectF elementBounds = null;

            try {
                for(PageElement element : elements) {
                    SvgDocument doc;
                    try {
                        doc = SvgParser.parse(element.getElementText());
                    } catch(Exception ex){
                        continue;
                    }

                    List<AnnotationItem> itemList = doc.getElements();
                    for (AnnotationItem svg : itemList) {
                        try {
                            svg.setPageElement(element);
                            svgDocument.addElement(svg);
                            if (elementBounds == null)
                                elementBounds = new RectF(svg.getBounds());
                            else
                                elementBounds.union(svg.getBounds());

                        } catch (Exception ex) {
                            LOGGER.error(TAG, "error =", ex);
                        }
                    }
                }

            } catch(Exception e) {
                LOGGER.error(TAG, "pageUpdated() - ", e);
            }
        }
    }

    /**
     * Appends every item parsed from the element's SVG text, tagged with the element. invisible is
     * worked out first so the repaint can be skipped for an element the draw view is editing.
     */
    public void addElement(PageElement element) {
        boolean invisible = !isAnnotationVisible(element);
        LOGGER.debug(TAG, "elementCreated");
        if (element == null || TextUtils.isEmpty(element.getElementText())) return;

        boolean isPendingItem = false;
        String newId = element.getElementName();
        // A name known to the undo/redo hub marks an item created locally and awaiting the server
        // copy: the key is consumed, waiting comments get this element, and the new item is
        // recorded as an added undo step below.
        if (newId != null && UndoRedoStateHub.getInstance().hasKey(newId)) {
            UndoRedoStateHub.getInstance().removeKey(newId);
            isPendingItem = true;
            // Attach the element to the cached comments waiting for this id
            List<Comment> comments = activeDrawView.getCachedProducts();
            for (Comment item : comments) {
                if (item.getElementId() != null && item.getElementId().equals(newId)) {
                    item.setPageElement(element);
                }
            }
        }

        try {
            SvgDocument doc = SvgParser.parse(element.getElementText());
            if (svgDocument == null) {
                svgDocument = new SvgDocument();
                svgDocument.setHeight(pageSize.height);
                svgDocument.setWidth(pageSize.width);
            }
            RectF elementBounds = null;
            for (AnnotationItem svg : doc.getElements()) {
                svg.setPageElement(element);
                svgDocument.addElement(svg);
                if (elementBounds == null)
                    elementBounds = new RectF(svg.getBounds());
                else
                    elementBounds.union(svg.getBounds());
            }

            // Only the union of the new items' bounds is repainted, and only when the element is
            // not being edited elsewhere.
            if (elementBounds != null) {
                Rect rect = mapToScreenRect(elementBounds);
                if (!invisible)
                    invalidate(rect);
            }

            if (isPendingItem) {
                // Takes the document's last item, which, when this element produced any items, is
                // the final one just appended.
                AnnotationItem createdElement = svgDocument.getElements().size() > 0 ? svgDocument.getElements().get(svgDocument.getElements().size() - 1) : null;
                if (createdElement != null) {
                    UndoRedoStateHub.getInstance().record(createdElement, SvgElement.UndoType.kUndoTypeAdded);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOGGER.debug(TAG, "elementCreated end");
    }

    /**
     * Applies changed SVG text to the existing item for this same PageElement object. If the draw
     * view is editing it, its cached comments are cleared and it is redrawn; if the active editor
     * holds an item with the same element name, the update is dropped so the editor's state wins.
     */
    public void updateElement(PageElement element) {
        boolean invisible = !isAnnotationVisible(element);
        if (invisible) {
            activeDrawView.getCachedProducts().clear();
            activeDrawView.invalidate();
        }
        if (PageManager.getInstance().getActiveEditor() != null) {
            List<AnnotationItem> itemList = PageManager.getInstance().getActiveEditor().getEditingElements();
            if (itemList != null && itemList.size() > 0) {
                for (AnnotationItem svgItem : itemList) {
                    if (svgItem.getPageElement() != null && svgItem.getPageElement().getElementName() != null && element.getElementName() != null) {
                        if (svgItem.getPageElement().getElementName().equals(element.getElementName())) {
                            return;
                        }
                    }
                }
            }
        }

        if (element == null || TextUtils.isEmpty(element.getElementText())) return;

        try {
            SvgDocument doc = SvgParser.parse(element.getElementText());
            if (svgDocument == null) {
                svgDocument = new SvgDocument();
                svgDocument.setHeight(pageSize.height);
                svgDocument.setWidth(pageSize.width);
            }
            RectF elementBounds = null;
            // findElement matches by object identity, so nothing is updated unless this exact
            // PageElement was used when the item was added.
            AnnotationItem svg = findElement(element);
            if (svg != null) {
                elementBounds = svg.getBounds();
                // Each parsed item is applied to the one existing item in turn, and the repaint
                // area grows to cover the old bounds united with each new one, so both the old and
                // new positions are redrawn.
                for (AnnotationItem updatedSvg : doc.getElements()) {
                    svg.updateFrom(updatedSvg);
                    svg.setPageElement(element);
                    if (elementBounds == null)
                        elementBounds = new RectF(updatedSvg.getBounds());
                    else
                        elementBounds.union(updatedSvg.getBounds());
                }

                if (elementBounds != null) {
                    Rect rect = mapToScreenRect(elementBounds);
                    if (invisible) {
                        activeDrawView.invalidate(rect);
                    }
                    invalidate(rect);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the item deleted and modified instead of removing it, so it stays in the list and
     * onDraw skips it; an item already deleted is left alone and not repainted.
     */
    public void removeElement(PageElement element) {
        try {
            boolean invisible = !isAnnotationVisible(element);
            if (invisible) {
                activeDrawView.getCachedProducts().clear();
                activeDrawView.invalidate();
            }
            AnnotationItem deletedElement = findElement(element);
            if (deletedElement != null && !deletedElement.isDeleted()) {
                deletedElement.setDeleted(true);
                deletedElement.setModified(true);
                RectF bounds = deletedElement.getBounds();
                if (bounds != null)
                    invalidate(mapToScreenRect(bounds));
            }
        } catch (Exception e) {
            LOGGER.error(TAG, "onElementDeleted()", e);
        }
    }
    /**
     * Only repaints the area of an item deleted elsewhere and refreshes the draw view when it was
     * editing it; the item's flags are not changed here.
     */
    public void elementDeleted(AnnotationItem svgItem) {
        if (svgItem == null) {
            return;
        }
        try {
            boolean invisible = !isAnnotationVisible(svgItem.getPageElement());
            if (invisible){
                activeDrawView.getCachedProducts().clear();
                activeDrawView.invalidate();
            }
            RectF bounds = svgItem.getBounds();
            if (bounds != null)
                invalidate(mapToScreenRect(bounds));
        } catch (Exception e) {
            LOGGER.error(TAG, "onElementDeleted()", e);
        }
    }

    /**
     * Linear scan returning the first item whose page element is the same object, or null; with a
     * non-null element the document must already exist.
     */
    private AnnotationItem findElement(PageElement element) {
        AnnotationItem findElement = null;
        if(element != null) {
            for(AnnotationItem item : svgDocument.getElements()) {
                findElement = item;
                if(findElement.getPageElement() == element)
                    return findElement;
            }
        }
        return null;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LOGGER.debug(TAG, "onLayout, right=" + right + " bottom=" + bottom);
    }


    private SvgEventListener eventCallback;
    /**
     * Taps are ignored in edit mode or with no draw view. The first visible, undeleted TagItem
     * whose non-empty touch bounds contain the point, that has an event target and accepts the
     * event, consumes the tap and returns true, even when no callback fires.
     */
    private boolean handleTap(MotionEvent event) {
        if(activeDrawView == null || EditorState.getInstance().isEditMode())
            return false;

        float[] screenPoint = {event.getX(), event.getY()};
        // A 10-pixel square at the touch is mapped to page space and only its top-left is kept,
        // e.g. a touch at (100, 200) becomes the page point that screen point maps to.
        RectF rectScreen = new RectF(event.getX(), event.getY(), event.getX() + 10, event.getY() + 10);
        mapToPageRect(rectScreen);

        PointF pagePoint = new PointF(rectScreen.left, rectScreen.top);

        AnnotationItem.AnnotationEvent annotationEvent = new AnnotationItem.AnnotationEvent();
        annotationEvent.source = this;
        annotationEvent.type = AnnotationItem.AnnotationEvent.EventType.SVG_EVENT_TYPE_TAP;
        annotationEvent.point = pagePoint;

            for (AnnotationItem svg : getAllSvgElements()) {
                if (!(svg instanceof TagItem) || svg.isHidden() || svg.isDeleted())
                    continue;

                TagItem gItem = (TagItem) svg;
                RectF rect = svg.getTouchBounds();
                if (rect.isEmpty() || !rect.contains(pagePoint.x, pagePoint.y))
                    continue;

                annotationEvent.target = svg.getEventTarget();
                if (annotationEvent.target == null || !svg.handleEvent(annotationEvent))
                    continue;

                // The element's own type wins; an undefined type falls back to audio tag when the
                // tag reports audio. Audio tags go to onElementTapped, text tags to
                // onElementSelected, and other types report nothing.
                BinderTypes.ElementType type = BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
                if(svg.getPageElement() != null) {
                    if(BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED != svg.getPageElement().getElementType()) {
                        type = svg.getPageElement().getElementType();
                    } else  if(gItem.isAudio()) {
                        type = BinderTypes.ElementType.PAGE_ELEMENT_TYPE_AUDIO_TAG;
                    }

                    switch (type) {
                        case PAGE_ELEMENT_TYPE_AUDIO_TAG:
                            if(eventCallback != null) {
                                eventCallback.onElementTapped(annotationEvent);
                            }
                            break;
                        case PAGE_ELEMENT_TYPE_TEXT_TAG:
                            if(eventCallback != null) {
                                eventCallback.onElementSelected(annotationEvent);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        return false;
    }

    public boolean onTap(MotionEvent e) {
        return handleTap(e);
    }

    /**
     * Callbacks for tag taps; the event carries the tap point in page coordinates and the hit
     * item's event target.
     */
    public interface SvgEventListener {
        public void onElementTapped(final AnnotationItem.AnnotationEvent event);
        public void onElementSelected(final AnnotationItem.AnnotationEvent event);
    };

}
