/*
 * A stand-in for the product's server, which can't be had here. Not the product's code: written
 * from what the app's client sends and reads.
 */
package com.belrazo.standin;

import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardRequest;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.MessageContext;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestItem;
import com.belrazo.proto.BelrazoMessages.RequestParamType;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.SessionInfo;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads one request. The client's senders put the type in request_type, the id in message_id,
 * the user, board, group and meeting session in the payload and the parameters in params (type
 * and name both set, the value in string_value); a request queued offline keeps type,
 * request_id and object as well, which the client copies over when the others are empty. Older
 * shapes are still read where the client builds them: the request's own user and board, the
 * cached object, the message context (buildAndSendMessage) and the body; parameters in options.
 */
final class Req {
    final OfflineRequest raw;

    Req(OfflineRequest raw) {
        this.raw = raw;
    }

    RequestType type() {
        return raw.hasRequestType() ? raw.getRequestType() : raw.getType();
    }

    String id() {
        if (!raw.getMessageId().isEmpty()) return raw.getMessageId();
        return raw.getRequestId().isEmpty() ? null : raw.getRequestId();
    }

    UserInfo user() {
        CachedObject p = raw.getPayload();
        CachedObject o = raw.getObject();
        MessageContext c = raw.getContext();
        if (p.hasUser()) return p.getUser();
        if (raw.hasUser()) return raw.getUser();
        if (o.hasUser()) return o.getUser();
        if (c.hasUserInfo()) return c.getUserInfo();
        if (o.getUsers().getUserCount() > 0) return o.getUsers().getUser(0);
        return null;
    }

    BoardInfo board() {
        CachedObject p = raw.getPayload();
        CachedObject o = raw.getObject();
        if (p.hasBoard()) return p.getBoard();
        if (p.hasBinder()) return p.getBinder();
        if (p.hasBoardInfo()) return p.getBoardInfo();
        if (raw.hasBoard()) return raw.getBoard();
        if (o.hasBoard()) return o.getBoard();
        if (o.hasBoardInfo()) return o.getBoardInfo();
        if (o.hasBinder()) return o.getBinder();
        if (raw.getContext().hasBoardInfo()) return raw.getContext().getBoardInfo();
        if (raw.getBody().hasBoardInfo()) return raw.getBody().getBoardInfo();
        return null;
    }

    GroupInfo group() {
        CachedObject p = raw.getPayload();
        CachedObject o = raw.getObject();
        if (p.hasGroup()) return p.getGroup();
        if (p.hasGroupInfo()) return p.getGroupInfo();
        if (o.hasGroup()) return o.getGroup();
        if (o.hasGroupInfo()) return o.getGroupInfo();
        return null;
    }

    /** The meeting session: in the payload (the senders), else in the queued request's object. */
    SessionInfo session() {
        if (raw.getPayload().hasSession()) return raw.getPayload().getSession();
        return raw.getObject().hasSession() ? raw.getObject().getSession() : null;
    }

    /**
     * The id of the board a request is about: its board's id, board_id or key (the client keys
     * its board queues by the id the server gave), else its session's board.
     */
    String boardId() {
        BoardInfo b = board();
        if (b != null) {
            if (!b.getId().isEmpty()) return b.getId();
            if (!b.getBoardId().isEmpty()) return b.getBoardId();
            if (!b.getKey().isEmpty()) return b.getKey();
        }
        SessionInfo s = session();
        if (s != null && !s.getBoardId().isEmpty()) return s.getBoardId();
        return null;
    }

    List<String> params(RequestParamType t) {
        List<String> out = new ArrayList<>();
        for (RequestItem i : raw.getParamsList()) {
            if ((i.hasType() && i.getType() == t) || (i.hasName() && i.getName() == t)) out.add(i.getStringValue());
        }
        for (BoardRequest r : raw.getOptionsList()) {
            if (r.getType() == t) out.add(r.getValue());
        }
        return out.isEmpty() ? Collections.<String>emptyList() : out;
    }

    String param(RequestParamType t) {
        List<String> v = params(t);
        return v.isEmpty() ? null : v.get(0);
    }

    boolean flag(RequestParamType t) {
        String v = param(t);
        return v != null && !"false".equalsIgnoreCase(v) && !"0".equals(v);
    }
}
