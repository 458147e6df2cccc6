/*
 * Holds delayed tasks behind one lock and hands out the ready task with the smallest priority
 * value, or tells the caller when the next one falls due. Callers add tasks, then poll with the
 * current time; resetDeadlines makes every queued task ready at once.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.util.Clock;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {
    @NonNull public final Object lock = new Object();
    @NonNull public final Clock clock;
    @NonNull public final List<DelayedTask> tasks;

    public TaskQueue(@NonNull final Clock clock) {
        this.tasks = new ArrayList<>();
        this.clock = clock;
    }

    public void addTask(@NonNull final DelayedTask task) {
        synchronized (lock) {
            this.tasks.add(task);
        }
    }

    public void addItem(@NonNull final TaskTiming taskTiming) {
        this.addTask(new DelayedTask(taskTiming, clock));
    }

    /**
     * Returns null only when the queue is empty; otherwise the result holds either a removed ready
     * task with 0, or no task with the earliest deadline.
     */
    @Nullable
    public TaskResult pollReadyTask(final long now) {
        synchronized (lock){
            if (this.tasks.isEmpty()) return null;
            DelayedTask readyTask = null;
            for (final DelayedTask t : this.tasks){
                if (t.deadline <= now) {
                    // Among ready tasks the lower priority value wins, and the strict comparison
                    // keeps the earlier-added task on ties.
                    if (readyTask == null || t.timing.priority.value < readyTask.timing.priority.value) {
                        readyTask = t;
                    }
                }
            }
            if (null != readyTask) {
                this.tasks.remove(readyTask);
                return new TaskResult(readyTask, 0L);
            } else {
                // No task is ready yet; report the earliest deadline to wait for.
                long minDeadline = this.tasks.get(0).deadline;
                for (final DelayedTask t : this.tasks) {
                    minDeadline = Math.min(minDeadline, t.deadline);
                }
                return new TaskResult(null, minDeadline);
            }
        }
    }

    /**
     * Zero deadlines make every queued task ready for any non-negative poll time.
     */
    public void resetDeadlines(){
        synchronized (lock) {
            for (final DelayedTask t : this.tasks) {
                t.deadline = 0;
            }
        }
    }
}
