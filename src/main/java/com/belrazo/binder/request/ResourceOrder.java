package com.belrazo.binder.request;

import java.util.Comparator;

/**
 * When a cached resource (by hash) was created, for evicting the oldest first.
 */
public class ResourceOrder {
    private final long createdAt;
    private final String hash;

    public ResourceOrder(long createdAt, String hash) {
        this.createdAt = createdAt;
        this.hash = hash;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Oldest first.
     */
    public static class ResourceOrderComparator implements Comparator<ResourceOrder> {
        @Override
        public int compare(ResourceOrder lhs, ResourceOrder rhs) {
            return lhs.createdAt < rhs.createdAt ? -1 : (lhs.createdAt == rhs.createdAt ? 0 : 1);
        }
    }
}
