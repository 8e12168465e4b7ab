/*
 * Keeps one process-wide server address and credential pair in static fields; either setter also
 * turns enabled on, while setEnabled alone can switch it off again.
 */
package com.belrazo.binder.reactor;

public class ClientConfig {
	public static boolean enabled = false;
	public static String host = "";
	public static int port = 0;
	public static String uid = "";
	public static String token = "";

	public static void setServer(String host, int port) {
		ClientConfig.enabled = true;
		ClientConfig.host = host;
		ClientConfig.port = port;
	}

	public static void setCredentials(String uid, String token) {
		ClientConfig.enabled = true;
		// A null uid or token is stored as an empty string, so this call never leaves either field
		// null.
		if (uid == null) {
			ClientConfig.uid = "";
		} else {
			ClientConfig.uid = uid;
		}

		if (token == null) {
			ClientConfig.token = "";
		} else {
			ClientConfig.token = token;
		}
	}

	public static void setEnabled(boolean enabled) {
		ClientConfig.enabled = enabled;
	}

}
