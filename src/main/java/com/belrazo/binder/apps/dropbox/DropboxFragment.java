/*
 * Drives Dropbox sign-in for the file browser. onCreate builds an authentication session and
 * starts Dropbox's sign-in flow, which takes the user away from this activity. When the user comes
 * back, onResume finishes authentication and stores the API in the DropboxManager singleton. It
 * then registers that manager as the cloud provider and opens the cloud file list in place of this
 * screen, passing on the downloads path, request source and flattened flag it received as
 * arguments.
 */
package com.belrazo.binder.apps.dropbox;

import android.os.Bundle;
import android.view.View;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.belrazo.binder.activity.MXFileBrowserActivity;
import com.belrazo.binder.apps.cloud.CloudFileListFragment;
import com.belrazo.binder.apps.cloud.CloudProviderManager;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

/**
 * Sets up a Dropbox session when created. Once session.authenticationSuccessful() is true in x(), it hands the api to
 * DropboxManager and opens the file browser in place of this screen.
 */
public class DropboxFragment extends PendingTaskFragment implements View.OnClickListener, ActionBarProvider {
    private static final String TAG = DropboxFragment.class.getSimpleName();

    /**
     * Requests access to the whole Dropbox rather than an app folder.
     */
    private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    /**
     * Created in onCreate and read in onResume; it is handed to DropboxManager only after
     * authentication succeeds.
     */
    com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession> api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        com.dropbox.client2.android.AndroidAuthSession session = new com.dropbox.client2.android.AndroidAuthSession(appKeys, ACCESS_TYPE);
        api = new com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession>(session);
        // Starts the sign-in flow from the hosting activity; its outcome is checked in onResume.
        api.getSession().startAuthentication(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.dropbox.client2.android.AndroidAuthSession session = api.getSession();
        // x() can run many times; nothing happens until session.authenticationSuccessful() returns true.
        if (session.authenticationSuccessful()) {
            try {
                // An IllegalStateException from finishing authentication ends in the catch below
                // with a toast and leaves this screen open.
                session.finishAuthentication();
                session.getAccessToken();

                // The API is stored only after authentication has finished, so DropboxProvider
                // instances created afterwards get an authenticated session.
                DropboxManager.getInstance().setLoggedIn(true);
                DropboxManager.getInstance().setApi(api);
            } catch (IllegalStateException e) {
                UiUtils.showToast(getActivity(), "keep token error");
                return;
            }

            // Arguments are read back through the getters, so missing keys are passed on as null,
            // or as false for flattened.
            Bundle bundle = new Bundle();
            bundle.putString("downloads", getDownloadsPath());
            bundle.putString("REQUEST_FROM", getRequestFrom());
            bundle.putBoolean("flattened", isFlattened());
            // The manager is registered as the provider before the browser is started.
            CloudProviderManager.getInstance().setProvider(DropboxManager.getInstance());
            UiUtils.startStackActivity(getActivity(), MXFileBrowserActivity.class, CloudFileListFragment.class.getName(), bundle);

            UiUtils.finishStackActivity(super.getActivity());
        }
    }

    /**
     * Returns null when there are no arguments or no "downloads" key.
     */
    private String getDownloadsPath() {
        String downloadsPath = null;
        if (super.getArguments() != null && super.getArguments().containsKey("downloads")) {
            downloadsPath = super.getArguments().getString("downloads");
        }
        return downloadsPath;
    }

    /**
     * Returns null when there are no arguments or no "REQUEST_FROM" key.
     */
    private String getRequestFrom() {
        String requestFrom = null;
        if (super.getArguments() != null && super.getArguments().containsKey("REQUEST_FROM")) {
            requestFrom = super.getArguments().getString("REQUEST_FROM");
        }
        return requestFrom;
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean leftNav) {
        return new DropboxActionBarConfig(this);
    }

    /**
     * The right action bar button cancels sign-in by closing this screen without touching
     * DropboxManager.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right_text:
                UiUtils.finishStackActivity(getActivity());
                break;
        }
    }

    /**
     * Defaults to false when there are no arguments or the key is absent.
     */
    private boolean isFlattened() {
        if (super.getArguments() != null && super.getArguments().containsKey("flattened")) {
            return super.getArguments().getBoolean("flattened");
        }
        return false;
    }
}
