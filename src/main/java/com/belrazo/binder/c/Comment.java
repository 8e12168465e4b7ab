package com.belrazo.binder.c;

import com.belrazo.binder.board.PageElement;
import com.svg.annotation.AnnotationItem;

/**
 * One annotation drawn by the user on a page: the drawn item, the id of the page element it is
 * stored as, and that element once the page has received it. Until then the draw view keeps it
 * as a cached product. Its owner writes changes of the item back to the page.
 */
public class Comment {

    /**
     * Writes a changed comment back to its page element.
     */
    public interface Owner {
        /**
         * svgTag replaces the element's content; null takes it from the comment's item. commit
         * sends the change to the server rather than only showing it.
         */
        void updateComment(Comment comment, String svgTag, boolean commit);
    }

    private final Owner owner;
    private final AnnotationItem annotationItem;
    private final String elementId;
    private PageElement pageElement;

    public Comment(Owner owner, AnnotationItem annotationItem, String elementId) {
        this.owner = owner;
        this.annotationItem = annotationItem;
        this.elementId = elementId;
    }

    public Owner getOwner() {
        return owner;
    }

    public AnnotationItem getAnnotationItem() {
        return annotationItem;
    }

    /**
     * Id of the page element the comment is stored as; it may not have reached the page yet.
     */
    public String getElementId() {
        return elementId;
    }

    public PageElement getPageElement() {
        return pageElement;
    }

    /**
     * Binds the comment, and its drawn item, to the page element that arrived for its id.
     */
    public void setPageElement(PageElement element) {
        this.pageElement = element;
        if (annotationItem != null) {
            annotationItem.setPageElement(element);
        }
    }
}
