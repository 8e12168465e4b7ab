package com.belrazo.binder.callback;

import android.os.Bundle;

/**
 * Receives a string result together with a Bundle of extra values.
 */
public interface StringBundleListener {


    /**
     * The result call back
     */
    public void onResult(String data, Bundle bundle);
}
