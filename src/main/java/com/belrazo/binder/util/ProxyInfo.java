/*
 * Plain holder for proxy host, port, enabled flag and credentials, filled by ProxyManager.
 */
package com.belrazo.binder.util;

public class ProxyInfo {
    public String host;
    public int port;
    public boolean enabled;
    public String username;
    public String password;
}
