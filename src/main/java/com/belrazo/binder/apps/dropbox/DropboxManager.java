/*
 * Holds the process-wide Dropbox state, the authenticated API and a logged-in flag, and plugs it
 * into the cloud browser as a provider. open signs out first and then starts DropboxFragment,
 * which authenticates and calls setApi and setLoggedIn. createProvider wraps whichever API is
 * current in a new DropboxProvider, and signOut unlinks that API and drops it.
 */
package com.belrazo.binder.apps.dropbox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.MXFileBrowserActivity;
import com.belrazo.binder.apps.browser.DataProvider;
import com.belrazo.binder.apps.cloud.CloudFileListFragment;
import com.belrazo.binder.apps.cloud.CloudProviderManager;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

public class DropboxManager implements CloudProviderManager.Provider {
    private static volatile DropboxManager instance = null;

    /**
     * Null until DropboxFragment sets it after sign-in, and null again after signOut; a provider
     * created while it is null rejects each call with INVALID_PARAMETERS.
     */
    private com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession> api;
    private boolean loggedIn = false;

    public static DropboxManager getInstance() {
        if (instance == null) {
            synchronized (DropboxManager.class) {
                if (instance == null) {
                    instance = new DropboxManager();
                }
            }
        }
        return instance;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    public String getTitle() {
        return BinderApplicationDelegate.getString(R.string.Dropbox);
    }

    @Override
    public int getSignOutTitle() {
        return R.string.Sign_Out;
    }

    @Override
    public void signOut(Activity activity) {
        // unlink clears the session's stored token before the reference is dropped.
        if (api != null) {
            com.dropbox.client2.android.AndroidAuthSession session = api.getSession();
            session.unlink();
            api = null;
        }
        setLoggedIn(false);
        UiUtils.finishStackActivity(activity);
    }

    public void setApi(com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession> api) {
        this.api = api;
    }

    @Override
    public DataProvider createProvider(CloudFileListFragment params) {
        // Each call builds a new provider over the current api reference; a provider made before
        // signOut keeps the old API object.
        return new DropboxProvider(api);
    }

    @Override
    public void open(FragmentManager fm, Context context, String downloadsPath, String requestFrom) {
        // Clears any earlier session so that every open goes through sign-in again.
        signOut(null);

        Bundle bundle = new Bundle();
        bundle.putString("downloads", downloadsPath);
        bundle.putString("REQUEST_FROM", requestFrom);
        // Only downloads and REQUEST_FROM are passed, so DropboxFragment sends flattened on as
        // false.
        UiUtils.startStackActivity(context, MXFileBrowserActivity.class, DropboxFragment.class.getName(), bundle);
    }
}
