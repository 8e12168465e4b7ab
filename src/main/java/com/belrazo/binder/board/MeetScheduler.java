/*
 * Holds, for the whole process, one meet being scheduled. Callers set the topic, dates, agenda,
 * optional board and contacts, then call submitMeet, which sends one scheduling request through a
 * new MeetManager. MeetScheduleCallback later reads the contacts and calls reset, so this draft
 * state is shared with the request in flight. Observers of the contact list are attached through
 * addListener.
 */
package com.belrazo.binder.board;

import android.os.Handler;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.contacts.ContactItem;

import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MeetScheduler extends Observable {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private volatile static MeetScheduler instance;
    /**
     * new Handler() binds to the looper of the thread that first calls getInstance, and the
     * callback posts its result tasks here.
     */
    Handler handler = new Handler();

    ContactList manager;
    private String topic;
    private BoardState schedule;
    private Date startDate;
    private Date endDate;
    private String agenda;
    private boolean initialized;
    private boolean enabled;

    private MeetScheduler() {
        init();
    }

    public static MeetScheduler getInstance() {
        if (instance == null) {
            synchronized (MeetScheduler.class) {
                if (instance == null) {
                    instance = new MeetScheduler();
                }
            }
        }
        return instance;
    }

    public ContactList getManager() {
        return manager;
    }

    public void init() {
        // The initialized flag makes repeated calls no-ops, so the list is created and initialized
        // once even though the constructor already calls this method.
        if (!initialized) {
            initialized = true;
            manager = ContactList.create();
            manager.initLists();
        }
    }

    /**
     * Clears the contacts and every draft field but keeps enabled and initialized, so the calendar
     * setting carries over from one meet to the next.
     */
    public void reset() {
        if (manager != null) {
            manager.clearContacts();
        }
        startDate = null;
        endDate = null;
        schedule = null;
        agenda = null;
        topic = null;
    }

    public void addContacts(List<ContactItem<?>> contacts) {
        if (manager != null) {
            manager.addContacts(contacts);
        }
    }

    public void replaceContacts(List<ContactItem<?>> contacts) {
        if (manager != null) {
            manager.clearContacts();
            manager.addContacts(contacts);
        }
    }

    public void submitMeet(boolean withWhiteboard, boolean sendEmail) {
        // Each call builds a fresh MeetManager and callback pair. The request object is handed to
        // the callback so it can clean that request up when the result arrives.
        BinderSource source = new MeetManager(BinderApplicationDelegate.getSession());
        source.setListener(new MeetScheduleCallback(this, source));
        // nothing is sent until both start and end are set
        if (startDate != null && endDate != null) {
            String boardUid = null;
            // The chosen board is attached only when withWhiteboard is true and a schedule is set.
            // Otherwise the board uid is sent as null.
            if (withWhiteboard && this.schedule != null) {
                boardUid = this.schedule.getBoardUid();
            }
            // Dates are sent as epoch milliseconds from Date.getTime, and sendEmail as the string
            // 1 or 0.
            source.scheduleMeet(topic, startDate.getTime(), endDate.getTime(), boardUid, this.agenda, sendEmail ? "1" : "0");
        }
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date date) {
        startDate = date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date date) {
        endDate = date;
    }

    public BoardState getSchedule() {
        return this.schedule;
    }

    public void setSchedule(BoardState schedule) {
        this.schedule = schedule;
    }

    public void setAgenda(String agenda) {
        this.agenda = agenda;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Observers attach to the contact list, not to this Observable itself.
     */
    public void addListener(Observer observer) {
        if (manager != null) {
            manager.addObserver(observer);
        }
    }

    public void removeListener(Observer observer) {
        if (manager != null) {
            manager.deleteObserver(observer);
        }
    }
}
