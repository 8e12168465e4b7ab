package com.belrazo.binder.board;

/**
 * Lookup helper for current page node and page group item
 */
public interface PageLookup {
    /**
     * Lookup the page node with name
     * 
     * @param name
     *            the unique name of the page
     * @return the page node
     */
    PageNode findNode(String name);

    /**
     * Lookup the page group item
     * 
     * @param name
     *            the unique name of the page group item
     * @return the page group item
     */
    PageGroupItem findGroupItem(String name);
}
