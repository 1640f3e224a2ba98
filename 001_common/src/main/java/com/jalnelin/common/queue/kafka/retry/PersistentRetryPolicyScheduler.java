/*
 * Runs a retry policy's retryFailedMessages on a single background thread. The first pass comes
 * after an initial delay, and each later pass starts a fixed delay after the previous one ends;
 * both delays default to 15 minutes. start schedules the passes, and stop shuts the executor down
 * and waits up to 60 seconds. A semaphore with no permits is released once after the first pass,
 * so tests can block on blockUntilFirstRun until that happens.
 */
package com.jalnelin.common.queue.kafka.retry;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

public class PersistentRetryPolicyScheduler {

    private static final Duration DEFAULT_RETRY_THREAD_INITIAL_DELAY = Duration.standardMinutes(15);
    private static final Duration DEFAULT_RETRY_THREAD_DELAY = Duration.standardMinutes(15);

    private final PersistentRetryPolicy retryPolicy;
    private final ScheduledExecutorService executor;
    private final Duration retryThreadInitialDelay;
    private final Duration retryThreadDelay;
    private final Semaphore semaphore;

    /**
     * Read and written only by the executor's single thread, inside the scheduled task.
     */
    private boolean firstRun;

    private PersistentRetryPolicyScheduler(
            PersistentRetryPolicy retryPolicy,
            Duration retryThreadInitialDelay,
            Duration retryThreadDelay
    ) {
        this.retryPolicy = Preconditions.checkNotNull(retryPolicy);
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.retryThreadInitialDelay = retryThreadInitialDelay;
        this.retryThreadDelay = retryThreadDelay;
        // Negative delays are rejected; zero is allowed for both delays.
        Preconditions.checkArgument(this.retryThreadInitialDelay.getMillis() >= 0);
        Preconditions.checkArgument(this.retryThreadDelay.getMillis() >= 0);
        // Starts with no permits, so blockUntilFirstRun waits until the first pass has finished.
        this.semaphore = new Semaphore(0);
        this.firstRun = true;
    }

    public static PersistentRetryPolicyScheduler create(PersistentRetryPolicy retryPolicy) {
        return new PersistentRetryPolicyScheduler(retryPolicy, DEFAULT_RETRY_THREAD_INITIAL_DELAY, DEFAULT_RETRY_THREAD_DELAY);
    }

    public static PersistentRetryPolicyScheduler create(
            PersistentRetryPolicy retryPolicy,
            Duration retryThreadInitialDelay,
            Duration retryThreadDelay) {
        return new PersistentRetryPolicyScheduler(retryPolicy, retryThreadInitialDelay, retryThreadDelay);
    }

    public void start() {
        // With a fixed delay and one thread, passes never overlap. A slow pass pushes the next one
        // back instead of stacking up runs.
        executor.scheduleWithFixedDelay(() -> {
            retryPolicy.retryFailedMessages();
            markFirstSchedulerRun();
        }, retryThreadInitialDelay.getMillis(),
                // A zero delay, which the executor refuses, becomes the shortest one it takes.
                Math.max(retryThreadDelay.getMillis(), 1L), TimeUnit.MILLISECONDS);
    }

    public void stop() {
        executor.shutdown();
        try {
            // shutdown lets a running pass finish rather than interrupting it. The boolean result
            // is ignored, so stop returns after 60 seconds even if a pass is still running.
            executor.awaitTermination(60L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @VisibleForTesting
    void blockUntilFirstRun() throws InterruptedException {
        // Only one permit is ever released, so a single caller gets through; any later call keeps
        // waiting.
        semaphore.acquire();
    }

    private void markFirstSchedulerRun() {
        // The flag keeps later passes from adding more permits after the first release.
        if (firstRun) {
            semaphore.release();
            firstRun = false;
        }
    }
}
