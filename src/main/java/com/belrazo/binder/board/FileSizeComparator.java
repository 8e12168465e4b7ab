package com.belrazo.binder.board;

import java.util.Comparator;

class FileSizeComparator
    implements Comparator
{
    final BinderCache owner;

    FileSizeComparator(BinderCache bindercache)
    {
        owner = bindercache;
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareBySize((FeedItem)obj, (FeedItem)obj1);
    }

    /**
     * Orders feed items ascending by sequence number, so 4 sorts before 7. Equal numbers give 0.
     */
    public int compareBySize(FeedItem feeditem, FeedItem feeditem1)
    {
        int i = 0;
        long l = feeditem.getSequenceNumber();
        long l1 = feeditem1.getSequenceNumber();
        if (l > l1)
        {
            i = 1;
        } else
        if (l < l1)
        {
            return -1;
        }
        return i;
    }
}
