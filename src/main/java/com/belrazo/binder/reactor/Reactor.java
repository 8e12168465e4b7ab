/*
 * Runs one background thread that handles timers and posted events. Each loop fires the due
 * ScheduledTasks, waits on a Selector no longer than the nearest timer deadline, then drains and
 * dispatches every queued ReactorEvent. A fired timer does not run inline: fire() posts a
 * TimerEvent, so task bodies run in the event phase of the same loop. Other threads hand in work
 * through post() and schedule(), which guard the pendingEvents and timers lists with their own
 * locks and wake the selector. setContext() and scheduleAlarm() also arm a one-shot AlarmManager
 * broadcast 5 seconds out.
 */
package com.belrazo.binder.reactor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrazo.binder.SyncReceiver;

/**
 * Reactor manages the receiving events, timers and etc.
 */
public class Reactor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(Reactor.class);
    /**
     * Created at class load, and the constructor starts the loop thread, so the reactor is already
     * running before any caller gets the instance.
     */
    private static Reactor INSTANCE = new Reactor();

    /**
     * Returns the singleton instance of Reactor
     */
    public static Reactor getInstance() {
        return INSTANCE;
    }

    /**
     * Upper bound on each select wait, so timers are rechecked about once a second even when
     * nothing wakes the selector.
     */
    private static long selectTimeoutMs = 1000;

    private Thread thread = null;
    private Selector selector = null;
    private List<ReactorEvent> pendingEvents = new ArrayList<ReactorEvent>();
    private List<ScheduledTask> timers = new ArrayList<ScheduledTask>();
    private Context context = null;
    private SyncReceiver alarmReceiver = new SyncReceiver();

    private Reactor() {

        try {
            selector = Selector.open();
        } catch (IOException ex) {
            logger.error(ex.toString(), ex);
        }
        thread = new Thread(this, "ReactorThread");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY + 2);
        thread.start();
    }

    /**
     * Moves the alarm receiver: it is unregistered from the previous context before the new one is
     * stored, and a null context just unregisters. The action string must match the one in
     * scheduleAlarm() for the broadcast to reach alarmReceiver.
     */
    public void setContext(Context context) {
        if (this.context != null) {
            logger.debug("unregister alarm");
            this.context.unregisterReceiver(alarmReceiver);
        }
        this.context = context;
        if (this.context != null) {
            logger.debug("register alarm");
            IntentFilter filter = new IntentFilter();
            filter.addAction(this.context.getPackageName() + ".action.SDKAlarmReceiver");
            this.context.registerReceiver(alarmReceiver, filter);
        }
        scheduleAlarm();
    }

    public void scheduleAlarm() {
        if (context == null)
            return;

        Intent intent = new Intent(context.getPackageName() + ".action.SDKAlarmReceiver");
        // Request code 0 and flags 0 give the same PendingIntent on each call, so rearming
        // replaces the earlier alarm rather than adding another.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set() may be deferred and batched by the system, so setExact() keeps the
        // 5000 ms delay; ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            logger.debug("alarm set");
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000,
                    sender);
        } else {
            logger.debug("alarm setExact");
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000,
                    sender);
        }

    }

    /**
     * wake up selector
     */
    public void wakeUp() {
        logger.debug("wakeup");
        selector.wakeup();
    }

    /**
     * Runs an infinite loop handling timers and posted events
     */
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        long lastRunAt = System.currentTimeMillis();
        long t1 = 0, t2 = 0;
        while (true) {
            long selectTimeout = selectTimeoutMs;
            long now = System.currentTimeMillis();
            // ts is the gap since the previous loop start; the t1 (select wait) and t2 (event
            // dispatch) in the log come from that previous iteration.
            long ts = now - lastRunAt;
            if (ts > 5000) {
                logger.error("last run is slow, ts=" + ts + ", t1=" + t1 + ", t2=" + t2);
            }
            lastRunAt = now;
            synchronized (timers) {
                for (Iterator<ScheduledTask> it = timers.iterator(); it.hasNext();) {
                    ScheduledTask tm = it.next();
                    // fire() only records now as the last run and queues a TimerEvent; the task's
                    // run() happens below, after select.
                    if (tm.getNextRunTime() <= now) {
                        tm.fire(now);
                        // Tasks created with runs <= 0 hold -1 and are never removed here; a task
                        // with runs=1 drops to 0 on its first fire and is removed.
                        if (tm.getRemainingRuns() == 0) {
                            it.remove();
                        }
                    } else {
                        long nextRunIn = tm.getNextRunTime() - now;
                        // Example: a timer due in 300 ms lowers this iteration's wait from 1000 to
                        // 300 ms.
                        if (nextRunIn < selectTimeout) {
                            selectTimeout = nextRunIn;
                        }
                    }
                }
            }
            try {
                // If fire() queued an event, enqueueEvent already called wakeup(), so this select
                // returns at once and the timer's event runs in this same iteration.
                selector.select(selectTimeout);
            } catch (IOException ex) {
                // Leaving the loop ends the thread; no timer or event runs after this.
                logger.error(ex.toString(), ex);
                break;
            }
            t1 = System.currentTimeMillis() - now;

            List<ReactorEvent> events = new ArrayList<ReactorEvent>();
            // Events are copied out under the lock and dispatched outside it, so a dispatch can
            // post again without blocking; those new events wait for the next iteration.
            synchronized (pendingEvents) {
                events.addAll(pendingEvents);
                pendingEvents.clear();
            }
            for (Iterator<ReactorEvent> it = events.iterator(); it.hasNext();) {
                ReactorEvent event = it.next();
                ts = System.currentTimeMillis();
                event.dispatch();
                ts = System.currentTimeMillis() - ts;
                if (ts >= 5000) {
                    logger.error("run event, name=" + event.getName());
                }
                it.remove();
            }
            t2 = System.currentTimeMillis() - now - t1;
        }
    }

    /**
     * Posts the event to Reactor.
     */
    public void post(ReactorEvent event) {
        post(event, false);
    }

    /**
     * Posts the event to Reactor
     * 
     * @param internally true for timer events posted from the reactor thread
     */
    public void post(ReactorEvent event, boolean internally) {
        // Both branches enqueue the event; the flag only changes which thread mismatch gets
        // logged.
        if (internally) {
            if (Thread.currentThread() != thread) {
                logger.error("timer event should always in reactor thread");
            }
            enqueueEvent(event);
        } else {
            if (Thread.currentThread() == thread) {
                logger.warn("posting in reactor thread, event=" + event.getName());
            }
            enqueueEvent(event);
        }
    }

    private void enqueueEvent(ReactorEvent event) {
        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
        selector.wakeup();
    }

    /**
     * Schedules the task
     */
    public void schedule(ScheduledTask task) {
        synchronized (timers) {
            // ScheduledTask does not override equals, so this rejects only the same object.
            // Rescheduling keeps the task's old lastRun, so a task whose interval has already
            // elapsed fires on the next loop.
            if (!timers.contains(task)) {
                timers.add(task);
            }
        }
        // Makes the loop recompute its wait, so a timer shorter than the current select timeout is
        // honoured.
        selector.wakeup();
    }

    /**
     * Unschedules the task.
     */
    public void unschedule(ScheduledTask task) {
        synchronized (timers) {
            // No wakeup is needed because the loop simply stops seeing the task; a TimerEvent it
            // already queued is still dispatched.
            timers.remove(task);
        }
    }

    /**
     * Tells if the current thread is reactor thread
     */
    public boolean isReactorThread() {
        return Thread.currentThread() == thread;
    }
}
