package com.belrazo.standin;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.content.Intent;
import android.os.Looper;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BinderManager;
import com.belrazo.binder.reactor.NamedTask;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server once for the tests of this JVM, on free ports of 127.0.0.1, and
 * points the app at it through the setting that the app reads (binder.server), before the app's
 * application class loads.
 */
final class StandIn {
    private static Hub hub;

    private StandIn() {
    }

    static synchronized Hub start() throws Exception {
        if (hub == null) {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            int port = freePortPair(loopback);
            hub = new Hub("http://127.0.0.1:" + port);
            new HttpFront(hub, new InetSocketAddress(loopback, port)).start();
            new SocketFront(hub, new InetSocketAddress(loopback, port + 1)).start();
            System.setProperty("binder.server", "127.0.0.1:" + port);
        }
        return hub;
    }

    /** The verification link that the stand-in wrote to its log for this email address. */
    static String verificationLink(String email) throws Exception {
        Hub.Account account = hub.accountByEmail(email);
        Field f = Hub.class.getDeclaredField("verifyLinks");
        f.setAccessible(true);
        synchronized (hub) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) f.get(hub)).entrySet()) {
                if (e.getValue().equals(account.id)) {
                    return "http://" + System.getProperty("binder.server") + "/verify?t=" + e.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The app's process outlives a test here, and MeetManager keeps the first application it was
     * given, whose activity callbacks later tests' screens never reach: hand it this test's
     * application, as a new process would.
     */
    static void meetManagerOfThisApplication() throws Exception {
        Field f = com.belrazo.binder.livemeet.MeetManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        com.belrazo.binder.livemeet.MeetManager.init(RuntimeEnvironment.getApplication());
    }

    /** The next screen of this class that the app started (the others before it are dropped), waited for. */
    static Intent started(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        until(type.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Logs the app in as the log-in screen does (the session's auth service) and waits until it is online on the
     * connection that it reopens with the new user's cookie (UserSessionManager.onUserLoggedIn): a request sent
     * meanwhile goes out on the old one, or on none, and is lost. The app marks a connection connected before, in the
     * same reactor event, it records the roster id of its answer: the roster is read once an event posted after it has run.
     */
    static void logIn(String email, String password) throws Exception {
        BinderManager session = BinderApplicationDelegate.getSession();
        until("the connection", session::isWebsocketConnected);
        NamedTask after = new NamedTask("after the connection") { public void dispatch() { setCompleted(true); } };
        Reactor.getInstance().post(after);
        until("the connection's answer handled", after::isCompleted);
        boolean again = hub.accountByEmail(email).id.equals(session.getUserSession().getUserId());
        String roster = session.getUserSession().getRosterId();
        assertEquals(10001, session.getAuthService().login(email, password));
        until("log-in", () -> BinderApplicationDelegate.isUserOnline() && session.isWebsocketConnected()
                && (again || !Objects.equals(roster, session.getUserSession().getRosterId())));
    }

    /** Runs the app's main looper until done holds, for at most 20 seconds. */
    static void until(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A client of its own (the user's other device, or another user's), on its own connection, left open: logs in
     * and sends one request; its answer, which must be a success.
     */
    static Response client(String email, String password, RequestType type, CachedObject payload) throws Exception {
        BlockingQueue<Response> answers = new LinkedBlockingQueue<>();
        String port = System.getProperty("binder.server").split(":")[1];
        WebSocketClient ws = new WebSocketClient(new URI("ws://127.0.0.1:" + (Integer.parseInt(port) + 1) + "/board")) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { }
            public void onMessage(ByteBuffer b) {
                try {
                    answers.add(Response.parseFrom(b));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            public void onClose(int c, String r, boolean remote) { }
            public void onError(Exception e) { }
        };
        assertTrue(ws.connectBlocking());
        ws.send(OfflineRequest.newBuilder().setRequestType(RequestType.USER_REQUEST_LOGIN).setMessageId("1")
                .setPayload(CachedObject.newBuilder().setUser(UserInfo.newBuilder().setEmail(email).setPassword(password))).build().toByteArray());
        ws.send(OfflineRequest.newBuilder().setRequestType(type).setMessageId("2").setPayload(payload).build().toByteArray());
        for (Response r; (r = answers.poll(20, TimeUnit.SECONDS)) != null; ) {
            if ("2".equals(r.getSequence())) {
                assertEquals(ResponseCode.RESPONSE_SUCCESS, r.getCode());
                return r;
            }
        }
        throw new AssertionError("no answer to " + type);
    }

    private static int freePortPair(InetAddress loopback) throws Exception {
        for (int tries = 0; ; tries++) {
            int port;
            try (ServerSocket s = new ServerSocket(0, 1, loopback)) {
                port = s.getLocalPort();
            }
            try (ServerSocket a = new ServerSocket(port, 1, loopback);
                 ServerSocket b = new ServerSocket(port + 1, 1, loopback)) {
                return port;
            } catch (java.io.IOException busy) {
                if (tries > 20) {
                    throw busy;
                }
            }
        }
    }
}
