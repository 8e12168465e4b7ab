/*
 * Settings screen variant that listens on the shared event bus while it exists, registering in
 * onCreate and unregistering in onDestroy.
 */
package com.belrazo.binder.settings;

import android.os.Bundle;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.ErrorMessage;

public class ProfileSettingsFragment extends SettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getInstance().unregister(this);
    }

    /**
     * Marked for the bus so posted ErrorMessage events reach the parent's handler.
     */
    @Subscribe
    @Override
    public void onUserProfileEvent(ErrorMessage msg) {
        super.onUserProfileEvent(msg);
    }

    @Override
    public void onProfileUpdated() {
    }
}
