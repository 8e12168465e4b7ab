/*
 * Forwards every back-stack change of the support fragment manager to
 * DialogStackActivity.onStackChanged. The activity registers it in onCreate and removes it in
 * onDestroy.
 */
package com.belrazo.binder.activity;

import android.support.v4.app.FragmentManager;

class BackStackListener implements FragmentManager.OnBackStackChangedListener {
    final DialogStackActivity activity;

    BackStackListener(DialogStackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackStackChanged() {
        this.activity.onStackChanged();
    }
}
