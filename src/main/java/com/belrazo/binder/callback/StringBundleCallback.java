package com.belrazo.binder.callback;

import android.os.Bundle;

/**
 * Same shape as StringBundleListener: a string result plus a Bundle of extras.
 */
public interface StringBundleCallback {

    /**
     * The result call back
     */
    public void onResult(String data, Bundle bundle);
}
