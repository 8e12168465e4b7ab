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
     * In the order the comments were made: by their creation time, then by the server's sequence
     * (comments made within the same millisecond).
     */
    public int compareByTime(CommentResource commentresource, CommentResource commentresource1)
    {
        int i = Long.compare(commentresource.getCreatedTime(), commentresource1.getCreatedTime());
        return i != 0 ? i : Long.compare(commentresource.getSequence(), commentresource1.getSequence());
    }
}
