/*
 * Stand-in for the Madison surrogate host's shared resources: its task queue and its timer,
 * handed on to the Jini TaskManager and WakeupManager.
 */
package com.sun.jini.madison.util;

import com.sun.jini.thread.TaskManager;
import com.sun.jini.thread.WakeupManager;

public class HostResources {

    private static final HostResources instance = new HostResources();

    /** A thread for each task that waits, so a blocked task does not hold up the others. */
    private final TaskManager taskManager = new TaskManager(10, 15000, 1.0f);
    private final WakeupManager wakeupManager = new WakeupManager(new WakeupManager.ThreadDesc(null, true));

    public static HostResources getInstance() {
        return instance;
    }

    public void addTask(TaskManager.Task task) {
        taskManager.add(task);
    }

    public void removeTask(TaskManager.Task task) {
        taskManager.remove(task);
    }

    /** Runs the task at the given time, in milliseconds since the epoch. */
    public WakeupManager.Ticket scheduleTask(long time, Runnable task) {
        return wakeupManager.schedule(time, task);
    }

    public void cancelScheduledTask(WakeupManager.Ticket ticket) {
        wakeupManager.cancel(ticket);
    }
}
