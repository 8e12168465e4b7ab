/*
 * A stand-in for the product's server, which can't be had here. Not the product's code: written
 * from what the app's client sends and reads.
 */
package com.belrazo.standin;

import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.BoardMention;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardPageElement;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.BoardUser;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.Collaborator;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.Contact;
import com.belrazo.proto.BelrazoMessages.DesktopShare;
import com.belrazo.proto.BelrazoMessages.DsState;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupAccessType;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupMember;
import com.belrazo.proto.BelrazoMessages.GroupUserStatus;
import com.belrazo.proto.BelrazoMessages.HandleRef;
import com.belrazo.proto.BelrazoMessages.MeetInfo;
import com.belrazo.proto.BelrazoMessages.PageRef;
import com.belrazo.proto.BelrazoMessages.PageShare;
import com.belrazo.proto.BelrazoMessages.PageType;
import com.belrazo.proto.BelrazoMessages.RecordingState;
import com.belrazo.proto.BelrazoMessages.RecordingStatusCode;
import com.belrazo.proto.BelrazoMessages.RequestParamType;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.Roster;
import com.belrazo.proto.BelrazoMessages.SessionEntry;
import com.belrazo.proto.BelrazoMessages.SessionInfo;
import com.belrazo.proto.BelrazoMessages.SessionStatus;
import com.belrazo.proto.BelrazoMessages.TodoReminder;
import com.belrazo.proto.BelrazoMessages.Token;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserBoardCategory;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserSelection;
import com.belrazo.proto.BelrazoMessages.VideoState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers one request: a reply matched to the request by its message id (the reply's sequence),
 * with the status the client reads (status and code), the objects it reads (data, object and
 * body carry the same cached object), and the pushes the change causes.
 */
final class Handler {
    private static final Logger log = LoggerFactory.getLogger(Handler.class);
    private final Hub hub;
    /** The current request's options (requests are handled one at a time, under the hub's lock). */
    private boolean quiet;
    private boolean emailOff;
    private String inviteMessage;

    Handler(Hub hub) {
        this.hub = hub;
    }

    static Response.Builder reply(Req req, ResponseCode code, String message) {
        Response.Builder r = Response.newBuilder().setRequestType(req.type()).setStatus(code).setCode(code).setServer("stand-in");
        if (req.id() != null) r.setSequence(req.id());
        if (message != null) r.setMessage(message);
        return r;
    }

    static Response.Builder ok(Req req, CachedObject data) {
        Response.Builder r = reply(req, ResponseCode.RESPONSE_SUCCESS, null);
        if (data != null) r.setData(data).setObject(data).setBody(data);
        return r;
    }

    static Response.Builder fail(Req req, ResponseCode code, String why) {
        return reply(req, code, why);
    }

    private CachedObject boardData(Hub.Board b) {
        BoardInfo v = hub.boardView(b);
        CachedObject.Builder d = CachedObject.newBuilder().setBoard(v).setBoardInfo(v);
        if (b.meet != null) d.setSession(b.meet.build());
        return d.build();
    }

    private CachedObject userData(Hub.Account a, String token) {
        return CachedObject.newBuilder().setUser(hub.userView(a, token)).build();
    }

    /** Answers a request from a peer; sign-up and log-in sign the peer in. */
    Response handle(Hub.Peer peer, Req req) {
        RequestType t = req.type();
        log.info("request {} id={} user={}", t, req.id(), peer.userId());
        synchronized (hub) {
            quiet = req.flag(RequestParamType.BOARD_REQUEST_SUPPRESS_FEED);
            emailOff = req.flag(RequestParamType.BOARD_REQUEST_EMAIL_OFF);
            inviteMessage = req.param(RequestParamType.BOARD_REQUEST_INVITE_MESSAGE);
            try {
                switch (t) {
                    case USER_REQUEST_REGISTER:
                        return register(peer, req).build();
                    case USER_REQUEST_LOGIN:
                        return login(peer, req).build();
                    case CLIENT_REQUEST_CONNECT:
                        return ok(req, null).build();
                    default:
                        break;
                }
                Hub.Account me = hub.account(peer.userId());
                if (me == null) {
                    return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "not signed in").build();
                }
                return handleSignedIn(peer, me, req).build();
            } catch (RuntimeException e) {
                log.error("request " + t + " failed", e);
                return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, e.toString()).build();
            }
        }
    }

    private Response.Builder register(Hub.Peer peer, Req req) {
        UserInfo u = req.user();
        if (u == null || u.getEmail().isEmpty() || u.getPassword().isEmpty()) {
            return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "email and password are required");
        }
        if (hub.accountByEmail(u.getEmail()) != null) {
            return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "this email is already registered");
        }
        Hub.Account a = hub.signUp(u);
        return signIn(peer, req, a);
    }

    private Response.Builder login(Hub.Peer peer, Req req) {
        UserInfo u = req.user();
        Hub.Account a = u == null ? null : hub.checkPassword(u.getEmail(), u.getPassword());
        if (a == null) {
            return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "wrong email or password");
        }
        return signIn(peer, req, a);
    }

    private Response.Builder signIn(Hub.Peer peer, Req req, Hub.Account a) {
        String token = hub.issueToken(a);
        peer.signedIn(a.id, token);
        UserInfo view = hub.userView(a, token);
        Response.Builder r = ok(req, CachedObject.newBuilder().setUser(view).build());
        r.setUserPayload(Hub.payloadOf(view)).setToken(token);
        log.info("signed in: {} ({})", a.email, a.id);
        return r;
    }

    private Response.Builder handleSignedIn(Hub.Peer peer, Hub.Account me, Req req) {
        RequestType t = req.type();
        switch (t) {
            case USER_REQUEST_LOGOUT:
                hub.dropToken(peer.token());
                peer.signedIn(null, null);
                return ok(req, null);
            case USER_REQUEST_ENTER_FOREGROUND:
            case USER_REQUEST_READ_CAP:
                return ok(req, userData(me, peer.token()));
            case USER_REQUEST_RESEND_VERIFICATION_EMAIL:
                if (me.emailVerified) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "email already verified");
                hub.sendVerification(me);
                return ok(req, null);
            case USER_REQUEST_UPDATE_NAME:
            case USER_REQUEST_UPDATE_PHONE:
            case USER_REQUEST_UPDATE_EMAIL:
            case USER_REQUEST_UPDATE_PICTURES:
            case USER_REQUEST_UPLOAD_PROFILE_PICTURES:
                return updateProfile(peer, me, req);
            case USER_REQUEST_CATEGORY_CREATE:
            case USER_REQUEST_CATEGORY_RENAME:
            case USER_REQUEST_CATEGORY_DELETE:
            case USER_REQUEST_CATEGORY_ASSIGN:
                return category(peer, me, req);
            case USER_REQUEST_UPDATE_USER_BOARD:
            case USER_REQUEST_UPDATE_USER_BOARD_ENTER:
            case USER_REQUEST_REMOVE_FAVORITE:
            case BOARD_REQUEST_CREATE_FAVORITE:
                return userBoards(peer, me, req);
            case USER_REQUEST_REMOVE_MENTIONME:
                me.info.clearMentions();
                me.revision++;
                hub.pushUser(me.id);
                return ok(req, userData(me, peer.token()));
            case USER_REQUEST_CONTACT_INVITE:
            case USER_REQUEST_DELETE_CONTACT:
            case USER_REQUEST_EMAIL_LOOKUP:
                return contacts(peer, me, req);
            case BOARD_REQUEST_CREATE: {
                Hub.Board b = hub.createBoard(me, req.board());
                feed(b, me, FeedType.FEED_BOARD_CREATE);
                peer.follow(b.id, true);
                log.info("binder created: {} '{}' by {}", b.id, b.info.getName(), me.email);
                hub.pushUser(me.id);
                return ok(req, boardData(b));
            }
            case GROUP_REQUEST_CREATE_TEAM:
            case GROUP_REQUEST_UPDATE_TEAM:
            case GROUP_REQUEST_DELETE_TEAM:
            case GROUP_REQUEST_ADD_TEAM_MEMBER:
            case GROUP_REQUEST_REMOVE_TEAM_MEMBER:
            case GROUP_REQUEST_LEAVE_TEAM:
            case GROUP_REQUEST_REASSIGN_TEAM_OWNER:
            case GROUP_REQUEST_JOIN:
            case GROUP_REQUEST_SUBSCRIBE:
            case GROUP_REQUEST_UNSUBSCRIBE:
                return team(peer, me, req);
            case SESSION_REQUEST_SCHEDULE:
            case SESSION_REQUEST_START:
            case SESSION_REQUEST_JOIN:
            case SESSION_REQUEST_LEAVE:
            case SESSION_REQUEST_END:
            case SESSION_REQUEST_KEEP_ALIVE:
            case SESSION_REQUEST_INVITE:
            case SESSION_REQUEST_SET_PRESENTER:
            case SESSION_REQUEST_UPDATE:
            case SESSION_REQUEST_READ:
                return meet(peer, me, req);
            case BOARD_REQUEST_SEARCH_BOARD:
                return search(me, req);
            case AGENT_REQUEST_LIST_FOLDER:
            case AGENT_REQUEST_UPLOAD_RESOURCE:
                return Desktop.answer(hub, me, req);
            default:
                break;
        }
        if (t == RequestType.BOARD_REQUEST_SUBSCRIBE && req.board() == null && req.session() != null) {
            // a subscription to a meeting alone: the session, found by its key or board
            return meet(peer, me, req);
        }
        Hub.Board b = hub.board(req.boardId());
        // a duplicate names its source among the user's binders and carries the copy's name in its board
        if (b == null && t == RequestType.BOARD_REQUEST_DUPLICATE && req.user() != null) {
            for (UserBoard ub : boardsOf(req.user())) if (b == null) b = hub.board(ub.getBoard().getId());
        }
        if (b == null && req.session() != null && !req.session().getSessionKey().isEmpty()) {
            b = hub.boardOfSession(req.session().getSessionKey());
        }
        if (b == null) {
            return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such binder");
        }
        if (t == RequestType.BOARD_REQUEST_JOIN && hub.invited(b, me.id)) {
            hub.addMember(b, me, accessOfInvite(b, me.id), BoardUserStatus.BOARD_MEMBER);
            hub.touch(b);
            peer.follow(b.id, true);
            hub.pushBoard(b, t);
            hub.pushMembers(b);
            return ok(req, boardData(b));
        }
        BoardAccessType access = hub.access(b, me.id);
        // an invitee may decline: leave what they were only invited to
        if (access == null && !(t == RequestType.BOARD_REQUEST_LEAVE && hub.invited(b, me.id))) {
            return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such binder");
        }
        boolean canWrite = access != BoardAccessType.BOARD_READ;
        switch (t) {
            case BOARD_REQUEST_SUBSCRIBE:
            case BOARD_REQUEST_READ:
                if (t == RequestType.BOARD_REQUEST_SUBSCRIBE) peer.follow(b.id, true);
                return ok(req, boardData(b));
            case BOARD_REQUEST_UNSUBSCRIBE:
                peer.follow(b.id, false);
                return ok(req, null);
            case BOARD_REQUEST_LEAVE:
                hub.removeMember(b, me.id);
                peer.follow(b.id, false);
                if (b.info.getUsersCount() == 0) hub.deleteBoard(b);
                else hub.touch(b);
                hub.pushUser(me.id);
                hub.pushBoard(b, t);
                return ok(req, null);
            case BOARD_REQUEST_DELETE:
                if (access != BoardAccessType.BOARD_OWNER) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "only the owner deletes a binder");
                List<String> users = new ArrayList<>();
                for (Collaborator c : b.info.getUsersList()) users.add(c.getUser().getId());
                hub.deleteBoard(b);
                b.info.setIsDeleted(true);
                hub.pushBoard(b, t);
                for (String u : users) hub.pushUser(u);
                return ok(req, null);
            default:
                break;
        }
        if (!canWrite) {
            return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "read-only access");
        }
        Response.Builder r = boardChange(peer, me, b, access, req);
        if (r.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
            if (!req.params(RequestParamType.BOARD_REQUEST_UPDATE_COVER).isEmpty() && req.param(RequestParamType.BOARD_REQUEST_UPDATE_COVER).isEmpty()) {
                // the cover follows the binder's first page
                b.info.setThumbnailSequence(b.info.getPagesCount() > 0 ? b.info.getPages(0).getSequence() : 0);
            }
            hub.touch(b);
            hub.pushBoard(b, t);
            hub.pushMembers(b);
            if (!r.hasData()) {
                CachedObject d = boardData(b);
                r.setData(d).setObject(d).setBody(d);
            }
        }
        return r;
    }

    private BoardAccessType accessOfInvite(Hub.Board b, String userId) {
        for (Collaborator c : b.info.getUsersList()) if (c.getUser().getId().equals(userId)) return c.getType();
        return BoardAccessType.BOARD_READ_WRITE;
    }

    // ---------------------------------------------------------------- profile, categories, user boards, contacts

    private Response.Builder updateProfile(Hub.Peer peer, Hub.Account me, Req req) {
        UserInfo u = req.user();
        if (u == null) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "no user given");
        switch (req.type()) {
            case USER_REQUEST_UPDATE_NAME:
                if (u.hasFirstName()) me.info.setFirstName(u.getFirstName());
                if (u.hasLastName()) me.info.setLastName(u.getLastName());
                String name = u.hasName() ? u.getName() : (me.info.getFirstName() + " " + me.info.getLastName()).trim();
                me.info.setName(name).setDisplayName(name.isEmpty() ? me.email : name);
                if (u.hasTitle()) me.info.setTitle(u.getTitle());
                break;
            case USER_REQUEST_UPDATE_PHONE:
                me.info.setPhone(u.hasPhone() ? u.getPhone() : u.getPhoneNumber()).setPhoneNumber(me.info.getPhone());
                break;
            case USER_REQUEST_UPDATE_EMAIL: {
                String email = Hub.norm(u.getEmail());
                if (email.isEmpty()) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "no email given");
                if (u.hasPassword() && hub.checkPassword(me.email, u.getPassword()) == null) {
                    return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "wrong password");
                }
                Hub.Account other = hub.accountByEmail(email);
                if (other != null && other != me) return fail(req, ResponseCode.RESPONSE_ERROR_CONFLICT, "this email is already registered");
                hub.changeEmail(me, email);
                break;
            }
            default: {
                // picture 0 clears the user's pictures (the avatar screen's Delete photo)
                if (u.getPicture() == 0) {
                    me.info.clearPicture().clearPicture2X().clearPicture4X();
                    break;
                }
                Hub.Resource pic = hub.resource(Long.toString(u.getPicture()));
                if (pic == null) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "upload the picture first");
                me.info.setPicture(u.getPicture()).setPicture2X(u.hasPicture2X() ? u.getPicture2X() : u.getPicture())
                        .setPicture4X(u.hasPicture4X() ? u.getPicture4X() : u.getPicture());
                break;
            }
        }
        me.revision++;
        hub.pushUser(me.id);
        return ok(req, userData(me, peer.token()));
    }

    private Response.Builder category(Hub.Peer peer, Hub.Account me, Req req) {
        UserInfo u = req.user();
        if (u == null) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "no user given");
        // a create is answered with the categories it made, which the app then picks
        UserInfo.Builder made = UserInfo.newBuilder();
        switch (req.type()) {
            case USER_REQUEST_CATEGORY_CREATE:
                for (UserBoardCategory c : u.getUserBoardCategoryList()) {
                    long id = 2;
                    for (UserBoardCategory.Builder e : me.categories) id = Math.max(id, e.getCategoryId() + 1);
                    // the app tells categories apart by sequence and keys a category's shelf page and its
                    // rename/delete guard by its count, 0 being its own undefined category
                    me.categories.add(UserBoardCategory.newBuilder().setCategoryId(id).setSequence(id).setCount(id).setName(c.getName()));
                    made.addUserBoardCategory(me.categories.get(me.categories.size() - 1).build());
                }
                break;
            case USER_REQUEST_CATEGORY_RENAME:
                for (UserBoardCategory c : u.getUserBoardCategoryList())
                    for (UserBoardCategory.Builder e : me.categories) if (e.getCategoryId() == c.getCategoryId()) e.setName(c.getName()).setRevision(e.getRevision() + 1);
                break;
            case USER_REQUEST_CATEGORY_DELETE:
                for (UserBoardCategory c : u.getUserBoardCategoryList()) {
                    // the user's list keeps the category, marked deleted, so that clients drop it from theirs
                    for (UserBoardCategory.Builder e : me.categories) if (e.getCategoryId() == c.getCategoryId()) e.setDeleted(true).setRevision(e.getRevision() + 1);
                    for (UserBoard.Builder ub : me.boards.values()) if (ub.getCategory() == c.getCategoryId()) ub.clearCategory().setRevision(ub.getRevision() + 1);
                }
                break;
            default:
                for (UserBoard ub : boardsOf(u)) {
                    UserBoard.Builder mine = findUserBoard(me, ub);
                    if (mine != null) mine.setCategory(ub.getCategory()).setRevision(mine.getRevision() + 1);
                }
                break;
        }
        me.revision++;
        hub.pushUser(me.id);
        return ok(req, req.type() == RequestType.USER_REQUEST_CATEGORY_CREATE ? CachedObject.newBuilder().setUser(made).build() : userData(me, peer.token()));
    }

    private static List<UserBoard> boardsOf(UserInfo u) {
        List<UserBoard> l = new ArrayList<>(u.getBoardsList());
        l.addAll(u.getUserBoardList());
        return l;
    }

    private UserBoard.Builder findUserBoard(Hub.Account me, UserBoard ub) {
        String id = ub.getBoard().getId().isEmpty() ? ub.getBoard().getBoardId() : ub.getBoard().getId();
        if (id.isEmpty()) id = ub.getId(); // Mark as read names the user's entry by its id, the binder's
        if (!id.isEmpty()) return me.boards.get(id);
        for (UserBoard.Builder e : me.boards.values()) if (ub.getSequence() != 0 && e.getSequence() == ub.getSequence()) return e;
        return null;
    }

    private Response.Builder userBoards(Hub.Peer peer, Hub.Account me, Req req) {
        List<UserBoard> given = new ArrayList<>();
        if (req.user() != null) given.addAll(boardsOf(req.user()));
        if (given.isEmpty() && req.boardId() != null) given.add(UserBoard.newBuilder().setBoard(BoardInfo.newBuilder().setId(req.boardId())).build());
        int n = 0;
        // a message's favorite goes by its own sequence: it stays in the user's list, marked deleted
        for (int i = 0; req.type() == RequestType.USER_REQUEST_REMOVE_FAVORITE && req.user() != null && i < me.info.getFavoritesCount(); i++) {
            for (com.belrazo.proto.BelrazoMessages.BoardMeta f : req.user().getFavoritesList()) {
                if (f.getSequence() != me.info.getFavorites(i).getSequence()) continue;
                me.info.setFavorites(i, me.info.getFavorites(i).toBuilder().setDeleted(true));
                n++;
            }
        }
        for (UserBoard ub : given) {
            UserBoard.Builder mine = findUserBoard(me, ub);
            if (mine == null) continue;
            n++;
            switch (req.type()) {
                case USER_REQUEST_REMOVE_FAVORITE:
                    mine.setIsFavorite(false);
                    break;
                case BOARD_REQUEST_CREATE_FAVORITE:
                    // a favorite is a message's: the user's favorites carry the message's feed
                    for (com.belrazo.proto.BelrazoMessages.ObjectFeed f : req.board().getFeedsList()) {
                        me.info.addFavorites(com.belrazo.proto.BelrazoMessages.BoardMeta.newBuilder().setSequence(++me.seq)
                                .setBoard(feedOf(hub.board(mine.getBoard().getId()), f.getSequence())));
                    }
                    break;
                case USER_REQUEST_UPDATE_USER_BOARD_ENTER:
                    mine.setAccessTime(System.currentTimeMillis()).setAccessedTime(System.currentTimeMillis()).setPendingCount(0);
                    break;
                default:
                    if (ub.hasIsFavorite()) mine.setIsFavorite(ub.getIsFavorite());
                    if (ub.hasIsNotificationOff()) mine.setIsNotificationOff(ub.getIsNotificationOff());
                    if (ub.hasCategory()) mine.setCategory(ub.getCategory());
                    if (ub.hasOrder()) mine.setOrder(ub.getOrder());
                    if (ub.hasFlagged()) mine.setFlagged(ub.getFlagged());
                    if (ub.getBoard().hasArchived()) me.archived.put(mine.getBoard().getId(), ub.getBoard().getArchived());
                    if (ub.hasIsHidden()) mine.setIsHidden(ub.getIsHidden());
                    // Mark as read: the access time given (the server's time) leaves nothing unread
                    if (ub.hasAccessTime()) mine.setAccessTime(System.currentTimeMillis()).setPendingCount(0);
                    break;
            }
            mine.setRevision(mine.getRevision() + 1);
        }
        if (n == 0) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such binder in the user's list");
        me.revision++;
        hub.pushUser(me.id);
        return ok(req, userData(me, peer.token()));
    }

    private List<String> emailsOf(Req req, RequestParamType param) {
        Set<String> out = new LinkedHashSet<>();
        for (String e : req.params(param)) for (String p : e.split("[,;\\s]+")) if (!p.isEmpty()) out.add(Hub.norm(p));
        return new ArrayList<>(out);
    }

    /** The account of the team's member that a request names by its user or, as the app does, by its sequence. */
    private Hub.Account memberOf(GroupInfo.Builder g, GroupMember named) {
        Hub.Account a = accountOf(named.getUser());
        for (GroupMember m : g.getMembersList()) if (a == null && named.getSequence() == m.getSequence() && !m.getIsDeleted()) a = hub.account(m.getUser().getId());
        return a;
    }

    private Hub.Account accountOf(UserInfo u) {
        if (u == null) return null;
        Hub.Account a = hub.account(u.getId());
        if (a == null && !u.getUserId().isEmpty()) a = hub.account(u.getUserId());
        if (a == null && !u.getEmail().isEmpty()) a = hub.accountByEmail(u.getEmail());
        return a;
    }

    private Response.Builder contacts(Hub.Peer peer, Hub.Account me, Req req) {
        List<Hub.Account> whom = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        UserInfo u = req.user();
        if (u != null) {
            List<UserInfo> given = new ArrayList<>();
            for (Contact c : u.getContactsList()) given.add(c.getUser());
            if (given.isEmpty()) given.add(u);
            for (UserInfo g : given) {
                Hub.Account a = accountOf(g);
                if (a != null) whom.add(a);
                else if (!g.getEmail().isEmpty()) unknown.add(Hub.norm(g.getEmail()));
            }
        }
        switch (req.type()) {
            case USER_REQUEST_EMAIL_LOOKUP:
                if (whom.isEmpty()) {
                    // the client reads the looked-up email back from the answer, found or not
                    CachedObject asked = CachedObject.newBuilder().setUser(UserInfo.newBuilder().setEmail(unknown.isEmpty() ? "" : unknown.get(0))).build();
                    return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no user with this email").setData(asked).setObject(asked).setBody(asked);
                }
                return ok(req, CachedObject.newBuilder().setUser(hub.summary(whom.get(0))).build());
            case USER_REQUEST_DELETE_CONTACT:
                // named by the user or by the contact's sequence (all the client sends); the entry stays, marked deleted, so that the client drops it
                for (Hub.Account a : whom) if (me.contacts.containsKey(a.id)) me.contacts.get(a.id).setIsDeleted(true);
                for (Contact c : u == null ? new ArrayList<Contact>() : u.getContactsList()) {
                    for (Contact.Builder x : me.contacts.values()) if (c.getSequence() != 0 && c.getSequence() == x.getSequence()) x.setIsDeleted(true);
                }
                break;
            default:
                for (Hub.Account a : whom) {
                    if (a == me) continue;
                    hub.addContact(me, a);
                    hub.addContact(a, me);
                    hub.pushUser(a.id);
                }
                for (String e : unknown) log.info("EMAIL to {}: {} invites you to join; sign up at {}", e, me.email, hub.base);
                if (whom.isEmpty() && unknown.isEmpty()) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "no one to invite");
                break;
        }
        me.revision++;
        hub.pushUser(me.id);
        return ok(req, userData(me, peer.token()));
    }

    // ---------------------------------------------------------------- teams

    private Response.Builder team(Hub.Peer peer, Hub.Account me, Req req) {
        GroupInfo g = req.group();
        RequestType t = req.type();
        if (t == RequestType.GROUP_REQUEST_CREATE_TEAM) {
            if (g == null || g.getName().isEmpty()) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "a team needs a name");
            GroupInfo.Builder ng = hub.createGroup(me, g);
            for (GroupMember m : g.getMembersList()) {
                Hub.Account a = accountOf(m.getUser());
                if (a != null && a != me) {
                    hub.addGroupMember(ng, a, GroupAccessType.GROUP_NO_ACCESS, GroupUserStatus.GROUP_INVITED);
                    hub.pushUser(a.id);
                }
            }
            peer.follow(ng.getId(), true);
            hub.pushUser(me.id);
            return ok(req, CachedObject.newBuilder().setGroup(ng.build()).setGroupInfo(ng.build()).build());
        }
        String gid = g == null ? null : (g.getId().isEmpty() ? g.getGroupId() : g.getId());
        GroupInfo.Builder cur = hub.group(gid);
        if (cur == null) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such team");
        GroupMember mine = null;
        for (GroupMember m : cur.getMembersList()) if (m.getUser().getId().equals(me.id) && !m.getIsDeleted()) mine = m;
        if (mine == null) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such team");
        boolean owner = mine.getType() == GroupAccessType.GROUP_OWNER_ACCESS;
        Set<String> touched = new LinkedHashSet<>();
        for (GroupMember m : cur.getMembersList()) touched.add(m.getUser().getId());
        switch (t) {
            case GROUP_REQUEST_SUBSCRIBE:
                peer.follow(cur.getId(), true);
                return ok(req, CachedObject.newBuilder().setGroup(cur.build()).setGroupInfo(cur.build()).build());
            case GROUP_REQUEST_UNSUBSCRIBE:
                peer.follow(cur.getId(), false);
                return ok(req, null);
            case GROUP_REQUEST_JOIN:
                if (mine.getStatus() != GroupUserStatus.GROUP_INVITED) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "not invited");
                hub.addGroupMember(cur, me, GroupAccessType.GROUP_NO_ACCESS, GroupUserStatus.GROUP_MEMBER);
                break;
            case GROUP_REQUEST_LEAVE_TEAM:
                if (owner) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "the owner hands the team on before leaving");
                hub.removeGroupMember(cur, me.id);
                break;
            default:
                if (!owner) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "only the team's owner does this");
                switch (t) {
                    case GROUP_REQUEST_UPDATE_TEAM:
                        if (g.hasName()) cur.setName(g.getName()).setGroupName(g.getName());
                        if (g.hasSettings()) cur.setSettings(g.getSettings());
                        break;
                    case GROUP_REQUEST_DELETE_TEAM:
                        hub.deleteGroup(cur);
                        cur.setIsDeleted(true);
                        break;
                    case GROUP_REQUEST_ADD_TEAM_MEMBER:
                        for (GroupMember m : g.getMembersList()) {
                            Hub.Account a = accountOf(m.getUser());
                            if (a == null) {
                                log.info("EMAIL to {}: {} invites you to a team; sign up at {}", m.getUser().getEmail(), me.email, hub.base);
                            } else if (a != me) {
                                hub.addGroupMember(cur, a, GroupAccessType.GROUP_NO_ACCESS, GroupUserStatus.GROUP_INVITED);
                                touched.add(a.id);
                            }
                        }
                        break;
                    case GROUP_REQUEST_REMOVE_TEAM_MEMBER:
                        for (GroupMember m : g.getMembersList()) {
                            Hub.Account a = memberOf(cur, m);
                            if (a != null && a != me) hub.removeGroupMember(cur, a.id);
                        }
                        break;
                    default: {
                        Hub.Account next = null;
                        for (GroupMember m : g.getMembersList()) if (memberOf(cur, m) != null && memberOf(cur, m) != me) next = memberOf(cur, m);
                        if (next == null) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "name the new owner");
                        hub.addGroupMember(cur, next, GroupAccessType.GROUP_OWNER_ACCESS, GroupUserStatus.GROUP_MEMBER);
                        hub.addGroupMember(cur, me, GroupAccessType.GROUP_NO_ACCESS, GroupUserStatus.GROUP_MEMBER);
                        break;
                    }
                }
                break;
        }
        // clients take a team's changes by its revision and updated time, and their lists of teams by their users' revisions
        cur.setLastModified(System.currentTimeMillis()).setRevision(cur.getRevision() + 1).setUpdatedTime(Math.max(cur.getLastModified(), cur.getUpdatedTime() + 1));
        hub.pushGroup(cur, t);
        for (String id : touched) {
            hub.account(id).revision++;
            hub.pushUser(id);
        }
        return ok(req, CachedObject.newBuilder().setGroup(cur.build()).setGroupInfo(cur.build()).build());
    }

    // ---------------------------------------------------------------- meetings

    private Response.Builder meet(Hub.Peer peer, Hub.Account me, Req req) {
        RequestType t = req.type();
        SessionInfo s = req.session();
        BoardInfo bi = req.board();
        Hub.Board b = null;
        if (s != null && !s.getSessionKey().isEmpty()) b = hub.boardOfSession(s.getSessionKey());
        if (b == null && bi != null && bi.getMeet().hasSessionKey()) b = hub.boardOfSession(bi.getMeet().getSessionKey());
        if (b == null) b = hub.board(req.boardId());
        long now = System.currentTimeMillis();
        if (t == RequestType.SESSION_REQUEST_SCHEDULE || (t == RequestType.SESSION_REQUEST_START && b == null)) {
            BoardInfo.Builder nb = BoardInfo.newBuilder().setIsSessionBoard(true);
            if (bi != null) nb.mergeFrom(bi).clearId().clearBoardId();
            if (s != null && s.hasTopic() && !nb.hasName()) nb.setName(s.getTopic());
            b = hub.createBoard(me, nb.build());
            b.meet = SessionInfo.newBuilder().setBoardId(b.id).setSessionKey(hub.newId("9").substring(1)).setSessionId(hub.newId("S"))
                    .setTopic(b.info.getName()).setSessionStatus(SessionStatus.SESSION_ENDED).setStatus(SessionStatus.SESSION_ENDED)
                    .setState(SessionStatus.SESSION_ENDED);
            MeetInfo.Builder mi = b.info.getMeet().toBuilder().setSessionKey(b.meet.getSessionKey());
            if (mi.hasSchedule()) {
                b.meet.setScheduledStartTime(mi.getSchedule().getStartTime()).setScheduledEndTime(mi.getSchedule().getEndTime());
                // the agenda: the client reads it as the session's first page url
                if (mi.getSchedule().hasDescription()) b.meet.setFirstPageUrl(mi.getSchedule().getDescription());
            }
            if (s != null) {
                if (s.hasScheduledStartTime()) b.meet.setScheduledStartTime(s.getScheduledStartTime());
                if (s.hasScheduledEndTime()) b.meet.setScheduledEndTime(s.getScheduledEndTime());
            }
            // until it starts, a meeting's times are the scheduled ones
            if (b.meet.hasScheduledStartTime()) b.meet.setStartTime(b.meet.getScheduledStartTime()).setEndTime(b.meet.getScheduledEndTime());
            b.info.setMeet(mi);
            hub.bindSession(b);
            for (String e : attendees(req, mi)) invite(b, me, e, BoardAccessType.BOARD_READ_WRITE, false);
            b.info.addSessions(SessionEntry.newBuilder().setSession(b.meet.build()).setSequence(++b.seq));
            peer.follow(b.id, true);
            hub.pushMembers(b);
            if (t == RequestType.SESSION_REQUEST_SCHEDULE) {
                return ok(req, boardData(b));
            }
        }
        if (b == null || b.meet == null) {
            if (t == RequestType.BOARD_REQUEST_SUBSCRIBE) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such meeting");
            if (b == null) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such meeting");
            if (t == RequestType.SESSION_REQUEST_UPDATE || t == RequestType.SESSION_REQUEST_READ) {
                return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no meeting on this binder");
            }
        }
        if (hub.access(b, me.id) == null && !hub.invited(b, me.id)) {
            // whoever has the meeting's key may join it
            if (t != RequestType.SESSION_REQUEST_JOIN) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such meeting");
            hub.addMember(b, me, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        }
        if (b.meet == null) {
            b.meet = SessionInfo.newBuilder().setBoardId(b.id).setSessionKey(hub.newId("9").substring(1)).setSessionId(hub.newId("S"))
                    .setTopic(b.info.getName());
            b.info.setMeet(b.info.getMeet().toBuilder().setSessionKey(b.meet.getSessionKey()));
            hub.bindSession(b);
        }
        SessionInfo.Builder m = b.meet;
        boolean live = m.getSessionStatus() == SessionStatus.SESSION_STARTED;
        switch (t) {
            case BOARD_REQUEST_SUBSCRIBE:
                peer.follow(b.id, true);
                return ok(req, boardData(b)).setSessionPayload(m.getSessionKey());
            case SESSION_REQUEST_START:
                if (!live) {
                    m.clearRosters().setStartTime(now).setEndTime(m.getScheduledEndTime()).clearActualEndTime().setIsEnded(false)
                            .setSessionStatus(SessionStatus.SESSION_STARTED).setStatus(SessionStatus.SESSION_STARTED).setState(SessionStatus.SESSION_STARTED);
                }
                join(m, me, peer.rosterId(), true);
                b.info.setLive(true);
                break;
            case SESSION_REQUEST_JOIN:
                if (!live) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "the meeting has not started");
                // an invitee who joins becomes a member, with their invite's access
                if (hub.invited(b, me.id)) hub.addMember(b, me, accessOfInvite(b, me.id), BoardUserStatus.BOARD_MEMBER);
                join(m, me, peer.rosterId(), false);
                break;
            case SESSION_REQUEST_LEAVE:
                for (int i = m.getRostersCount() - 1; i >= 0; i--) if (m.getRosters(i).getUser().getId().equals(me.id)) m.removeRosters(i);
                if (m.getRostersCount() == 0 && live) end(b, now);
                break;
            case SESSION_REQUEST_END:
                if (!isHost(m, me) && hub.access(b, me.id) != BoardAccessType.BOARD_OWNER) {
                    return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "only the host ends the meeting");
                }
                end(b, now);
                break;
            case SESSION_REQUEST_KEEP_ALIVE:
                if (!live) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "the meeting has ended");
                return ok(req, CachedObject.newBuilder().setSession(m.clone().setServerTime(now).build()).build());
            case SESSION_REQUEST_READ:
                // the meeting as it stands, changing nothing
                return ok(req, CachedObject.newBuilder().setSession(m.clone().setServerTime(now).build()).setBoard(hub.boardView(b)).build())
                        .setSessionPayload(m.getSessionKey());
            case BOARD_PUBLISH_ACTION:
            case SESSION_REQUEST_UPDATE: {
                if (!live) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "the meeting has not started");
                if (s == null) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "no session given");
                String refused = update(b, me, s, now);
                if (refused != null) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, refused);
                break;
            }
            case SESSION_REQUEST_INVITE: {
                int n = 0;
                List<String> whom = attendees(req, b.info.getMeet().toBuilder());
                // the client names the invitees as the rosters of the session it sends
                if (s != null) {
                    for (Roster r : s.getRostersList()) {
                        Hub.Account a = accountOf(r.getUser());
                        String e = a != null ? a.email : Hub.norm(r.getUser().getEmail());
                        if (!e.isEmpty() && !whom.contains(e)) whom.add(e);
                    }
                }
                for (String e : whom) if (invite(b, me, e, BoardAccessType.BOARD_READ_WRITE, false)) n++;
                if (n == 0) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "no one to invite");
                hub.pushMembers(b);
                break;
            }
            default: { // SESSION_REQUEST_SET_PRESENTER
                String who = null;
                if (s != null) for (Roster r : s.getRostersList()) if (r.getPresenter()) who = r.getUser().getId().isEmpty() ? r.getId() : r.getUser().getId();
                if (who == null) who = me.id;
                boolean found = false;
                for (int i = 0; i < m.getRostersCount(); i++) {
                    Roster r = m.getRosters(i);
                    boolean p = r.getUser().getId().equals(who) || r.getId().equals(who);
                    found |= p;
                    m.setRosters(i, r.toBuilder().setPresenter(p));
                }
                if (!found) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "not in the meeting");
                break;
            }
        }
        m.setRevision(m.getRevision() + 1).setServerTime(now).setCount(m.getRostersCount());
        for (int i = 0; i < b.info.getSessionsCount(); i++) {
            if (b.info.getSessions(i).getSession().getSessionKey().equals(m.getSessionKey())) {
                b.info.setSessions(i, b.info.getSessions(i).toBuilder().setSession(m.build()).setOpen(m.getSessionStatus() == SessionStatus.SESSION_STARTED));
            }
        }
        peer.follow(b.id, t != RequestType.SESSION_REQUEST_LEAVE);
        hub.touch(b);
        hub.pushBoard(b, t);
        // the users' lists show the meeting's state: each list changes
        for (Collaborator c : b.info.getUsersList()) {
            Hub.Account a = hub.account(c.getUser().getId());
            if (a != null) a.revision++;
        }
        hub.pushMembers(b);
        return ok(req, CachedObject.newBuilder().setSession(m.build()).setBoard(hub.boardView(b)).build()).setSessionPayload(m.getSessionKey())
                .setRosterId(peer.rosterId());
    }

    /**
     * Merges the session fields that an update sends into the meeting: its rosters' audio, video
     * and presenter state (a roster found by its id or its user's id; a deleted one leaves), the
     * topic, the page switch and laser pointer (the presenter's), the page and desktop shares,
     * the document states (one per page, each change a new revision), the video state (the
     * meeting keeps one) and the recording states (appended, each a new revision). Its keys,
     * times, status and hosts stay the server's. A roster other than one's own is the host's to
     * change; the host's mute request mutes the others' audio. Returns why the update is refused
     * (and then nothing changes), or null.
     */
    private String update(Hub.Board b, Hub.Account me, SessionInfo s, long now) {
        SessionInfo.Builder m = b.meet;
        int mine = rosterAt(m, me.id);
        if (mine < 0) return "not in the meeting";
        boolean host = m.getRosters(mine).getHost();
        boolean presenter = m.getRosters(mine).getPresenter();
        for (Roster r : s.getRostersList()) {
            int at = rosterAt(m, r.getId().isEmpty() ? r.getUser().getId() : r.getId());
            if (at < 0) return "no such roster in the meeting";
            if (at != mine && !host) return "only the host changes another's roster";
        }
        if ((s.hasPageSwitch() || s.hasLaserPointer()) && !presenter) return "only the presenter switches pages or points";
        RecordingState last = m.getRecordingStatesCount() == 0 ? null : m.getRecordingStates(m.getRecordingStatesCount() - 1);
        for (RecordingState rs : s.getRecordingStatesList()) {
            RecordingStatusCode was = last == null ? null : last.getStatus();
            RecordingStatusCode to = rs.getStatus();
            if (to == RecordingStatusCode.RECORDING_PAUSED && was != RecordingStatusCode.RECORDING_STARTED && was != RecordingStatusCode.RECORDING_RESUMED) {
                return "no recording to pause";
            }
            if (to == RecordingStatusCode.RECORDING_RESUMED && was != RecordingStatusCode.RECORDING_PAUSED) return "no paused recording to resume";
            last = rs;
        }

        for (Roster r : s.getRostersList()) {
            int at = rosterAt(m, r.getId().isEmpty() ? r.getUser().getId() : r.getId());
            if (r.getDeleted()) {
                m.removeRosters(at);
                continue;
            }
            Roster.Builder e = m.getRosters(at).toBuilder().setModifiedBy(m.getRosters(mine).getId());
            // the client enables its audio once it has joined the audio conference, and disables it on leaving
            if (r.hasVoip()) e.setVoip(e.getVoip().toBuilder().mergeFrom(r.getVoip()).setJoined(r.getVoip().hasEnabled() ? r.getVoip().getEnabled() : e.getVoip().getJoined()));
            if (r.hasTelephony()) e.setTelephony(e.getTelephony().toBuilder().mergeFrom(r.getTelephony()));
            if (r.hasAudio()) e.setAudio(e.getAudio().toBuilder().mergeFrom(r.getAudio()));
            if (r.hasVideoStarted()) e.setVideoStarted(r.getVideoStarted());
            if (r.hasMuteRequest()) e.setMuteRequest(r.getMuteRequest());
            // the host's mute request on its own roster mutes each other participant's audio
            if (r.getMuteRequest().getMuted() && at == mine && host) {
                for (int i = 0; i < m.getRostersCount(); i++) {
                    Roster.Builder o = m.getRosters(i).toBuilder();
                    if (i == at) continue;
                    if (o.hasVoip()) o.setVoip(o.getVoip().toBuilder().setMuted(true));
                    if (o.hasTelephony()) o.setTelephony(o.getTelephony().toBuilder().setMuted(true));
                    m.setRosters(i, o);
                }
            }
            if (r.hasPresenter()) {
                if (r.getPresenter()) {
                    for (int i = 0; i < m.getRostersCount(); i++) if (i != at) m.setRosters(i, m.getRosters(i).toBuilder().setPresenter(false));
                }
                e.setPresenter(r.getPresenter());
            }
            m.setRosters(at, e);
        }
        if (s.hasTopic()) m.setTopic(s.getTopic());
        if (s.hasPageSwitch()) m.setPageSwitch(s.getPageSwitch());
        if (s.hasLaserPointer()) m.setLaserPointer(s.getLaserPointer());
        if (s.hasPageShare()) {
            PageShare.Builder p = s.getPageShare().toBuilder();
            if (!p.hasBoardId()) p.setBoardId(b.id);
            if (!p.hasCreatedTime() && !p.getDeleted()) p.setCreatedTime(now);
            m.setPageShare(p);
        }
        if (s.hasDesktopShare()) {
            DesktopShare.Builder d = s.getDesktopShare().toBuilder();
            if (!d.hasBoardId()) d.setBoardId(b.id);
            if (!d.hasShareId() && !d.getDeleted()) d.setShareId(hub.newId("D"));
            if (!d.hasTimestamp()) d.setTimestamp(now);
            m.setDesktopShare(d);
        }
        for (DsState d : s.getDsStatesList()) {
            int at = -1;
            for (int i = 0; i < m.getDsStatesCount(); i++) if (m.getDsStates(i).getPageSequence() == d.getPageSequence()) at = i;
            if (at < 0) {
                m.addDsStates(d.toBuilder().setId(d.getId().isEmpty() ? hub.newId("P") : d.getId()).setRevision(1));
            } else {
                DsState e = m.getDsStates(at);
                m.setDsStates(at, e.toBuilder().mergeFrom(d).setId(e.getId()).setRevision(e.getRevision() + 1));
            }
        }
        if (s.getVideoStatesCount() > 0) {
            VideoState v = s.getVideoStates(s.getVideoStatesCount() - 1);
            m.clearVideoStates().addVideoStates(v.hasTimestamp() ? v : v.toBuilder().setTimestamp(now).build());
        }
        for (RecordingState rs : s.getRecordingStatesList()) {
            int n = m.getRecordingStatesCount();
            String id = rs.getStatus() == RecordingStatusCode.RECORDING_STARTED || n == 0 ? hub.newId("R") : m.getRecordingStates(n - 1).getId();
            m.addRecordingStates(rs.toBuilder().setId(id).setRevision(n + 1));
        }
        if (m.getRostersCount() == 0) end(b, now);
        return null;
    }

    /** Where a roster is in the meeting, by its id or its user's id; -1 when it isn't. */
    private static int rosterAt(SessionInfo.Builder m, String id) {
        if (id == null || id.isEmpty()) return -1;
        for (int i = 0; i < m.getRostersCount(); i++) {
            Roster r = m.getRosters(i);
            if (r.getId().equals(id) || r.getUser().getId().equals(id)) return i;
        }
        return -1;
    }

    private static boolean isHost(SessionInfo.Builder m, Hub.Account me) {
        for (Roster r : m.getRostersList()) if (r.getUser().getId().equals(me.id)) return r.getHost();
        return false;
    }

    private void join(SessionInfo.Builder m, Hub.Account me, String rosterId, boolean host) {
        for (Roster r : m.getRostersList()) if (r.getUser().getId().equals(me.id)) return;
        // the meeting's dial-in numbers, and each participant's id to dial in with
        if (m.getDialInNumbersCount() == 0) m.addDialInNumbers(com.belrazo.proto.BelrazoMessages.TelephonyNumber.newBuilder().setLocation("United States").setNumber("+1 555 0100"));
        m.addRosters(Roster.newBuilder().setId(rosterId).setUser(hub.summary(me)).setHost(host).setPresenter(host).setParticipantId(Long.parseLong(hub.newId(""))));
    }

    private void end(Hub.Board b, long now) {
        b.meet.clearRosters().setEndTime(now).setActualEndTime(now).setIsEnded(true)
                .setDuration(now - b.meet.getStartTime())
                .setSessionStatus(SessionStatus.SESSION_ENDED).setStatus(SessionStatus.SESSION_ENDED).setState(SessionStatus.SESSION_ENDED);
        b.info.setLive(false);
    }

    private List<String> attendees(Req req, MeetInfo.Builder mi) {
        List<String> out = emailsOf(req, RequestParamType.BOARD_REQUEST_INVITEE_EMAIL);
        if (mi.getSchedule().hasAttendees()) for (String e : mi.getSchedule().getAttendees().split("[,;\\s]+")) if (!e.isEmpty()) out.add(Hub.norm(e));
        BoardInfo bi = req.board();
        if (bi != null) for (Collaborator c : bi.getUsersList()) if (!c.getUser().getEmail().isEmpty()) out.add(Hub.norm(c.getUser().getEmail()));
        if (bi != null) for (BoardMember c : bi.getMembersList()) if (!c.getUser().getEmail().isEmpty()) out.add(Hub.norm(c.getUser().getEmail()));
        return new ArrayList<>(new LinkedHashSet<>(out));
    }

    /** Invites someone to a binder by email; an unknown email gets an invitation logged. */
    private boolean invite(Hub.Board b, Hub.Account by, String email, BoardAccessType type, boolean direct) {
        Hub.Account a = hub.accountByEmail(email);
        String note = inviteMessage == null ? "" : " (\"" + inviteMessage + "\")";
        if (a == null) {
            if (!emailOff) log.info("EMAIL to {}: {} invites you to the binder '{}'{}; sign up at {}", email, by.email, b.info.getName(), note, hub.base);
            return !email.isEmpty();
        }
        if (a == by || hub.access(b, a.id) != null) return false;
        // one invited already keeps their entry, its sequence, and is sent the invitation again
        if (direct || !hub.invited(b, a.id)) hub.addMember(b, a, type, direct ? BoardUserStatus.BOARD_MEMBER : BoardUserStatus.BOARD_INVITED);
        if (!emailOff) log.info("EMAIL to {}: {} invites you to the binder '{}'{}", a.email, by.email, b.info.getName(), note);
        return true;
    }

    // ---------------------------------------------------------------- search

    private Response.Builder search(Hub.Account me, Req req) {
        String text = req.param(RequestParamType.BOARD_REQUEST_SEARCH_TEXT);
        if (text == null && req.board() != null) text = req.board().getName();
        if (text == null || text.trim().isEmpty()) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "nothing to search for");
        String q = text.trim().toLowerCase(Locale.ROOT);
        int start = parse(req.param(RequestParamType.BOARD_REQUEST_SEARCH_START), 0);
        int size = parse(req.param(RequestParamType.BOARD_REQUEST_SEARCH_SIZE), 50);
        String only = req.boardId();
        BoardInfo.Builder result = BoardInfo.newBuilder();
        int hit = 0;
        for (Hub.Board b : hub.boardsOf(me)) {
            if (only != null && !only.equals(b.id)) continue;
            BoardInfo.Builder m = BoardInfo.newBuilder().setId(b.id).setBoardId(b.id).setName(b.info.getName());
            boolean any = b.info.getName().toLowerCase(Locale.ROOT).contains(q);
            for (Comment c : b.info.getCommentsList()) if (!c.getDeleted() && c.getText().toLowerCase(Locale.ROOT).contains(q)) { m.addComments(c); any = true; }
            for (BoardPage p : b.info.getPagesList()) if (p.getName().toLowerCase(Locale.ROOT).contains(q)) { m.addPages(p); any = true; }
            for (BoardTodo d : b.info.getTodosList()) if (!d.getIsDeleted() && (d.getName() + " " + d.getNote()).toLowerCase(Locale.ROOT).contains(q)) { m.addTodos(d); any = true; }
            for (FileInfo f : b.info.getFilesList()) if (f.getName().toLowerCase(Locale.ROOT).contains(q)) { m.addFiles(f); any = true; }
            if (any) {
                if (hit >= start && hit < start + size) result.addBoards(UserBoard.newBuilder().setBoard(m).setId(b.id));
                hit++;
            }
            if (only != null) {
                // one binder's search: the client reads its hits at the top level, a message as its feed
                result.setId(b.id).setBoardId(b.id).addAllPages(m.getPagesList()).addAllTodos(m.getTodosList());
                Set<Long> said = new java.util.HashSet<>();
                for (Comment c : m.getCommentsList()) said.add(c.getSequence());
                for (com.belrazo.proto.BelrazoMessages.ObjectFeed f : b.info.getFeedsList()) {
                    if (!f.getDeleted() && f.getBoard().getCommentsCount() > 0 && said.contains(f.getBoard().getComments(0).getSequence())) result.addFeeds(f);
                }
            }
        }
        result.setPageViews(hit);
        // the client reads the hits as the user boards of the answer's user
        UserInfo.Builder hits = UserInfo.newBuilder().setId(me.id);
        for (UserBoard ub : result.getBoardsList()) hits.addUserBoard(ub);
        return ok(req, CachedObject.newBuilder().setBoard(result).setUser(hits).build());
    }

    private static int parse(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ---------------------------------------------------------------- changes to a binder

    private Response.Builder boardChange(Hub.Peer peer, Hub.Account me, Hub.Board b, BoardAccessType access, Req req) {
        BoardInfo in = req.board() == null ? BoardInfo.getDefaultInstance() : req.board();
        BoardInfo.Builder info = b.info;
        long now = System.currentTimeMillis();
        switch (req.type()) {
            case BOARD_REQUEST_UPDATE:
            case BOARD_REQUEST_UPDATE_BOARD:
                if (in.hasName()) info.setName(in.getName());
                if (in.hasDescription()) info.setDescription(in.getDescription());
                if (in.hasThumbnailSequence()) info.setThumbnailSequence(in.getThumbnailSequence());
                String cover = req.param(RequestParamType.BOARD_REQUEST_UPDATE_COVER);
                if (cover != null) info.setThumbnailSequence(parse(cover, (int) info.getThumbnailSequence()));
                if (in.hasLocked()) info.setLocked(in.getLocked());
                if (in.getPropertiesCount() > 0) info.clearProperties().addAllProperties(in.getPropertiesList());
                Hub.keepAttributes(info, in.getAttributeList());
                if (in.getTagsCount() > 0) info.clearTags().addAllTags(in.getTagsList());
                if (in.hasArchived()) info.setArchived(in.getArchived());
                // a member's notifications (flagged: off), a newer version of the member so that clients take it
                for (BoardMember m : in.getMembersList()) for (int k = 0; k < info.getMembersCount(); k++) if (m.hasFlagged() && info.getMembers(k).getSequence() == m.getSequence())
                    info.setMembers(k, info.getMembers(k).toBuilder().setFlagged(m.getFlagged()).setVersion(info.getMembers(k).getVersion() + 1));
                // a meeting's new times and agenda go to its session
                com.belrazo.proto.BelrazoMessages.MeetSchedule ms = in.getMeet().getSchedule();
                if (b.meet != null && ms.getStartTime() > 0) b.meet.setScheduledStartTime(ms.getStartTime()).setScheduledEndTime(ms.getEndTime())
                        .setStartTime(ms.getStartTime()).setEndTime(ms.getEndTime());
                if (b.meet != null && ms.hasDescription()) b.meet.setFirstPageUrl(ms.getDescription());
                return ok(req, null);
            case BOARD_REQUEST_PIN:
                // a pin is on the messages (feeds) it names; a changed feed's revision goes up, so clients take it
                for (com.belrazo.proto.BelrazoMessages.ObjectFeed f : in.getFeedsList()) {
                    for (int k = 0; k < info.getFeedsCount(); k++) {
                        if (info.getFeeds(k).getSequence() == f.getSequence()) info.setFeeds(k, info.getFeeds(k).toBuilder().setPinned(f.getPinned()).setRevision(info.getFeeds(k).getRevision() + 1));
                    }
                    // a pin is posted as a pin feed about the pinned message (its board: the comment, page or to-do)
                    for (int k = 0; f.getPinned() && k < info.getFeedsCount(); k++) {
                        if (info.getFeeds(k).getSequence() == f.getSequence() && info.getFeeds(k).getType() != FeedType.FEED_PIN) feed(b, me, FeedType.FEED_PIN, info.getFeeds(k).getBoard());
                    }
                }
                return ok(req, null);
            case BOARD_REQUEST_DUPLICATE: {
                BoardInfo.Builder copy = info.clone().clearUsers().clearMembers().clearFeeds().clearSessions().clearMeet().clearId().clearBoardId();
                if (in.hasName()) copy.setName(in.getName());
                Hub.Board nb = hub.createBoard(me, copy.build());
                BoardInfo.Builder src = info.clone();
                nb.info.addAllPages(src.getPagesList()).addAllFiles(src.getFilesList()).addAllPageGroups(src.getPageGroupsList())
                        .addAllTodos(src.getTodosList()).addAllComments(src.getCommentsList());
                nb.seq = b.seq;
                // a copy is a new binder, made with its creation feed: the binder list shows a binder by its feed
                feed(nb, me, FeedType.FEED_BOARD_CREATE);
                peer.follow(nb.id, true);
                hub.pushUser(me.id);
                return ok(req, boardData(nb));
            }
            case BOARD_REQUEST_INVITE: {
                BoardAccessType type = BoardAccessType.BOARD_READ_WRITE;
                for (Collaborator c : in.getUsersList()) if (c.hasType() && c.getType() != BoardAccessType.BOARD_OWNER) type = c.getType();
                for (BoardMember m : in.getMembersList()) if (m.hasType() && m.getType() != BoardAccessType.BOARD_OWNER) type = m.getType();
                boolean direct = req.flag(RequestParamType.BOARD_REQUEST_INVITE_ADD_DIRECTLY);
                int n = 0;
                for (String e : attendees(req, MeetInfo.newBuilder())) if (invite(b, me, e, type, direct)) n++;
                for (Collaborator c : in.getUsersList()) {
                    Hub.Account a = accountOf(c.getUser());
                    if (a != null && c.getUser().getEmail().isEmpty() && invite(b, me, a.email, type, direct)) n++;
                }
                // the app names whom it invites as the binder's members, by user id or email (the emails are among the attendees)
                for (BoardMember m : in.getMembersList()) {
                    Hub.Account a = accountOf(m.getUser());
                    if (a != null && m.getUser().getEmail().isEmpty() && invite(b, me, a.email, type, direct)) n++;
                }
                if (n == 0) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "no one new to invite");
                return ok(req, null);
            }
            case BOARD_REQUEST_EXPEL:
            case BOARD_REQUEST_SET_ACCESS_TYPE: {
                if (access != BoardAccessType.BOARD_OWNER) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "only the owner manages members");
                int n = 0;
                List<UserInfo> who = new ArrayList<>();
                List<BoardAccessType> types = new ArrayList<>();
                for (Collaborator c : in.getUsersList()) { who.add(c.getUser()); types.add(c.getType()); }
                for (BoardMember c : in.getMembersList()) { who.add(c.getUser()); types.add(c.getType()); }
                for (int i = 0; i < who.size(); i++) {
                    Hub.Account a = accountOf(who.get(i));
                    if (a == null || a == me) continue;
                    if (req.type() == RequestType.BOARD_REQUEST_EXPEL) {
                        int at = -1;
                        for (int k = 0; k < b.info.getMembersCount(); k++) if (b.info.getMembers(k).getUser().getId().equals(a.id)) at = k;
                        BoardMember gone = at < 0 ? null : b.info.getMembers(at);
                        hub.removeMember(b, a.id);
                        // the binder keeps the member, marked deleted (a newer version), so that clients drop them from theirs
                        if (gone != null) b.info.addMembers(at, gone.toBuilder().setIsDeleted(true).setVersion(gone.getVersion() + 1));
                        hub.pushUser(a.id);
                    } else {
                        // the member's entries take the new access in place, the member a newer version so that clients take it
                        BoardAccessType type = types.get(i) == BoardAccessType.BOARD_OWNER ? BoardAccessType.BOARD_READ_WRITE : types.get(i);
                        for (int k = 0; k < b.info.getUsersCount(); k++) if (b.info.getUsers(k).getUser().getId().equals(a.id)) b.info.setUsers(k, b.info.getUsers(k).toBuilder().setType(type));
                        for (int k = 0; k < b.info.getMembersCount(); k++) if (b.info.getMembers(k).getUser().getId().equals(a.id) && !b.info.getMembers(k).getIsDeleted())
                            b.info.setMembers(k, b.info.getMembers(k).toBuilder().setType(type).setAccessType(type).setVersion(b.info.getMembers(k).getVersion() + 1));
                    }
                    n++;
                }
                if (n == 0) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such member");
                return ok(req, null);
            }
            case BOARD_REQUEST_CREATE_PAGE:
            case BOARD_REQUEST_UPLOAD_PAGE: {
                if (in.getPagesCount() == 0) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "no page given");
                String fileName = req.param(RequestParamType.BOARD_REQUEST_CREATE_NEW_FILE);
                // the new file is the client's own when it sends one (named by its uuid), else one of that name;
                // one made in a folder comes inside the chain of its folders, each named by its id or sequence
                String file = null;
                for (BoardPageGroup g : in.getPageGroupsList()) {
                    int at = idOf(g) == 0 ? -1 : folderAt(info.getFoldersList(), idOf(g));
                    String[] key = {null};
                    if (at >= 0) info.setFolders(at, withFile(b, info.getFolders(at), g, now, key));
                    file = at >= 0 ? key[0] : addGroup(b, g, now, false);
                }
                if (file == null && fileName != null) file = newFile(b, fileName, now);
                List<BoardPage> made = new ArrayList<>();
                for (BoardPage p : in.getPagesList()) {
                    int at = findPage(info, p);
                    if (at >= 0) {
                        info.setPages(at, info.getPages(at).toBuilder().mergeFrom(scalars(p)).setUpdatedTime(now)
                                .setRevision(info.getPages(at).getRevision() + 1));
                        continue;
                    }
                    long seq = ++b.seq;
                    BoardPage.Builder np = named(p.toBuilder()).setSequence(seq).setPageId(seq).setOwnerId(me.id).setCreatedTime(now).setUpdatedTime(now)
                            .setTimestamp(now).setRevision(1).setIsCreated(true);
                    if (file != null) np.setPageGroup(file);
                    info.addPages(np);
                    made.add(np.build());
                }
                pagesFeed(b, me, made);
                // the answer's binder holds the pages that the request made
                BoardInfo madeIn = BoardInfo.newBuilder().setId(b.id).setBoardId(b.id).setKey(b.id).addAllPages(made).build();
                return ok(req, CachedObject.newBuilder().setBoard(madeIn).setBoardInfo(madeIn).build());
            }
            case BOARD_REQUEST_UPDATE_PAGE:
            case BOARD_REQUEST_SET_EDITOR:
            case BOARD_REQUEST_REMOVE_EDITOR: {
                int n = 0;
                for (BoardPage p : in.getPagesList()) {
                    int at = findPage(info, p);
                    if (at < 0) continue;
                    BoardPage.Builder e = info.getPages(at).toBuilder();
                    if (req.type() == RequestType.BOARD_REQUEST_UPDATE_PAGE) {
                        long turn = p.hasRotation() ? Math.floorMod(p.getRotation() - e.getRotation(), 360) : 0;
                        e.mergeFrom(scalars(p)).setRevision(e.getRevision() + 1);
                        // a rotated page's picture is turned here: the app draws the picture as given
                        if (turn != 0) turn(b, me, e, (int) turn / 90);
                        // a page given another file by uuid leaves the file its old key named
                        if (p.hasPageGroupUuid() && !p.hasPageGroup()) e.clearPageGroup();
                    } else if (req.type() == RequestType.BOARD_REQUEST_SET_EDITOR) {
                        e.setEditorChanged(me.id);
                    } else {
                        e.clearEditorChanged();
                    }
                    info.setPages(at, e.setUpdatedTime(now));
                    n++;
                }
                return n == 0 ? fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such page") : ok(req, null);
            }
            case BOARD_REQUEST_DELETE_PAGE: {
                int n = 0;
                for (BoardPage p : in.getPagesList()) {
                    int at = findPage(info, p);
                    if (at >= 0) { info.setPages(at, info.getPages(at).toBuilder().setIsDeleted(true).setRevision(info.getPages(at).getRevision() + 1).setUpdatedTime(now)); n++; }
                }
                return n == 0 ? fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such page") : ok(req, null);
            }
            case BOARD_REQUEST_COPY_PAGES:
            case BOARD_REQUEST_COPY_PAGE_GROUP:
            case BOARD_REQUEST_COPY_RESOURCES: {
                // files copied by their handles: the app names the target as the request's binder
                if (req.type() == RequestType.BOARD_REQUEST_COPY_PAGE_GROUP && !handlesOf(req).isEmpty()) return copyFiles(me, req, b, in, now, handlesOf(req));
                // files named by page reference in the user's binder (an import): copied from it into the request's binder
                List<HandleRef> refs = new ArrayList<>();
                if (req.type() == RequestType.BOARD_REQUEST_COPY_PAGES && req.user() != null && !boardsOf(req.user()).isEmpty()) {
                    for (PageRef r : boardsOf(req.user()).get(0).getBoard().getPageReferencesList()) refs.add(HandleRef.newBuilder().setSequence(r.getSequence()).setClientUuid(r.getClientUuid()).build());
                }
                if (!refs.isEmpty()) return copyFiles(me, req, b, in, now, refs);
                // pages that the user's binder names while the request's names none (a page's Copy to): copied from it into the request's binder
                if (req.type() == RequestType.BOARD_REQUEST_COPY_PAGES && in.getPagesCount() == 0 && req.user() != null && !boardsOf(req.user()).isEmpty()
                        && boardsOf(req.user()).get(0).getBoard().getPagesCount() > 0) return copyPages(me, req, b, now);
                Hub.Board dest = destination(me, req, b);
                if (dest == null) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such target binder");
                boolean comments = req.flag(RequestParamType.BOARD_REQUEST_COPY_PAGES_WITH_COMMENTS);
                boolean bare = req.flag(RequestParamType.BOARD_REQUEST_COPY_PAGES_WITHOUT_ANNOTATIONS);
                String fileName = req.param(RequestParamType.BOARD_REQUEST_NEW_FILE_NAME);
                String file = fileName == null || in.getPagesCount() == 0 ? null : newFile(dest, fileName, now);
                int n = 0;
                for (BoardPage p : in.getPagesList()) {
                    int at = findPage(info, p);
                    if (at < 0) continue;
                    BoardPage.Builder c = info.getPages(at).toBuilder().setSequence(++dest.seq).setPageId(dest.seq).setCreatedTime(now)
                            .setUpdatedTime(now).setOwnerId(me.id).clearClientUuid();
                    if (!comments) c.clearComments();
                    if (bare) c.clearVector().clearElements().clearAnnotation();
                    if (file != null) c.setPageGroup(file);
                    dest.info.addPages(c);
                    n++;
                }
                for (BoardPageGroup g : in.getPageGroupsList()) {
                    int at = findGroup(info, g);
                    if (at < 0) continue;
                    BoardPageGroup src = info.getPageGroups(at);
                    String key = src.getClientUuid().isEmpty() ? src.getName() : src.getClientUuid();
                    dest.info.addPageGroups(src.toBuilder().setSequence(++dest.seq).setClientUuid(hub.newId("F")));
                    for (BoardPage p : info.getPagesList()) {
                        if (key.equals(p.getPageGroup())) {
                            dest.info.addPages(p.toBuilder().setSequence(++dest.seq).setPageId(dest.seq).setCreatedTime(now).setOwnerId(me.id));
                        }
                    }
                    n++;
                }
                for (FileInfo f : in.getFilesList()) {
                    for (FileInfo e : info.getFilesList()) {
                        if (Hub.same(f.getSequence(), f.getClientUuid(), e.getSequence(), e.getClientUuid())) {
                            dest.info.addFiles(e.toBuilder().setSequence(++dest.seq).setCreatedTime(now));
                            n++;
                        }
                    }
                }
                if (n == 0) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "nothing to copy");
                if (dest != b) {
                    feed(dest, me, FeedType.FEED_PAGES_CREATE);
                    hub.touch(dest);
                    hub.pushBoard(dest, req.type());
                    hub.pushMembers(dest);
                }
                return ok(req, boardData(dest));
            }
            case BOARD_REQUEST_CREATE_FOLDER:
            case BOARD_REQUEST_CREATE_PAGE_GROUP: {
                List<BoardPageGroup> given = new ArrayList<>(in.getPageGroupsList());
                given.addAll(in.getFoldersList());
                if (given.isEmpty()) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "no folder given");
                for (BoardPageGroup g : given) {
                    // a folder or a file made inside a folder comes inside the chain of its folders, each named by its id or sequence
                    int at = idOf(g) == 0 ? -1 : folderAt(info.getFoldersList(), idOf(g));
                    if (at >= 0 && g.getPageGroupsCount() > 0) info.setFolders(at, withFile(b, info.getFolders(at), g, now, new String[1]));
                    else if (at >= 0) info.setFolders(at, inFolder(b, info.getFolders(at), g, now));
                    else addGroup(b, g, now, in.getFoldersList().contains(g));
                }
                // a new file comes with its first pages
                List<BoardPage> made = new ArrayList<>();
                for (BoardPage p : in.getPagesList()) {
                    long seq = ++b.seq;
                    info.addPages(named(p.toBuilder()).setSequence(seq).setPageId(seq).setOwnerId(me.id).setCreatedTime(now).setUpdatedTime(now)
                            .setTimestamp(now).setRevision(1).setIsCreated(true));
                    made.add(info.getPages(info.getPagesCount() - 1));
                }
                if (in.getPagesCount() > 0) pagesFeed(b, me, made);
                return ok(req, null);
            }
            case BOARD_REQUEST_UPDATE_FOLDER:
            case BOARD_REQUEST_UPDATE_PAGE_GROUP:
            case BOARD_REQUEST_DELETE_FOLDER:
            case BOARD_REQUEST_DELETE_PAGE_GROUP: {
                boolean delete = req.type() == RequestType.BOARD_REQUEST_DELETE_FOLDER || req.type() == RequestType.BOARD_REQUEST_DELETE_PAGE_GROUP;
                boolean deep = req.flag(RequestParamType.BOARD_REQUEST_DELETE_FOLDER_RECURSIVELY);
                List<BoardPageGroup> given = new ArrayList<>(in.getPageGroupsList());
                given.addAll(in.getFoldersList());
                int n = 0;
                List<HandleRef> handles = new ArrayList<>(in.getHandleList());
                for (BoardPageGroup g : given) {
                    int at = findGroup(info, g);
                    // a file given as a group that is in a folder is deleted there, as one named by its handle
                    if (at < 0 && delete) handles.add(HandleRef.newBuilder().setSequence(g.getSequence()).setClientUuid(g.getClientUuid()).build());
                    if (at < 0) continue;
                    BoardPageGroup cur = info.getPageGroups(at);
                    String key = cur.getClientUuid().isEmpty() ? cur.getName() : cur.getClientUuid();
                    if (delete) {
                        // kept as deleted: the client takes a file off its list when it reads it so
                        info.setPageGroups(at, cur.toBuilder().setDeleted(true).setRevision(cur.getRevision() + 1).setUpdatedTime(now));
                        if (deep) pagesDeleted(info, cur, now);
                        else for (int i = info.getPagesCount() - 1; i >= 0; i--) {
                            if (key.equals(info.getPages(i).getPageGroup())) info.setPages(i, info.getPages(i).toBuilder().clearPageGroup());
                        }
                    } else {
                        info.setPageGroups(at, cur.toBuilder().mergeFrom(g.toBuilder().clearPageGroups().clearFolders().clearChildren()
                                .clearGroups().clearPages().clearFile().clearHandle().build()).setRevision(cur.getRevision() + 1).setUpdatedTime(now));
                    }
                    n++;
                }
                // a file renamed or deleted by its handle (the file or its page), given alone or inside its folder
                for (BoardPageGroup g : given) handles.addAll(g.getHandleList());
                for (HandleRef h : handles) {
                    int at = groupOf(info, h);
                    if (!delete && !h.hasName()) continue;
                    // a file in a folder, at any depth, is changed there: the file itself, or the file its page is in
                    int pg = findPage(info, BoardPage.newBuilder().setSequence(h.getSequence()).setClientUuid(h.getClientUuid()).build());
                    String key = pg < 0 ? "" : info.getPages(pg).getPageGroup().isEmpty() ? info.getPages(pg).getPageGroupUuid() : info.getPages(pg).getPageGroup();
                    for (int i = 0; at < 0 && i < info.getFoldersCount(); i++) {
                        BoardPageGroup f = changedIn(info.getFolders(i), h, key, g -> (delete ? g.toBuilder().setDeleted(true) : g.toBuilder().setName(h.getName()))
                                .setRevision(g.getRevision() + 1).setUpdatedTime(now).build(), now);
                        if (f == null) continue;
                        info.setFolders(i, f);
                        if (delete && deep) pagesDeleted(info, inFolders(info.getFoldersList(), h, key), now);
                        n++;
                        break;
                    }
                    if (at < 0) continue;
                    BoardPageGroup cur = info.getPageGroups(at);
                    // a file deleted by its handle is kept as deleted, as one given as a group is
                    BoardPageGroup.Builder nf = delete ? cur.toBuilder().setDeleted(true) : cur.toBuilder().setName(h.getName());
                    info.setPageGroups(at, nf.setRevision(cur.getRevision() + 1).setUpdatedTime(now));
                    // and with its pages when deleted recursively
                    if (delete && deep) pagesDeleted(info, cur, now);
                    n++;
                }
                // folders are kept apart from files: one given as a folder is changed there
                for (BoardPageGroup g : in.getFoldersList()) {
                    for (int i = 0; i < info.getFoldersCount(); i++) {
                        BoardPageGroup cur = info.getFolders(i);
                        if (!Hub.same(g.getSequence(), g.getClientUuid(), cur.getSequence(), cur.getClientUuid())) continue;
                        BoardPageGroup.Builder nf = delete ? cur.toBuilder().setDeleted(true) : cur.toBuilder().mergeFrom(g.toBuilder().clearPageGroups()
                                .clearFolders().clearChildren().clearGroups().clearPages().clearFile().clearHandle().build());
                        info.setFolders(i, nf.setRevision(cur.getRevision() + 1).setUpdatedTime(now));
                        n++;
                    }
                }
                return n == 0 ? fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such folder") : ok(req, null);
            }
            case BOARD_REQUEST_MOVE_PAGE_GROUP: {
                int n = 0;
                for (BoardPage p : in.getPagesList()) {
                    int at = findPage(info, p);
                    if (at < 0) continue;
                    BoardPage.Builder e = info.getPages(at).toBuilder();
                    if (p.hasPageGroup() && !p.getPageGroup().isEmpty()) e.setPageGroup(p.getPageGroup());
                    else e.clearPageGroup();
                    if (p.hasOrder()) e.setOrder(p.getOrder());
                    info.setPages(at, e);
                    n++;
                }
                // files moved by their handles into the folder that the request's binder names
                int into = folderOf(info, in);
                for (HandleRef h : handlesOf(req)) {
                    int at = groupOf(info, h);
                    if (at < 0 || into < 0) continue;
                    BoardPageGroup file = info.getPageGroups(at);
                    info.setPageGroups(at, file.toBuilder().setDeleted(true).setRevision(file.getRevision() + 1).setUpdatedTime(now));
                    BoardPageGroup folder = info.getFolders(into);
                    info.setFolders(into, folder.toBuilder().addPageGroups(file).setRevision(folder.getRevision() + 1).setUpdatedTime(now));
                    n++;
                }
                return n == 0 ? fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such page") : ok(req, null);
            }
            case BOARD_REQUEST_UPLOAD_RESOURCE:
            case BOARD_REQUEST_UPLOAD_BOARD_RESOURCE: {
                int n = 0;
                List<FileInfo> given = new ArrayList<>(in.getFilesList());
                given.addAll(in.getResourceList());
                for (FileInfo f : given) {
                    Hub.Resource r = hub.resource(Long.toString(f.getResourceId()));
                    if (r == null) continue;
                    hub.addFile(b, me, r, f.getClientUuid(), f.hasLabel() ? f.getLabel() : null, f.getClientUuid());
                    n++;
                }
                return n == 0 ? fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "upload the file over HTTP first") : ok(req, null);
            }
            case BOARD_REQUEST_DELETE_RESOURCE: {
                int n = 0;
                List<FileInfo> given = new ArrayList<>(in.getFilesList());
                given.addAll(in.getResourceList());
                for (FileInfo f : given) {
                    for (int i = info.getFilesCount() - 1; i >= 0; i--) {
                        FileInfo e = info.getFiles(i);
                        if (Hub.same(f.getSequence(), f.getClientUuid(), e.getSequence(), e.getClientUuid())) { info.removeFiles(i); n++; }
                    }
                    for (int i = info.getResourceCount() - 1; i >= 0; i--) {
                        FileInfo e = info.getResource(i);
                        if (Hub.same(f.getSequence(), f.getClientUuid(), e.getSequence(), e.getClientUuid())) info.removeResource(i);
                    }
                }
                return n == 0 ? fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such file") : ok(req, null);
            }
            case BOARD_REQUEST_CREATE_COMMENT:
            case BOARD_REQUEST_UPLOAD_COMMENT: {
                if (in.getCommentsCount() == 0) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "no comment given");
                for (Comment c : in.getCommentsList()) {
                    Comment nc = newComment(b, me, c, now);
                    info.addComments(nc);
                    feed(b, me, FeedType.FEED_BOARD_COMMENT, BoardInfo.newBuilder().addComments(nc).build());
                    mentions(b, nc);
                }
                return ok(req, null);
            }
            case BOARD_REQUEST_DELETE_COMMENT: {
                int n = 0;
                for (Comment c : in.getCommentsList()) {
                    for (int i = info.getCommentsCount() - 1; i >= 0; i--) {
                        Comment e = info.getComments(i);
                        if (Hub.same(c.getSequence(), c.getClientUuid(), e.getSequence(), e.getClientUuid())) {
                            if (e.getDeleted() || !e.getCreator().getId().equals(me.id) && access != BoardAccessType.BOARD_OWNER) continue;
                            // it stays, marked deleted, a new revision, so that a client that holds it follows
                            info.setComments(i, e.toBuilder().setDeleted(true).setRevision(e.getRevision() + 1).setUpdatedTime(now));
                            // the message's feed goes with it, for every member
                            for (int k = 0; k < info.getFeedsCount(); k++) {
                                BoardInfo about = info.getFeeds(k).getBoard();
                                if (about.getCommentsCount() > 0 && about.getComments(0).getSequence() == e.getSequence()) info.setFeeds(k, info.getFeeds(k).toBuilder().setDeleted(true).setRevision(info.getFeeds(k).getRevision() + 1));
                            }
                            n++;
                        }
                    }
                }
                return n == 0 ? fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such comment") : ok(req, null);
            }
            case BOARD_REQUEST_CREATE_PAGE_COMMENT:
            case BOARD_REQUEST_UPLOAD_PAGE_COMMENT:
            case BOARD_REQUEST_UPDATE_PAGE_COMMENT:
            case BOARD_REQUEST_DELETE_PAGE_COMMENT:
            case BOARD_REQUEST_CREATE_PAGE_ELEMENT:
            case BOARD_REQUEST_UPLOAD_PAGE_ELEMENT:
            case BOARD_REQUEST_UPDATE_PAGE_ELEMENT:
            case BOARD_REQUEST_DELETE_PAGE_ELEMENT:
                return pageItems(me, b, in, req, now);
            case BOARD_REQUEST_CREATE_TODO: {
                if (in.getTodosCount() == 0) return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "no to-do given");
                for (BoardTodo d : in.getTodosList()) {
                    long seq = ++b.seq;
                    BoardTodo.Builder nd = d.toBuilder().setSequence(seq).setTodoIdLong(seq).setId(Long.toString(seq))
                            .setCreator(BoardUser.newBuilder().setUser(hub.summary(me))).setCreatorId(me.id).setTimestamp(now)
                            .setIsCreated(true).setRevision(1).setEnabled(true);
                    nd.clearComments();
                    for (Comment c : d.getCommentsList()) nd.addComments(newComment(b, me, c, now));
                    assign(nd, d, info);
                    info.addTodos(nd);
                    feed(b, me, FeedType.FEED_TODO_CREATE, BoardInfo.newBuilder().addTodos(nd).build());
                }
                return ok(req, null);
            }
            case BOARD_REQUEST_UPDATE_TODO:
            case BOARD_REQUEST_DELETE_TODO:
            case BOARD_REQUEST_SET_TODO_COMPLETED:
            case BOARD_REQUEST_SET_TODO_ASSIGNEE:
            case BOARD_REQUEST_SET_TODO_DUE_DATE:
            case BOARD_REQUEST_UPDATE_TODO_REMINDER:
            case BOARD_REQUEST_UPDATE_TODO_ATTACHMENT:
            case BOARD_REQUEST_CREATE_TODO_COMMENT:
            case BOARD_REQUEST_DELETE_TODO_COMMENT:
                return todo(me, b, in, req, now);
            case BOARD_PUBLISH_ACTION:
                // audio state, mute, page switches and recording: applied to the meeting as its updates are
                return meet(peer, me, req);
            case BOARD_REQUEST_CREATE_VIEW_TOKEN:
            case BOARD_REQUEST_EMAIL_VIEW_TOKEN: {
                String token = hub.viewToken(b);
                if (req.type() == RequestType.BOARD_REQUEST_EMAIL_VIEW_TOKEN) {
                    for (String e : emailsOf(req, RequestParamType.BOARD_REQUEST_INVITEE_EMAIL)) {
                        log.info("EMAIL to {}: {} shares '{}': {}/v/{}", e, me.email, info.getName(), hub.base, token);
                    }
                }
                // the client reads the token as the first of the board's tokens (object and body)
                BoardInfo withToken = hub.boardView(b).toBuilder().addTokens(Token.newBuilder().setToken(token)).build();
                return ok(req, CachedObject.newBuilder().setBoard(withToken).setBoardInfo(withToken).build()).setToken(token);
            }
            default:
                return fail(req, ResponseCode.RESPONSE_ERROR_FAILED, "the stand-in does not handle " + req.type());
        }
    }

    /** A feed entry, unless the request asks to suppress it. */
    private void feed(Hub.Board b, Hub.Account me, FeedType type) {
        feed(b, me, type, null);
    }

    private void feed(Hub.Board b, Hub.Account me, FeedType type, BoardInfo about) {
        if (!quiet) hub.feed(b, me, type, about);
    }

    /**
     * The page-create feed of the pages new in a file, unless the request asks to suppress it. A picture's or a clip's carries
     * the file, named as its first page (as the app names the file), of that page's file name (a clip's frame) or else its name.
     * A whiteboard's or a note's carries its pages alone: the app takes a row whose file's name is no picture's for a file that
     * another app opens (FeedItem.hasUnsupportedFile), and would open nothing from its row.
     */
    private void pagesFeed(Hub.Board b, Hub.Account me, List<BoardPage> pages) {
        pagesFeed(b, me, pages, null);
    }

    /** The page-create feed as above; another's than a picture's or a clip's carries the uploaded file given (a copy's: as its upload's feed did), if one is. */
    private void pagesFeed(Hub.Board b, Hub.Account me, List<BoardPage> pages, FileInfo uploaded) {
        BoardPage p = pages.isEmpty() ? null : pages.get(0);
        boolean media = p != null && (p.getPageType() == PageType.PAGE_TYPE_IMAGE || p.getPageType() == PageType.PAGE_TYPE_VIDEO);
        String fileName = p == null || p.getFileName().isEmpty() ? null : p.getFileName().substring(p.getFileName().lastIndexOf('/') + 1);
        if (!quiet) hub.pagesCreated(b, me, media ? FileInfo.newBuilder().setName(p.getName()).setFileName(fileName != null ? fileName : p.getName()).build() : uploaded, pages);
    }

    /** A new file (page group) of a binder, named as given. */
    /** A new page under its client's id by each name the client reads it by (uuid, client_uuid, page_uid). */
    private static BoardPage.Builder named(BoardPage.Builder p) {
        String id = !p.getClientUuid().isEmpty() ? p.getClientUuid() : !p.getPageUid().isEmpty() ? p.getPageUid() : p.getUuid();
        if (id.isEmpty()) return p;
        return p.setUuid(id).setClientUuid(id).setPageUid(id);
    }

    /** Adds a file or folder as the client gave it; answers the key its pages name it by. */
    private String addGroup(Hub.Board b, BoardPageGroup g, long now, boolean folder) {
        BoardPageGroup.Builder ng = g.toBuilder().setSequence(++b.seq).setId(b.seq).setCreatedTime(now);
        if (ng.getClientUuid().isEmpty()) ng.setClientUuid(hub.newId("F"));
        // a group sent with the client's uuid alone is known by it: the client names it so (its pages' group uuid)
        if (ng.getUuid().isEmpty()) ng.setUuid(ng.getClientUuid());
        if (folder) b.info.addFolders(ng);
        else b.info.addPageGroups(ng);
        return ng.getClientUuid();
    }

    /** The folder with the folders that g's children name made inside it, and the new ones (no sequence yet) added. */
    private BoardPageGroup inFolder(Hub.Board b, BoardPageGroup cur, BoardPageGroup g, long now) {
        BoardPageGroup.Builder f = cur.toBuilder().setRevision(cur.getRevision() + 1).setUpdatedTime(now);
        for (BoardPageGroup c : g.getChildrenList()) {
            int at = c.getSequence() == 0 ? -1 : folderAt(f.getFoldersList(), c.getSequence());
            if (at >= 0) f.setFolders(at, inFolder(b, f.getFolders(at), c, now));
            else f.addFolders(c.toBuilder().setSequence(++b.seq).setId(b.seq).setClientUuid(hub.newId("F")).setCreatedTime(now));
        }
        return f.build();
    }

    /** The folder with the new file that g holds, or with it in its folder that g's chain names, at any depth; each folder on the way newer; key[0] the file's key. */
    private BoardPageGroup withFile(Hub.Board b, BoardPageGroup cur, BoardPageGroup g, long now, String[] key) {
        BoardPageGroup.Builder f = cur.toBuilder().setRevision(cur.getRevision() + 1).setUpdatedTime(now);
        for (BoardPageGroup c : g.getChildrenList()) {
            int at = folderAt(f.getFoldersList(), idOf(c));
            if (at >= 0) f.setFolders(at, withFile(b, f.getFolders(at), c, now, key));
        }
        for (BoardPageGroup e : g.getPageGroupsList()) {
            BoardPageGroup.Builder ng = e.toBuilder().setSequence(++b.seq).setId(b.seq).setCreatedTime(now).setUpdatedTime(now).setRevision(1);
            f.addPageGroups(ng.setClientUuid(ng.getClientUuid().isEmpty() ? hub.newId("F") : ng.getClientUuid()).setUuid(ng.getUuid().isEmpty() ? ng.getClientUuid() : ng.getUuid()));
            key[0] = ng.getClientUuid();
        }
        return f.build();
    }

    private static long idOf(BoardPageGroup g) {
        return g.getId() != 0 ? g.getId() : g.getSequence();
    }

    private static int folderAt(List<BoardPageGroup> folders, long seq) {
        for (int i = 0; i < folders.size(); i++) if (folders.get(i).getSequence() == seq) return i;
        return -1;
    }

    private String newFile(Hub.Board b, String name, long now) {
        String key = hub.newId("F");
        BoardPageGroup g = BoardPageGroup.newBuilder().setSequence(++b.seq).setId(b.seq).setClientUuid(key).setName(name).setCreatedTime(now).build();
        b.info.addPageGroups(g);
        return key;
    }

    /** The binder with its feed of this sequence alone (in both its feed lists), as a user's favorites and mentions carry a message. */
    private static BoardInfo feedOf(Hub.Board b, long seq) {
        BoardInfo.Builder m = BoardInfo.newBuilder().setId(b.id).setBoardId(b.id).setName(b.info.getName());
        for (com.belrazo.proto.BelrazoMessages.ObjectFeed f : b.info.getFeedsList()) if (f.getSequence() == seq) m.addFeeds(f).addFeed(f);
        return m.build();
    }

    /** Each member that a comment names ("@" and the member's name) finds its message (its feed) among the user's mentions. */
    private void mentions(Hub.Board b, Comment c) {
        long feedSeq = 0;
        for (com.belrazo.proto.BelrazoMessages.ObjectFeed f : b.info.getFeedsList()) {
            if (f.getBoard().getCommentsCount() > 0 && f.getBoard().getComments(0).getSequence() == c.getSequence()) feedSeq = f.getSequence();
        }
        if (feedSeq == 0) return;
        for (Collaborator u : b.info.getUsersList()) {
            Hub.Account a = hub.account(u.getUser().getId());
            String full = (u.getUser().getFirstName() + " " + u.getUser().getLastName()).trim();
            String name = u.getUser().getName();
            boolean named = !full.isEmpty() && c.getText().contains("@" + full) || !name.isEmpty() && c.getText().contains("@" + name);
            if (a == null || !named) continue;
            a.info.addMentions(com.belrazo.proto.BelrazoMessages.ResourceInfo.newBuilder().setSequence(++a.seq).setBoard(feedOf(b, feedSeq)));
            a.revision++;
        }
    }

    private Comment newComment(Hub.Board b, Hub.Account me, Comment c, long now) {
        long seq = ++b.seq;
        // a client that names its comment by an id of its own finds it again by that id
        return c.toBuilder().setSequence(seq).setCommentId(seq).setId(c.hasId() ? c.getId() : Long.toString(seq)).setCreator(hub.summary(me))
                .setAuthor(hub.summary(me)).setCreatedTime(now).setUpdatedTime(now).setPending(false).build();
    }

    /**
     * The page's picture and thumbnail turned clockwise by these quarters, each as a new resource of the page (one picture that is
     * both, turned once); a page with a size takes it swapped at 90 and 270. A picture that can't be read stays as it is.
     */
    private void turn(Hub.Board b, Hub.Account me, BoardPage.Builder e, int quarters) {
        Hub.Resource background = turned(b, me, e.getBackgroundId(), quarters);
        Hub.Resource thumbnail = e.getThumbnailId() == e.getBackgroundId() ? background : turned(b, me, e.getThumbnailId(), quarters);
        if (background != null) e.setBackground(hub.base + "/p/" + background.id).setBackgroundId(Long.parseLong(background.id)).addResources(resourceOf(background));
        if (thumbnail != null) e.setThumbnail(hub.base + "/t/" + thumbnail.id).setThumbnailId(Long.parseLong(thumbnail.id));
        if (thumbnail != null && thumbnail != background) e.addResources(resourceOf(thumbnail));
        long width = e.getWidth();
        if (quarters % 2 == 1 && e.hasWidth() && e.hasHeight()) e.setWidth(e.getHeight()).setHeight(width);
    }

    /** This stored picture turned clockwise by these quarters, stored as a new resource in its own format; null when there is none to turn. */
    private Hub.Resource turned(Hub.Board b, Hub.Account me, long id, int quarters) {
        Hub.Resource r = id == 0 ? null : hub.resource(Long.toString(id));
        if (r == null) return null;
        try (javax.imageio.stream.ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(r.bytes))) {
            java.util.Iterator<javax.imageio.ImageReader> readers = javax.imageio.ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            javax.imageio.ImageReader reader = readers.next();
            reader.setInput(in);
            String format = reader.getFormatName();
            java.awt.image.BufferedImage src = reader.read(0);
            int w = src.getWidth(), h = src.getHeight();
            java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(quarters % 2 == 1 ? h : w, quarters % 2 == 1 ? w : h,
                    src.getColorModel().hasAlpha() ? java.awt.image.BufferedImage.TYPE_INT_ARGB : java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    int rgb = src.getRGB(x, y);
                    if (quarters == 1) out.setRGB(h - 1 - y, x, rgb);
                    else if (quarters == 2) out.setRGB(w - 1 - x, h - 1 - y, rgb);
                    else out.setRGB(y, w - 1 - x, rgb);
                }
            }
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            boolean same = javax.imageio.ImageIO.write(out, format, bytes);
            if (!same) {
                bytes.reset();
                javax.imageio.ImageIO.write(out, "png", bytes);
            }
            return hub.store(me.id, b.id, r.name, same ? r.contentType : "image/png", bytes.toByteArray());
        } catch (java.io.IOException x) {
            return null;
        }
    }

    /** A stored resource as one of a page's resources, by its id as its sequence, with the hash of its bytes. */
    private FileInfo resourceOf(Hub.Resource r) {
        return FileInfo.newBuilder().setSequence(Long.parseLong(r.id)).setId(r.id).setName(r.name).setUrl(hub.base + "/p/" + r.id)
                .setHash(Hub.contentHash(r.bytes)).build();
    }

    /** A message without its repeated fields, for merging its set fields onto a stored one. */
    private static BoardPage scalars(BoardPage p) {
        return p.toBuilder().clearComments().clearElements().clearElementsList().clearResources().clearCommentAt()
                .clearFile().clearSequence().clearPageId().build();
    }

    private static int findPage(BoardInfo.Builder info, BoardPage p) {
        for (int i = 0; i < info.getPagesCount(); i++) {
            BoardPage e = info.getPages(i);
            if (Hub.same(p.getSequence(), p.getClientUuid(), e.getSequence(), e.getClientUuid())) return i;
            if (p.getPageId() != 0 && p.getPageId() == e.getPageId()) return i;
        }
        return -1;
    }

    /** The file a handle names: the file itself, or the file its page is in. */
    private static int groupOf(BoardInfo.Builder info, HandleRef h) {
        int at = findGroup(info, BoardPageGroup.newBuilder().setSequence(h.getSequence()).setClientUuid(h.getClientUuid()).build());
        if (at >= 0) return at;
        int p = findPage(info, BoardPage.newBuilder().setSequence(h.getSequence()).setClientUuid(h.getClientUuid()).build());
        String key = p < 0 ? "" : info.getPages(p).getPageGroup().isEmpty() ? info.getPages(p).getPageGroupUuid() : info.getPages(p).getPageGroup();
        for (int i = 0; i < info.getPageGroupsCount() && !key.isEmpty(); i++) {
            if (key.equals(info.getPageGroups(i).getClientUuid()) || key.equals(info.getPageGroups(i).getUuid())) return i;
        }
        return -1;
    }

    /** The file a handle names, at the binder's top or in a folder at any depth: the file itself, or the file its page is in; null when none. */
    private static BoardPageGroup fileOf(BoardInfo.Builder info, HandleRef h) {
        int at = groupOf(info, h);
        if (at >= 0) return info.getPageGroups(at);
        int p = findPage(info, BoardPage.newBuilder().setSequence(h.getSequence()).setClientUuid(h.getClientUuid()).build());
        return inFolders(info.getFoldersList(), h, p < 0 ? "" : info.getPages(p).getPageGroup().isEmpty() ? info.getPages(p).getPageGroupUuid() : info.getPages(p).getPageGroup());
    }

    private static BoardPageGroup inFolders(List<BoardPageGroup> folders, HandleRef h, String key) {
        for (BoardPageGroup f : folders) {
            for (BoardPageGroup g : f.getPageGroupsList()) {
                if (Hub.same(h.getSequence(), h.getClientUuid(), g.getSequence(), g.getClientUuid()) || !key.isEmpty() && (key.equals(g.getClientUuid()) || key.equals(g.getUuid()))) return g;
            }
            BoardPageGroup g = inFolders(f.getFoldersList(), h, key);
            if (g != null) return g;
        }
        return null;
    }

    /** The folder with the file that the handle (or its page's file key) names changed, in it or in its folders at any depth, each folder on the way newer; null when none. */
    private static BoardPageGroup changedIn(BoardPageGroup folder, HandleRef h, String key, java.util.function.UnaryOperator<BoardPageGroup> change, long now) {
        BoardPageGroup.Builder f = folder.toBuilder().setRevision(folder.getRevision() + 1).setUpdatedTime(now);
        for (int i = 0; i < f.getPageGroupsCount(); i++) {
            BoardPageGroup g = f.getPageGroups(i);
            if (Hub.same(h.getSequence(), h.getClientUuid(), g.getSequence(), g.getClientUuid()) || !key.isEmpty() && (key.equals(g.getClientUuid()) || key.equals(g.getUuid()))) {
                return f.setPageGroups(i, change.apply(g)).build();
            }
        }
        for (int i = 0; i < f.getFoldersCount(); i++) {
            BoardPageGroup c = changedIn(f.getFolders(i), h, key, change, now);
            if (c != null) return f.setFolders(i, c).build();
        }
        return null;
    }

    /** The file's pages, kept as deleted (a file deleted with its pages): the client drops a page only so. */
    private static void pagesDeleted(BoardInfo.Builder info, BoardPageGroup file, long now) {
        for (int i = 0; i < info.getPagesCount(); i++) {
            BoardPage p = info.getPages(i);
            String of = p.getPageGroup().isEmpty() ? p.getPageGroupUuid() : p.getPageGroup();
            if (!of.isEmpty() && (of.equals(file.getClientUuid()) || of.equals(file.getUuid()))) {
                info.setPages(i, p.toBuilder().setIsDeleted(true).setRevision(p.getRevision() + 1).setUpdatedTime(now));
            }
        }
    }

    private static int findGroup(BoardInfo.Builder info, BoardPageGroup g) {
        for (int i = 0; i < info.getPageGroupsCount(); i++) {
            BoardPageGroup e = info.getPageGroups(i);
            if (Hub.same(g.getSequence(), g.getClientUuid(), e.getSequence(), e.getClientUuid())) return i;
        }
        return -1;
    }

    /** The files a copy or move names: the handles in the user's first binder, alone or inside its folder. */
    private static List<HandleRef> handlesOf(Req req) {
        List<HandleRef> handles = new ArrayList<>();
        UserInfo u = req.user();
        if (u == null || boardsOf(u).isEmpty()) return handles;
        BoardInfo from = boardsOf(u).get(0).getBoard();
        handles.addAll(from.getHandleList());
        for (BoardPageGroup g : from.getPageGroupsList()) handles.addAll(g.getHandleList());
        return handles;
    }

    /** The folder that a request's binder names by sequence (its first page group), or -1: the binder's top. */
    private static int folderOf(BoardInfo.Builder info, BoardInfo in) {
        if (in.getPageGroupsCount() == 0) return -1;
        for (int i = 0; i < info.getFoldersCount(); i++) {
            if (info.getFolders(i).getSequence() == in.getPageGroups(0).getSequence()) return i;
        }
        return -1;
    }

    /** Copies the files of the user's first binder that these handles name into dest (or the folder it names), with their pages. */
    private Response.Builder copyFiles(Hub.Account me, Req req, Hub.Board dest, BoardInfo in, long now, List<HandleRef> handles) {
        UserBoard from = boardsOf(req.user()).get(0);
        Hub.Board src = hub.board(from.getBoard().getId().isEmpty() ? from.getBoard().getBoardId() : from.getBoard().getId());
        if (src == null || hub.access(src, me.id) == null) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such source binder");
        int into = folderOf(dest.info, in);
        int n = 0;
        for (HandleRef h : handles) {
            BoardPageGroup file = fileOf(src.info, h);
            if (file == null) continue;
            String key = file.getClientUuid().isEmpty() ? file.getName() : file.getClientUuid();
            String copyKey = hub.newId("F");
            BoardPageGroup copy = file.toBuilder().setSequence(++dest.seq).setId(dest.seq).setClientUuid(copyKey).setUuid(copyKey)
                    .setCreatedTime(now).setUpdatedTime(now).setRevision(1).build();
            if (into < 0) dest.info.addPageGroups(copy);
            else dest.info.setFolders(into, filedIn(dest.info.getFolders(into), in.getPageGroups(0), copy, now));
            List<BoardPage> made = new ArrayList<>();
            for (BoardPage p : new ArrayList<>(src.info.getPagesList())) {
                if (p.getIsDeleted() || !(key.equals(p.getPageGroup()) || !file.getUuid().isEmpty() && file.getUuid().equals(p.getPageGroupUuid()))) continue;
                long seq = ++dest.seq;
                String page = hub.newId("P");
                dest.info.addPages(p.toBuilder().setSequence(seq).setPageId(seq).setUuid(page).setClientUuid(page).setPageUid(page)
                        .setPageGroup(copyKey).setPageGroupUuid(copyKey).setOwnerId(me.id).setCreatedTime(now).setUpdatedTime(now).setIsCreated(true));
                made.add(dest.info.getPages(dest.info.getPagesCount() - 1));
            }
            // the source's uploaded file of the file's name (a PDF's), which names its row; of no sequence, as the app takes one
            // of a sequence from the binder's own files (FeedItem.getCurrentResource), of which the copy is none
            FileInfo uploaded = null;
            for (FileInfo u : src.info.getFilesList()) if (u.getName().equals(file.getName())) uploaded = u.toBuilder().clearSequence().build();
            pagesFeed(dest, me, made, uploaded); // a row for each file
            n++;
        }
        if (n == 0) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "nothing to copy");
        return ok(req, null);
    }

    /** Copies the pages that the user's first binder names from it into dest, each a new file of the page's name. */
    private Response.Builder copyPages(Hub.Account me, Req req, Hub.Board dest, long now) {
        BoardInfo from = boardsOf(req.user()).get(0).getBoard();
        Hub.Board src = hub.board(from.getId().isEmpty() ? from.getBoardId() : from.getId());
        if (src == null || hub.access(src, me.id) == null) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such source binder");
        List<BoardPage> made = new ArrayList<>();
        for (BoardPage p : from.getPagesList()) {
            int at = findPage(src.info, p);
            if (at < 0 || src.info.getPages(at).getIsDeleted()) continue;
            String file = newFile(dest, src.info.getPages(at).getName(), now), page = hub.newId("P");
            long seq = ++dest.seq;
            dest.info.addPages(src.info.getPages(at).toBuilder().setSequence(seq).setPageId(seq).setUuid(page).setClientUuid(page).setPageUid(page)
                    .setPageGroup(file).clearPageGroupUuid().setOwnerId(me.id).setCreatedTime(now).setUpdatedTime(now).setIsCreated(true).clearComments());
            made.add(dest.info.getPages(dest.info.getPagesCount() - 1));
        }
        if (made.isEmpty()) return fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "nothing to copy");
        pagesFeed(dest, me, made);
        return ok(req, null);
    }

    /** The folder with the copy filed in it, or in its folder that the chain's child names (by sequence), at any depth; each folder on the way newer. */
    private static BoardPageGroup filedIn(BoardPageGroup folder, BoardPageGroup chain, BoardPageGroup copy, long now) {
        BoardPageGroup.Builder f = folder.toBuilder().setRevision(folder.getRevision() + 1).setUpdatedTime(now);
        if (chain.getChildrenCount() == 0) return f.addPageGroups(copy).build();
        int at = folderAt(f.getFoldersList(), chain.getChildren(0).getSequence());
        return at < 0 ? folder : f.setFolders(at, filedIn(f.getFolders(at), chain.getChildren(0), copy, now)).build();
    }

    private Hub.Board destination(Hub.Account me, Req req, Hub.Board dflt) {
        UserInfo u = req.user();
        if (u == null) return dflt;
        for (UserBoard ub : boardsOf(u)) {
            String id = ub.getBoard().getId().isEmpty() ? ub.getBoard().getBoardId() : ub.getBoard().getId();
            Hub.Board b = hub.board(id);
            if (b == null) return null;
            BoardAccessType a = hub.access(b, me.id);
            return a == null || a == BoardAccessType.BOARD_READ ? null : b;
        }
        return dflt;
    }

    private Response.Builder pageItems(Hub.Account me, Hub.Board b, BoardInfo in, Req req, long now) {
        BoardInfo.Builder info = b.info;
        String kind = req.type().name();
        boolean create = kind.contains("CREATE") || kind.contains("UPLOAD");
        boolean delete = kind.contains("DELETE");
        boolean comment = kind.contains("COMMENT");
        int n = 0;
        for (BoardPage p : in.getPagesList()) {
            int at = findPage(info, p);
            if (at < 0) continue;
            BoardPage.Builder e = info.getPages(at).toBuilder();
            if (comment) {
                for (Comment c : p.getCommentsList()) {
                    if (create) {
                        e.addComments(newComment(b, me, c, now));
                        n++;
                        continue;
                    }
                    for (int i = e.getCommentsCount() - 1; i >= 0; i--) {
                        Comment x = e.getComments(i);
                        if (!Hub.same(c.getSequence(), c.getClientUuid(), x.getSequence(), x.getClientUuid())) continue;
                        // a deleted comment stays, marked deleted, and each change is a new revision, so that a client that holds it follows
                        if (delete) e.setComments(i, x.toBuilder().setDeleted(true).setRevision(x.getRevision() + 1).setUpdatedTime(now));
                        else e.setComments(i, x.toBuilder().mergeFrom(c).setRevision(x.getRevision() + 1).setUpdatedTime(now));
                        n++;
                    }
                }
            } else {
                // the files uploaded with new elements become the page's resources, by name (HttpFront.link)
                for (FileInfo f : p.getFileList()) if (create && f.getResourceId() != 0) e.addResources(FileInfo.newBuilder()
                        .setSequence(f.getResourceId()).setId(Long.toString(f.getResourceId())).setName(f.getName()).setUrl(f.getUrl()));
                List<BoardPageElement> given = new ArrayList<>(p.getElementsList());
                for (BoardPageElement el : given) {
                    if (create) {
                        e.addElements(el.toBuilder().setId(++b.seq).setSequence(b.seq).setRevision(1).setCreatedTime(now).setUpdatedTime(now));
                        n++;
                        continue;
                    }
                    for (int i = e.getElementsCount() - 1; i >= 0; i--) {
                        BoardPageElement x = e.getElements(i);
                        boolean match = (el.getId() != 0 && el.getId() == x.getId())
                                || (!el.getClientUuid().isEmpty() && el.getClientUuid().equals(x.getClientUuid()));
                        if (!match) continue;
                        // an erased element stays, marked deleted, so that a client that holds it drops it
                        if (delete) e.setElements(i, x.toBuilder().setDeleted(true).setIsDeleted(true).setRevision(x.getRevision() + 1).setUpdatedTime(now));
                        else e.setElements(i, x.toBuilder().mergeFrom(el.toBuilder().clearAttribute().build()).setSequence(x.getSequence()).setRevision(x.getRevision() + 1).setUpdatedTime(now));
                        n++;
                    }
                }
            }
            info.setPages(at, e.setUpdatedTime(now).setRevision(e.getRevision() + 1));
        }
        return n == 0 ? fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such page or item") : ok(req, null);
    }

    private void assign(BoardTodo.Builder nd, BoardTodo given, BoardInfo.Builder info) {
        if (given.hasAssignee()) {
            Hub.Account a = accountOf(given.getAssignee().getUser());
            if (a != null) nd.setAssignee(BoardUser.newBuilder().setUser(hub.summary(a))).setAssigneeId(0);
            else nd.clearAssignee();
            // the client counts a member's to-dos by the member's sequence in the binder
            for (BoardMember m : info.getMembersList()) if (a != null && a.id.equals(m.getUser().getId())) nd.setAssigneeId(m.getSequence());
        }
    }

    /** Assigns a to-do to the binder's member of this sequence (the client names members by it). */
    private void assignMember(BoardTodo.Builder e, BoardInfo.Builder info, long memberSequence) {
        for (BoardMember m : info.getMembersList()) {
            if (m.getSequence() == memberSequence) {
                e.setAssigneeId(memberSequence).setAssignee(BoardUser.newBuilder().setUser(m.getUser()));
                return;
            }
        }
        e.clearAssignee().clearAssigneeId();
    }

    private Response.Builder todo(Hub.Account me, Hub.Board b, BoardInfo in, Req req, long now) {
        BoardInfo.Builder info = b.info;
        int n = 0;
        for (BoardTodo d : in.getTodosList()) {
            for (int i = info.getTodosCount() - 1; i >= 0; i--) {
                BoardTodo cur = info.getTodos(i);
                if (!Hub.same(d.getSequence(), d.getClientUuid(), cur.getSequence(), cur.getClientUuid())) continue;
                n++;
                if (req.type() == RequestType.BOARD_REQUEST_DELETE_TODO) {
                    // kept as deleted: the client takes a to-do off its list when it reads it so, and its chat rows when it is not enabled
                    info.setTodos(i, cur.toBuilder().setIsDeleted(true).setEnabled(false).setRevision(cur.getRevision() + 1).setUpdatedTime(now));
                    feed(b, me, FeedType.FEED_TODO_DELETE, BoardInfo.newBuilder().addTodos(info.getTodos(i)).build());
                    continue;
                }
                BoardTodo.Builder e = cur.toBuilder();
                switch (req.type()) {
                    case BOARD_REQUEST_SET_TODO_COMPLETED:
                        e.setIsCompleted(!d.hasIsCompleted() || d.getIsCompleted());
                        break;
                    case BOARD_REQUEST_SET_TODO_ASSIGNEE:
                        if (d.hasAssignee()) assign(e, d, info);
                        else if (d.getAssigneeId() != 0) assignMember(e, info, d.getAssigneeId());
                        else e.clearAssignee().clearAssigneeId();
                        break;
                    case BOARD_REQUEST_SET_TODO_DUE_DATE:
                        if (d.hasDueDate() && d.getDueDate() != 0) e.setDueDate(d.getDueDate());
                        else e.clearDueDate();
                        break;
                    case BOARD_REQUEST_UPDATE_TODO_REMINDER:
                        // a member's reminder, named by its sequence or id, keeps its sequence and takes a new revision
                        for (TodoReminder r : d.getRemindersList()) {
                            int k = e.getRemindersCount() - 1;
                            while (k >= 0 && !Hub.same(r.getSequence(), r.getId(), e.getReminders(k).getSequence(), e.getReminders(k).getId())) k--;
                            if (k < 0) e.addReminders(r.toBuilder().setSequence(++b.seq).setRevision(1));
                            else e.setReminders(k, e.getReminders(k).toBuilder().mergeFrom(r).setSequence(e.getReminders(k).getSequence())
                                    .setRevision(e.getReminders(k).getRevision() + 1));
                        }
                        break;
                    case BOARD_REQUEST_UPDATE_TODO_ATTACHMENT:
                        e.clearRefs().addAllRefs(d.getRefsList());
                        // each reference (by its id) is added, or changed, to the earlier ones; a new one gets a sequence, its board loaded
                        for (UserSelection r : d.getReferencesList()) {
                            int k = e.getReferencesCount() - 1;
                            while (k >= 0 && !r.getId().equals(e.getReferences(k).getId())) k--;
                            if (k < 0) e.addReferences(r.toBuilder().setSequence(++b.seq).setLoaded(true));
                            else e.setReferences(k, e.getReferences(k).toBuilder().mergeFrom(r).setSequence(++b.seq));
                        }
                        break;
                    case BOARD_REQUEST_CREATE_TODO_COMMENT:
                        for (Comment c : d.getCommentsList()) {
                            Comment nc = newComment(b, me, c, now);
                            e.addComments(nc);
                            feed(b, me, FeedType.FEED_TODO_COMMENT, BoardInfo.newBuilder()
                                    .addTodos(e.build().toBuilder().clearComments().addComments(nc)).build());
                        }
                        break;
                    case BOARD_REQUEST_DELETE_TODO_COMMENT:
                        for (Comment c : d.getCommentsList()) {
                            for (int k = e.getCommentsCount() - 1; k >= 0; k--) {
                                Comment x = e.getComments(k);
                                if (Hub.same(c.getSequence(), c.getClientUuid(), x.getSequence(), x.getClientUuid())) e.removeComments(k);
                            }
                        }
                        break;
                    default: // BOARD_REQUEST_UPDATE_TODO
                        e.mergeFrom(d.toBuilder().clearComments().clearRefs().clearReferences().clearReminders().clearMembers()
                                .clearSelections().clearEntries().clearAssignee().clearCreator().clearSequence().build());
                        if (d.hasAssignee()) assign(e, d, info);
                        break;
                }
                // the client takes a to-do's changed fields only when its updated time is newer
                info.setTodos(i, e.setRevision(e.getRevision() + 1).setTimestamp(now).setUpdatedTime(now).setModified(true));
                todoChangeFeed(b, me, req.type(), d, e.build(), info);
            }
        }
        return n == 0 ? fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such to-do") : ok(req, null);
    }

    /**
     * The feed of a to-do's change, which carries the to-do at its new revision; an assignment's also its assignee as the first
     * member and mention; a removed due date's is an update's. A reminder, a comment (its own feed) and an update of neither
     * the name nor the notes (a move, a star) make none.
     */
    private void todoChangeFeed(Hub.Board b, Hub.Account me, RequestType type, BoardTodo given, BoardTodo changed, BoardInfo.Builder info) {
        FeedType kind;
        switch (type) {
            case BOARD_REQUEST_SET_TODO_COMPLETED:
                kind = changed.getIsCompleted() ? FeedType.FEED_TODO_COMPLETE : FeedType.FEED_TODO_REOPEN;
                break;
            case BOARD_REQUEST_SET_TODO_ASSIGNEE:
                kind = FeedType.FEED_TODO_ASSIGN;
                break;
            case BOARD_REQUEST_SET_TODO_DUE_DATE:
                kind = changed.getDueDate() == 0 ? FeedType.FEED_TODO_UPDATE : FeedType.FEED_TODO_DUE_DATE;
                break;
            case BOARD_REQUEST_UPDATE_TODO_ATTACHMENT:
                kind = FeedType.FEED_TODO_ATTACHMENT;
                break;
            case BOARD_REQUEST_UPDATE_TODO:
                if (!given.hasName() && !given.hasNote()) return;
                kind = FeedType.FEED_TODO_UPDATE;
                break;
            default:
                return;
        }
        BoardInfo.Builder about = BoardInfo.newBuilder().addTodos(changed);
        if (kind == FeedType.FEED_TODO_ASSIGN && changed.hasAssignee()) {
            UserInfo user = changed.getAssignee().getUser();
            BoardMember member = BoardMember.newBuilder().setUser(user).setSequence(changed.getAssigneeId()).build();
            for (BoardMember m : info.getMembersList()) if (user.getId().equals(m.getUser().getId())) member = m;
            about.addMembers(member).addMentions(BoardMention.newBuilder().setUser(user).setSequence(member.getSequence()));
        }
        feed(b, me, kind, about.build());
    }
}
