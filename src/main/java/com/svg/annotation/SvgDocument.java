/*
 * The page annotation model (com.svg.annotation): the items an annotation layer of a page is made
 * of, read from and written back to the SVG that page elements store. The code names this
 * library under com.svg.annotation, com.annotation.model, com.annotation.svg and com.a.a; no
 * registry serves it, so it is written here from its callers. It lives with the app's sources, not
 * under stubs/, because each item keeps the app's PageElement it was read from.
 */
package com.svg.annotation;

import java.util.ArrayList;
import java.util.List;

/** The items of one SVG text, or of a whole page, in drawing order, and the page size. */
public class SvgDocument {
    private float width;
    private float height;
    private final List<AnnotationItem> elements = new ArrayList<AnnotationItem>();

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public List<AnnotationItem> getElements() {
        return elements;
    }

    public void addElement(AnnotationItem element) {
        elements.add(element);
    }
}
