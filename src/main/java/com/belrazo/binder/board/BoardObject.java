package com.belrazo.binder.board;

/**
 * An entity of a board as the session keeps it in its entity table. It may refer to another
 * object through a reference key, by which the session looks it up again.
 */
public class BoardObject {

    private final String referenceKey;

    public BoardObject(String referenceKey) {
        this.referenceKey = referenceKey;
    }

    /**
     * True when the entity carries a non-empty reference key.
     */
    public boolean hasReference() {
        return referenceKey != null && referenceKey.length() > 0;
    }

    public String getReferenceKey() {
        return referenceKey;
    }
}
