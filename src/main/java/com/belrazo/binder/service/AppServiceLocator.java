package com.belrazo.binder.service;

import com.belrazo.binder.BinderApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the app's own named services and registers them with the application, so that
 * getSystemService returns them by name in the main process.
 */
public class AppServiceLocator {
    private static final Logger LOG = LoggerFactory.getLogger(AppServiceLocator.class);

    private static AppServiceLocator instance;

    private String dataPath;

    public static synchronized AppServiceLocator getInstance() {
        if (instance == null) {
            instance = new AppServiceLocator();
        }
        return instance;
    }

    /**
     * Registers the services with app. dataPath is the binder data folder the services work in.
     */
    public void init(BinderApplication app, String dataPath) {
        this.dataPath = dataPath;
        LOG.debug("init(), data path: " + dataPath);
        app.registerService(PushNotificationManager.SERVICE_NAME, new PushNotificationManager());
    }

    public String getDataPath() {
        return dataPath;
    }
}
