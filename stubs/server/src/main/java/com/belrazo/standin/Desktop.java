/*
 * A stand-in for the desktop agent, the product's program on the user's own computer, which can't be had here. Not the
 * product's code: written from what the app's client sends and reads.
 */
package com.belrazo.standin;

import com.belrazo.proto.BelrazoMessages.AgentError;
import com.belrazo.proto.BelrazoMessages.AgentInfo;
import com.belrazo.proto.BelrazoMessages.AgentRequest;
import com.belrazo.proto.BelrazoMessages.AgentUser;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.ContactsInfo;
import com.belrazo.proto.BelrazoMessages.DeviceInfo;
import com.belrazo.proto.BelrazoMessages.FileMessage;
import com.belrazo.proto.BelrazoMessages.OsType;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.ResponseDetailCode;
import com.belrazo.proto.BelrazoMessages.UserAgent;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each account's one computer, online: its one drive is the folder of this machine that the system property
 * standin.desktop names; the system property standin.desktop.passcode, when set, locks it with that passcode. It lists
 * a folder of the drive and makes one of its files a file of a binder, as an HTTP upload does.
 */
final class Desktop {
    private Desktop() {
    }

    /** The computer's id: its user id, which the user's contacts show online. */
    static String id(String userId) {
        return "desktop-" + userId;
    }

    /** The user's object with the user's computer (agent_info) and its presence among the user's contacts. */
    static CachedObject.Builder withComputer(CachedObject.Builder d, String userId) {
        if (System.getProperty("standin.desktop") == null) return d;
        // the desktop program runs on Windows and Mac: a Mac reports as one, any other system as Windows
        OsType os = System.getProperty("os.name").startsWith("Mac") ? OsType.OS_TYPE_MAC : OsType.OS_TYPE_WINDOWS_7;
        AgentUser user = AgentUser.newBuilder().setUserId(id(userId)).setType(os.name()).setDisplayName(java.net.InetAddress.getLoopbackAddress().getHostName())
                .setReadOnly(System.getProperty("standin.desktop.passcode") != null).build();
        d.setAgentInfo(AgentInfo.newBuilder().addUserAgents(UserAgent.newBuilder().setId(1).setUser(user).setDevice(DeviceInfo.newBuilder().setOsType(os))));
        return d.setContacts(ContactsInfo.newBuilder().setCount(1).addUsers(UserInfo.newBuilder().setId(id(userId)).setAgentId(id(userId)).setOnline(true)));
    }

    /**
     * A listing (the drive, or the folder that the path names: drive\folder\...) or an upload of the file that the path
     * names into the binder of the request. A locked computer answers only a request signed with its passcode.
     */
    static Response.Builder answer(Hub hub, Hub.Account me, Req req) {
        AgentRequest a = req.raw.getFolder().getAgent();
        String root = System.getProperty("standin.desktop"), passcode = System.getProperty("standin.desktop.passcode");
        if (root == null || !a.getAgentId().equals(id(me.id))) return Handler.fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such computer");
        if (passcode != null && !a.getSignature().equals(sign(passcode, req.type() + "\n" + a.getTimestamp() + "\n" + a.getUri()))) {
            // the app reads an agent's error (AgentError) as the number of error_code
            return Handler.fail(req, ResponseCode.RESPONSE_ERROR_INVALID_TOKEN, "wrong passcode")
                    .setErrorCode(ResponseDetailCode.forNumber(AgentError.AGENT_ERROR_INVALID_PASSCODE.getNumber()));
        }
        File drive = new File(root).getAbsoluteFile(), f = drive;
        String[] path = a.getPath().split("\\\\");
        for (int i = 1; i < path.length; i++) f = new File(f, path[i]);
        boolean inDrive = a.getPath().isEmpty() || path[0].equals(drive.getName()) && f.toPath().normalize().startsWith(drive.toPath());
        if (!inDrive || !f.exists()) return Handler.fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such file or folder");
        if (req.type() == RequestType.AGENT_REQUEST_UPLOAD_RESOURCE) {
            Hub.Board b = hub.board(req.boardId());
            BoardAccessType access = b == null ? null : hub.access(b, me.id);
            if (access == null || access == BoardAccessType.BOARD_READ || !f.isFile()) return Handler.fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "no such binder or file");
            try {
                Hub.Resource r = hub.store(me.id, b.id, f.getName(), java.net.URLConnection.guessContentTypeFromName(f.getName()), Files.readAllBytes(f.toPath()));
                hub.addFile(b, me, r, null, null, hub.newId("F"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            hub.pushBoard(b, RequestType.BOARD_REQUEST_UPLOAD_RESOURCE);
            hub.pushMembers(b);
            return Handler.ok(req, null);
        }
        FileMessage.Builder list = FileMessage.newBuilder();
        File[] children = a.getPath().isEmpty() ? new File[] {drive} : f.listFiles();
        if (children == null) return Handler.fail(req, ResponseCode.RESPONSE_ERROR_NOT_FOUND, "not a folder");
        Arrays.sort(children);
        for (File c : children) {
            list.addChildren(FileMessage.newBuilder().setName(c.getName()).setFileSize(c.length()).setLastModifiedSeconds(c.lastModified() / 1000)
                    .setPreviewType(c == drive ? "ENTRY_DRIVE" : c.isDirectory() ? "ENTRY_FOLDER" : "ENTRY_FILE"));
        }
        return Handler.ok(req, null).setAgentRequest(list);
    }

    /** The signature the app sends: HMAC-SHA1 of the text under the passcode, in Base64. */
    private static String sign(String passcode, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(passcode.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
