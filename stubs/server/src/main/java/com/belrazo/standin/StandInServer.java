/*
 * A stand-in for the product's server, which can't be had here. Not the product's code: written
 * from what the app's client sends and reads.
 */
package com.belrazo.standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the stand-in on 127.0.0.1: HTTP (the server's pages and uploads, and the partner sign-in
 * service) on the given port (default 8080), the WebSocket (/board) on the next port. The app is
 * pointed at it with -Dbinder.server=127.0.0.1:PORT. Verification and invitation emails are
 * written to the log.
 */
public final class StandInServer {
    private static final Logger log = LoggerFactory.getLogger(StandInServer.class);

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        Hub hub = new Hub("http://127.0.0.1:" + port);
        HttpFront http = new HttpFront(hub, new InetSocketAddress(loopback, port));
        SocketFront socket = new SocketFront(hub, new InetSocketAddress(loopback, port + 1));
        http.start();
        socket.start();
        log.info("stand-in server ready: -Dbinder.server=127.0.0.1:{} (HTTP {}, WebSocket ws://127.0.0.1:{}/board)", port, port, port + 1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                socket.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
    }
}
