package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.proto.BelrazoMessages;

public class DocumentInfo {
    private BelrazoMessages.BoardMember document = null;
    private BelrazoMessages.TodoReminder reminder = null;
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
        // The reminder must be cleared because the shared getters check it first, so a leftover
        // one would hide the new document.
        this.reminder = null;
    }

    /**
     * Binds a todo reminder; the id, sequence, member id and time getters then read the reminder.
     */
    public void setDocument(BelrazoMessages.TodoReminder doc) {
        this.reminder = doc;
        this.document = null;
    }

    public String getId() {
        if (reminder != null) {
            return reminder.getId();
        }
        return document != null ? document.getId() : null;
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
        if (reminder != null) {
            return reminder.getSequence();
        }
        return document != null ? document.getSequence() : 0;
    }

    public long getMemberId() {
        if (reminder != null) {
            return reminder.getMemberId();
        }
        return document != null ? document.getMemberId() : 0;
    }

    /**
     * The reminder's time (remind_time), 0 when none is set.
     */
    public long getTime() {
        if (reminder != null) {
            return reminder.getRemindTime();
        }
        return document != null ? document.getRemindTime() : 0;
    }
}
