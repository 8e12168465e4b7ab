package com.belrazo.binder.apps.agent;

/**
 * Where a file taken from a computer goes: the screen that asked for it ("REQUEST_FROM").
 */
public class AgentRequest {
    public final String requestFrom;

    public AgentRequest(String requestFrom) {
        this.requestFrom = requestFrom;
    }
}
