package com.belrazo.binder.board;

import java.util.Comparator;

final class DownloadItemComparator
    implements Comparator
{

    DownloadItemComparator()
    {
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        // Throws ClassCastException if either element is not a PageGroupItem.
        return compareItems((PageGroupItem)obj, (PageGroupItem)obj1);
    }

    // Orders by scale, then by sort order when both items have one
    public int compareItems(PageGroupItem item, PageGroupItem item1)
    {
        int i;
        if (item.getPageGroupScale() > item1.getPageGroupScale())
        {
            i = 1;
        } else
        if (item.getPageGroupScale() < item1.getPageGroupScale())
        {
            i = -1;
        } else
        {
            i = 0;
label0:
            {
                // A sort order of zero or less counts as absent. Two items of equal scale then
                // compare as equal, so orders 5 and 0 give 0.
                if (item.getSortOrder() <= 0L)
                {
                    break label0;
                }
                if (item1.getSortOrder() <= 0L)
                {
                    break label0;
                }
                if (item.getSortOrder() > item1.getSortOrder())
                {
                    return 1;
                }
                if (item.getSortOrder() < item1.getSortOrder())
                {
                    return -1;
                }
            }
        }
        return i;
    }
}
