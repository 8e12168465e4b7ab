/*
 * Reacts to two proxy broadcasts. A proxy error opens a reusable user/password dialog whose
 * comment names the detected proxy host. A completed entry pushes the supplied user name and
 * password into both the application session and the ProxyManager singleton, which saves them per
 * host and port. ProxyManager may not have been created yet, so every use of it is null-checked,
 * and in that case the dialog shows no host.
 */
package com.belrazo.binder.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.widget.UserPassDialog;

import java.net.InetSocketAddress;

public class HttpProxyErrorReceiver extends BroadcastReceiver {
    private static final String TAG = HttpProxyErrorReceiver.class.getSimpleName();
    /**
     * Kept from the constructor; the dialog is built from this context, not from the one passed to
     * onReceive.
     */
    private Context context;
    /**
     * Created lazily on the first error and then reused, so repeated errors re-title and re-show
     * the same dialog object.
     */
    private UserPassDialog proxyDialog;

    public HttpProxyErrorReceiver(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.belrazo.binder.service.http_proxy_error".equals(action)) {
            showProxyErrorDialog();
        } else if ("com.belrazo.binder.service.http_proxy_userpass_done".equals(action)) {
            // The three extras are read as sent and any may be null; the session call receives
            // them unchanged, while ProxyManager.setCredentials ignores the pair when either value
            // is null.
            String proxyUserName = intent.getStringExtra("http_proxy_user_name");
            String proxyPass = intent.getStringExtra("http_proxy_password");
            String srcClsName = intent.getStringExtra("http_proxy_cls_name");
            handleProxyUserPass(srcClsName, proxyUserName, proxyPass);
        }
    }

    public void showProxyErrorDialog() {
        Log.d(TAG, "onHttpProxyError");
        String userName = null;
        if (ProxyManager.getInstance() != null) {
            userName = ProxyManager.getInstance().getUsername();
        }

        String strTitle = "Provider UserName/Password for proxy:";

        InetSocketAddress proxyAddress = ProxyManager.getInstance() != null
                ? ProxyManager.getInstance().getProxyAddress() : null;
        // The host name is appended to the comment text only when a proxy was detected.
        if (proxyAddress != null) {
            strTitle = strTitle + proxyAddress.getHostName();
        }
        if (proxyDialog == null) {
            proxyDialog = new UserPassDialog(context);
        }
        proxyDialog.setTitleAndComment("HTTP Proxy Setting", strTitle);
        proxyDialog.show();
    }

    public void handleProxyUserPass(String srcClassName, String userName, String password) {
        Log.w(TAG, "onHttpProxyUserPassDone set proxy userName/Password srcClassName=" + srcClassName);
        BinderApplicationDelegate.getSession().setProxyCredentials(userName, password);
        if (ProxyManager.getInstance() != null) {
            ProxyManager.getInstance().setCredentials(userName, password);
        }
    }
}
