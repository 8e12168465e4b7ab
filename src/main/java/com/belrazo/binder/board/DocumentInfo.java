package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.proto.BelrazoMessages;

/**
 * All getters tolerate a missing document: numeric ones return 0 and the name returns null until
 * setDocument is called.
 */
public class DocumentInfo {
    private BelrazoMessages.BoardMember document = null;
    protected ResolverLookup defaultHandler = null;
    protected ResolverLookup handler = null;
    private BinderManager session = null;

    public DocumentInfo(BinderManager session) {
        this.session = session;
    }

    public void setHandler(ResolverLookup resolver) {
        this.handler = resolver;
    }

    public void setDocument(BelrazoMessages.BoardMember doc) {
        this.document = doc;
    }

    public long getDocumentId() {
        return document != null ? document.getId() : 0;
    }

    public long getDocumentSize() {
        return document != null ? document.getSize() : 0;
    }

    public long getDocumentVersion() {
        return document != null ? document.getVersion() : 0;
    }

    public String getDocumentName() {
        return document != null ? document.getName() : null;
    }

    public long getSequence() {
        return document != null ? document.getSequence() : 0;
    }

    public long getMemberId() {
        return document != null ? document.getMemberId() : 0;
    }

    public long getTime() {
        return document != null ? document.getTime() : 0;
    }
}
