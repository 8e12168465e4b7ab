/*
 * Configures the app at startup: a static block, run once at class load, registers the fragment
 * classes that four activities host and sets the server URLs; onCreate then initialises the
 * service locator and starts the remote service, but only outside a remote process.
 */
package com.belrazo.binder;

import com.belrazo.binder.conversation.BoardEventFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.service.AppServiceLocator;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.LiveShareFragment;
import com.belrazo.binder.pageview.BasePageViewActivity;
import com.belrazo.binder.pageview.PageEventHandler;
import com.belrazo.binder.profile.ProfileActivity;
import com.belrazo.binder.settings.ProfileSettingsFragment;
import com.belrazo.binder.util.AndroidUtils;

public class BelrazoBinderApplication extends BinderApplication {

    static {
        // Register the classes used by the activities
        BasePageViewActivity.setFragmentClass(PageEventHandler.class);
        MXConversationActivity.setConversationClass(BoardEventFragment.class);
        LiveMeetActivity.setMeetActivityClass(LiveShareFragment.class);
        ProfileActivity.setFragmentClass(ProfileSettingsFragment.class);

        ServerConfig.serverUrl = "https://www.server.example";
        ServerConfig.socketUrl = "wss://wss.server.example:443";
        ServerConfig.useStandIn();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (AndroidUtils.isRemoteProcess(this))
            return;

        AppServiceLocator.getInstance().init(this, BinderApplicationDelegate.getBinderDataPath());
        BinderApplicationDelegate.startRemoteService();
    }

}
