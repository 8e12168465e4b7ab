/*
 * Sends and matches in-process LocalBroadcastManager broadcasts about the HTTP proxy: one action
 * reports a proxy error and one carries a user name and password. createFilter covers both
 * actions, so a receiver registered with it hears every send from this class.
 */
package com.belrazo.binder.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class HttpProxyBroadcast {
	
	public static void sendHttpProxyError(Context context) {
        Intent intent = new Intent("com.belrazo.binder.service.http_proxy_error");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void sendHttpProxyUserPass(Context context, String userName, String password) {
		Intent intent = new Intent("com.belrazo.binder.service.http_proxy_userpass_done");
		intent.putExtra("http_proxy_user_name", userName);
		intent.putExtra("http_proxy_password", password);
		// The sender's class name is sent along so a receiver can tell which component supplied
		// the credentials.
		intent.putExtra("http_proxy_cls_name", context.getClass().getName());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * returns a new IntentFilter for the HTTP proxy error and user/password actions
	 */
	public static IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belrazo.binder.service.http_proxy_error");
        filter.addAction("com.belrazo.binder.service.http_proxy_userpass_done");
        return filter;
    }
}
