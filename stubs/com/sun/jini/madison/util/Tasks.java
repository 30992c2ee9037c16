/*
 * Stand-in for the Madison surrogate host's task kinds for its task queue.
 */
package com.sun.jini.madison.util;

import java.util.List;

import com.sun.jini.thread.TaskManager;

public class Tasks {

    /** A task that waits for no other task. */
    public abstract static class IndependentTask implements TaskManager.Task {

        public boolean runAfter(List tasks, int size) {
            return false;
        }
    }
}
