/*
 * The page annotation model (com.svg.annotation): the items an annotation layer of a page is made
 * of, read from and written back to the SVG that page elements store. The code names this
 * library under com.svg.annotation, com.annotation.model, com.annotation.svg and com.a.a; no
 * registry serves it, so it is written here from its callers. It lives with the app's sources, not
 * under stubs/, because each item keeps the app's PageElement it was read from.
 */
package com.svg.annotation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.belrazo.binder.board.BinderTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group (<g>) of items, which is how a tag is stored: a text tag groups its bubble and text, an
 * audio tag its icon and sound file. A group can be turned and scaled about its middle; that is
 * added to its transform when it is written.
 */
public class TagItem extends AnnotationItem {
    private List<AnnotationItem> children = new ArrayList<AnnotationItem>();
    private float rotation;
    private float scale = 1f;

    public TagItem(String tagName, Map<String, String> attributes) {
        super(tagName, attributes);
    }

    @Override
    public ItemType getType() {
        return ItemType.svgGroup;
    }

    public void addChild(AnnotationItem child) {
        child.parent = this;
        children.add(child);
    }

    @Override
    public List<AnnotationItem> getChildren() {
        return children;
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    /** The turn added since the group was read, in degrees. */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** The scale added since the group was read. */
    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** The children's area in the group's coordinates, before the group's own transform. */
    private RectF contentBounds() {
        RectF union = null;
        for (AnnotationItem child : children) {
            if (child.isDeleted()) {
                continue;
            }
            RectF r = new RectF(child.getLocalBounds());
            child.getTransform().mapRect(r);
            if (union == null) {
                union = r;
            } else {
                union.union(r);
            }
        }
        return union != null ? union : new RectF();
    }

    @Override
    public Matrix getTransform() {
        Matrix m = super.getTransform();
        if (rotation != 0 || scale != 1f) {
            RectF content = contentBounds();
            m.preTranslate(content.centerX(), content.centerY());
            m.preRotate(rotation);
            m.preScale(scale, scale);
            m.preTranslate(-content.centerX(), -content.centerY());
        }
        return m;
    }

    /** Page units from the children's coordinates. */
    Matrix getChildMatrix() {
        return getTotalMatrix();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        for (AnnotationItem child : children) {
            if (!child.isDeleted()) {
                child.draw(canvas);
            }
        }
    }

    @Override
    protected RectF getLocalBounds() {
        return contentBounds();
    }

    /** The sound file of an audio tag, else the text of a text tag, else null: a plain group takes no tap. */
    @Override
    public AnnotationItem getEventTarget() {
        AnnotationItem audio = findAudio(this);
        if (audio != null) {
            return audio;
        }
        for (AnnotationItem child : children) {
            if (child instanceof TextAnnotation && !child.isDeleted()) {
                return child;
            }
        }
        return null;
    }

    /** A tap on a tag goes to its target; the event then names the target as item and this as group. */
    @Override
    public boolean handleEvent(AnnotationEvent event) {
        if (event.type != AnnotationEvent.EventType.SVG_EVENT_TYPE_TAP || event.target == null) {
            return false;
        }
        event.item = event.target;
        event.group = this;
        return true;
    }

    /** Whether the group holds a sound file. */
    public boolean isAudio() {
        return findAudio(this) != null;
    }

    private static AnnotationItem findAudio(TagItem group) {
        for (AnnotationItem child : group.children) {
            if (child.isDeleted()) {
                continue;
            }
            if (child instanceof FileAnnotation && ((FileAnnotation) child).isAudio()) {
                return child;
            }
            if (child instanceof TagItem) {
                AnnotationItem found = findAudio((TagItem) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public BinderTypes.ElementType getElementType() {
        if (isAudio()) {
            return BinderTypes.ElementType.PAGE_ELEMENT_TYPE_AUDIO_TAG;
        }
        for (AnnotationItem child : children) {
            if (child instanceof TextAnnotation) {
                return BinderTypes.ElementType.PAGE_ELEMENT_TYPE_TEXT_TAG;
            }
        }
        return super.getElementType();
    }

    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        if (other instanceof TagItem && other != this) {
            TagItem group = (TagItem) other;
            rotation = group.rotation;
            scale = group.scale;
            children = new ArrayList<AnnotationItem>();
            for (AnnotationItem child : copyChildren(group.children)) {
                addChild(child);
            }
            setPageElement(pageElement);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        TagItem copy = (TagItem) super.clone();
        copy.children = new ArrayList<AnnotationItem>();
        for (AnnotationItem child : copyChildren(children)) {
            copy.addChild(child);
        }
        return copy;
    }

    /** The attributes as written: the transform with the added turn and scale. */
    private Map<String, String> writtenAttributes() {
        Map<String, String> out = new LinkedHashMap<String, String>(attributes);
        if (rotation != 0 || scale != 1f) {
            RectF content = contentBounds();
            String cx = SvgStyle.formatNumber(content.centerX());
            String cy = SvgStyle.formatNumber(content.centerY());
            String ncx = SvgStyle.formatNumber(0f - content.centerX());
            String ncy = SvgStyle.formatNumber(0f - content.centerY());
            String base = attributes.get("transform");
            String added = "translate(" + cx + " " + cy + ") rotate(" + SvgStyle.formatNumber(rotation) + ") scale("
                    + SvgStyle.formatNumber(scale) + ") translate(" + ncx + " " + ncy + ")";
            out.put("transform", base != null && base.trim().length() > 0 ? base.trim() + " " + added : added);
        }
        return out;
    }

    @Override
    public void collectAttributes(List<String> names, List<String> values) {
        for (Map.Entry<String, String> entry : writtenAttributes().entrySet()) {
            names.add(entry.getKey());
            values.add(entry.getValue());
        }
    }

    @Override
    public String getSvg() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(tagName);
        for (Map.Entry<String, String> entry : writtenAttributes().entrySet()) {
            sb.append(' ').append(entry.getKey()).append("=\"").append(SvgStyle.escape(entry.getValue())).append('"');
        }
        sb.append('>');
        for (AnnotationItem child : children) {
            if (!child.isDeleted()) {
                sb.append(child.getSvg());
            }
        }
        sb.append("</").append(tagName).append('>');
        return sb.toString();
    }
}
