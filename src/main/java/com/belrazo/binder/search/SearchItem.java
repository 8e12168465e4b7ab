/*
 * Holds one row of search results: public fields give its title, section, type, load state, owning
 * session and parent row, and private display state is set through the constructor. setCount also
 * drives expansion, so a row with results is expanded and one with none is collapsed, and
 * labelWithCount builds the label from a name and the current count. The load-state checks only
 * compare against LoadState values; nothing in this class moves the state forward.
 */
package com.belrazo.binder.search;

import com.belrazo.binder.board.BinderSession;

public class SearchItem {

    /**
     * Each constant stores an explicit int equal to its declaration index, 0 through 8, read back
     * with getValue.
     */
    public static enum ItemType {
        ItemNone(0),
        ItemContact(1),
        ItemBinder(2),
        ItemBinderFeed(3),
        ItemBinderTodo(4),
        ItemBinderPage(5),
        ItemBinderUser(6),
        ItemBinderSearchRoot(7),
        ItemMaxId(8);

        private int value;

        ItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static enum LoadState {
        ItemInitial, ItemReadyToLoad, ItemLoading, ItemLoaded
    }

    public static enum Section {
        SectionContact, SectionBinder
    }

    public String title;
    public Section section;
    public ItemType itemType;
    public LoadState loadState;
    public Object tag;
    public BinderSession owner;
    public int count;
    public SearchItem parent;

    private int position;
    private String label;
    private boolean selected;
    private boolean expanded;
    private int sortOrder;
    private int childCount;
    private boolean enabled;

    public SearchItem(int position, String label, boolean selected, boolean expanded, int sortOrder, int childCount, boolean enabled) {
        this.position = position;
        this.label = label;
        this.selected = selected;
        this.expanded = expanded;
        this.sortOrder = sortOrder;
        this.childCount = childCount;
        this.enabled = enabled;
    }

    public void setCount(int count) {
        this.count = count;
        // Any positive count expands the row and zero or a negative count collapses it, replacing
        // whatever an earlier setExpanded call set.
        setExpanded(count > 0);
    }

    public boolean isLoading() {
        return loadState == LoadState.ItemLoading;
    }

    public boolean isReadyToLoad() {
        return loadState == LoadState.ItemReadyToLoad;
    }

    public boolean isLoaded() {
        return loadState == LoadState.ItemLoaded;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void labelWithCount(String name) {
        // For name "Notes" and count 3 the label becomes "Notes(3)", with no space; it reads the
        // count field as it stands, so call it after setCount.
        setLabel(String.format("%1$s(%2$d)", name, count));
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
