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
 * Reads one request. The client hands its request objects (a user, a board, a group, a meeting
 * session, parameters) to the socket in more than one shape, so each is looked for in every place
 * of the request that can carry it: the payload, the cached object, the message context and the
 * body; parameters in params and options.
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
        return raw.hasMessageId() ? raw.getMessageId() : raw.getRequestId();
    }

    UserInfo user() {
        CachedObject p = raw.getPayload();
        CachedObject o = raw.getObject();
        MessageContext c = raw.getContext();
        if (p.hasUser()) return p.getUser();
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
        if (o.hasBoard()) return o.getBoard();
        if (o.hasBoardInfo()) return o.getBoardInfo();
        if (raw.getContext().hasBoardInfo()) return raw.getContext().getBoardInfo();
        if (raw.getBody().hasBoardInfo()) return raw.getBody().getBoardInfo();
        return null;
    }

    GroupInfo group() {
        CachedObject p = raw.getPayload();
        CachedObject o = raw.getObject();
        if (p.hasGroup()) return p.getGroup();
        if (o.hasGroup()) return o.getGroup();
        if (o.hasGroupInfo()) return o.getGroupInfo();
        return null;
    }

    SessionInfo session() {
        return raw.getObject().hasSession() ? raw.getObject().getSession() : null;
    }

    /** The id of the board a request is about: its board's id or board_id, else its session's board. */
    String boardId() {
        BoardInfo b = board();
        if (b != null) {
            if (!b.getId().isEmpty()) return b.getId();
            if (!b.getBoardId().isEmpty()) return b.getBoardId();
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
