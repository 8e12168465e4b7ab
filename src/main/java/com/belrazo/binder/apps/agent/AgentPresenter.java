package com.belrazo.binder.apps.agent;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Drives an AgentView: lists what a computer holds and takes files from it.
 */
public interface AgentPresenter {

    /**
     * Synchronous calls answer at once; asynchronous ones answer later through the view.
     */
    enum ExecutionMode {
        Synchronous,
        Asynchronous
    }

    /**
     * The user opened path; data is the item's own object, null for the computer itself. A
     * synchronous presenter returns the entries, an asynchronous one null.
     */
    ArrayList<AgentItem> onEvent(String path, Object data);

    ExecutionMode getExecutionMode();

    ExecutionMode getCallbackMode();

    /**
     * Takes the picked file into the current conversation.
     */
    void attachAgent(AgentItem item, String folder, AgentRequest request, Bundle saveState);

    /**
     * The item's preview at path is there.
     */
    void updateEntry(AgentItem item, String path);

    void bindContext(Context context);

    void unbindContext();
}
