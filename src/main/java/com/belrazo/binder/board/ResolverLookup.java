/*
 * Lookups by numeric id or by name for handles, records and members, plus a page entry by key.
 * BinderSession declares this interface and leaves its implementation to subclasses.
 */
package com.belrazo.binder.board;

public interface ResolverLookup {
    public long resolveId(PageItem item);

    public Member getSummaryById(long id);

    public Member lookupByName(String name);

    public PageItem getHandleById(long id);

    public Member lookupSummaryByName(String name);

    public PageGroupItem getRecordById(long id);

    public Member getGroupMember(String groupId);

    public com.belrazo.proto.BelrazoMessages.PageEntry getPageEntry(String entryKey);
}
