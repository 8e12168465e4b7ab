/*
 * Wraps one process-wide Otto bus for meet events, plus a list of registered subscribers, so
 * registering or unregistering the same object twice is harmless. The bus uses ThreadEnforcer.ANY,
 * so posting and registering are allowed from any thread. Each event class carries an int type
 * code set at construction, and the subclasses add loosely typed fields. A subscriber chooses an
 * event class through the parameter type of its @Subscribe method and then switches on the code.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.BoardEntry;

import java.util.ArrayList;

public final class MeetEventBus {
    private static final com.squareup.otto.Bus eventBus = new com.squareup.otto.Bus(com.squareup.otto.ThreadEnforcer.ANY);
    /**
     * Holds the subscriber objects currently registered on the bus, not events. indexOf and remove
     * compare with equals.
     */
    private static ArrayList<Object> stickyEvents = new ArrayList<Object>();

    private static com.squareup.otto.Bus getEventBus() {
        return eventBus;
    }

    public static void postEvent(Object event) {
        getEventBus().post(event);
    }

    public static void registerEvents(Object event) {
        // Reaches the bus only on the first call for a given object, so lifecycle methods can call
        // this again without tracking whether they already registered.
        if (stickyEvents.indexOf(event) == -1) {
            getEventBus().register(event);
            stickyEvents.add(event);
        }
    }

    public static void unregisterEvents(Object event) {
        // Unregisters only objects added through registerEvents, since Otto rejects unregistering
        // an object it does not know.
        if (stickyEvents.indexOf(event) != -1) {
            getEventBus().unregister(event);
            stickyEvents.remove(event);
        }
    }

    /**
     * Base for each event class. The type code is fixed at construction and has no setter, while
     * the payload can be set afterwards.
     */
    private static class EventPayload {
        private Object payload;
        private int eventType;

        public void setPayload(Object data) {
            this.payload = data;
        }

        public Object getPayload() {
            return this.payload;
        }

        public int getEventType() {
            return this.eventType;
        }

        protected EventPayload(int eventType) {
            this.eventType = eventType;
        }
    }

    public static class ValueEvent extends EventPayload {
        public Object first;
        public Object second;

        public ValueEvent(int eventType) {
            super(eventType);
        }
    }

    public static class PairEvent extends EventPayload {
        public Object first;
        public Object second;

        public PairEvent(int eventType) {
            super(eventType);
        }
    }

    public static class TripleEvent extends EventPayload {
        public Object first;
        public Object second;
        public Object third;

        public TripleEvent(int eventType) {
            super(eventType);
        }
    }

    public static class ToggleEvent extends EventPayload {
        public ToggleEvent(int eventType) {
            super(eventType);
        }
    }

    public static class StateEvent extends EventPayload {
        public StateEvent(int eventType) {
            super(eventType);
        }
    }

    public static class AudioEvent extends EventPayload {
        public AudioEvent(int eventType) {
            super(eventType);
        }
    }

    /**
     * Carries a board entry to share plus its own public payload field, which is separate from the
     * base class's private payload reached through getPayload and setPayload.
     */
    public static class PageShareEvent extends EventPayload {
        public BoardEntry shareTarget;
        public Object payload;

        public PageShareEvent(int eventType) {
            super(eventType);
        }
    }
}
