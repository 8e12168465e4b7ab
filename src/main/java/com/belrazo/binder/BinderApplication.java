/*
 * Sets up the app in the main process only: it sets the default font, starts network monitoring,
 * initializes the shared BinderApplicationDelegate, and then runs either startLoggedInServices or
 * startLoggedOutServices depending on the delegate's user state. The application registers itself
 * as the delegate's state listener and as a network listener. When the delegate later reports a
 * ready session or a change of user state, the same choice is made again. It also keeps a map of
 * named services that getSystemService checks before the platform, and it holds the current
 * activity under a lock.
 */
package com.belrazo.binder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.NetworkMonitor;
import com.belrazo.jhk.R;

import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public abstract class BinderApplication extends MultiDexApplication
        implements BinderApplicationDelegate.StateListener, NetworkMonitor.NetworkListener, ContextCallback {
    /**
     * Named services added through registerService. The map is created before the remote-process
     * return in onCreate, so registerService and getSystemService work in every process.
     */
    private Map<String, Object> services;
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        services = new HashMap<String, Object>();

        /*
         * Nothing is initialized when running in a remote process
         */
        if (AndroidUtils.isRemoteProcess(this)) {
            return;
        }

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath(
                "fonts/ProximaNova-Reg.otf").setFontAttrId(R.attr.fontPath).build());

        // Init parameters handed to the delegate's initialize call below.
        Map<String, String> initData = new HashMap<String, String>();
        initData.put("client_id", "YOUR_CLIENT_ID");
        initData.put("a", "");

        NetworkMonitor.init((Application) this);

        NetworkMonitor.getInstance().addListener(this);

        // The order matters here: the delegate is initialized before the crash-log upload. The
        // state listener is set before the user state is read, so later changes reach
        // onUserStateChanged.
        BinderApplicationDelegate.getInstance().initialize(this, initData, true);
        BinderApplicationDelegate.getInstance().uploadCrashLogsIfOnline();
        BinderApplicationDelegate.getInstance().setStateListener(this);
        // When isUserStateNone is true, startLoggedInServices runs cleanup on the four singletons.
        // Otherwise startLoggedOutServices initializes them.
        if (BinderApplicationDelegate.isUserStateNone()) {
            startLoggedInServices();
        } else {
            startLoggedOutServices();
        }
    }

    @Override
    public void onSessionRefresh() {
        BinderApplicationDelegate.getInstance().broadcastNetworkStatus();
        BinderApplicationDelegate.getSession().getStatusCode();
    }

    @Override
    public void createAdapter() {
        // Resumes the delegate's session only when one exists; a null session is skipped.
        BinderManager core = BinderApplicationDelegate.getSession();
        if (core != null) {
            core.resume();
        }
    }

    public synchronized Activity getItems() {
        return this.currentActivity;
    }

    /**
     * Both accessors synchronize on the application, so the current activity is read and written
     * under one lock from any thread.
     */
    public synchronized void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    /**
     * Both ContextCallback methods are empty here, so attach and detach notifications change
     * nothing in the application.
     */
    @Override
    public void onAttach(Context context) {

    }

    @Override
    public void onDetach(Context context) {

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Registered services are cleared before the delegate is destroyed, so after this
        // getSystemService falls back to the platform.
        services.clear();

        BinderApplicationDelegate.getInstance().destroy();
    }

    @Override
    public Object getSystemService(String name) {

        // A registered name shadows the platform service of the same name.
        return services.containsKey(name) ? services.get(name) : super.getSystemService(name);

    }

    /**
     * Registers a named app service that getSystemService then returns.
     */
    public void registerService(String name, Object service) {
        // Registering a name a second time replaces the earlier service.
        services.put(name, service);
    }

    @Override
    public void onUserStateChanged(UserState state) {
        // A null state is ignored, and any state other than these two falls through the switch
        // with no action.
        if (state != null) {
            switch (state) {
                case USER_STATE_NONE:
                    // Handled only while no user state is set yet.
                    if (!BinderApplicationDelegate.isUserStateSet()) {
                        startLoggedInServices();
                    }
                    break;
                case USER_STATE_ONLINE:
                    startLoggedOutServices();
                    break;
            }
        }
    }

    @Override
    public void onSessionReady() {
        // Repeats the choice made in onCreate, then posts a Token built with 3 on the shared bus.
        if (BinderApplicationDelegate.isUserStateNone()) {
            startLoggedInServices();
        } else {
            startLoggedOutServices();
        }

        BusHolder.getInstance().post(new Token(3));
    }

    /**
     * Initializes BinderModel, AccountManager, ActionDispatcher and BinderManager2 in that order.
     * startLoggedInServices runs cleanup on the same four in the same order.
     */
    private void startLoggedOutServices() {

        BinderModel.getInstance().initialize();

        AccountManager.getInstance().initialize();

        ActionDispatcher.getInstance().initialize();

        BinderManager2.getInstance().initialize();
    }

    private void startLoggedInServices() {

        BinderModel.getInstance().cleanup();

        AccountManager.getInstance().cleanup();

        ActionDispatcher.getInstance().cleanup();

        BinderManager2.getInstance().cleanup();
    }

}
