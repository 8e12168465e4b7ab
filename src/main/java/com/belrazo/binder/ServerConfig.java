package com.belrazo.binder;

/**
 * Mutable statics; BelrazoBinderApplication's static block overwrites these defaults at class load.
 */
public class ServerConfig {
    /**
     * The server's url.
     */
    public static String serverUrl = "https://www.server.example";
    /**
     * The server's socket url.
     */
    public static String socketUrl = "wss://wss.server.example:443";
    /**
     * Debug mode flag.
     */
    public static boolean debugMode = false;

    static {
        useStandIn();
    }

    /**
     * The system property binder.server, when set, names the server stand-in on this machine as
     * host:port (e.g. 127.0.0.1:8080): HTTP on that port, the socket on the next one, and the
     * partner sign-in there too. Without it the URLs above are kept.
     */
    public static void useStandIn() {
        String standIn = System.getProperty("binder.server");
        if (standIn != null && standIn.length() > 0) {
            int colon = standIn.lastIndexOf(':');
            serverUrl = "http://" + standIn;
            socketUrl = "ws://" + standIn.substring(0, colon) + ":" + (Integer.parseInt(standIn.substring(colon + 1)) + 1);
            debugMode = true;
        }
    }

    /**
     * The partner sign-in service's base URL: the stand-in's when binder.server is set, else the given one.
     */
    public static String partnerUrl(String url) {
        String standIn = System.getProperty("binder.server");
        return standIn != null && standIn.length() > 0 ? "http://" + standIn : url;
    }
}
