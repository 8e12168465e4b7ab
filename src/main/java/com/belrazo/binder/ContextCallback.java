/*
 * Callback pair that is told about a Context on attach and on detach.
 */
package com.belrazo.binder;

import android.content.Context;

public interface ContextCallback {
    public void onAttach(Context context);

    public void onDetach(Context context);
}
