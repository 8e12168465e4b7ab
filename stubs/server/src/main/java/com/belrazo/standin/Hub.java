/*
 * A stand-in for the product's server, which can't be had here. Not the product's code: written
 * from what the app's client sends and reads.
 */
package com.belrazo.standin;

import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.BoardNote;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.Collaborator;
import com.belrazo.proto.BelrazoMessages.Contact;
import com.belrazo.proto.BelrazoMessages.ContactStatus;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.GroupAccessType;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.GroupMember;
import com.belrazo.proto.BelrazoMessages.GroupType;
import com.belrazo.proto.BelrazoMessages.GroupUserStatus;
import com.belrazo.proto.BelrazoMessages.ObjectFeed;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.ResponseType;
import com.belrazo.proto.BelrazoMessages.SessionEntry;
import com.belrazo.proto.BelrazoMessages.SessionInfo;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserBoardCategory;
import com.belrazo.proto.BelrazoMessages.UserCap;
import com.belrazo.proto.BelrazoMessages.UserGroup;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in's state, kept in memory while it runs (accounts, sign-in tokens, binders with their
 * pages, files, feeds, comments and to-dos, teams, meetings, uploaded resources), and the answer to
 * each request. Every answer is computed from what was sent before; every change is pushed as
 * subscription data to the connections that follow the changed user, binder or team.
 */
final class Hub {
    private static final Logger log = LoggerFactory.getLogger(Hub.class);
    /** A normal account's term: one year from sign-up. */
    static final long TERM_MILLIS = 365L * 24 * 3600 * 1000;

    /** A connection (WebSocket) the hub can answer and push to. */
    interface Peer {
        String userId();

        String token();

        void signedIn(String userId, String token);

        boolean follows(String key);

        void follow(String key, boolean on);

        void send(Response response);

        /** The id of this connection's roster in a meeting (the client knows its own by it). */
        default String rosterId() {
            return userId();
        }
    }

    static final class Account {
        String id;
        String email;
        String salt;
        String hash;
        UserInfo.Builder info = UserInfo.newBuilder();
        boolean emailVerified;
        long created;
        long expires;
        long revision;
        /** The user's updated_time, and the revision it was taken at: it rises with each change. */
        long updated;
        long updatedRevision = -1;
        long seq;
        final LinkedHashMap<String, UserBoard.Builder> boards = new LinkedHashMap<>();
        final List<UserBoardCategory.Builder> categories = new ArrayList<>();
        final LinkedHashMap<String, Contact.Builder> contacts = new LinkedHashMap<>();
        final List<String> groups = new ArrayList<>();
        /** The user's own archived flag of a binder, carried on the binder of the user's list. */
        final Map<String, Boolean> archived = new HashMap<>();
    }

    static final class Board {
        String id;
        String ownerId;
        long seq;
        BoardInfo.Builder info = BoardInfo.newBuilder();
        SessionInfo.Builder meet;
    }

    static final class Resource {
        String id;
        String name;
        String contentType;
        byte[] bytes;
        String boardId;
        String userId;
    }

    final String base;
    private final SecureRandom random = new SecureRandom();
    private long counter = System.currentTimeMillis() / 1000 * 1000;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> verifyLinks = new HashMap<>();
    private final Map<String, String> resetLinks = new HashMap<>();
    private final Map<String, String> assertions = new HashMap<>();
    private final Map<String, Board> boards = new LinkedHashMap<>();
    private final Map<String, String> sessionKeys = new HashMap<>();
    private final Map<String, GroupInfo.Builder> groups = new LinkedHashMap<>();
    private final Map<String, Long> groupSeqs = new HashMap<>();
    private final Map<String, Resource> resources = new LinkedHashMap<>();
    private final Map<String, String> viewTokens = new HashMap<>();
    final List<Peer> peers = new CopyOnWriteArrayList<>();
    /** Meeting logs that the apps posted (/user/log), each as it came; kept apart from the resources, so no one downloads them. */
    final List<String> meetLogs = new CopyOnWriteArrayList<>();

    Hub(String base) {
        this.base = base;
    }

    // ---------------------------------------------------------------- ids, passwords, tokens

    synchronized String newId(String prefix) {
        return prefix + Long.toString(++counter);
    }

