/*
 * Proxy-error receiver registered by BinderApplicationDelegate on the local broadcast manager.
 * After the base class handles a proxy username and password, it posts a Token built with 182 on
 * the bus, carrying the user as tag and the password as extra. The host is not included in the
 * posted message.
 */
package com.belrazo.binder;

import android.content.Context;

import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.HttpProxyErrorReceiver;

class LocalBroadcastReceiver extends HttpProxyErrorReceiver  {
    final BinderApplicationDelegate owner;
    LocalBroadcastReceiver(BinderApplicationDelegate owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void handleProxyUserPass(String host, String user, String pass) {
        super.handleProxyUserPass(host, user, pass);
        Token msg = new Token(182);
        msg.tag = user;
        msg.extra = pass;
        BusHolder.getInstance().post(msg);
    }
}
