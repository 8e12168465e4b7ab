/*
 * Receives Token events from the Otto bus through the Subscribe annotation and passes each one
 * unchanged to the base class handler.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.message.Token;

public class PageEventHandler extends PageDetailBase {

    private static final String logTag = PageEventHandler.class.getSimpleName();

    @com.squareup.otto.Subscribe
    @Override
    public void processEvent(Token token) {
        super.processEvent(token);
    }
}
