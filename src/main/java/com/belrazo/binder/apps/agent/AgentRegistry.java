package com.belrazo.binder.apps.agent;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

/**
 * Keeps the agent the AgentView works with; set before the view opens.
 */
public class AgentRegistry {

    /**
     * A service that reaches the user's computers.
     */
    public interface AgentProvider {
        String getTitle();

        int getBackLabelRes();

        void closeActivity(Activity host);

        AgentPresenter createPresenter(AgentView view);

        void onLoad(FragmentManager fm, Context context, String bid, String uid);
    }

    private static AgentRegistry instance;

    private AgentProvider provider;

    public static synchronized AgentRegistry getInstance() {
        if (instance == null) {
            instance = new AgentRegistry();
        }
        return instance;
    }

    private AgentRegistry() {
    }

    public AgentProvider getProvider() {
        return provider;
    }

    public void setProvider(AgentProvider provider) {
        this.provider = provider;
    }
}
