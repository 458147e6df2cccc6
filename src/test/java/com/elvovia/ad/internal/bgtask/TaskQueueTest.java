/*
 * Checks TaskQueue with a clock fixed at 1,000 ms, so each deadline is 1,000 plus its delay.
 * Zero-delay tasks come out HIGH before LOW even though LOW was added first, and the delayed items
 * become due only after resetDeadlines.
 */
package com.elvovia.ad.internal.bgtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elvovia.ad.internal.util.Clock;

import org.junit.Test;

public class TaskQueueTest {
    @Test
    public void dueTasksComeOutByPriorityAndTheEarliestDeadlineIsReported() {
        TaskQueue queue = new TaskQueue(new Clock() {
            @Override
            public long now() {
                return 1_000L;
            }
        });
        DelayedTask low = new DelayedTask(new TaskTiming(0, TaskPriority.LOW), queue.clock);
        DelayedTask high = new DelayedTask(new TaskTiming(0, TaskPriority.HIGH), queue.clock);
        queue.addTask(low);
        queue.addTask(high);
        queue.addItem(new TaskTiming(700, TaskPriority.LOW));
        queue.addItem(new TaskTiming(500, TaskPriority.HIGH));

        assertSame(high, queue.pollReadyTask(1_000L).task);
        assertSame(low, queue.pollReadyTask(1_000L).task);
        TaskResult none = queue.pollReadyTask(1_000L);
        assertNull(none.task);
        // 1,000 plus the smaller delay of 500, not 1,700.
        assertEquals(1_500L, none.nextDeadline);

        queue.resetDeadlines();
        // After the reset, both items are due at 1,000.
        assertEquals(500L, queue.pollReadyTask(1_000L).task.timing.delayMs);
        assertEquals(700L, queue.pollReadyTask(1_000L).task.timing.delayMs);
        // An empty queue gives null rather than a TaskResult.
        assertNull(queue.pollReadyTask(1_000L));
    }
}
