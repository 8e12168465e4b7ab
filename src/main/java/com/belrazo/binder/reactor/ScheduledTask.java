package com.belrazo.binder.reactor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a task to be scheduled with certain interval
 */
public abstract class ScheduledTask {
    private static final Logger logger = LoggerFactory.getLogger(ScheduledTask.class);
    private long lastRun = -1;
    private String name;
    private long intervalMs;
    private int remainingRuns;

    /**
     * Creates a scheduled task with name and interval and number of runs.
     * 
     * @param name ID of the task.
     * @param intervalMs Interval in millisecond
     * @param runs Number of times to run. Zero or negative number means
     *            unlimited number of runs
     */
    public ScheduledTask(String name, long intervalMs, int runs) {
        this.name = name;
        // A negative interval becomes 0, making the task due on every loop pass.
        this.intervalMs = intervalMs < 0 ? 0 : intervalMs;
        // Zero or negative runs are stored as -1, which fire never decrements, so they mean
        // unlimited.
        this.remainingRuns = runs <= 0 ? -1 : runs;
        // The first run is one interval after construction; e.g. 15000 ms means first due 15 s
        // later.
        lastRun = System.currentTimeMillis();
    }

    /**
     * Returns the number of remaining runs.
     * 
     * @return Number of remaining runs. A negative number indicate unlimited
     *         runs.
     */
    int getRemainingRuns() {
        return remainingRuns;
    }

    /**
     * Fires the task. When the timer is expired.
     */
    void fire(long now) {
        if (remainingRuns > 0) {
            remainingRuns--;
        }
        // Next run is counted from the actual fire time, so a late pass delays later runs rather
        // than catching up.
        lastRun = now;
        TimerEvent ev = new TimerEvent(this, name);
        Reactor.getInstance().post(ev, true);
    }

    /**
     * Returns the next run time.
     */
    long getNextRunTime() {
        return lastRun + intervalMs;
    }

    /**
     * This is called when timer is expired.
     */
    public abstract void run();
}