    String secret() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content's hash, which the app keeps its downloaded copy of a file under. */
    static String contentHash(byte[] bytes) {
        try {
            return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String norm(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ENGLISH);
    }

    synchronized Account accountByEmail(String email) {
        return byEmail.get(norm(email));
    }

    synchronized Account account(String id) {
        return id == null ? null : accounts.get(id);
    }

    /** The account whose email and password these are, or null. */
    synchronized Account checkPassword(String email, String password) {
        Account a = byEmail.get(norm(email));
        if (a == null || password == null || !hash(a.salt, password).equals(a.hash)) {
            return null;
        }
        return a;
    }

    synchronized String issueToken(Account a) {
        String t = secret();
        tokens.put(t, a.id);
        return t;
    }

    /** The account of a c_user/token pair (or of a token alone when uid is null), or null. */
    synchronized Account byToken(String uid, String token) {
        if (token == null) return null;
        String id = tokens.get(token);
        if (id == null || (uid != null && !uid.equals(id))) return null;
        return accounts.get(id);
    }

    synchronized void dropToken(String token) {
        if (token != null) tokens.remove(token);
    }

    // ---------------------------------------------------------------- accounts

    /** Signs up a normal account; its email stays unverified until the logged link is opened. */
    synchronized Account signUp(UserInfo u) {
        String email = norm(u.getEmail());
        if (email.isEmpty() || u.getPassword().isEmpty() || byEmail.containsKey(email)) return null;
        Account a = new Account();
        a.id = newId("U");
        a.email = email;
        a.salt = secret();
        a.hash = hash(a.salt, u.getPassword());
        a.created = System.currentTimeMillis();
        a.expires = a.created + TERM_MILLIS;
        a.info.setFirstName(u.getFirstName()).setLastName(u.getLastName());
        String name = u.hasName() ? u.getName() : (u.getFirstName() + " " + u.getLastName()).trim();
        a.info.setName(name).setDisplayName(name.isEmpty() ? email : name);
        if (u.hasDeviceId()) a.info.setDeviceId(u.getDeviceId());
        if (u.hasPhone()) a.info.setPhone(u.getPhone());
        if (u.hasLocale()) a.info.setLocale(u.getLocale());
        accounts.put(a.id, a);
        byEmail.put(email, a);
        // the accounts of one email domain are one organisation, whose members the business directory lists
        String domain = email.substring(email.indexOf('@') + 1);
        GroupInfo.Builder org = groups.computeIfAbsent("O" + domain, id -> GroupInfo.newBuilder().setId(id).setGroupId(id)
                .setType(GroupType.GROUP_TYPE_ORG).setName(domain).setGroupName(domain));
        addGroupMember(org, a, GroupAccessType.GROUP_NO_ACCESS, GroupUserStatus.GROUP_MEMBER);
        pushGroup(org, RequestType.GROUP_REQUEST_JOIN);
        sendVerification(a);
        return a;
    }

    synchronized void sendVerification(Account a) {
        String t = secret();
        verifyLinks.put(t, a.id);
        log.info("EMAIL to {}: verify your email address: {}/verify?t={}", a.email, base, t);
    }

    /** Opens a verification link: the account's email becomes verified. */
    synchronized Account verify(String t) {
        String id = t == null ? null : verifyLinks.remove(t);
        Account a = account(id);
        if (a != null) {
            a.emailVerified = true;
            a.revision++;
            log.info("email verified: {}", a.email);
            pushUser(a.id);
        }
        return a;
    }

    /** A new email address is unverified until its own link is opened. */
    synchronized void changeEmail(Account a, String email) {
        byEmail.remove(a.email);
        a.email = email;
        byEmail.put(email, a);
        a.emailVerified = false;
        verifyLinks.values().removeIf(id -> id.equals(a.id));
        sendVerification(a);
    }

    synchronized void addContact(Account of, Account who) {
        if (!of.contacts.containsKey(who.id) || of.contacts.get(who.id).getIsDeleted()) {
            of.contacts.put(who.id, Contact.newBuilder().setUser(summary(who)).setStatus(ContactStatus.CONTACT_NORMAL).setSequence(++of.seq));
            of.revision++;
        }
    }

    synchronized String resetLink(String email) {
        Account a = accountByEmail(email);
        if (a == null) return null;
        String t = secret();
        resetLinks.put(t, a.id);
        log.info("EMAIL to {}: reset your password: {}/resetpassword?t={}", a.email, base, t);
        return t;
    }

    synchronized boolean resetPassword(String t, String password) {
        Account a = account(t == null ? null : resetLinks.get(t));
        if (a == null || password == null || password.isEmpty()) return false;
        resetLinks.remove(t);
        a.salt = secret();
        a.hash = hash(a.salt, password);
        tokens.values().removeIf(id -> id.equals(a.id));
        log.info("password reset: {}", a.email);
        return true;
    }

    /** The partner sign-in: a one-use assertion naming the account, for /sp/startSSO. */
    synchronized String assertion(Account a) {
        String id = "_" + secret();
        assertions.put(id, a.id);
        return id;
    }

    synchronized Account redeemAssertion(String id) {
        return account(id == null ? null : assertions.remove(id));
    }

    /** What others see of a user: id, email (and whether it is verified), names, picture. */
    UserInfo summary(Account a) {
        UserInfo.Builder u = UserInfo.newBuilder().setId(a.id).setUserId(a.id).setEmail(a.email)
                .setFirstName(a.info.getFirstName()).setLastName(a.info.getLastName())
                .setName(a.info.getName()).setDisplayName(a.info.getDisplayName()).setType(UserType.USER_TYPE_NORMAL)
                .setEmailVerified(a.emailVerified);
        if (a.info.hasPicture()) u.setPicture(a.info.getPicture());
        return u.build();
    }

    /**
     * The signed-in user's own view: account fields, binders, categories, contacts, teams. Its key
     * is its id: the client keeps the user (and each binder) under the key the server gives and
     * finds them again by id.
     */
    synchronized UserInfo userView(Account a, String token) {
        UserInfo.Builder u = a.info.clone().setId(a.id).setUserId(a.id).setKey(a.id).setEmail(a.email)
                .setType(UserType.USER_TYPE_NORMAL).setActive(true).setRevision(a.revision).setVersion(a.revision);
        u.clearLoginName();
        if (token != null) u.addLoginName(token);
        for (UserBoard.Builder ub : a.boards.values()) {
            Board b = boards.get(ub.getBoard().getId());
            if (b != null) {
                BoardInfo s = boardSummary(b);
                Boolean archived = a.archived.get(b.id);
                ub.setBoard(archived == null ? s : s.toBuilder().setArchived(archived).build());
                // the shelf counts a binder's pages by its user binder's size
                ub.setSize(b.info.getPagesList().stream().filter(p -> !p.getIsDeleted()).count());
            }
            u.addBoards(ub.build());
            u.addUserBoard(ub.build());
        }
        for (UserBoardCategory.Builder c : a.categories) u.addUserBoardCategory(c.build());
        // the pictures' resources, by ascending sequence: the app finds a picture there and downloads /user/<sequence>
        for (long p : new java.util.TreeSet<>(java.util.Arrays.asList(a.info.getPicture(), a.info.getPicture2X(), a.info.getPicture4X()))) {
            if (p != 0) u.addResources(com.belrazo.proto.BelrazoMessages.UserResource.newBuilder().setSequence(p));
        }
        for (Contact.Builder c : a.contacts.values()) {
            Account o = accounts.get(c.getUser().getId());
            if (o != null) c.setUser(summary(o)).setOnline(isOnline(o.id)).setVerified(o.emailVerified);
            u.addContacts(c.build());
        }
        for (String gid : a.groups) {
            GroupInfo.Builder g = groups.get(gid);
            if (g == null) continue;
            GroupUserStatus st = GroupUserStatus.GROUP_INVALID;
            boolean left = false;
            for (GroupMember m : g.getMembersList()) if (m.getUser().getId().equals(a.id)) { st = m.getStatus(); left = m.getIsDeleted(); }
            // the client tells a user's groups apart by sequence and takes a group's changes by its revision
            u.addGroups(UserGroup.newBuilder().setGroup(g.build()).setGroupInfo(g.build()).setStatus(st).setRole(st).setIsDeleted(left)
                    .setSequence(groupSeqs.computeIfAbsent(gid, k -> (long) groupSeqs.size() + 1)).setRevision(a.revision).build());
        }
        u.setCap(UserCap.newBuilder().setUserBoardsMax(500).setBoardUsersMax(100).setBoardPagesMax(1000)
                .setSessionUsersMax(30).setTeamMembersMax(40).setGroupBoardsMax(500).setClientMaxBodySize(100L << 20)
                .setMonthlyUploadCurrent(uploaded(a.id)).setMonthlyUploadMax(1L << 30));
        u.setEmailVerified(a.emailVerified);
        u.setExpiryTime(a.expires);
        if (a.updatedRevision != a.revision) {
            a.updated = Math.max(System.currentTimeMillis(), a.updated + 1);
            a.updatedRevision = a.revision;
        }
        u.setUpdatedTime(a.updated);
        return u.build();
    }

    private long uploaded(String userId) {
        long n = 0;
        for (Resource r : resources.values()) if (userId.equals(r.userId)) n += r.bytes.length;
        return n;
    }

    boolean isOnline(String userId) {
        for (Peer p : peers) if (userId.equals(p.userId())) return true;
        return false;
    }

    // ---------------------------------------------------------------- pushes

    static Response.Builder push(RequestType cause, CachedObject data) {
        return Response.newBuilder().setRequestType(cause).setResponseType(ResponseType.RESPONSE_SUBSCRIPTION_DATA)
                .setStatus(ResponseCode.RESPONSE_SUCCESS).setCode(ResponseCode.RESPONSE_SUCCESS).setServer("stand-in").setData(data);
    }

    synchronized void pushUser(String userId) {
        Account a = accounts.get(userId);
        if (a == null) return;
        for (Peer p : peers) {
            if (userId.equals(p.userId())) {
                p.send(push(RequestType.USER_REQUEST_UPDATE_USER_BOARD, payloadOf(userView(a, p.token()))).build());
            }
        }
    }

    synchronized void pushBoard(Board b, RequestType cause) {
        BoardInfo view = boardView(b);
        for (Peer p : peers) {
            if (p.follows(b.id)) {
                CachedObject.Builder d = CachedObject.newBuilder().setBoard(view).setBoardInfo(view);
                if (b.meet != null) d.setSession(b.meet.build());
                p.send(push(cause, d.build()).build());
            }
        }
    }

    synchronized void pushGroup(GroupInfo.Builder g, RequestType cause) {
        for (Peer p : peers) {
            if (p.follows(g.getId())) p.send(push(cause, CachedObject.newBuilder().setGroup(g.build()).build()).build());
        }
    }

    /** Tells every user of a binder that their list changed. */
    synchronized void pushMembers(Board b) {
        for (Collaborator c : b.info.getUsersList()) pushUser(c.getUser().getId());
    }

    void presence(String userId, boolean online) {
        Response.Builder r = push(RequestType.CLIENT_REQUEST_CONNECT, CachedObject.newBuilder()
                .setUsers(com.belrazo.proto.BelrazoMessages.UserList.newBuilder()
                        .addUser(UserInfo.newBuilder().setId(userId).setOnline(online))).build());
        r.setExtra(com.belrazo.proto.BelrazoMessages.Notice.newBuilder().putPresence(userId, online));
        synchronized (this) {
            for (Peer p : peers) {
                Account a = accounts.get(p.userId() == null ? "" : p.userId());
                if (a != null && a.contacts.containsKey(userId)) p.send(r.build());
            }
        }
    }

    // ---------------------------------------------------------------- binders

    BoardInfo boardSummary(Board b) {
        BoardInfo.Builder s = BoardInfo.newBuilder().setId(b.id).setBoardId(b.id).setKey(b.id).setName(b.info.getName())
                .setVersion(b.info.getVersion()).setRevision(b.info.getVersion()).setCreatedTime(b.info.getCreatedTime()).setUpdatedTime(b.info.getUpdatedTime())
                .setThumbnailSequence(b.info.getThumbnailSequence()).setIsSessionBoard(b.info.getIsSessionBoard())
                .setIsConversation(b.info.getIsConversation()).setPinned(b.info.getPinned());
        if (b.info.hasDescription()) s.setDescription(b.info.getDescription());
        if (b.info.hasArchived()) s.setArchived(b.info.getArchived());
        s.addAllUsers(b.info.getUsersList()).addAllMembers(b.info.getMembersList());
        // the to-do tab counts a binder's to-dos (page views) and "My to-dos" lists the user's among them
        for (com.belrazo.proto.BelrazoMessages.BoardTodo d : b.info.getTodosList()) if (!d.getIsDeleted()) s.addTodos(d);
        s.setPageViews(s.getTodosCount());
        if (b.info.hasMeet()) s.setMeet(b.info.getMeet());
        // the binder list shows a binder by its latest feed
        if (b.info.getFeedsCount() > 0) s.addFeeds(b.info.getFeeds(b.info.getFeedsCount() - 1));
        // and by its cover: the file of the cover's sequence, its thumbnail's address the key the app keeps it by
        for (BoardPage p : b.info.getPagesList()) {
            if (p.getSequence() == b.info.getThumbnailSequence() && !p.getIsDeleted() && !p.getThumbnail().isEmpty()) s.addFiles(FileInfo.newBuilder().setSequence(p.getSequence()).setThumbnail(p.getThumbnail()));
        }
        if (b.meet != null) s.addNotes(meetNote(b)).addMeets(b.meet.build());
        return s.build();
    }

    synchronized BoardInfo boardView(Board b) {
        b.info.clearNotes().clearMeets();
        if (b.meet != null) b.info.addNotes(meetNote(b)).addMeets(b.meet.build());
        return b.info.setId(b.id).setBoardId(b.id).setKey(b.id).build();
    }

    /** A meeting's binder carries its session as its first note and meet too: the client's binder model and meet list read it there. */
    private static BoardNote meetNote(Board b) {
        BoardNote.Builder n = BoardNote.newBuilder().setSession(b.meet.build());
        for (SessionEntry e : b.info.getSessionsList()) {
            if (e.getSession().getSessionKey().equals(b.meet.getSessionKey())) n.setSequence(e.getSequence());
        }
        return n.build();
    }

    synchronized Board board(String id) {
        return id == null ? null : boards.get(id);
    }

    /** The user's access to a binder, or null when the user is no member. */
    synchronized BoardAccessType access(Board b, String userId) {
        for (Collaborator c : b.info.getUsersList()) {
            if (c.getUser().getId().equals(userId) && c.getStatus() == BoardUserStatus.BOARD_MEMBER) return c.getType();
        }
        return null;
    }

    synchronized boolean invited(Board b, String userId) {
        for (Collaborator c : b.info.getUsersList()) {
            if (c.getUser().getId().equals(userId) && c.getStatus() == BoardUserStatus.BOARD_INVITED) return true;
        }
        return false;
    }

    synchronized Board createBoard(Account owner, BoardInfo req) {
        Board b = new Board();
        b.id = newId("B");
        b.ownerId = owner.id;
        long now = System.currentTimeMillis();
        b.info.setName(req != null && req.hasName() ? req.getName() : "").setCreatedTime(now).setUpdatedTime(now).setVersion(1);
        // each binder has an address of its own (the stand-in takes no mail at it)
        b.info.setEmailAddress(b.id + "@binders.localhost");
        if (req != null) {
            if (req.hasDescription()) b.info.setDescription(req.getDescription());
            if (req.hasClientUuid()) b.info.setClientUuid(req.getClientUuid());
            if (req.hasIsConversation()) b.info.setIsConversation(req.getIsConversation());
            if (req.hasIsSessionBoard()) b.info.setIsSessionBoard(req.getIsSessionBoard());
            else if (req.getLive()) b.info.setIsSessionBoard(true); // a binder made live is a meeting's binder
            if (req.hasMeet()) b.info.setMeet(req.getMeet());
            b.info.addAllProperties(req.getPropertiesList());
            keepAttributes(b.info, req.getAttributeList());
            b.info.addAllTags(req.getTagsList());
        }
        boards.put(b.id, b);
        addMember(b, owner, BoardAccessType.BOARD_OWNER, BoardUserStatus.BOARD_MEMBER);
        return b;
    }

    synchronized void addMember(Board b, Account a, BoardAccessType type, BoardUserStatus status) {
        removeMember(b, a.id);
        long seq = ++b.seq;
        b.info.addUsers(Collaborator.newBuilder().setUser(summary(a)).setType(type).setStatus(status).setSequence(seq));
        b.info.addMembers(BoardMember.newBuilder().setUser(summary(a)).setType(type).setAccessType(type).setStatus(status).setSequence(seq).setId(a.id));
        UserBoard.Builder ub = a.boards.get(b.id);
        if (ub == null) {
            ub = UserBoard.newBuilder().setSequence(++a.seq);
            a.boards.put(b.id, ub);
        }
        ub.setBoard(boardSummary(b)).setStatus(status).setId(b.id).setUser(summary(a)).setIsDeleted(false).setRevision(ub.getRevision() + 1);
        a.revision++;
        // the members of a binder are one another's contacts
        for (Collaborator c : b.info.getUsersList()) {
            Account o = accounts.get(c.getUser().getId());
            if (status == BoardUserStatus.BOARD_MEMBER && c.getStatus() == BoardUserStatus.BOARD_MEMBER && o != null && o != a) {
                addContact(a, o);
                addContact(o, a);
            }
        }
    }

    synchronized void removeMember(Board b, String userId) {
        for (int i = b.info.getUsersCount() - 1; i >= 0; i--) if (b.info.getUsers(i).getUser().getId().equals(userId)) b.info.removeUsers(i);
        for (int i = b.info.getMembersCount() - 1; i >= 0; i--) if (b.info.getMembers(i).getUser().getId().equals(userId)) b.info.removeMembers(i);
        Account a = accounts.get(userId);
        // the user's list keeps the binder, marked deleted, so that clients drop it from theirs
        UserBoard.Builder ub = a == null ? null : a.boards.get(b.id);
        if (ub != null && !ub.getIsDeleted()) {
            ub.setIsDeleted(true).setRevision(ub.getRevision() + 1);
            a.revision++;
        }
        if (a != null) a.archived.remove(b.id);
    }

    synchronized void touch(Board b) {
        // the client merges a pushed binder only when its revision is above the one it holds
        b.info.setVersion(b.info.getVersion() + 1).setRevision(b.info.getRevision() + 1).setUpdatedTime(System.currentTimeMillis());
    }

    synchronized void feed(Board b, Account actor, FeedType type) {
        feed(b, actor, type, null);
    }

    /** A feed entry about an item of the binder (a comment, a to-do), which it carries in its board. */
    synchronized void feed(Board b, Account actor, FeedType type, BoardInfo about) {
        long now = System.currentTimeMillis();
        ObjectFeed.Builder f = ObjectFeed.newBuilder().setActor(summary(actor)).setUser(summary(actor)).setType(type).setSequence(++b.seq)
                .setCreatedTime(now).setTimestamp(now).setUpdatedTime(now);
        // a page-create feed carries its board, with the file and pages it added where known
        if (about != null || type == FeedType.FEED_PAGES_CREATE) f.setBoard((about != null ? about.toBuilder() : BoardInfo.newBuilder()).setId(b.id));
        b.info.addFeeds(f);
    }

    synchronized void deleteBoard(Board b) {
        for (Collaborator c : new ArrayList<>(b.info.getUsersList())) removeMember(b, c.getUser().getId());
        boards.remove(b.id);
        if (b.meet != null) sessionKeys.remove(b.meet.getSessionKey());
    }

    synchronized List<Board> boardsOf(Account a) {
        List<Board> out = new ArrayList<>();
        for (String id : a.boards.keySet()) {
            Board b = boards.get(id);
            if (b != null && access(b, a.id) != null) out.add(b);
        }
        return out;
    }

    synchronized Board boardOfSession(String key) {
        return key == null ? null : boards.get(sessionKeys.get(key));
    }

    synchronized void bindSession(Board b) {
        sessionKeys.put(b.meet.getSessionKey(), b.id);
    }

    synchronized String viewToken(Board b) {
        String t = secret();
        viewTokens.put(t, b.id);
        return t;
    }

    // ---------------------------------------------------------------- teams

    synchronized GroupInfo.Builder group(String id) {
        return id == null ? null : groups.get(id);
    }

    synchronized GroupInfo.Builder createGroup(Account owner, GroupInfo req) {
        GroupInfo.Builder g = GroupInfo.newBuilder().setId(newId("G")).setType(GroupType.GROUP_TYPE_TEAM)
                .setName(req != null ? req.getName() : "").setLastModified(System.currentTimeMillis());
        g.setGroupId(g.getId()).setGroupName(g.getName());
        groups.put(g.getId(), g);
        addGroupMember(g, owner, GroupAccessType.GROUP_OWNER_ACCESS, GroupUserStatus.GROUP_MEMBER);
        return g;
    }

    /** A user keeps one entry: its sequence, which clients name the member by (its member_id), and a revision that rises with each change. */
    synchronized void addGroupMember(GroupInfo.Builder g, Account a, GroupAccessType type, GroupUserStatus status) {
        int at = memberAt(g, a.id);
        GroupMember.Builder m = at < 0 ? GroupMember.newBuilder().setSequence(g.getMembersCount() + 1).setMemberId(g.getMembersCount() + 1)
                : g.getMembers(at).toBuilder().clearIsDeleted();
        m.setUser(summary(a)).setType(type).setAccessType(type).setAccessLevel(type).setStatus(status)
                .setAdmin(type == GroupAccessType.GROUP_OWNER_ACCESS).setRevision(m.getRevision() + 1);
        if (at < 0) g.addMembers(m); else g.setMembers(at, m);
        if (!a.groups.contains(g.getId())) a.groups.add(g.getId());
        a.revision++;
    }

    /** The entry stays, marked deleted, so that clients drop the member from theirs; so the user's teams send it, marked deleted, and the user's client drops the team. */
    synchronized void removeGroupMember(GroupInfo.Builder g, String userId) {
        int at = memberAt(g, userId);
        if (at >= 0) g.setMembers(at, g.getMembers(at).toBuilder().setIsDeleted(true).setRevision(g.getMembers(at).getRevision() + 1));
        Account a = accounts.get(userId);
        if (a != null) a.revision++;
    }

    private static int memberAt(GroupInfo.Builder g, String userId) {
        for (int i = 0; i < g.getMembersCount(); i++) if (g.getMembers(i).getUser().getId().equals(userId)) return i;
        return -1;
    }

    /** The team stays, its members marked deleted, so that its members' clients hear of it and drop the team. */
    synchronized void deleteGroup(GroupInfo.Builder g) {
        for (GroupMember m : new ArrayList<>(g.getMembersList())) removeGroupMember(g, m.getUser().getId());
    }

    // ---------------------------------------------------------------- resources (HTTP uploads)

    synchronized Resource store(String userId, String boardId, String name, String contentType, byte[] bytes) {
        Resource r = new Resource();
        r.userId = userId;
        r.id = Long.toString(++counter);
        r.name = name;
        r.contentType = contentType == null ? "application/octet-stream" : contentType;
        r.bytes = bytes;
        r.boardId = boardId;
        resources.put(r.id, r);
        return r;
    }

    synchronized Resource resource(String id) {
        return id == null ? null : resources.get(id);
    }

    synchronized Board boardOfViewToken(String t) {
        return t == null ? null : boards.get(viewTokens.get(t));
    }

    /**
     * Adds an uploaded file to a binder; one that names a new file (its key) becomes that file, filed in the folder that ends
     * the folder path given, with one page: a picture's page shows it, a text file's web page its text, another's links to it;
     * a PDF that can be read is converted instead, into a picture page for each of its pages.
     * A picture's page, made also when it names no file, becomes the binder's cover.
     */
    synchronized FileInfo addFile(Board b, Account by, Resource r, String clientUuid, String folder, String file) {
        long now = System.currentTimeMillis();
        long seq = ++b.seq;
        boolean named = file != null && !file.isEmpty(), image = r.contentType.startsWith("image/");
        List<Resource> drawn = named && (r.contentType.equals("application/pdf") || r.name.toLowerCase().endsWith(".pdf")) ? drawnPages(r) : null;
        com.belrazo.proto.BelrazoMessages.BoardResourceStatus status = drawn != null ? com.belrazo.proto.BelrazoMessages.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED
                : com.belrazo.proto.BelrazoMessages.BoardResourceStatus.BOARD_RESOURCE_STATUS_KEEP_UNCONVERTED;
        FileInfo.Builder f = storedFile(r, now).setSequence(seq).setStatus(status).setResourceStatus(status);
        if (clientUuid != null) f.setClientUuid(clientUuid);
        if (folder != null) f.setLabel(folder);
        b.info.addFiles(f);
        b.info.addResource(f);
        List<BoardPage> pages = new ArrayList<>();
        BoardPageGroup.Builder g = null;
        // a picture's page shows the picture; a converted PDF's pages each show their own
        for (Resource picture : drawn != null ? drawn : List.of(r)) {
            if (!named && !image) break;
            BoardPage.Builder p = BoardPage.newBuilder().setSequence(++b.seq).setPageId(b.seq).setName(r.name).setOwnerId(by.id)
                    .setCreatedTime(now).setUpdatedTime(now).setTimestamp(now).setRevision(1).setIsCreated(true);
            if (image || drawn != null) {
                FileInfo.Builder own = picture == r ? f.clone() : storedFile(picture, now);
                p.setPageType(com.belrazo.proto.BelrazoMessages.PageType.PAGE_TYPE_IMAGE).setBackground(base + "/p/" + picture.id)
                        .setBackgroundId(Long.parseLong(picture.id)).setOriginal(base + "/p/" + picture.id).setOriginalId(Long.parseLong(picture.id))
                        .setThumbnailId(Long.parseLong(picture.id)).setThumbnail(base + "/t/" + picture.id).setSize(picture.bytes.length)
                        .addResources(own.setSequence(Long.parseLong(picture.id))); // the app finds a page's original among its own resources
                try { // the page is as large as its picture, which the app lays the page's shapes out on
                    java.awt.image.BufferedImage shown = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(picture.bytes));
                    if (shown != null) p.setWidth(shown.getWidth()).setHeight(shown.getHeight());
                } catch (java.io.IOException e) {
                }
                if (image) b.info.setThumbnailSequence(p.getSequence());
            } else {
                boolean text = r.name.toLowerCase().endsWith(".txt") || r.name.toLowerCase().endsWith(".csv");
                String shown = text ? "<pre>" + new String(r.bytes, StandardCharsets.UTF_8).replace("&", "&amp;").replace("<", "&lt;") + "</pre>"
                        : "<a href=\"" + base + "/p/" + r.id + "\">" + r.name.replace("&", "&amp;").replace("<", "&lt;") + "</a>";
                Resource html = store(r.userId, b.id, r.name + ".html", "text/html", ("<html><body>" + shown + "</body></html>").getBytes(StandardCharsets.UTF_8));
                p.setPageType(com.belrazo.proto.BelrazoMessages.PageType.PAGE_TYPE_WEB).setVector(base + "/p/" + html.id).setVectorId(Long.parseLong(html.id));
            }
            if (!named && clientUuid != null) p.setClientUuid(clientUuid);
            if (named) {
                String page = newId("P");
                p.setUuid(page).setClientUuid(page).setPageUid(page).setPageGroup(file).setPageGroupUuid(file);
                if (g == null) g = BoardPageGroup.newBuilder().setSequence(++b.seq).setId(b.seq).setUuid(file).setClientUuid(file).setName(r.name)
                        .setCreatedTime(now).setUpdatedTime(now).setRevision(1);
                g.addPages(p); // the app finds a file's original among its pages' resources
            }
            b.info.addPages(p);
            pages.add(p.build());
        }
        if (g != null) {
            if (folder == null || folder.isEmpty()) b.info.addPageGroups(g);
            for (int i = 0; folder != null && i < b.info.getFoldersCount(); i++) b.info.setFolders(i, filed(b.info.getFolders(i), folder.substring(folder.lastIndexOf(',') + 1), g.build()));
        }
        pagesCreated(b, by, f.build(), pages);
        touch(b);
        return f.build();
    }

