/*
 * A stand-in for the product's server, which can't be had here. Not the product's code: written
 * from what the app's client sends and reads.
 */
package com.belrazo.standin;

import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardReference;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP side: the partner sign-in service (/api/login answering a SAML response), the SAML post
 * (/sp/startSSO, answering with the c_user and token cookies), the browser sign-in (/ssologin),
 * the verification link (/verify), password reset (/resetpassword), log-out (/user/logout),
 * uploads (/board, /board/{id}/{name}, /board/{id}/todo/{todo}/{name}, /user, /crashreport/{name}, /user/log)
 * and downloads (/p/{id}, /t/{id}, /user/{id}, /board/{id}/{page}/..., /v/{token}). Uploads answer a Response.
 */
final class HttpFront {
    private static final Logger log = LoggerFactory.getLogger(HttpFront.class);
    static final String IDP = "stand-in-idp";
    static final String PARTNER = "stand-in-partner";
    private final Hub hub;
    private final Handler handler;
    private final HttpServer server;
    /** Crash reports received: name and size; kept apart from the resources, so no one downloads them. */
    private final List<String> crashReports = new ArrayList<>();

    HttpFront(Hub hub, InetSocketAddress address) throws IOException {
        this.hub = hub;
        this.handler = new Handler(hub);
        this.server = HttpServer.create(address, 50);
        server.createContext("/", this::route);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    void start() {
        server.start();
        log.info("HTTP listening on {}", hub.base);
    }

    private void route(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod().toUpperCase(Locale.ROOT);
            Map<String, String> q = SocketFront.query(x.getRequestURI().getRawQuery());
            log.info("{} {}", method, path);
            if (path.equals("/api/login")) partnerLogin(x, q);
            else if (path.equals("/sp/startSSO")) startSso(x, q);
            else if (path.equals("/verify")) verify(x, q);
            else if (path.equals("/ssologin")) ssoLogin(x, q, method);
            else if (path.equals("/resetpassword")) resetPassword(x, q, method);
            else if (path.equals("/user/logout")) logout(x, q);
            else if (path.startsWith("/crashreport/") && method.equals("POST")) crashReport(x, path);
            else if (path.equals("/user/log") && method.equals("POST")) meetLog(x);
            else if (path.equals("/user") && method.equals("POST")) multipart(x);
            else if (path.startsWith("/user/board/")) userBoardDownload(x, path, q);
            else if (path.startsWith("/user/")) resource(x, path.substring(6), q.get("t"));
            else if (path.equals("/board") && method.equals("POST")) multipart(x);
            else if (path.startsWith("/board/") && method.equals("POST")) upload(x, path, q);
            else if (path.startsWith("/p/") || path.startsWith("/t/")) resource(x, path.substring(3), q.get("t"));
            else if (path.startsWith("/board/")) boardDownload(x, path, q);
            else if (path.startsWith("/v/")) view(x, path.substring(3));
            else if (path.equals("/")) text(x, 200, "A stand-in for the product's server (in memory, on this machine).\n");
            else text(x, 404, "not found\n");
        } catch (RuntimeException e) {
            log.error("HTTP request failed", e);
            text(x, 500, e.toString() + "\n");
        } finally {
            x.close();
        }
    }

