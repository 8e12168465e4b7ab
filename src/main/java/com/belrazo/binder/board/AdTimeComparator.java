package com.belrazo.binder.board;

import java.util.Comparator;

class AdTimeComparator
    implements Comparator
{
    final BinderCache owner;

    AdTimeComparator(BinderCache bindercache)
    {
        owner = bindercache;
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareByTime((CommentResource)obj, (CommentResource)obj1);
    }

    /**
     * Ascending by duration, so 30 sorts before 90. Equal durations give 0.
     */
    public int compareByTime(CommentResource commentresource, CommentResource commentresource1)
    {
        int i = 0;
        long l = commentresource.getDuration();
        long l1 = commentresource1.getDuration();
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
