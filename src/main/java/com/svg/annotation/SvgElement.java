/*
 * The page annotation model (com.svg.annotation): the items an annotation layer of a page is made
 * of, read from and written back to the SVG that page elements store. The code names this
 * library under com.svg.annotation, com.annotation.model, com.annotation.svg and com.a.a; no
 * registry serves it, so it is written here from its callers. It lives with the app's sources, not
 * under stubs/, because each item keeps the app's PageElement it was read from.
 */
package com.svg.annotation;

import android.graphics.RectF;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageElement;

import java.util.List;

/**
 * What the undo history keeps of an item: the PageElement it belongs to, the undo group and kind
 * of change, and whether an eraser made the change.
 */
public abstract class SvgElement implements Cloneable {
    public enum UndoType {
        kUndoTypeAdded, kUndoTypeRemoved, kUndoTypeUpdate
    }

    /** The page element this item was read from, or null for one not on the page yet. */
    public PageElement pageElement;
    /** Entries of the undo history with the same group id are undone together. */
    public int groupId;
    /** Set when the change recorded was made by the eraser. */
    public boolean erased;

    private UndoType undoType;
    private SvgElement source;

    public UndoType getUndoType() {
        return undoType;
    }

    public void setUndoType(UndoType undoType) {
        this.undoType = undoType;
    }

    /** The item this one was cloned from, or null for an original. */
    public SvgElement getSource() {
        return source;
    }

    /** A copy whose content can change apart from this one; it keeps this one as its source. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SvgElement copy = (SvgElement) super.clone();
        copy.source = this;
        return copy;
    }

    /** Takes over the other item's content (shape, text, style, transform), not its page element. */
    public abstract void copyFrom(SvgElement other);

    /** The item as SVG markup. */
    public abstract String getSvg();

    /** The area the item covers, in page units. */
    public abstract RectF getBounds();

    /** Whether the item is a group of other items. */
    public boolean isComposite() {
        return false;
    }

    /** Adds the item's own SVG attributes, names and values in step. */
    public abstract void collectAttributes(List<String> names, List<String> values);

    /** The kind of page element this item makes: audio or text tag for tags, else undefined. */
    public BinderTypes.ElementType getElementType() {
        return BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
    }
}