    // ---------------------------------------------------------------- answers

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = x.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static void text(HttpExchange x, int status, String body) throws IOException {
        send(x, status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange x, int status, String body) throws IOException {
        send(x, status, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange x, int status, String body) throws IOException {
        send(x, status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void proto(HttpExchange x, Response r) throws IOException {
        send(x, r.getStatus() == ResponseCode.RESPONSE_SUCCESS ? 200 : 400, "application/x-protobuf", r.toByteArray());
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                default: if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
            }
        }
        return b.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static byte[] body(HttpExchange x) throws IOException {
        return x.getRequestBody().readAllBytes();
    }

    private static Map<String, String> form(HttpExchange x) throws IOException {
        return SocketFront.query(new String(body(x), StandardCharsets.UTF_8));
    }

    /** The account of the request's cookie (c_user and token), or null. */
    private Hub.Account signedIn(HttpExchange x) {
        Map<String, String> c = SocketFront.cookies(x.getRequestHeaders().getFirst("Cookie"));
        return hub.byToken(c.get("c_user"), c.get("token"));
    }

    // ---------------------------------------------------------------- sign-in

    /** The partner sign-in: email and password; answers a one-use SAML response for /sp/startSSO. */
    private void partnerLogin(HttpExchange x, Map<String, String> q) throws IOException {
        Hub.Account a = hub.checkPassword(q.get("email"), q.get("password"));
        if (a == null) {
            json(x, 401, "{\"code\":\"LOGIN_FAILED\",\"message\":\"wrong email or password\"}");
            return;
        }
        String id = hub.assertion(a);
        String saml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"" + id + "\" IssueInstant=\""
                + java.time.Instant.now() + "\"><saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:Issuer>"
                + IDP + "</saml:Issuer><saml:Subject><saml:NameID>" + esc(a.email) + "</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(saml.getBytes(StandardCharsets.UTF_8));
        json(x, 200, "{\"code\":\"LOGIN_SUCCESS\",\"saml_response\":\"" + encoded + "\",\"idpid\":\"" + IDP + "\",\"partnerid\":\""
                + PARTNER + "\",\"org_logo\":\"\"}");
    }

    /** Reads the assertion id out of a SAML response from /api/login. */
    private static String assertionId(String samlResponse) {
        if (samlResponse == null) return null;
        String xml;
        try {
            xml = new String(Base64.getUrlDecoder().decode(samlResponse.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int i = xml.indexOf(" ID=\"");
        if (i < 0) return null;
        int j = xml.indexOf('"', i + 5);
        return j < 0 ? null : xml.substring(i + 5, j);
    }

    private void setSession(HttpExchange x, Hub.Account a, String token) {
        x.getResponseHeaders().add("Set-Cookie", "c_user=" + a.id + "; Path=/; HttpOnly");
        x.getResponseHeaders().add("Set-Cookie", "token=" + token + "; Path=/; HttpOnly");
    }

    private void startSso(HttpExchange x, Map<String, String> q) throws IOException {
        // the body is "SAMLResponse=<value>", the value as /api/login gave it (URL-safe, not re-encoded)
        String raw = new String(body(x), StandardCharsets.UTF_8);
        String value = null;
        for (String part : raw.split("&")) if (part.startsWith("SAMLResponse=")) value = part.substring("SAMLResponse=".length());
        Hub.Account a = IDP.equals(q.get("idpid")) && PARTNER.equals(q.get("partnerid")) ? hub.redeemAssertion(assertionId(value)) : null;
        if (a == null) {
            html(x, 403, "The sign-in response is not valid or was used already.");
            return;
        }
        String token = hub.issueToken(a);
        setSession(x, a, token);
        x.getResponseHeaders().set("Location", hub.base + "/");
        log.info("SAML sign-in: {} ({})", a.email, a.id);
        html(x, 302, "Signed in. <a href=\"" + hub.base + "/\">Continue</a>");
    }

    /** The browser sign-in: a form; on success back to the app's target with c_user and token. */
    private void ssoLogin(HttpExchange x, Map<String, String> q, String method) throws IOException {
        if (method.equals("POST")) {
            Map<String, String> f = form(x);
            Hub.Account a = hub.checkPassword(f.get("email"), f.get("password"));
            String target = f.getOrDefault("target", "");
            if (a == null) {
                html(x, 401, "Wrong email or password. <a href=\"/ssologin?target=" + enc(target) + "\">Try again</a>");
                return;
            }
            String token = hub.issueToken(a);
            setSession(x, a, token);
            String sep = target.contains("?") ? "&" : "?";
            x.getResponseHeaders().set("Location", target + sep + "c_user=" + enc(a.id) + "&token=" + enc(token));
            html(x, 302, "Signed in.");
            return;
        }
        String target = q.getOrDefault("target", "");
        html(x, 200, "<h3>Sign in</h3><form method=\"post\" action=\"/ssologin\"><input type=\"hidden\" name=\"target\" value=\""
                + esc(target) + "\"><p>Email <input name=\"email\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    private void verify(HttpExchange x, Map<String, String> q) throws IOException {
        Hub.Account a = hub.verify(q.get("t"));
        if (a == null) {
            html(x, 404, "This verification link is not valid or was used already.");
        } else {
            html(x, 200, "Your email address " + esc(a.email) + " is verified.");
        }
    }

    private void resetPassword(HttpExchange x, Map<String, String> q, String method) throws IOException {
        if (method.equals("POST")) {
            Map<String, String> f = form(x);
            if (f.containsKey("t")) {
                if (hub.resetPassword(f.get("t"), f.get("password"))) html(x, 200, "Your password is changed.");
                else html(x, 400, "This reset link is not valid, or the password is empty.");
            } else {
                hub.resetLink(f.get("email"));
                // the same answer whether or not the email is known
                html(x, 200, "If this email is registered, a reset link was sent to it.");
            }
            return;
        }
        if (q.containsKey("t")) {
            html(x, 200, "<form method=\"post\" action=\"/resetpassword\"><input type=\"hidden\" name=\"t\" value=\"" + esc(q.get("t"))
                    + "\"><p>New password <input type=\"password\" name=\"password\"></p><p><button type=\"submit\">Change</button></p></form>");
        } else {
            html(x, 200, "<form method=\"post\" action=\"/resetpassword\"><p>Email <input name=\"email\"></p>"
                    + "<p><button type=\"submit\">Send reset link</button></p></form>");
        }
    }

    private void logout(HttpExchange x, Map<String, String> q) throws IOException {
        Hub.Account a = hub.byToken(q.get("c_user"), q.get("token"));
        if (a == null) {
            text(x, 401, "not signed in\n");
            return;
        }
        hub.dropToken(q.get("token"));
        x.getResponseHeaders().add("Set-Cookie", "token=; Path=/; Max-Age=0");
        text(x, 200, "signed out\n");
    }

    // ---------------------------------------------------------------- uploads

    private void crashReport(HttpExchange x, String path) throws IOException {
        byte[] data = body(x);
        String name = path.substring("/crashreport/".length());
        Hub.Account a = signedIn(x);
        synchronized (crashReports) {
            crashReports.add(name + " (" + data.length + " bytes)");
        }
        log.info("crash report {} ({} bytes) from {}", name, data.length, a == null ? "unknown" : a.email);
        proto(x, Response.newBuilder().setStatus(ResponseCode.RESPONSE_SUCCESS).setCode(ResponseCode.RESPONSE_SUCCESS)
                .setMessage("received " + name).build());
    }

    /** A meeting's log: the body is the log file's text, each line led by the meeting's key; it comes without a cookie. */
    private void meetLog(HttpExchange x) throws IOException {
        byte[] data = body(x);
        hub.meetLogs.add(new String(data, StandardCharsets.UTF_8));
        log.info("meeting log ({} bytes)", data.length);
        proto(x, Response.newBuilder().setStatus(ResponseCode.RESPONSE_SUCCESS).setCode(ResponseCode.RESPONSE_SUCCESS)
                .setMessage("received the log").build());
    }

    /** One part of a multipart body. */
    static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;
    }

    static List<Part> parts(String contentType, byte[] body) {
        List<Part> out = new ArrayList<>();
        if (contentType == null) return out;
        int bi = contentType.indexOf("boundary=");
        if (bi < 0) return out;
        String boundary = contentType.substring(bi + 9).split(";")[0].trim();
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            Part p = new Part();
            for (String h : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = h.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    p.name = attr(h, "name");
                    p.fileName = attr(h, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = h.substring(13).trim();
                }
            }
            int end = next - 2; // CRLF before the delimiter
            p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            out.add(p);
            pos = next;
        }
        return out;
    }

    private static String attr(String header, String key) {
        int i = header.indexOf(" " + key + "=\"");
        if (i < 0) i = header.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        int e = header.indexOf('"', s);
        return e < 0 ? null : header.substring(s, e);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String baseName(String path) {
        if (path == null) return "";
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }

    /** A peer for one HTTP request: the cookie's sign-in; it follows nothing and gets no pushes. */
    private static Hub.Peer httpPeer(Hub.Account a, String token) {
        return new Hub.Peer() {
            String uid = a.id;
            String tok = token;

            public String userId() { return uid; }
            public String token() { return tok; }
            public void signedIn(String userId, String t) { uid = userId; tok = t; }
            public boolean follows(String key) { return false; }
            public void follow(String key, boolean on) { }
            public void send(Response response) { }
        };
    }

    /** A request with its files (/board, /user): the files are stored, the request's paths point at them. */
    private void multipart(HttpExchange x) throws IOException {
        Hub.Account a = signedIn(x);
        List<Part> parts = parts(x.getRequestHeaders().getFirst("Content-Type"), body(x));
        OfflineRequest req = null;
        List<Part> files = new ArrayList<>();
        for (Part p : parts) {
            if ("request".equals(p.name)) req = OfflineRequest.parseFrom(p.data);
            else if (p.fileName != null) files.add(p);
        }
        if (req == null) {
            text(x, 400, "no request part\n");
            return;
        }
        Req r0 = new Req(req);
        if (a == null) {
            proto(x, Handler.fail(r0, ResponseCode.RESPONSE_ERROR_INVALID_TOKEN, "not signed in").build());
            return;
        }
        String boardId = r0.boardId();
        Map<String, Hub.Resource> stored = new java.util.HashMap<>();
        for (Part p : files) {
            Hub.Resource res = hub.store(a.id, boardId, baseName(p.fileName), p.contentType, p.data);
            stored.put(baseName(p.fileName), res);
            if (p.name != null) stored.put(baseName(p.name), res);
        }
        OfflineRequest.Builder rb = req.toBuilder();
        if (r0.type() == RequestType.USER_REQUEST_UPLOAD_PROFILE_PICTURES || r0.type() == RequestType.USER_REQUEST_UPDATE_PICTURES) {
            if (files.isEmpty()) {
                proto(x, Handler.fail(r0, ResponseCode.RESPONSE_ERROR_FAILED, "no picture").build());
                return;
            }
            long id = Long.parseLong(stored.get(baseName(files.get(0).fileName)).id);
            rb.setPayload(CachedObject.newBuilder().setUser(com.belrazo.proto.BelrazoMessages.UserInfo.newBuilder().setId(a.id).setPicture(id)));
        } else {
            BoardInfo b = r0.board();
            if (b != null) {
                BoardInfo.Builder bb = b.toBuilder();
                for (int i = 0; i < bb.getResourceCount(); i++) bb.setResource(i, link(bb.getResource(i), stored));
                for (int i = 0; i < bb.getFilesCount(); i++) bb.setFiles(i, link(bb.getFiles(i), stored));
                for (int i = 0; i < bb.getPagesCount(); i++) bb.setPages(i, link(bb.getPages(i), stored));
                BoardInfo nb = bb.build();
                rb.setPayload(rb.getPayload().toBuilder().setBoard(nb).clearBinder());
                if (rb.getObject().hasBoard() || rb.getObject().hasBoardInfo()) rb.setObject(rb.getObject().toBuilder().setBoard(nb).clearBoardInfo());
            }
        }
        Map<String, String> c = SocketFront.cookies(x.getRequestHeaders().getFirst("Cookie"));
        proto(x, handler.handle(httpPeer(a, c.get("token")), new Req(rb.build())));
    }

    private FileInfo link(FileInfo f, Map<String, Hub.Resource> stored) {
        Hub.Resource r = stored.get(baseName(f.getPath()));
        if (r == null) r = stored.get(baseName(f.getName()));
        if (r == null) return f;
        return f.toBuilder().setResourceId(Long.parseLong(r.id)).setUrl(hub.base + "/p/" + r.id).clearPath().build();
    }

    private BoardPage link(BoardPage p, Map<String, Hub.Resource> stored) {
        BoardPage.Builder b = p.toBuilder();
        Hub.Resource r;
        // each file uploaded with the page (its vector, background, thumbnail) is one of its resources, by its id as its sequence: the app finds them so
        if ((r = stored.get(baseName(p.getVector()))) != null) b.setVector(hub.base + "/p/" + r.id).setVectorId(Long.parseLong(r.id)).addResources(resource(r));
        if ((r = stored.get(baseName(p.getBackground()))) != null) b.setBackground(hub.base + "/p/" + r.id).setBackgroundId(Long.parseLong(r.id)).addResources(resource(r));
        if ((r = stored.get(baseName(p.getThumbnail()))) != null) b.setThumbnail(hub.base + "/t/" + r.id).setThumbnailId(Long.parseLong(r.id)).addResources(resource(r));
        if ((r = stored.get(baseName(p.getOriginal()))) != null) b.setOriginal(hub.base + "/p/" + r.id).setOriginalId(Long.parseLong(r.id));
        for (int i = 0; i < b.getFileCount(); i++) b.setFile(i, link(b.getFile(i), stored)); // a page element's files
        return b.build();
    }

    private FileInfo resource(Hub.Resource r) {
        return FileInfo.newBuilder().setSequence(Long.parseLong(r.id)).setId(r.id).setName(r.name).setUrl(hub.base + "/p/" + r.id).build();
    }

    /** A file posted as the body: /board/{id}/{name}?client_uuid=..&destfolder=.. or /board/{id}/todo/{todo}/{name}. */
    private void upload(HttpExchange x, String path, Map<String, String> q) throws IOException {
        Hub.Account a = signedIn(x);
        String[] seg = path.substring("/board/".length()).split("/");
        Req none = new Req(OfflineRequest.newBuilder().setRequestType(RequestType.BOARD_REQUEST_UPLOAD_RESOURCE).build());
        if (a == null) {
            proto(x, Handler.fail(none, ResponseCode.RESPONSE_ERROR_INVALID_TOKEN, "not signed in").build());
            return;
        }
        byte[] data = body(x);
        synchronized (hub) {
            // a binder's cover goes to /board/upload?id=<binder>&type=cover
            boolean cover = seg[0].equals("upload") && "cover".equals(q.get("type"));
            // a page's new vector (an edited web note) goes to /board/upload?id=<binder>&seq=<page>&type=vector
            boolean vector = seg[0].equals("upload") && "vector".equals(q.get("type"));
            Hub.Board b = hub.board(cover || vector ? q.get("id") : seg[0]);
            com.belrazo.proto.BelrazoMessages.BoardAccessType acc = b == null ? null : hub.access(b, a.id);
            if (acc == null || acc == com.belrazo.proto.BelrazoMessages.BoardAccessType.BOARD_READ || (seg.length < 2 && !cover && !vector)) {
                proto(x, Handler.fail(none, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such binder").build());
                return;
            }
            String name = q.containsKey("name") ? q.get("name") : java.net.URLDecoder.decode(seg[seg.length - 1], StandardCharsets.UTF_8);
            String type = x.getRequestHeaders().getFirst("Content-Type");
            // a cover is a picture whatever its name says (one chosen from a binder is a cached file with no extension): its bytes tell which
            if (cover && (type == null || !type.startsWith("image/"))) type = java.util.Optional.ofNullable(java.net.URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(data))).orElse(type);
            Hub.Resource r = hub.store(a.id, b.id, name, type, data);
            if (vector) {
                for (int i = 0; i < b.info.getPagesCount(); i++) {
                    BoardPage p = b.info.getPages(i);
                    if (!Long.toString(p.getSequence()).equals(q.get("seq"))) continue;
                    b.info.setPages(i, p.toBuilder().setVector(hub.base + "/p/" + r.id).setVectorId(Long.parseLong(r.id)).addResources(FileInfo.newBuilder()
                            .setSequence(Long.parseLong(r.id)).setId(r.id).setName(r.name).setUrl(hub.base + "/p/" + r.id)).setRevision(p.getRevision() + 1)
                            .setUpdatedTime(System.currentTimeMillis()));
                }
                // the client takes a pushed binder only above the revision it holds
                hub.touch(b);
                hub.pushBoard(b, RequestType.BOARD_REQUEST_UPDATE_PAGE);
                proto(x, Handler.ok(none, null).build());
                return;
            }
            FileInfo f;
            if (seg.length >= 4 && seg[1].equals("todo")) {
                f = hub.addFile(b, a, r, q.get("client_uuid"), null, null);
                int n = 0;
                for (int i = 0; i < b.info.getTodosCount(); i++) {
                    BoardTodo d = b.info.getTodos(i);
                    if (Long.toString(d.getSequence()).equals(seg[2]) || d.getId().equals(seg[2]) || d.getClientUuid().equals(seg[2])) {
                        b.info.setTodos(i, d.toBuilder().addRefs(BoardReference.newBuilder().setRef(q.getOrDefault("ref", Long.toString(f.getSequence())))));
                        n++;
                    }
                }
                if (n == 0) {
                    proto(x, Handler.fail(none, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such to-do").build());
                    return;
                }
            } else {
                f = hub.addFile(b, a, r, q.get("client_uuid"), q.get("destfolder"), q.get("newfile"));
            }
            log.info("upload {} ({} bytes) to binder {} by {}", name, data.length, b.id, a.email);
            hub.pushBoard(b, RequestType.BOARD_REQUEST_UPLOAD_RESOURCE);
            hub.pushMembers(b);
            BoardInfo v = BoardInfo.newBuilder().setId(b.id).setBoardId(b.id).addFiles(f).addResource(f).build();
            CachedObject d = CachedObject.newBuilder().setBoard(v).build();
            proto(x, Handler.ok(none, d).build());
        }
    }

    // ---------------------------------------------------------------- downloads

    private boolean mayRead(Hub.Account a, Hub.Resource r, String viewToken) {
        if (r.boardId == null) return a != null; // profile pictures: any signed-in user
        Hub.Board b = hub.board(r.boardId);
        if (b == null) return false;
        if (a != null && hub.access(b, a.id) != null) return true;
        Hub.Board shared = hub.boardOfViewToken(viewToken);
        return shared != null && shared.id.equals(b.id);
    }

    private void resource(HttpExchange x, String id, String viewToken) throws IOException {
        Hub.Resource r = hub.resource(id);
        if (r == null || !mayRead(signedIn(x), r, viewToken)) {
            text(x, 404, "not found\n");
            return;
        }
        send(x, 200, r.contentType, r.bytes);
    }

    private void boardDownload(HttpExchange x, String path, Map<String, String> q) throws IOException {
        String[] seg = path.substring("/board/".length()).split("/");
        Hub.Account a = signedIn(x);
        // a link that the app hands another app (a player) carries the sign-in in its query (PageItem.getVectorUri)
        if (a == null) a = hub.byToken(q.get("c_user"), q.get("token"));
        Hub.Board b = hub.board(seg[0]);
        boolean ok = b != null && ((a != null && hub.access(b, a.id) != null) || b == hub.boardOfViewToken(q.get("t")));
        if (!ok || seg.length < 2) {
            text(x, 404, "not found\n");
            return;
        }
        synchronized (hub) {
            for (BoardPage p : b.info.getPagesList()) {
                if (Long.toString(p.getSequence()).equals(seg[1]) || Long.toString(p.getPageId()).equals(seg[1])) {
                    long rid = p.getBackgroundId() != 0 ? p.getBackgroundId() : p.getOriginalId() != 0 ? p.getOriginalId() : p.getVectorId();
                    // /board/{id}/{page}/{resource}: that resource of the page (an element's file)
                    for (FileInfo f : p.getResourcesList()) if (seg.length > 2 && f.getId().equals(seg[2])) rid = f.getSequence();
                    Hub.Resource r = hub.resource(Long.toString(rid));
                    if (r != null) {
                        send(x, 200, r.contentType, r.bytes);
                        return;
                    }
                }
            }
            for (FileInfo f : b.info.getFilesList()) {
                if (Long.toString(f.getSequence()).equals(seg[1]) || f.getId().equals(seg[1])) {
                    Hub.Resource r = hub.resource(Long.toString(f.getResourceId()));
                    if (r != null) {
                        x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + r.name.replace("\"", "") + "\"");
                        send(x, 200, r.contentType, r.bytes);
                        return;
                    }
                }
            }
        }
        text(x, 404, "not found\n");
    }

    /** /user/board/{sequence of the user's binder}/{page or file}: as /board/{binder}/..., the binder that the user's entry of that sequence names. */
    private void userBoardDownload(HttpExchange x, String path, Map<String, String> q) throws IOException {
        String[] seg = path.substring("/user/board/".length()).split("/", 2);
        Hub.Account a = signedIn(x);
        String id = null;
        synchronized (hub) {
            if (a != null) for (com.belrazo.proto.BelrazoMessages.UserBoard.Builder ub : a.boards.values()) if (Long.toString(ub.getSequence()).equals(seg[0])) id = ub.getBoard().getId();
        }
        boardDownload(x, "/board/" + id + "/" + (seg.length > 1 ? seg[1] : ""), q);
    }

    private void view(HttpExchange x, String token) throws IOException {
        Hub.Board b = hub.boardOfViewToken(token);
        if (b == null) {
            html(x, 404, "This link is not valid.");
            return;
        }
        StringBuilder s = new StringBuilder("<h3>" + esc(b.info.getName()) + "</h3><ul>");
        synchronized (hub) {
            for (FileInfo f : b.info.getFilesList()) {
                s.append("<li><a href=\"/p/").append(f.getResourceId()).append("?t=").append(enc(token)).append("\">")
                        .append(esc(f.getName())).append("</a></li>");
            }
        }
        html(x, 200, s.append("</ul>").toString());
    }
}
