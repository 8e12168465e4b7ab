package com.belrazo.binder.apps.cloud;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.apps.browser.DataProvider;

/**
 * Keeps the cloud storage service the file browser works against; set before the browser opens.
 */
public class CloudProviderManager {

    /**
     * A cloud storage service as the file browser sees it.
     */
    public interface Provider {
        String getTitle();

        int getSignOutTitle();

        void signOut(Activity activity);

        DataProvider createProvider(CloudFileListFragment browser);

        void open(FragmentManager fm, Context context, String downloadsPath, String requestFrom);
    }

    private static CloudProviderManager instance;

    private Provider provider;

    public static synchronized CloudProviderManager getInstance() {
        if (instance == null) {
            instance = new CloudProviderManager();
        }
        return instance;
    }

    private CloudProviderManager() {
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }
}
