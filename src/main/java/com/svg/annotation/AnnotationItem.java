/*
 * The page annotation model (com.svg.annotation): the items an annotation layer of a page is made
 * of, read from and written back to the SVG that page elements store. The code names this
 * library under com.svg.annotation, com.annotation.model, com.annotation.svg and com.a.a; no
 * registry serves it, so it is written here from its callers. It lives with the app's sources, not
 * under stubs/, because each item keeps the app's PageElement it was read from.
 */
package com.svg.annotation;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.board.PageElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One SVG element of an annotation: its tag name and attributes exactly as read (so writing it
 * back keeps them), and what is derived from them for drawing. Subclasses draw shapes, text and
 * files; TagItem holds a group.
 */
public abstract class AnnotationItem extends SvgElement {

    public enum ItemType {
        svgPath, svgLine, svgPolyline, svgPolygon, svgRect, svgCircle, svgEllipse, svgText, svgImage, svgGroup
    }

    /** A touch on the page, passed to the items under it. */
    public static class AnnotationEvent {
        public enum EventType {
            SVG_EVENT_TYPE_TAP
        }

        /** The view the event happened in. */
        public Object source;
        public EventType type;
        /** Where, in page units. */
        public PointF point;
        /** The item meant to take the event. */
        public AnnotationItem target;
        /** The item that took it. */
        public AnnotationItem item;
        /** The group (tag) that took it. */
        public AnnotationItem group;
    }

    protected String tagName;
    protected LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    protected TagItem parent;

    private boolean deleted;
    private boolean modified;
    private boolean selected;

    protected AnnotationItem(String tagName, Map<String, String> attributes) {
        this.tagName = tagName;
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    public abstract ItemType getType();

    /** Draws the item in page units. */
    public void draw(Canvas canvas) {
        if (isHidden()) {
            return;
        }
        canvas.save();
        canvas.concat(getTransform());
        drawContent(canvas);
        canvas.restore();
        if (selected) {
            drawSelection(canvas);
        }
    }

    /** Draws the item in its own coordinates (its transform already applied). */
    protected abstract void drawContent(Canvas canvas);

    /** The area the item covers in its own coordinates. */
    protected abstract RectF getLocalBounds();

    @Override
    public RectF getBounds() {
        RectF bounds = new RectF(getLocalBounds());
        getTotalMatrix().mapRect(bounds);
        return bounds;
    }

    /** The bounds, grown so that thin items can still be touched. */
    public RectF getTouchBounds() {
        RectF bounds = getBounds();
        if (bounds.width() > 0 || bounds.height() > 0) {
            bounds.inset(-10, -10);
        }
        return bounds;
    }

    /** The item's own transform attribute. */
    public Matrix getTransform() {
        return SvgStyle.parseTransform(attributes.get("transform"));
    }

    /** Page units from the item's own coordinates: the enclosing groups' transforms and its own. */
    public Matrix getTotalMatrix() {
        Matrix m = parent != null ? parent.getChildMatrix() : new Matrix();
        m.preConcat(getTransform());
        return m;
    }

    private void drawSelection(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setColor(0xff3d8fe0);
        paint.setPathEffect(new DashPathEffect(new float[] { 6, 4 }, 0));
        RectF bounds = new RectF(getLocalBounds());
        getTransform().mapRect(bounds);
        bounds.inset(-4, -4);
        canvas.drawRect(bounds, paint);
    }

    /** The item a tap on it goes to. */
    public AnnotationItem getEventTarget() {
        return this;
    }

    /** Whether the item takes the event; plain items take none. */
    public boolean handleEvent(AnnotationEvent event) {
        return false;
    }

    /** The items inside this one; none for a plain item. */
    public List<AnnotationItem> getChildren() {
        return Collections.emptyList();
    }

    public boolean isHidden() {
        return "hidden".equals(getStyleValue("visibility")) || "none".equals(getStyleValue("display"));
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public PageElement getPageElement() {
        return pageElement;
    }

    /** Ties the item, and the items inside it, to the page element it was read from. */
    public void setPageElement(PageElement element) {
        this.pageElement = element;
        for (AnnotationItem child : getChildren()) {
            child.setPageElement(element);
        }
    }

    /** Takes over the content of an item read again from its page element. */
    public void updateFrom(AnnotationItem other) {
        copyFrom(other);
    }

    @Override
    public void copyFrom(SvgElement other) {
        if (!(other instanceof AnnotationItem) || other == this) {
            return;
        }
        AnnotationItem item = (AnnotationItem) other;
        tagName = item.tagName;
        attributes = new LinkedHashMap<String, String>(item.attributes);
        contentChanged();
    }

    /** Called after the attributes changed, so derived values can be read again. */
    protected void contentChanged() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AnnotationItem copy = (AnnotationItem) super.clone();
        copy.attributes = new LinkedHashMap<String, String>(attributes);
        copy.parent = null;
        return copy;
    }

    @Override
    public void collectAttributes(List<String> names, List<String> values) {
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            names.add(entry.getKey());
            values.add(entry.getValue());
        }
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
        contentChanged();
    }

    /** A presentation value, from the style attribute first, then from the attribute of that name. */
    public String getStyleValue(String name) {
        String value = SvgStyle.parseStyle(attributes.get("style")).get(name);
        return value != null ? value : attributes.get(name);
    }

    /** Sets a presentation value inside the style attribute (and drops a plain attribute of that name). */
    public void setStyleValue(String name, String value) {
        Map<String, String> style = SvgStyle.parseStyle(attributes.get("style"));
        if (value == null) {
            style.remove(name);
        } else {
            style.put(name, value);
        }
        attributes.remove(name);
        attributes.put("style", SvgStyle.formatStyle(style));
        contentChanged();
    }

    protected float getFloat(String name, float defaultValue) {
        return SvgStyle.parseLength(attributes.get(name), defaultValue);
    }

    protected void setFloat(String name, float value) {
        attributes.put(name, SvgStyle.formatNumber(value));
        contentChanged();
    }

    /** The text inside the element, for those that have some. */
    protected String getInnerSvg() {
        return null;
    }

    @Override
    public String getSvg() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(tagName);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            sb.append(' ').append(entry.getKey()).append("=\"").append(SvgStyle.escape(entry.getValue())).append('"');
        }
        String inner = getInnerSvg();
        if (inner == null || inner.length() == 0) {
            sb.append("/>");
        } else {
            sb.append('>').append(inner).append("</").append(tagName).append('>');
        }
        return sb.toString();
    }

    List<AnnotationItem> copyChildren(List<AnnotationItem> children) {
        List<AnnotationItem> copies = new ArrayList<AnnotationItem>(children.size());
        for (AnnotationItem child : children) {
            try {
                copies.add((AnnotationItem) child.clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
        return copies;
    }
}
