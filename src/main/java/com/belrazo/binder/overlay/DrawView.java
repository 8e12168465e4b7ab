package com.belrazo.binder.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.c.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer the user draws on above an SVG page. While an element is edited here the page hides
 * its own copy of it; strokes drawn but not yet known to the server are kept as cached products
 * until the page receives their elements.
 */
public class DrawView extends View {
    private final List<Comment> cachedProducts = new ArrayList<Comment>();
    private PageElement editingElement;

    public DrawView(Context context) {
        super(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditingElement(PageElement element) {
        this.editingElement = element;
        invalidate();
    }

    /**
     * True for the element being edited, matched by element id.
     */
    public boolean isEditingElement(PageElement element) {
        if (editingElement == null || element == null) {
            return false;
        }
        return editingElement == element || editingElement.getElementId() == element.getElementId();
    }

    public List<Comment> getCachedProducts() {
        return cachedProducts;
    }
}
