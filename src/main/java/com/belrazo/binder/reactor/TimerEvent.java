/*
 * Reactor event queued by ScheduledTask.fire(); dispatching it runs the owning task's run().
 */
package com.belrazo.binder.reactor;

class TimerEvent extends NamedTask {
    final ScheduledTask task;

    TimerEvent(ScheduledTask task, String name) {
        super(name);
        this.task = task;
    }

    @Override
    public void dispatch() {
        task.run();
    }
}
