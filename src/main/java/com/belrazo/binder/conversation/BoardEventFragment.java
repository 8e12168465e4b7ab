/*
 * Receives board and bus messages through the Otto bus from onCreate until onDestroy, and passes
 * them on to the parent conversation handlers. Each handler is re-declared with @Subscribe so the
 * bus, which scans the registered object's own class, delivers it here. Token events of type 167
 * are dropped, and every other type goes to the parent's processEvent.
 */
package com.belrazo.binder.conversation;

import android.os.Bundle;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.message.StartMessage;
import com.belrazo.binder.message.Token;

public class BoardEventFragment extends AbsConversationFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration happens after the parent has finished creating, so events can only reach a
        // fully created fragment; it is undone in onDestroy.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BusHolder.getInstance().unregister(this);
    }

    @com.squareup.otto.Subscribe
    @Override
    public void onBoardViewEvent(final PayloadMessage message) {
        // Pure delegation: the override exists only to carry the @Subscribe annotation.
        super.onBoardViewEvent(message);
    }

    @com.squareup.otto.Subscribe
    @Override
    public void onBoardListViewModelEvent(StartMessage message) {
        super.onBoardListViewModelEvent(message);
    }

    @com.squareup.otto.Subscribe
    @Override
    public void processEvent(Token event) {
        // Type 167 stops here, so the parent never sees it; any other type falls to the default
        // branch.
        switch (event.getType()) {
            case 167:
                // Consumed here instead of being passed to the parent handler.
                break;
            default:
                super.processEvent(event);
        }
    }
}
