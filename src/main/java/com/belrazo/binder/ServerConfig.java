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
}
