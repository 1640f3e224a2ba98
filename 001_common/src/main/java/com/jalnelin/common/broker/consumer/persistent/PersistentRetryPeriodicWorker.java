/*
 * Runs the retry policy's retryFailedMessages for one broker topic on a dedicated single scheduler
 * thread at a fixed rate. The constructor builds the executor, start schedules the job, and close
 * shuts the executor down. So start is meant to run after construction and before close.
 */
package com.jalnelin.common.broker.consumer.persistent;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jalnelin.common.broker.BrokerTopic;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.queue.kafka.retry.PersistentRetryPolicy;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This worker periodically retries failed messages stored in persistent memory
 * by invoking PersistentRetryPolicy::retryFailedMessages.
 */
public class PersistentRetryPeriodicWorker<T extends TypedMessage> implements PeriodicWorker {

    /**
     * Upper bound on how long close waits for an interrupted retry pass to end.
     */
    private static final int CLOSE_TIMEOUT_SECS = 10;

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final ScheduledExecutorService periodicExecutor;
    private final PersistentRetryPolicy<T> policy;
    private final BrokerTopic topic;
    private final Duration persistentRetyingPeriod;

    public PersistentRetryPeriodicWorker(PersistentRetryPolicy<T> policy,
            BrokerTopic topic, Duration persistentRetyingPeriod) {
        this.policy = Preconditions.checkNotNull(policy, "policy");
        this.topic = Preconditions.checkNotNull(topic, "topic");
        this.persistentRetyingPeriod = persistentRetyingPeriod;
        // Must run after topic is assigned, because the thread name format reads
        // topic.brokerTopic().
        this.periodicExecutor = createPeriodicExecutor();
    }

    /**
     * Installed on the scheduler thread; it logs the thread name and topic together with the
     * throwable.
     */
    private void handleUncaughtException(Thread t, Throwable e) {
        log.error("Could not execute periodic action on worker {} for {}", t.getName(), topic, e);
    }

    /**
     * Periodically retries failed messages stored in persistent memory
     * (see PersistentRetryPolicy::retryFailedMessages).
     */
    @Override
    public void start() {
        // The period is both the initial delay and the interval: with 30 seconds, the first pass
        // runs 30 seconds after start and then every 30 seconds. scheduleAtFixedRate rejects a
        // zero or negative period with IllegalArgumentException.
        long delayMillis = persistentRetyingPeriod.toMillis();
        periodicExecutor.scheduleAtFixedRate(policy::retryFailedMessages, delayMillis, delayMillis, TimeUnit.MILLISECONDS);
    }

    private ScheduledExecutorService createPeriodicExecutor() {
        // The doubled percent survives String.format as %d, which ThreadFactoryBuilder fills with
        // a counter, giving names such as orders-periodic-0 for a broker topic named orders.
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat(String.format("%s-periodic-%%d", topic.brokerTopic()))
                        .setUncaughtExceptionHandler(this::handleUncaughtException).build());
    }

    @Override
    public void close() throws Exception {
        // Interrupts any running pass and drops pending runs, then waits up to CLOSE_TIMEOUT_SECS
        // for the thread to stop.
        periodicExecutor.shutdownNow();
        periodicExecutor.awaitTermination(CLOSE_TIMEOUT_SECS, TimeUnit.SECONDS);
    }
}
