package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages.VersionInfo;

import java.util.Comparator;

class VersionComparator
    implements Comparator
{
    final BinderCache owner;

    VersionComparator(BinderCache bindercache)
    {
        owner = bindercache;
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareByVersion((VersionInfo)obj, (VersionInfo)obj1);
    }

    // Higher version types sort first
    public int compareByVersion(VersionInfo versioninfo, VersionInfo versioninfo1)
    {
        int i = versioninfo.getVersionType().getNumber();
        int j = versioninfo1.getVersionType().getNumber();
        // Descending by type number, so types 3 and 1 give -1 and 3 comes first.
        return i < j ? 1 : i > j ? -1 : 0;
    }
}
