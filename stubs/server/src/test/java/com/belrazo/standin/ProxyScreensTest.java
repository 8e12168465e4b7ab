package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.http.HttpManager;
import com.belrazo.binder.reactor.ClientConfig;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.widget.UserPassDialog;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Behind an HTTP proxy that asks for a user and password (407): the dialog that the app shows for them, and what
 * is typed there kept over restarts and network reconnects, until a log-out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProxyScreensTest extends Screens {
    private static Hub hub;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    @Test
    public void proxyCredentialsTypedOnceAreKeptOverRestartsAndReconnectsAndGoneAfterLogOut() throws Exception {
        String email = "p" + System.nanoTime() + "@example.com";
        Hub.Account me = hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("s3cret").setFirstName("Ann").setLastName("Lee").build());
        StandIn.logIn(email, "s3cret");
        try (AskingProxy proxy = new AskingProxy("max", "pr0xy")) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxy.server.getLocalPort()));
            System.setProperty("http.nonProxyHosts", "");
            restarted(proxy);
            UserPassDialog dialog = asked(proxy);
            fields(dialog.getWindow().getDecorView())[0].setText("max");
            fields(dialog.getWindow().getDecorView())[1].setText("pr0xy");
            tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            onlineThroughTheProxy(me, proxy);

            restarted(proxy);
            onlineThroughTheProxy(me, proxy);
            proxy.tunnels.clear();
            for (NetworkInfo.State s : new NetworkInfo.State[] {NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED}) {
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(s.name()), ConnectivityManager.TYPE_WIFI, 0, true, s)));
            }
            onlineThroughTheProxy(me, proxy);
            restarted(proxy);
            onlineThroughTheProxy(me, proxy);

            MainActivity main = openScreen(MainActivity.class, null);
            until("the timeline", () -> main.findViewById(android.R.id.list) instanceof ListView);
            sideMenu(main, 5);
            tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            until("log-out", BinderApplicationDelegate::isUserStateNone);
            restarted(proxy);
            asked(proxy);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            newProcess();
        }
    }

    /** The app's screens closed and the application ended, then started again as a new process; the proxy's tunnels from before are forgotten. */
    private void restarted(AskingProxy proxy) throws Exception {
        proxy.tunnels.clear();
        close();
        screens.clear();
        Application app = RuntimeEnvironment.getApplication();
        app.onTerminate();
        // the ended app's last callbacks, which reach the same delegate here, run before the new start
        until("the app's connection closed", hub.peers::isEmpty);
        shadowOf(Looper.getMainLooper()).idle();
        newProcess();
        // the app's models, which a new process has without a session, until the new one is ready
        BinderModel.getInstance().cleanup();
        AccountManager.getInstance().cleanup();
        ActionDispatcher.getInstance().cleanup();
        BinderManager2.getInstance().cleanup();
        app.onCreate();
    }

    /** What the app kept in memory of the proxy, as a new process starts without it. */
    private static void newProcess() {
        ClientConfig.setServer("", 0);
        ClientConfig.setCredentials("", "");
        ClientConfig.setEnabled(false);
        HttpManager.disableProxy();
    }

    /**
     * The proxy dialog, which the proxy's refusal brings up, drawn, and read as a user reads it: while it shows, the app tries
     * again every 2 s without credentials, and each refusal only shows it again. The test types at once, so it waits for the
     * next refusal and a moment for the app to take it: OK then falls between two tries, as it mostly does for a user, and
     * not on a try whose refusal, taken after OK, brings the dialog back.
     */
    private static UserPassDialog asked(AskingProxy proxy) throws Exception {
        Dialog[] d = new Dialog[1];
        until("the proxy dialog", () -> (d[0] = ShadowDialog.getLatestDialog()) instanceof UserPassDialog && d[0].isShowing());
        frames(d[0].getWindow().getDecorView(), "the proxy dialog's fields", () -> shows(fields(d[0].getWindow().getDecorView())[1]));
        int refused = proxy.refused.get();
        long[] at = {0};
        frames(d[0].getWindow().getDecorView(), "the app's next try refused, and taken", () -> {
            if (at[0] == 0 && proxy.refused.get() > refused) at[0] = System.currentTimeMillis();
            return at[0] != 0 && System.currentTimeMillis() - at[0] > 500;
        });
        return (UserPassDialog) d[0];
    }

    /** The user name and password fields of the dialog's view. */
    private static EditText[] fields(View v) {
        EditText[] found = new EditText[2];
        int n = 0;
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(v);
        while (!todo.isEmpty()) {
            View x = todo.poll();
            if (x instanceof EditText && n < 2) found[n++] = (EditText) x;
            for (int i = 0; x instanceof ViewGroup && i < ((ViewGroup) x).getChildCount(); i++) todo.add(((ViewGroup) x).getChildAt(i));
        }
        return found;
    }

    /**
     * The app online, on the stand-in too, through a new tunnel of the proxy, and no proxy dialog shown. The proxy's
     * refusals are not counted here: a request sent before OK may get its 407 late, and the app rightly ignores it.
     */
    private static void onlineThroughTheProxy(Hub.Account me, AskingProxy proxy) throws Exception {
        until("online through the proxy", () -> BinderApplicationDelegate.isUserOnline() && BinderApplicationDelegate.getSession().isWebsocketConnected()
                && hub.peers.stream().anyMatch(p -> me.id.equals(p.userId())
                && proxy.tunnels.contains(((SocketFront.Conn) p).socket.getRemoteSocketAddress().getPort())));
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse("the proxy dialog shows", d instanceof UserPassDialog && d.isShowing());
    }

    /**
     * An HTTP proxy on a free port of 127.0.0.1: a request without this user's basic authorization gets 407,
     * the others are passed on (CONNECT: tunnelled) to their server.
     */
    private static final class AskingProxy implements AutoCloseable {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final String wanted;
        final AtomicInteger refused = new AtomicInteger();
        /** The local ports of its connections to the servers. */
        final Set<Integer> tunnels = ConcurrentHashMap.newKeySet();
        final Set<Socket> open = ConcurrentHashMap.newKeySet();

        AskingProxy(String user, String password) throws IOException {
            wanted = "\r\nProxy-Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(ISO_8859_1)) + "\r\n";
            daemon(() -> {
                while (!server.isClosed()) {
                    Socket c = server.accept();
                    daemon(() -> serve(c));
                }
            });
        }

        private void serve(Socket c) throws IOException {
            open.add(c);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b; !head.toString(ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head.write(b);
            String[] line = head.toString(ISO_8859_1).split(" ", 3);
            if (!head.toString(ISO_8859_1).contains(wanted)) {
                refused.incrementAndGet();
                c.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
                c.close();
                return;
            }
            URI to = URI.create(line[0].equals("CONNECT") ? "//" + line[1] : line[1]);
            Socket s = new Socket(to.getHost(), to.getPort());
            open.add(s);
            tunnels.add(s.getLocalPort());
            if (line[0].equals("CONNECT")) c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
            else s.getOutputStream().write(head.toByteArray());
            daemon(() -> pipe(s, c));
            pipe(c, s);
        }

        private static void pipe(Socket from, Socket to) throws IOException {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } finally {
                from.close();
                to.close();
            }
        }

        interface Job {
            void run() throws IOException;
        }

        private static void daemon(Job job) {
            Thread t = new Thread(() -> {
                try {
                    job.run();
                } catch (IOException closed) {
                }
            }, "AskingProxy");
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void close() throws IOException {
            server.close();
            for (Socket s : open) s.close();
        }
    }
}