    /** A stored resource as a file entry: its name, id, hash, sizes, address and type, made and updated now. */
    private FileInfo.Builder storedFile(Resource r, long now) {
        return FileInfo.newBuilder().setName(r.name).setFileName(r.name).setResourceId(Long.parseLong(r.id)).setId(r.id).setHash(contentHash(r.bytes))
                .setSize(r.bytes.length).setFileSize(r.bytes.length).setContentSize(r.bytes.length).setContentUrl(base + "/p/" + r.id)
                .setUrl(base + "/p/" + r.id).setCreatedTime(now).setUpdatedTime(now).setMimeType(r.contentType);
    }

    /** A PDF's pages drawn as pictures (PNG), each stored as a resource of its binder; null when it can't be read or has no page. */
    private List<Resource> drawnPages(Resource pdf) {
        List<byte[]> pictures = new ArrayList<>();
        try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.Loader.loadPDF(pdf.bytes)) {
            org.apache.pdfbox.rendering.PDFRenderer renderer = new org.apache.pdfbox.rendering.PDFRenderer(d);
            for (int i = 0; i < d.getNumberOfPages(); i++) {
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(renderer.renderImageWithDPI(i, 144, org.apache.pdfbox.rendering.ImageType.RGB), "png", png);
                pictures.add(png.toByteArray());
            }
        } catch (java.io.IOException | RuntimeException e) {
            log.info("{} kept unconverted: {}", pdf.name, e.toString());
            return null;
        }
        List<Resource> out = new ArrayList<>();
        for (byte[] png : pictures) out.add(store(pdf.userId, pdf.boardId, pdf.name + "." + (out.size() + 1) + ".png", "image/png", png));
        return out.isEmpty() ? null : out;
    }

    /**
     * The page-create feed of pages added as a file: it carries the file, when given, whose name names the chat's row, and
     * the feed's record of the pages, not the pages: no page_uid, which the app reads as a page of the binder and hides the feed.
     */
    synchronized void pagesCreated(Board b, Account by, FileInfo file, List<BoardPage> pages) {
        BoardInfo.Builder about = BoardInfo.newBuilder();
        if (file != null) about.addFiles(file);
        for (BoardPage p : pages) about.addPages(p.toBuilder().clearPageUid());
        feed(b, by, FeedType.FEED_PAGES_CREATE, about.build());
    }

    /** The folder with the file added to it when it has this id, else to its folder of this id, at any depth; each folder on the way newer. */
    private static BoardPageGroup filed(BoardPageGroup folder, String id, BoardPageGroup file) {
        if (Long.toString(folder.getId()).equals(id)) return folder.toBuilder().addPageGroups(file).setRevision(folder.getRevision() + 1).build();
        BoardPageGroup.Builder f = folder.toBuilder();
        for (int i = 0; i < f.getFoldersCount(); i++) f.setFolders(i, filed(f.getFolders(i), id, file));
        return f.build().equals(folder) ? folder : f.setRevision(folder.getRevision() + 1).build();
    }

    static CachedObject payloadOf(UserInfo u) {
        return Desktop.withComputer(CachedObject.newBuilder().setUser(u), u.getId()).build();
    }

    /** A meeting's attributes (START_WITH_RECORDING: auto-record) kept as its binder's properties, where the client reads them. */
    static void keepAttributes(BoardInfo.Builder info, List<com.belrazo.proto.BelrazoMessages.MeetAttribute> attributes) {
        for (com.belrazo.proto.BelrazoMessages.MeetAttribute a : attributes) {
            for (int k = info.getPropertiesCount() - 1; k >= 0; k--) if (info.getProperties(k).getName().equals(a.getName())) info.removeProperties(k);
            info.addProperties(com.belrazo.proto.BelrazoMessages.BoardProperty.newBuilder().setName(a.getName()).setValue(a.getValue()));
        }
    }

    /** Drops the items of a list whose sequence or client uuid matches. */
    static <T> boolean removeMatching(List<T> list, java.util.function.Predicate<T> match) {
        boolean any = false;
        for (Iterator<T> it = list.iterator(); it.hasNext(); ) {
            if (match.test(it.next())) {
                it.remove();
                any = true;
            }
        }
        return any;
    }

    static boolean same(long seqA, String uuidA, long seqB, String uuidB) {
        if (seqA != 0 && seqA == seqB) return true;
        return uuidA != null && !uuidA.isEmpty() && uuidA.equals(uuidB);
    }

}
