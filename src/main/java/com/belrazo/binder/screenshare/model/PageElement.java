package com.belrazo.binder.screenshare.model;

import android.graphics.Rect;

/**
 * One shared monitor of a desktop share: its id and its rectangle in the sharer's screen
 * coordinates.
 */
public class PageElement {
    public int id;
    public Rect rect;

    public PageElement(int id, Rect rect) {
        this.id = id;
        this.rect = rect == null ? new Rect() : new Rect(rect);
    }

    /**
     * A copy, with its own rect.
     */
    public PageElement(PageElement other) {
        this(other.id, other.rect);
    }

    @Override
    public String toString() {
        return "PageElement{id=" + id + ", rect=" + rect + "}";
    }
}
