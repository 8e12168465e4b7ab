/*
 * Holds the full feed list for a chat, while the base adapter shows only the newest part of it as
 * rows. populateInitial shows up to the last 30 feeds, and fillWindow and loadPrevious insert
 * older feeds at the top. addItem and removeItem change both the list and the rows, so the rows
 * stay the tail of the list. An optional shared placeholder feed can be inserted before the first
 * feed whose sequence number passes a start value, and it is shown as a row of type 16.
 */
package com.belrazo.binder.chat;

import android.content.Context;


import java.util.ArrayList;
import java.util.List;

/**
 * The adapter used to display the chat feeds.
 */
public class ChatListAdapter extends ChatListViewAdapter
{
    /**
     * One instance shared by all adapters. toFeedItem and indexOfPlaceholder recognise it by
     * identity.
     */
    public static com.belrazo.binder.board.FeedItem placeholder = new com.belrazo.binder.board.FeedItem(null);

    private List<com.belrazo.binder.board.FeedItem> items = new ArrayList<com.belrazo.binder.board.FeedItem>();

    public ChatListAdapter(Context context)
    {
        super(context);
    }

    public void setItems(List<com.belrazo.binder.board.FeedItem> items, long placeholderStartDate)
    {
        if (items == null) {
            return;
        }

        this.clearItems();
        // The caller's list is kept, not copied. Inserting the placeholder, addItem, removeItem
        // and the next setItems all change that list.
        this.items = items;

        if (placeholderStartDate > 0) {
            this.insertPlaceholder(placeholderStartDate);
        }

        this.populateInitial();
    }

    public void clearItems()
    {
        if (items != null) {
            items.clear();
        }
        super.clear();
        super.updateDateSeparators();
    }

    public boolean containsItem(com.belrazo.binder.board.FeedItem item)
    {
        return items != null ? items.contains(item) : false;
    }

    public int indexOfItem(com.belrazo.binder.board.FeedItem item)
    {
        return items != null ? items.indexOf(item) : -1;
    }

    /**
     * get item position by input item, if element not displayed on UI, return -1
     */
    public int positionOf(com.belrazo.binder.board.FeedItem item) {
        for (int i = 0; i < getCount(); i++) {
            // Matches the wrapped feed by identity, so an equal but distinct feed is not found.
            if (getItem(i).getFeed() == item) {
                return i;
            }
        }
        return -1;
    }

    public void removeItem(com.belrazo.binder.board.FeedItem target_item)
    {
        if (items != null) {
            items.remove(target_item);
        }

        int count = super.getCount();
        // The list drops the first equal feed, while only the first row wrapping that same
        // instance is removed.
        for (int visiblePosition = 0; visiblePosition < count; visiblePosition++) {
            FeedItem item = super.getItem(visiblePosition);
            if (item != null && target_item == item.getFeed()) {
                super.removeItem(item);
                super.updateDateSeparators();
                break;
            }
        }
    }

    public void fillWindow()
    {
        int visibleCount = super.getCount();
        int itemCount = items.size();
        // With 100 feeds and 30 rows, feeds 40 to 69 are inserted on top. With 50 feeds and 30
        // rows, feeds 0 to 19 are inserted.
        if (itemCount < visibleCount + 30) {
            for (int i = 0; i < itemCount - visibleCount; i++) {
                super.insert(toFeedItem(items.get(i)), i);
            }
        } else {
            for (int i = 0; i < 30; i++) {
                super.insert(toFeedItem(items.get(itemCount - visibleCount - 30 + i)), i);
            }
        }
        super.updateDateSeparators();
    }

    private FeedItem toFeedItem(com.belrazo.binder.board.FeedItem item)
    {
        if (item == placeholder) {
            return FeedItem.wrapWithType(placeholder, 16);
        } else {
            return FeedItem.wrap(item);
        }
    }

    public boolean hasItemsFrom(int index)
    {
        if (index == -1 || items == null) {
            return false;
        }

        int listCount = items.size();
        // True only when the rows reach back past index. With 100 feeds and index 50, more than 50
        // rows are needed.
        return getCount() > listCount - index;
    }

    public void loadPrevious(int index)
    {
        if (index == -1) {
            return;
        }

        int visibleCount = super.getCount();
        int listCount = items.size();
        // Inserts the feeds from index up to the first one shown; an index at or past the list end
        // counts as the last position. With 100 feeds, 30 rows and index 50, count is 20 and feeds
        // 50 to 69 are inserted. An index already shown gives a negative count, and nothing is
        // inserted.
        int count = listCount - visibleCount - (index >= listCount ? listCount - 1 : index);
        for (int i = 0; i < count; i++) {
            super.insert(toFeedItem(items.get(listCount - visibleCount - count + i)), i);
        }
        super.updateDateSeparators();
    }

    /**
     * Adds at most the 30 most recent items to the adapter
     */
    private void populateInitial()
    {
        int itemCount = items.size();
        if (itemCount > 0 && itemCount < 31) {
            for (com.belrazo.binder.board.FeedItem item : items) {
                super.addItem(toFeedItem(item));
            }
        } else if (itemCount > 30) {
            for (int i = itemCount - 30; i < itemCount; i++) {
                super.addItem(toFeedItem(items.get(i)));
            }
        }

        super.updateDateSeparators();
    }

    @Override
    public void addItem(FeedItem item)
    {
        if (item != null) {
            // The wrapped feed is appended to the full list as well, keeping the rows and the list
            // in step.
            items.add(item.getFeed());
        }

        super.addItem(item);
        super.updateDateSeparators();
    }

    private void insertPlaceholder(long startDate)
    {
        if (startDate == 0)
            return;

        // Null feeds are skipped. If no sequence number exceeds startDate, the placeholder is not
        // added.
        for (int i = 0; i < items.size(); i++) {
            com.belrazo.binder.board.FeedItem feed = items.get(i);
            if (feed != null) {
                final long createTime = feed.getSequenceNumber();
                if (createTime > startDate) {
                    items.add(i, placeholder);
                    break;
                }
            }
        }

    }

    public int indexOfPlaceholder()
    {
        // Returns -1 when no placeholder was inserted.
        return items.indexOf(placeholder);
    }

    public int itemCount()
    {
        return items.size();
    }
}
