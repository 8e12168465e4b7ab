/*
 * Holds one drawn element of a board page, along with the board id and page number it sits on. It
 * answers questions about the element: its server id (-1 without one), its client uuid, its type
 * and its text. loadResource asks the injected loader for a named resource and turns it into
 * either a local path or a link. It returns null until both setElement and setLoader have been
 * called.
 */
package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages;

public class PageElement {
    private BelrazoMessages.BoardPageElement element;
    private Object tag = null;
    private String boardId = null;
    private long pageNumber = 0;

    private MeetProvider loader = null;

    public void setLoader(MeetProvider loader) {
        this.loader = loader;
    }

    public void setElement(BelrazoMessages.BoardPageElement element, String boardId, long pageNumber) {
        this.element = element;
        this.boardId = boardId;
        this.pageNumber = pageNumber;
    }

    public long getElementId() {
        return element == null ? -1 : element.getId();
    }

    /**
     * The uuid the client gave the element; an element it has just drawn is known by this id
     * until the server answers. Null without an element.
     */
    public String getId() {
        return element == null || !element.hasClientUuid() ? null : element.getClientUuid();
    }

    public String getElementName() {
        return element == null ? null : element.getClientUuid();
    }

    public BinderTypes.ElementType getElementType() {
        // The count check skips the loop for elements without attributes. The loop returns on the
        // first attribute named "TYPE", so any later ones are ignored.
        if (element != null && element.getAttributeCount() != 0) {
            for (BelrazoMessages.Attribute attribute : element.getAttributeList()) {
                if (attribute.getName() != null && attribute.getName().equals("TYPE")) {
                    return BinderTypes.ElementType.fromValue(attribute.getValue());
                }
            }
        }
        return BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
    }

    public String getElementText() {
        return element == null ? null : element.getElementText();
    }

    /**
     * The element's SVG markup, which its text holds.
     */
    public String getSvgContent() {
        return getElementText();
    }

    public String loadResource(String name) {
        if (element == null || loader == null)
            return null;

        BelrazoMessages.FileInfo resource = loader.findMeetByName(name);
        if (resource != null) {
            // A resource flagged local with an empty id exists only on this device, so its local
            // path is returned as it is.
            if (resource.getId().isEmpty() && resource.getLocal()) {
                return resource.getLocalPath();
            } else {
                if (resource.hasUrl() && resource.getUrl().length() != 0 && !resource.getId().isEmpty()) {
                    // For example, board "b2", page 5 and resource id "9" give "/board/b2/5/9".
                    // The loader gets this element as the requester.
                    String sourcePath = "/board/" + boardId + "/" + pageNumber + "/"
                            + resource.getId();
                    return loader.buildMeetLink(resource.getUrl(), sourcePath, this);
                }
            }
        }

        return null;
    }
}
