package com.belrazo.binder.apps.dropbox;

import android.os.Bundle;
import android.view.View;

import com.dropbox.client2.c.g;
import com.dropbox.client2.c.h;
import com.belrazo.binder.activity.MXFileBrowserActivity;
import com.belrazo.binder.apps.cloud.CloudFileListFragment;
import com.belrazo.binder.apps.cloud.CloudProviderManager;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

/**
 * Sets up a Dropbox session when created. Once session.a() is true in x(), it hands the api to
 * DropboxManager and opens the file browser in place of this screen.
 */
public class DropboxFragment extends PendingTaskFragment implements View.OnClickListener, ActionBarProvider {
    private static final String TAG = DropboxFragment.class.getSimpleName();

    private static final h.a_2 ACCESS_TYPE = h.a_2.DROPBOX;

    com.dropbox.client2.a_2<com.dropbox.client2.android.a_2> api;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        g appKeys = new g("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        com.dropbox.client2.android.a_2 session = new com.dropbox.client2.android.a_2(appKeys, ACCESS_TYPE);
        api = new com.dropbox.client2.a_2<com.dropbox.client2.android.a_2>(session);
        api.a().a(l());
    }

    @Override
    public void z() {
        super.z();
    }

    @Override
    public void x() {
        super.x();
        com.dropbox.client2.android.a_2 session = api.a();
        // x() can run many times; nothing happens until session.a() returns true.
        if (session.a()) {
            try {
                session.b();
                session.e();

                DropboxManager.getInstance().setLoggedIn(true);
                DropboxManager.getInstance().setApi(api);
            } catch (IllegalStateException e) {
                UiUtils.showToast(l(), "keep token error");
            }

            // Forwards the caller's downloads path, request source and flattened flag. Missing
            // arguments pass on as null or false.
            Bundle bundle = new Bundle();
            bundle.putString("downloads", getDownloadsPath());
            bundle.putString("REQUEST_FROM", getRequestFrom());
            bundle.putBoolean("flattened", isFlattened());
            CloudProviderManager.getInstance().setProvider(DropboxManager.getInstance());
            UiUtils.startStackActivity(l(), MXFileBrowserActivity.class, CloudFileListFragment.class.getName(), bundle);

            // Finishes this screen's stack activity after the browser has been started.
            UiUtils.finishStackActivity(super.l());
        }
    }

    private String getDownloadsPath() {
        String downloadsPath = null;
        if (super.j() != null && super.j().containsKey("downloads")) {
            downloadsPath = super.j().getString("downloads");
        }
        return downloadsPath;
    }

    private String getRequestFrom() {
        String requestFrom = null;
        if (super.j() != null && super.j().containsKey("REQUEST_FROM")) {
            requestFrom = super.j().getString("REQUEST_FROM");
        }
        return requestFrom;
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean leftNav) {
        return new DropboxActionBarConfig(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right_text:
                UiUtils.finishStackActivity(l());
                break;
        }
    }

    private boolean isFlattened() {
        if (super.j() != null && super.j().containsKey("flattened")) {
            return super.j().getBoolean("flattened");
        }
        return false;
    }
}
