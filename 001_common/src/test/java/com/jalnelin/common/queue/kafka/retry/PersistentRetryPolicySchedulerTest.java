/*
 * Checks the scheduler that drives a PersistentRetryPolicy. Failures recorded through
 * handleFailure are stored and later passed to the policy's worker by the scheduler. Only messages
 * of the policy's own worker are taken, and nothing is processed after stop(). A zero repeat delay
 * still runs retry passes.
 */
package com.jalnelin.common.queue.kafka.retry;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalnelin.common.broker.Ping;
import com.jalnelin.common.persistence.MongoTestHelper;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.Duration;
import org.junit.jupiter.api.Test;

class PersistentRetryPolicySchedulerTest {

    @Test
    void storedMessagesOfThePolicysWorkerAreRetriedUntilStop() throws Exception {
        FailedMessagePersistenceStore store = FailedMessagePersistenceStore.create(MongoTestHelper.anEmptyTestDatabase());
        List<String> processed = new CopyOnWriteArrayList<>();
        PersistentRetryPolicy<Ping> policy = PersistentRetryPolicy.create(store, Optional.empty(),
                message -> processed.add(message.getText()), "worker", true);
        PersistentRetryPolicy<Ping> otherWorkers = PersistentRetryPolicy.create(store, Optional.empty(),
                message -> { }, "other", true);
        // Stores the failure under key "k1" for later retry.
        policy.handleFailure("k1", new Ping("first"));
        otherWorkers.handleFailure("k2", new Ping("not mine"));

        // The first pass runs at once, then every 100 ms.
        PersistentRetryPolicyScheduler scheduler = PersistentRetryPolicyScheduler.create(policy, Duration.ZERO, Duration.millis(100));
        scheduler.start();
        await().until(() -> processed.contains("first"));
        scheduler.stop();
        // Recorded after stop; the 300 ms sleep spans three periods in which a live scheduler
        // would have retried it.
        policy.handleFailure("k3", new Ping("after stop"));
        Thread.sleep(300);

        // Only "first": "not mine" belongs to the other worker and "after stop" came after the
        // scheduler ended.
        assertEquals(List.of("first"), processed);
    }

    @Test
    void aZeroRepeatDelayRunsThePasses() throws Exception {
        List<String> processed = new CopyOnWriteArrayList<>();
        PersistentRetryPolicy<Ping> policy = PersistentRetryPolicy.create(
                FailedMessagePersistenceStore.create(MongoTestHelper.anEmptyTestDatabase()), Optional.empty(),
                message -> processed.add(message.getText()), "worker", true);
        policy.handleFailure("k", new Ping("zero"));

        // Zero for both delays.
        PersistentRetryPolicyScheduler scheduler = PersistentRetryPolicyScheduler.create(policy, Duration.ZERO, Duration.ZERO);
        scheduler.start();
        await().until(() -> processed.contains("zero"));
        scheduler.stop();
    }
}
