/*
 * Callback given a ViewStub to inflate or otherwise handle.
 */
package com.belrazo.binder.fragment;

import android.view.ViewStub;

public interface ViewStubInflater {
    void inflate(ViewStub viewStub);
}
