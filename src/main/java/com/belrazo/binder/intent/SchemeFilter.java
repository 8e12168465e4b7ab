package com.belrazo.binder.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SchemeFilter {

    /**
     * Route the <tt>intent</tt> to the handler
     */
    public static void route(Context context, Intent intent) {
        // Only URIs whose scheme is belrazo, in any letter case, reach SchemeHandler. Null intents,
        // missing data and other schemes are dropped.
        if (isBelrazoScheme(intent)) {
            SchemeHandler.handleIntent(context, intent);
        }
    }

    private static boolean isBelrazoScheme(Intent intent) {
        boolean bRet = false;
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                bRet = "belrazo".equalsIgnoreCase(uri.getScheme());
            }
        }
        return bRet;
    }
}
