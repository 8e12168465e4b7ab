package com.belrazo.binder.c;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.belrazo.binder.board.PageElement;
import com.svg.annotation.AnnotationItem;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One annotation the user draws or edits on a page: its drawn items, its stroke (color, alpha,
 * line width), the id of the page element it is stored as, and that element once the page has
 * received it. Until then the draw view keeps it as a cached product. Its owner writes changes
 * back to the page. Subclasses give the SVG of their kind (see Request for text).
 */
public abstract class Comment {

    /**
     * Writes a changed comment back to its page element.
     */
    public interface Owner {
        /**
         * svgTag replaces the element's content; null takes it from the comment (toSvg). commit
         * sends the change to the server rather than only showing it.
         */
        void updateComment(Comment comment, String svgTag, boolean commit);
    }

    /** The item the comment was loaded from or is shown as, when there is one. */
    protected AnnotationItem annotation;

    private final ArrayList<AnnotationItem> items = new ArrayList<AnnotationItem>();
    private Owner owner;
    private String elementId;
    private PageElement pageElement;
    private int color = Color.BLACK;
    private int alpha = 255;
    private float lineWidth = 1.0f;

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public AnnotationItem getAnnotationItem() {
        return annotation;
    }

    /**
     * Id of the page element the comment is stored as; it may not have reached the page yet.
     */
    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public PageElement getPageElement() {
        return pageElement;
    }

    /**
     * Binds the comment, and its drawn items, to the page element that arrived for its id.
     */
    public void setPageElement(PageElement element) {
        this.pageElement = element;
        if (annotation != null) {
            annotation.setPageElement(element);
        }
        for (AnnotationItem item : items) {
            item.setPageElement(element);
        }
    }

    /**
     * The drawn items, in drawing order.
     */
    public ArrayList<AnnotationItem> getItems() {
        return items;
    }

    public int getColor() {
        return color;
    }

    /**
     * The RGB part of color; the alpha is kept separately (see setAlpha).
     */
    public void setColor(int color) {
        this.color = color & 0xffffff;
    }

    /** 0 (transparent) to 255 (opaque). */
    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * The area the items cover; the loaded item's when there are no items, else empty.
     */
    public RectF getFrame() {
        RectF frame = null;
        for (AnnotationItem item : items) {
            if (frame == null) {
                frame = new RectF(item.getBounds());
            } else {
                frame.union(item.getBounds());
            }
        }
        if (frame == null && annotation != null) {
            frame = new RectF(annotation.getBounds());
        }
        return frame != null ? frame : new RectF();
    }

    /**
     * Takes the settings chosen in the editor. The base keeps none of its own; subclasses read
     * the keys of their kind.
     */
    public void setAttributes(Hashtable<String, Object> attributes) {
    }

    /**
     * Makes the comment show an existing item: it becomes the comment's only item.
     */
    public void loadFrom(AnnotationItem item) {
        this.annotation = item;
        items.clear();
        if (item != null) {
            items.add(item);
        }
    }

    /**
     * The SVG style attribute of the stroke.
     */
    public String getStyle() {
        return String.format("style=\"fill:none;stroke:%s;stroke-opacity:%f;stroke-width:%d\"",
                ColorUtil.toCssColor(color), Float.valueOf(alpha / 255.0f), Integer.valueOf((int) lineWidth));
    }

    /**
     * Whether the user can edit the content (such as text) after drawing it.
     */
    public boolean isEditable() {
        return false;
    }

    public boolean hasContent() {
        return !items.isEmpty() || annotation != null;
    }

    /**
     * The SVG the comment is stored as.
     */
    public abstract String toSvg();

    /**
     * The tool the comment is made with.
     */
    public abstract ToolType getToolType();

    public void draw(Canvas canvas) {
        for (AnnotationItem item : items) {
            item.draw(canvas);
        }
    }
}
